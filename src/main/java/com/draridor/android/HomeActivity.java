/*
 * Hosts four tab fragments (nearby mountains, favorites, tracker, profile) in one container under
 * an action-bar tab strip. Each tab's listener only posts a TabSelectedEvent on the app bus, and
 * tabSelected answers it by calling switchToFrag. switchToFrag replaces the container's content,
 * records currentTabPosition and moves the tab strip to match. That position is saved in
 * onSaveInstanceState and used on recreation, unless the launching intent names specific content.
 * The activity also opens the detail screen for a selected mountain and pushes fetched profiles
 * into the profile fragment.
 */
package com.draridor.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draridor.android.apiclient.event.ApiClientGetProfileResponseEvent;
import com.draridor.android.event.MountainSelectedEvent;
import com.draridor.android.event.TabSelectedEvent;
import com.draridor.model.Profile;
import com.draridor.model.response.ProfileResponse;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.otto.Subscribe;

public class HomeActivity extends BaseFragmentActivity {
    
    /**
     * Intent extra key under which mountainSelected attaches the chosen mountain when starting
     * MountainDetailTabActivity; public, so other classes can read the extra with the same key.
     */
    public static final String MTN_KEY = "mtn_key";
    /**
     * Bundle key used to carry currentTabPosition across activity recreation.
     */
    private static final String SELECTED_TAB_POSITION_KEY = "home_sel_tab_pos_key";
    
    // MUST correspond to the order tabs are added to the action bar due to action bar callback reliance
    private static final int TAB_ORDER_NEARBY_MOUNTAINS = 0;
    private static final int TAB_ORDER_FAVORITE_MOUNTAINS = 1;
    private static final int TAB_ORDER_TRACKER = 2;
    private static final int TAB_ORDER_PROFILE = 3;
    
    /**
     * Index of the tab whose fragment was last switched in, kept in the range 0 to 3 to match the
     * TAB_ORDER constants. Only onCreate and switchToFrag assign it.
     */
    private int currentTabPosition;
    
