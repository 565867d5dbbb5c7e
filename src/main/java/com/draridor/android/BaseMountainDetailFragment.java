/*
 * Shows one mountain's details in a fragment whose subclasses draw it in updateViews, and keeps
 * that data fresh. The mountain comes from saved state or from the host activity's intent under
 * the same key. expandMountain then swaps it for the fuller database copy, and it may start a sync
 * through MountainSyncIntentService. The service answers through a ResultReceiver bound to
 * SyncHandler, which on result code 1 reloads the row off the main thread with
 * UpdateMountainFromDbTask and redraws. The favorite flag is read at activity creation, can be
 * toggled from the menu, and sets the star icon each time the menu is rebuilt.
 */
package com.draridor.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draridor.android.component.CroutonStyle;
import com.draridor.android.db.model.DbMountain;
import com.draridor.android.db.model.ModelUtil;
import com.draridor.android.service.MountainSyncIntentService;
import com.draridor.android.util.DrariDorConstants;
import com.draridor.android.util.NetworkUtil;
import com.draridor.model.Mountain;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class BaseMountainDetailFragment extends BaseFragment {

    /**
     * Shared by the saved-state bundle and the launching intent's extra, so a caller must put the
     * Mountain under this same string.
     */
    private static final String MTN_KEY = "mtn_key";

    protected Mountain mtn;
    protected String userId;
    protected boolean loggedIn;
    /**
     * Only looked up when loggedIn, otherwise left false; onCreateOptionsMenu reads it to pick the
     * filled or empty icon.
     */
    protected boolean favorite;

    /**
     * Created once in onCreate, before any sync can start, because every ResultReceiver made in
     * callMountainSyncService posts back through it.
     */
    private SyncHandler syncHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        syncHandler = new SyncHandler(this);

        // Login state and user id are captured only here, so a login made after this fragment is
        // created is not seen by it.
        loggedIn = app.getAuthenticationManager().isLoggedIn();
        userId = app.getAuthenticationManager().getUserId();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws from the current mtn on every start, which also picks up a lean copy that
        // UpdateMountainFromDbTask stored while the fragment was not visible.
        updateViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored when mtn is null, so a restore then falls back to the intent extra in
        // onActivityCreated.
        if (mtn != null) {
            outState.putSerializable(MTN_KEY, mtn);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A non-null mtn is kept as is; otherwise the saved bundle is preferred over the
        // activity's intent extra.
        if (mtn == null) {
            if (savedInstanceState != null && savedInstanceState.containsKey(MTN_KEY)) {
                mtn = (Mountain) savedInstanceState.get(MTN_KEY);
            } else {
                Log.d("DrariDor", "BaseMountainDetailFragment savedInstanceState NULL");
                mtn = (Mountain)getActivity().getIntent().getSerializableExtra(MTN_KEY);
                // With no mountain from either source only a toast is shown, and the block below
                // is skipped: no favorite lookup, no expansion and no sync.
                if (mtn == null) {
                    Toast.makeText(getActivity(),
                            getString(R.string.error_mountain_detail_data_missing),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        if (mtn != null) {
            favorite = false;
            if (loggedIn) {
                favorite = app.getDrariDorDataManager().isFavorite(mtn.getId(), userId);
            }

            // Rebuilds the menu so that onCreateOptionsMenu sees the favorite value just computed.
            getActivity().supportInvalidateOptionsMenu();
            expandMountain();

            // A non-forced call, so it syncs only if the connection check and the ten-minute age
            // test both pass.
            callMountainSyncService(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs again after each supportInvalidateOptionsMenu, so the icon follows the current
        // favorite field.
        inflater.inflate(R.menu.fragment_base_mountain_detail, menu);
        MenuItem fav = menu.findItem(R.id.menu_mtn_favorite);
        if (favorite) {
            fav.setIcon(R.drawable.favorite_filled);
        } else {
            fav.setIcon(R.drawable.favorite);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_mtn_favorite:
                // Logged-out users get the auth prompt instead of a toggle, and with no mountain
                // nothing happens. Otherwise the flag is flipped locally, the data manager is told,
                // and the menu is rebuilt so the icon follows.
                if (loggedIn && mtn != null) {
                    if (favorite) {
                        favorite = false;
                        app.getDrariDorDataManager().unfavoriteMountain(mtn.getId(), userId, false);
                        app.getGoogleAnalyticsManager().trackEvent(DrariDorConstants.GoogleAnalytics.EventCategories.USER_ACTION,
                                DrariDorConstants.GoogleAnalytics.EventActions.UNFAVORITE, mtn.getName());
                    } else {
                        favorite = true;
                        app.getDrariDorDataManager().favoriteMountain(mtn.getId(), userId, false);
                        app.getGoogleAnalyticsManager().trackEvent(DrariDorConstants.GoogleAnalytics.EventCategories.USER_ACTION,
                                DrariDorConstants.GoogleAnalytics.EventActions.FAVORITE, mtn.getName());
                    }
                    getActivity().supportInvalidateOptionsMenu();
                } else if (!loggedIn) {
                    Intent i = new Intent(getActivity(), AuthPromptActivity.class);
                    i.putExtra("skip_finish", true);
                    startActivity(i);
                }
                break;
            case R.id.menu_mtn_refresh:
                if (getActivity() != null) {
                    callMountainSyncService(true);
                }
                break;
            default:
                // do nothing, let event propagate
        }

        // Every item falls through to the superclass, so the return value does not show whether
        // this fragment handled the item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps mtn for the expanded model built from its database row using the app's Gson. If no row
     * matches the id, mtn stays unchanged. Runs on the calling thread.
     */
    private void expandMountain() {
        if (mtn != null) {
            DbMountain dbMtn = app.getDrariDorDataManager().getMountainBySystemId(mtn.getId());
            if (dbMtn != null) {
                mtn = ModelUtil.toExpandedApiModel(dbMtn, app.getGson());
            }
        }
    }

    /**
     * Reloads the mountain row off the main thread after a successful sync; the id is passed as
     * the first argument to execute.
     */
    private class UpdateMountainFromDbTask extends AsyncTask<String, Void, DbMountain> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected DbMountain doInBackground(String... params) {
            DbMountain dbMtn = null;
            String mtnId = params[0];

            if (mtnId != null) {
                Log.d("DrariDor", "BaseMountainDetailFragment getting mtn from DB...");
                dbMtn = app.getDrariDorDataManager().getMountainBySystemId(mtnId);
            }

            return dbMtn;
        }

        @Override
        protected void onPostExecute(DbMountain dbMtn) {
            // A missing row only raises a toast while the fragment is still attached, since
            // getActivity() is null after detach.
            if (dbMtn == null) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(),
                            getString(R.string.message_mountain_detail_no_data), Toast.LENGTH_LONG).show();
                }
            } else {
                Log.d("DrariDor", "BaseMountainDetailFragment updating views with updated mtn data");
                // The lean model is stored first. Expansion and redraw only happen while the
                // fragment is visible; otherwise the lean copy waits for the next onStart.
                mtn = ModelUtil.toLeanApiModel(dbMtn);
                if (isVisible()) {
                    expandMountain();
                    updateViews();
                }
            }
        }
    }

    /**
     * force skips both checks. For example, a row last synced 5 minutes ago gives a timestamp plus
     * 600000 ms that is still in the future, so an automatic call does nothing while a refresh tap
     * still syncs. A mountain with no database row counts as never synced.
     */
    private void callMountainSyncService(boolean force) {
        if (mtn != null && getActivity() != null) {
            DbMountain dbMtn = app.getDrariDorDataManager().getMountainBySystemId(mtn.getId());
            boolean shouldSync = NetworkUtil.connectionPresent(app.getConnectivityManager())
                    && (dbMtn == null || (dbMtn.getLastSyncTimestamp() + DrariDorConstants.MountainSync.THROTTLE_MILLIS) < System.currentTimeMillis()); // at least 10 minutes since last reading
            if (force) {
                shouldSync = true;
            }
            Log.d("DrariDor", "BaseMountainDetailFragment calling MountainSyncService, shouldSync:" + shouldSync);
            if (shouldSync) {
                // show progress indication
                Crouton.makeText(getActivity(), getString(R.string.message_refreshing_data),
                        CroutonStyle.INFO_PROGRESS).show();

                Intent i = new Intent(getActivity(), MountainSyncIntentService.class);

                // SPECIFIC_FULL
                i.putExtra("mountain_sync_type_key",
                        MountainSyncIntentService.SyncType.SPECIFIC_FULL.getKey());
                // A one-id list, so only this mountain is synced with the SPECIFIC_FULL type.
                ArrayList<String> mtnIds = new ArrayList<String>(1);
                mtnIds.add(mtn.getId());
                i.putStringArrayListExtra("mountain_sync_mtn_list_key", mtnIds);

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
    }

    /**
     * Static with a weak reference, so a pending sync result does not keep a destroyed fragment in
     * memory; a collected fragment simply gets no reload.
     */
    private static class SyncHandler extends Handler {
        private final WeakReference<BaseMountainDetailFragment> fragRef;

        SyncHandler(BaseMountainDetailFragment frag) {
            this.fragRef = new WeakReference<BaseMountainDetailFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d("DrariDor", "BaseMountainDetailFragment syncHandler handleMessage (fired by sync service ResultReceiver)");
            super.handleMessage(msg);
            if (msg != null) {
                int resultCode = msg.what;
                // Only result code 1 counts as success; any other code is logged. In both cases
                // the progress crouton is cancelled at the end.
                if (resultCode == MountainSyncIntentService.MOUNTAIN_SYNC_RESULT_SUCCESS) {
                    BaseMountainDetailFragment frag = fragRef.get();
                    if (frag != null && frag.mtn != null) {
                        frag.new UpdateMountainFromDbTask().execute(frag.mtn.getId());
                    }
                } else {
                    Log.w("DrariDor", "Mountain sync error, resultCode:" + resultCode);
                }
            }
            Crouton.cancelAllCroutons();
        }
    }

    /**
     * Subclasses draw mtn here. It is called on start and after a visible sync reload, and can see
     * a null mtn when no mountain was supplied.
     */
    protected abstract void updateViews();
}
