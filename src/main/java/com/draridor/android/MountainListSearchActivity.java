/*
 * Receives search requests from the action bar, either at launch or delivered again to a running
 * instance, and shows the results by placing a new search-results fragment built from the query
 * into the layout's container. It also receives mountain-selected events through an Otto
 * @Subscribe method and opens the detail screen for the chosen mountain, passing it under the
 * "mtn_key" extra.
 */
package com.draridor.android;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.draridor.android.event.MountainSelectedEvent;
import com.squareup.otto.Subscribe;

// Activity handling ACTION_SEARCH (search box in action bar)
public class MountainListSearchActivity extends BaseFragmentActivity
{
    /**
     * Fragment placed for the most recent search; a new one is built and swapped in for every
     * query.
     */
    private MountainListSearchFragment frag;
    
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_mountain_search);
        
        // Handle the launching intent
        Intent intent = getIntent();
        handleIntent(intent);
    }
    
    // Handle a new intent delivered to the already existing activity
    @Override
    protected void onNewIntent(Intent intent) 
    {
        // setIntent makes later getIntent calls return this newest search rather than the intent
        // that first launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }
    
    // Handle call from search box
    private void handleIntent(Intent intent) 
    {
        // Intents with no action, or with an action other than ACTION_SEARCH, are ignored and
        // leave the current results on screen.
        if (intent.getAction() != null)
        {            
            // Handle search box intent
            if (intent.getAction().equals(Intent.ACTION_SEARCH)) 
            {
                String searchTerm = intent.getStringExtra(SearchManager.QUERY);
                if (searchTerm != null)
                {
                    Log.d("DrariDor", "MountainListSearchActivity handling SEARCH term:" + searchTerm);
                    
                    frag = MountainListSearchFragment.newInstance(searchTerm);
                    // Load fragment into activity
                    FragmentTransaction fragTrans = fragmentManager.beginTransaction();
                    // replace rather than add, so a second search swaps out the previous results
                    // instead of stacking a second list; commitAllowingStateLoss lets the commit
                    // go through even after state has been saved, at the cost of the change
                    // possibly not being restored.
                    fragTrans.replace(R.id.mountain_list_fragment_container, frag);
                    fragTrans.commitAllowingStateLoss();                                        
                }
                else
                {
                    Log.d("DrariDor", "MountainListSearchActivity SEARCH term not present");
                }
            }
        }
    }
    
    
    
    
    
    
    /**
     * Called through the Otto bus when a MountainSelectedEvent is posted; a null mountain gives a
     * short error toast and no navigation.
     */
    @Subscribe
    public void mountainSelected(MountainSelectedEvent event) 
    {
        Log.d("DrariDor", "MountainListSearchActivity caught mountain selected event");
        if (event.getMountain() == null)
        {
            Toast.makeText(this, getString(R.string.error_mountain_detail_data_missing), 
                    Toast.LENGTH_SHORT).show();
        }
        else
        {
            Intent intent = new Intent(this, MountainDetailTabActivity.class);
            // "mtn_key" is the extra name the detail activity is handed the mountain under; the
            // map screen uses the same key.
            intent.putExtra("mtn_key", event.getMountain());
            this.startActivity(intent);
        }
    }
    
    
    
    
    @Override
    protected String getViewName()
    {
        return "Search";
    }
}