    /**
     * The four fragments are built once per onCreate and reused for every tab switch; switchToFrag
     * tells them apart by runtime type, not by which field holds them.
     */
    private Fragment proximityFrag;
    private Fragment favoritesFrag;
    private TrackControlFragment trackerFrag;
    private ProfileFragment profileFrag;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_home);
        
        /*
         * Retrieve play services availability status and pass to mountain list
         * fragments so that they can display or notify user proximity search is not
         * available
         */
        int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Both list fragments get the raw Play Services status code as is, so each can decide for
        // itself whether proximity search is usable.
        proximityFrag = MountainListProximityFragment.newInstance(playServicesStatus);
        favoritesFrag = MountainListFavoritesFragment.newInstance(playServicesStatus);
        trackerFrag = new TrackControlFragment();
        profileFrag = new ProfileFragment();
        
        // Tab navigation mode is set before any tab is added, and the title and home icon are
        // hidden so the strip shows only the four icon tabs.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        
        // The listener does not swap fragments itself and ignores the FragmentTransaction; it
        // posts an event, so tab taps and other posters share the single tabSelected path.
        // Unselect and reselect do nothing.
        Tab tab = actionBar.newTab()
                .setIcon(R.drawable.terrain_map)
                .setTabListener(new TabListener() {

                    @Override
                    public void onTabSelected(Tab tab, FragmentTransaction ft) {
                        app.getBus().post(new TabSelectedEvent<>(MountainListProximityFragment.class));
                    }

                    @Override
                    public void onTabUnselected(Tab tab, FragmentTransaction ft) {}

                    @Override
                    public void onTabReselected(Tab tab, FragmentTransaction ft) {}
                });
        // Passing true marks this first tab as selected when it is added; the other three are
        // added unselected.
        actionBar.addTab(tab, TAB_ORDER_NEARBY_MOUNTAINS, true);
        
        tab = actionBar.newTab()
                .setIcon(R.drawable.favorite_filled)
                .setTabListener(new TabListener() {

                    @Override
                    public void onTabSelected(Tab tab, FragmentTransaction ft) {
                        app.getBus().post(new TabSelectedEvent<>(MountainListFavoritesFragment.class));
                    }

                    @Override
                    public void onTabUnselected(Tab tab, FragmentTransaction ft) {}

                    @Override
                    public void onTabReselected(Tab tab, FragmentTransaction ft) {}
                });
        actionBar.addTab(tab, TAB_ORDER_FAVORITE_MOUNTAINS, false);
        
        tab = actionBar.newTab()
                .setIcon(R.drawable.tracker)
                .setTabListener(new TabListener() {

                    @Override
                    public void onTabSelected(Tab tab, FragmentTransaction ft) {
                        app.getBus().post(new TabSelectedEvent<>(TrackControlFragment.class));
                    }

                    @Override
                    public void onTabUnselected(Tab tab, FragmentTransaction ft) {}

                    @Override
                    public void onTabReselected(Tab tab, FragmentTransaction ft) {}
                });
        actionBar.addTab(tab, TAB_ORDER_TRACKER, false);
        
        tab = actionBar.newTab()
                .setIcon(R.drawable.user)
                .setTabListener(new TabListener() {
                    
                    @Override
                    public void onTabSelected(Tab tab, FragmentTransaction ft) {
                        app.getBus().post(new TabSelectedEvent<>(ProfileFragment.class));
                    }

                    @Override
                    public void onTabUnselected(Tab tab, FragmentTransaction ft) {}

                    @Override
                    public void onTabReselected(Tab tab, FragmentTransaction ft) {
                        
                    }
                });
        actionBar.addTab(tab, TAB_ORDER_PROFILE, false);
        
        /*
         * Check to see if we need to switch to a particular tab as launch content. If not, then
         * default to the proximity search tab upon creation - the only instance we don't default 
         * to proximity top is when a specific launch content key exists on incoming intent
         */
        String launchTo = getIntent().getStringExtra("com.draridor.android.LAUNCH_CONTENT");
        
        // A launch-content extra takes precedence over any saved tab position. For example, the
        // TRACKER value shows trackerFrag even after a rotation that saved position 3. A value
        // matching neither string switches nothing.
        if (launchTo != null) {
            if (launchTo.equals("com.draridor.android.FAVORITE_RESORTS")) {
                switchToFrag(favoritesFrag);
            } else if (launchTo.equals("com.draridor.android.TRACKER")) {
                switchToFrag(trackerFrag);
            }
            
        } else {
            
            currentTabPosition = TAB_ORDER_NEARBY_MOUNTAINS;
            if (savedInstanceState != null) {
                // Falls back to 0, the proximity tab, when the bundle lacks the key.
                currentTabPosition = savedInstanceState.getInt(SELECTED_TAB_POSITION_KEY, TAB_ORDER_NEARBY_MOUNTAINS); 
            }
                
            // A saved value outside 0 to 3 matches no case, so no fragment is switched in.
            switch(currentTabPosition) {
            case TAB_ORDER_NEARBY_MOUNTAINS:
                switchToFrag(proximityFrag);
                break;
            case TAB_ORDER_FAVORITE_MOUNTAINS:
                switchToFrag(favoritesFrag);
                break;
            case TAB_ORDER_TRACKER:
                switchToFrag(trackerFrag);
                break;
            case TAB_ORDER_PROFILE:
                switchToFrag(profileFrag);
                break;
            }            
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Stores the tab last switched in, so onCreate can restore it after recreation.
        outState.putInt(SELECTED_TAB_POSITION_KEY, currentTabPosition);
    }
    
    /**
     * Get the name of this view, used with analytics.
     * 
     * @return Name of this view.
     */
    @Override
    protected String getViewName() {
        return "Home";
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_home, menu);
        
        // Returning true is required for the inflated menu to be shown.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_about:
            startActivity(new Intent(this, AboutActivity.class));
            break;
        case R.id.menu_prefs:
            startActivity(new Intent(this, DrariDorPreferencesActivity.class));
            break;
        // The logout order matters: favourites sync timestamps are cleared, the session is ended,
        // and the auth prompt is opened. finish() removes this activity so Back does not return to
        // a logged-out home screen.
        case R.id.menu_logout:
            app.getPreferencesManager().bustLastSyncFavsTimestamps();
            app.getAuthenticationManager().logout();
            startActivity(new Intent(this, AuthPromptActivity.class));
            finish();
            break;
        default:
            // Nothing to do
        }
        // Every item, handled or not, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
    
    @Subscribe
    public void tabSelected(TabSelectedEvent<?> e) {
        if (e.getFragmentClass().equals(MountainListProximityFragment.class)) {
            switchToFrag(proximityFrag);
        } else if (e.getFragmentClass().equals(MountainListFavoritesFragment.class)) {
            switchToFrag(favoritesFrag);
        } else if (e.getFragmentClass().equals(TrackControlFragment.class)) {
            switchToFrag(trackerFrag);
        } else if (e.getFragmentClass().equals(ProfileFragment.class)) {
            switchToFrag(profileFrag);
        }
    }
    
    @Subscribe
    public void mountainSelected(MountainSelectedEvent e) {
        Log.d("DrariDor", "MountainListTabActivity caught mountain selected event");
        
        // With no mountain in the event, the user sees a toast and no detail screen is opened.
        if (e.getMountain() == null) {
            Toast.makeText(this, getString(R.string.error_mountain_detail_data_missing), Toast.LENGTH_SHORT).show();
        } else {
            // Explicitly set the selected mountain in the tab host activity before starting
            Intent intent = new Intent(this, MountainDetailTabActivity.class);
            intent.putExtra(MTN_KEY, e.getMountain());
            startActivity(intent);
        }
    }
    
    @Subscribe
    public void profileUpdated(ApiClientGetProfileResponseEvent e) {
        ProfileResponse resp = e.getResult();
        if (resp != null) {
            Profile prof = resp.getProfile();
            if (prof != null && profileFrag != null) {
                profileFrag.updateProfile(prof);
            }
        }
    }
    
    /**
     * Does nothing if the fragment is already visible; otherwise it commits a replace into the
     * container.
     */
    private void switchToFrag(Fragment frag) {
        if (!frag.isVisible()) {
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.replace(R.id.home_fragment_container, frag);
            trans.commit();
            
            // The position comes from the fragment's runtime type. For example, favoritesFrag
            // gives 1, and then the action bar is told to select tab 1 so the strip agrees with
            // the shown content.
            if (frag instanceof MountainListProximityFragment) {
                currentTabPosition = TAB_ORDER_NEARBY_MOUNTAINS;
            } else if (frag instanceof MountainListFavoritesFragment) {
                currentTabPosition = TAB_ORDER_FAVORITE_MOUNTAINS;
            } else if (frag instanceof TrackControlFragment) {
                currentTabPosition = TAB_ORDER_TRACKER;
            } else if (frag instanceof ProfileFragment) {
                currentTabPosition = TAB_ORDER_PROFILE;
            }
            
            // Set the selected tab programmatically
            actionBar.setSelectedNavigationItem(currentTabPosition);
        }
    }
    
}
