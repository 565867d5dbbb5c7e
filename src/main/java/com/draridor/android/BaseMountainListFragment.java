/*
 * Backs a list of mountains whose subclasses load the data in getDataAndNotifyAdapter and decide
 * in shouldSyncData whether loading it should start a sync. The adapter is built for the app's
 * current unit system and rebuilt in onResume when that setting changes. The list contents and the
 * activated row survive recreation through the saved bundle. A tap posts a MountainSelectedEvent
 * on the app bus, a long press offers logged-in users a favorite or unfavorite dialog, and the
 * refresh item syncs every listed id through MountainSyncIntentService, whose ResultReceiver
 * reaches SyncHandler.
 */
package com.draridor.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draridor.android.component.CroutonStyle;
import com.draridor.android.component.MountainAdapter;
import com.draridor.android.event.MountainSelectedEvent;
import com.draridor.android.service.MountainSyncIntentService;
import com.draridor.android.util.DrariDorConstants;
import com.draridor.model.Mountain;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;

/**
 * A list fragment representing a list of Mountains. This fragment also supports tablet devices by
 * allowing list items to be given an 'activated' state upon selection.
 */
public abstract class BaseMountainListFragment extends BaseListFragment {

    private static final String MTN_COLLECTION_KEY = "mtn_coll";
    private static final String STATE_ACTIVATED_POSITION = "act_pos";

    /**
     * Gives at least one integer digit and exactly two decimals: 3.14159 becomes 3.14 and 0.5
     * becomes 0.50.
     */
    protected static final DecimalFormat DF = new DecimalFormat("##0.00");

    protected MountainAdapter listAdapter;

    /**
     * The row shown as activated, or INVALID_POSITION when there is none; it is saved across
     * recreation only when set.
     */
    protected int activatedPosition = ListView.INVALID_POSITION;
    protected boolean loggedIn;
    protected String userId;

    protected SyncHandler syncHandler;

    /**
     * Kept so onPause can dismiss a dialog that is still showing; only the latest dialog is held.
     */
    private AlertDialog favDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The layout and the adapter's metric flag are both chosen from app.isMetric(). onResume
        // later compares against that flag to detect a change of units.
        int mtnAdapterLayoutId = R.layout.mountain_list_item;
        if (app.isMetric()) {
            mtnAdapterLayoutId = R.layout.mountain_list_item_metric;
        }
        listAdapter = new MountainAdapter(getActivity(), mtnAdapterLayoutId, app.isMetric());
        setListAdapter(listAdapter);

        syncHandler = new SyncHandler(this);

