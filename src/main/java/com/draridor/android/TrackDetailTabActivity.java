/*
 * Hosts the three track-detail screens, namely stats, map and elevation chart, as action bar tabs
 * that swap fragments in one container. onCreate reads the track id from the launching intent,
 * builds one fragment of each kind, and creates the map fragment only when Play services is
 * available. It then adds the tabs and shows the saved tab, or stats by default. Tab listeners do
 * not switch fragments directly; they post a TabSelectedEvent on the app's bus. The subscribed
 * tabSelected method maps the fragment class to the matching fragment, and switchToFrag replaces
 * the container, records currentTabPosition and syncs the action bar.
 */
package com.draridor.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draridor.android.event.TabSelectedEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.otto.Subscribe;

public class TrackDetailTabActivity extends BaseFragmentActivity {

    public static final String TRACK_ID_KEY = "track_id_key";
    private static final String SELECTED_TAB_POSITION_KEY = "track_detail_tab_pos_key";

    /**
     * These constants are both the tab indices passed to addTab and the values stored under
     * SELECTED_TAB_POSITION_KEY.
     */
    private static final int TAB_ORDER_STATS = 0;
    private static final int TAB_ORDER_MAP = 1;
    private static final int TAB_ORDER_CHART = 2;

    private Fragment statsFrag;
    private Fragment mapFrag;
    private Fragment chartFrag;

    /**
     * Kept so onPause can dismiss it if it is still showing.
     */
    private Dialog playServicesDialog;
    /**
     * Result code of the Play services check; it decides whether mapFrag exists and is reused to
     * build the error dialog.
     */
    private int playServices;

    /**
     * Index of the tab whose fragment was last put in the container; saved across re-creation.
     */
    private int currentTabPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_detail);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        final long trackId = intent.getLongExtra(TRACK_ID_KEY, 0l);
        Log.v("DrariDor", "TrackDetailActivity trackId:" + trackId);

        // Without a valid id, the activity closes before any fragment or tab is created.
        if (trackId <= 0) {
            finish();
            return;
        }

        statsFrag = TrackDetailStatsFragment.newInstance(trackId);
        chartFrag = TrackDetailElevationChartFragment.newInstance(trackId);

        // Stays null when Play services is unavailable; the map tab then shows an error dialog,
        // and switchToFrag ignores the null.
        mapFrag = null;
        playServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (playServices == ConnectionResult.SUCCESS) {
            mapFrag = TrackDetailMapFragment.newInstance(trackId);
        }

        ActionBar.Tab statsTab = actionBar.newTab()
                .setText(getString(R.string.tab_title_stats))
                .setTabListener(new ActionBar.TabListener() {

                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                        app.getBus().post(new TabSelectedEvent<TrackDetailStatsFragment>(TrackDetailStatsFragment.class));
                    }

                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    }

                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    }
                });
        // Tabs are added unselected so adding them does not fire onTabSelected; the first fragment
        // is chosen after all tabs exist.
        actionBar.addTab(statsTab, TAB_ORDER_STATS, false);

        ActionBar.Tab mapTab = actionBar.newTab()
                .setText(getString(R.string.tab_title_map))
                .setTabListener(new ActionBar.TabListener() {

                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                        if (mapFrag != null) {
                            app.getBus().post(new TabSelectedEvent<TrackDetailMapFragment>(TrackDetailMapFragment.class));
                        } else {
                            // Builds a dialog from the failed availability result code, with
                            // request code 0.
                            playServicesDialog = GooglePlayServicesUtil.getErrorDialog(playServices, TrackDetailTabActivity.this, 0);
                            playServicesDialog.show();
                        }
                    }

                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    }

                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    }
                });
        actionBar.addTab(mapTab, TAB_ORDER_MAP, false);

        ActionBar.Tab chartTab = actionBar.newTab()
                .setText(getString(R.string.tab_title_chart))
                .setTabListener(new ActionBar.TabListener() {

                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                        app.getBus().post(new TabSelectedEvent<TrackDetailElevationChartFragment>(TrackDetailElevationChartFragment.class));
                    }

                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    }

                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    }
                });
        actionBar.addTab(chartTab, TAB_ORDER_CHART, false);

        currentTabPosition = TAB_ORDER_STATS;

        if (savedInstanceState != null) {
            // Falls back to the stats tab when the bundle has no stored position.
            currentTabPosition = savedInstanceState.getInt(SELECTED_TAB_POSITION_KEY, TAB_ORDER_STATS);
        }

        switch (currentTabPosition) {
            case TAB_ORDER_STATS:
                switchToFrag(statsFrag);
                break;
            case TAB_ORDER_MAP:
                switchToFrag(mapFrag);
                break;
            case TAB_ORDER_CHART:
                switchToFrag(chartFrag);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The position is stored before the superclass saves its state.
        outState.putInt(SELECTED_TAB_POSITION_KEY, currentTabPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playServicesDialog != null) {
            playServicesDialog.dismiss();
        }
    }

    @Override
    protected String getViewName() {
        return "TrackDetail";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // The menu is inflated only when hidden options are enabled; true is returned in both
        // cases.
        if (app.isShowHiddenOptions()) {
            inflater.inflate(R.menu.activity_track_detail, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar's up button closes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Receives the events posted by the tab listeners; a fragment class that matches none of the
     * three is ignored.
     */
    @Subscribe
    public void tabSelected(TabSelectedEvent<?> e) {
        // Update tab selection depending on which tab fragment is selected.
        if (e.getFragmentClass().equals(TrackDetailStatsFragment.class)) {
            switchToFrag(statsFrag);
        } else if (e.getFragmentClass().equals(TrackDetailMapFragment.class)) {
            switchToFrag(mapFrag);
        } else if (e.getFragmentClass().equals(TrackDetailElevationChartFragment.class)) {
            switchToFrag(chartFrag);
        }
    }

    private void switchToFrag(Fragment frag) {
        // Skips a null fragment and the one already visible, so reselecting the current tab does
        // not replace it.
        if (frag != null && !frag.isVisible()) {
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.replace(R.id.track_detail_fragment_container, frag);
            trans.commit();

            // The position is derived from the fragment's class, so it always matches what the
            // container shows, including when called from onCreate.
            if (frag instanceof TrackDetailStatsFragment) {
                currentTabPosition = TAB_ORDER_STATS;
            } else if (frag instanceof TrackDetailMapFragment) {
                currentTabPosition = TAB_ORDER_MAP;
            } else if (frag instanceof TrackDetailElevationChartFragment) {
                currentTabPosition = TAB_ORDER_CHART;
            }

            // Keeps the highlighted tab in step with the container when the switch did not start
            // from a tab press.
            actionBar.setSelectedNavigationItem(currentTabPosition);
        }
    }

}
