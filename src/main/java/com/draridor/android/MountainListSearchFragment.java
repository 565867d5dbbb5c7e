/*
 * Lists the mountains whose names match a single search term, building on the base mountain list
 * fragment. The term is set only by newInstance; when the base class asks for data, a background
 * task logs an analytics event, searches the data manager by name, converts the rows into lean
 * Mountain models and either gives them to the list adapter or shows a no-results toast. The
 * footer then repeats the query. shouldSyncData lets the base class sync only on its first request
 * for each fragment instance.
 */
package com.draridor.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draridor.android.db.model.DbMountain;
import com.draridor.android.db.model.ModelUtil;
import com.draridor.android.util.DrariDorConstants;
import com.draridor.model.Mountain;

import java.util.List;

public class MountainListSearchFragment extends BaseMountainListFragment
{
    private LinearLayout footerLayout;
    private TextView footerText;
    /**
     * Number of times shouldSyncData has allowed a sync; starts at zero and is never reset.
     */
    private int syncCount = 0;

    private static final String SEARCH_TERM_KEY = "search_term";

    private String searchTerm;
    /**
     * The term is kept in the arguments, so the framework's own re-creation gets it back; an
     * instance made any other way has a null term and getDataAndNotifyAdapter then does nothing.
     */
    public static MountainListSearchFragment newInstance(String searchTerm)
    {
        MountainListSearchFragment frag = new MountainListSearchFragment();
        Bundle args = new Bundle();
        args.putString(SEARCH_TERM_KEY, searchTerm);
        frag.setArguments(args);
        
        return frag;
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            searchTerm = getArguments().getString(SEARCH_TERM_KEY);
        }
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_mountain_list_search, container, false);
        footerLayout = (LinearLayout) rootView.findViewById(R.id.mountain_list_footer_layout);
        // The footer text view is looked up inside the footer layout; onPostExecute writes the
        // query into it.
        footerText = (TextView) footerLayout.findViewById(R.id.mountain_list_footer_text);
        return rootView;
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_mountain_list_search, menu);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) 
        {
            // This fragment handles no menu items itself; every selection goes on to the base
            // class.
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    } 


    @Override
    public boolean shouldSyncData()
    {
        boolean result = false;
        // Worked case: the first call sees syncCount 0, returns true and raises the count to 1;
        // every later call sees 1 and returns false.
        if (syncCount <= 0)
        {
            result = true;
            syncCount++;
        }
        
        Log.d("DrariDor", "MountainListSearchFragment shouldSyncData:" + result);
        return result;
    }

    @Override
    public void getDataAndNotifyAdapter()
    {
        // Get data and set in adapter
        if (searchTerm != null)
        {
            // The search runs off the main thread; its rows reach the list only in onPostExecute.
            new GetMountainsFromDbTask().execute();
        }
    }


    private class GetMountainsFromDbTask extends AsyncTask<Void, Void, List<DbMountain>> 
    {
        @Override
        protected void onPreExecute() 
        {
        }

        @Override
        protected List<DbMountain> doInBackground(Void... args) 
        {
            List<DbMountain> mtns = null;
            
            // The field is read when the task runs, not when it was created.
            String query = searchTerm;
            if (query != null)
            {
                Log.d("DrariDor", "MountainListSearchFragment: getting list data from DB...");
                
                // Track search
                if (app != null)
                {
                    // If app is null nothing is searched and null is returned, which onPostExecute
                    // treats as no results; otherwise the search is logged as a search-term user
                    // action with the query as label.
                    app.getGoogleAnalyticsManager().trackEvent(DrariDorConstants.GoogleAnalytics.EventCategories.USER_ACTION,
                            DrariDorConstants.GoogleAnalytics.EventActions.SEARCH_TERM, query);
                    
                    mtns = app.getDrariDorDataManager().searchForMountainsByName(query);
                }
            }
            return mtns;
        }
        
        @Override
        protected void onPostExecute(List<DbMountain> result)  
        {
            // The check below treats a null list and an empty list the same way, both giving the
            // no-data toast.
            List<Mountain> mtns = ModelUtil.toLeanApiModelCollection(result);
            if (mtns == null || mtns.isEmpty())
            {
                // Check activity in case we've been removed from it (tab, activity, etc)
                if (MountainListSearchFragment.this.getActivity() != null)
                {
                    // A toast needs a context, and getActivity is null once the fragment has been
                    // detached, so the message is then skipped.
                    Toast.makeText(MountainListSearchFragment.this.getActivity(), 
                            getString(R.string.message_mountain_list_no_data), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // List takes a 'lean' view of a mountain 
                MountainListSearchFragment.this.setListAdapterData(mtns);
            }
            
            // Set footer text
            if (MountainListSearchFragment.this.isVisible())
            {
                if (searchTerm != null)
                {
                    footerText.setText(getString(R.string.message_search_query_prefix) + " " + 
                            searchTerm);
                }
            }
        }
    }
}