        loggedIn = app.getAuthenticationManager().isLoggedIn();
        userId = app.getAuthenticationManager().getUserId();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("DrariDor", "BaseMountainListFragment onViewCreated() " + getClass().getSimpleName());
        // Restoring the activated row needs the list view, which exists only once the view is
        // created.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Mountain mtn = listAdapter.getItem(position);
                boolean isFavorite = app.getDrariDorDataManager().isFavorite(mtn.getId(),
                        app.getAuthenticationManager().getUserId());
                // The dialog is only built for a logged-in user while the fragment is visible.
                // Only then is the long press consumed, so the row's click does not fire too.
                if (mtn != null && loggedIn && isVisible()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(mtn.getName());
                    builder.setNegativeButton(getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog, nothing to do
                        }
                    });
                    if (isFavorite) {
                        builder.setIcon(getResources().getDrawable(R.drawable.android_dark_rating_favorite));
                        builder.setPositiveButton(getString(R.string.button_unfavorite),
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                app.getDrariDorDataManager().unfavoriteMountain(mtn.getId(),
                                        app.getAuthenticationManager().getUserId(), false);
                                // The unfavorited mountain is removed from the adapter at once, so
                                // the list shrinks without a reload.
                                listAdapter.remove(mtn);
                                app.getGoogleAnalyticsManager().trackEvent(DrariDorConstants.GoogleAnalytics.EventCategories.USER_ACTION,
                                        DrariDorConstants.GoogleAnalytics.EventActions.UNFAVORITE, mtn.getName());
                            }
                        });
                    } else {
                        builder.setIcon(getResources().getDrawable(R.drawable.android_dark_rating_favorite));
                        builder.setPositiveButton(getString(R.string.button_favorite),
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                app.getDrariDorDataManager().favoriteMountain(mtn.getId(),
                                        app.getAuthenticationManager().getUserId(), false);
                                app.getGoogleAnalyticsManager().trackEvent(DrariDorConstants.GoogleAnalytics.EventCategories.USER_ACTION,
                                        DrariDorConstants.GoogleAnalytics.EventActions.FAVORITE, mtn.getName());
                            }
                        });
                    }
                    favDialog = builder.create();
                    favDialog.show();
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("DrariDor", "BaseMountainListFragment onActivityCreated() " + getClass().getSimpleName());
        // On recreation the saved list is reused instead of reloaded. When no list was saved,
        // because onSaveInstanceState skips an empty adapter, the data is loaded afresh.
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked")
            List<Mountain> mtns = (List<Mountain>) savedInstanceState.getSerializable(MTN_COLLECTION_KEY);
            if (mtns != null) {
                setListAdapterData(mtns);
            } else {
                Log.e("DrariDor", "Error, savedInstanceState present but mtn list data empty/null");
                getDataAndNotifyAdapter();
            }
        } else {
            getDataAndNotifyAdapter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean adapterMetric = listAdapter.isMetric();
        boolean appMetric = app.isMetric();
        // Equivalent to adapterMetric == appMetric; only a mismatch rebuilds the adapter and
        // reloads the data.
        if ((adapterMetric && appMetric) || (!adapterMetric && !appMetric)) {
            // cases where no units change present
            return;
        } else {
            Log.d("DrariDor", "BaseMountainListFragment units change, resetting adapter");

            // a change in preferred units has happened since the last resume, so reset/recreate the adapter
            int mtnAdapterLayoutId = R.layout.mountain_list_item;
            if (app.isMetric()) {
                mtnAdapterLayoutId = R.layout.mountain_list_item_metric;
            }
            // The new adapter starts empty, so getDataAndNotifyAdapter must refill it.
            listAdapter = new MountainAdapter(getActivity(), mtnAdapterLayoutId, app.isMetric());
            setListAdapter(listAdapter);

            getDataAndNotifyAdapter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (favDialog != null) {
            favDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("DrariDor", "BaseMountainListFragment onSaveInstanceState() " + getClass().getSimpleName());
        // An empty adapter stores nothing, which onActivityCreated then logs as missing data and
        // reloads.
        if (listAdapter != null && !listAdapter.isEmpty()) {
            outState.putSerializable(MTN_COLLECTION_KEY, listAdapter.getAll());
        }
        if (activatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // An empty adapter and a null item both show the same data-missing toast instead of
        // posting an event.
        if (listAdapter != null && !listAdapter.isEmpty()) {
            Mountain mtn = listAdapter.getItem(position);
            if (mtn != null) {
                Log.d("DrariDor", "BaseMountainListFragment mtn selected, posting to bus:" + mtn.getName());
                app.getBus().post(new MountainSelectedEvent(mtn));
            } else {
                Toast.makeText(getActivity(), getString(R.string.error_data_missing), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_data_missing), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_base_mountain_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_mtn_list_refresh:
                // The sync only starts while the fragment is visible. The location check below
                // always runs and asks for a single update when there is no last known location.
                if (isVisible()) {
                    callDataSyncService();
                }
                Location deviceLocation = app.getLocationMonitor().getLastKnownLocation(false);
                if (deviceLocation == null) {
                    app.getLocationMonitor().scheduleSingleLocationUpdate(false);
                }
                break;
            default:
                // don't consume event, let it propagate
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // Single-choice mode is what lets setItemChecked keep a row checked; in none mode no row
        // stays activated.
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION clears the check on the previously activated row, and any other value
     * checks that row. The field is set last so the old position is still known while clearing.
     */
    public void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(activatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        activatedPosition = position;
    }

    /**
     * Loads the list for the subclass and fills listAdapter. It also runs after a change of units
     * and after a successful sync.
     */
    protected abstract void getDataAndNotifyAdapter();

    /**
     * Read after every setListAdapterData to decide whether to sync the listed mountains.
     */
    protected abstract boolean shouldSyncData();

    /**
     * Replaces the adapter contents with mtns and may then start a sync. If a subclass's
     * getDataAndNotifyAdapter calls this method, shouldSyncData decides whether each successful
     * sync leads to another one.
     */
    protected void setListAdapterData(List<Mountain> mtns) {
        Log.d("DrariDor", "BaseMountainListFragment setListAdapterData");
        listAdapter.clear();
        listAdapter.addAll(mtns);
        listAdapter.notifyDataSetChanged();

        if (shouldSyncData()) {
            callDataSyncService();
        }
    }

    protected void callDataSyncService() {
        Log.d("DrariDor", "BaseMountainListFragment callDataSyncService using SPECIFIC_FULL sync type");
        if (getActivity() != null) {
            // show progress indication
            Crouton.makeText(getActivity(), getString(R.string.message_refreshing_data),
                    CroutonStyle.INFO_PROGRESS).show();

            Intent i = new Intent(getActivity(), MountainSyncIntentService.class);

            // SPECIFIC_FULL
            i.putExtra("mountain_sync_type_key",
                    MountainSyncIntentService.SyncType.SPECIFIC_FULL.getKey());
            // Sends every id now in the adapter, so the sync covers exactly the shown list.
            i.putStringArrayListExtra("mountain_sync_mtn_list_key", listAdapter.getAllIds());

            // the service will pass the received ResultReceiver back to us
            ResultReceiver resultReceiver = new ResultReceiver(syncHandler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    if (syncHandler != null) {
                        syncHandler.sendEmptyMessage(resultCode);
                    }
                }
            };
            i.putExtra("mountain_sync_rr_key", resultReceiver);

            getActivity().startService(i);
        }
    }

    /**
     * Holds the fragment weakly, so a late sync result neither keeps it alive nor reloads it once
     * it is gone.
     */
    private static class SyncHandler extends Handler {
        private final WeakReference<BaseMountainListFragment> fragRef;

        SyncHandler(BaseMountainListFragment frag) {
            this.fragRef = new WeakReference<BaseMountainListFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 1 triggers a reload only while the fragment is visible. The progress crouton is
            // cancelled whatever the code.
            if (msg.what == MountainSyncIntentService.MOUNTAIN_SYNC_RESULT_SUCCESS) {
                BaseMountainListFragment frag = fragRef.get();
                if (frag != null && frag.isVisible()) {
                    frag.getDataAndNotifyAdapter();
                }
            }
            Crouton.cancelAllCroutons();
        }
    }
}
