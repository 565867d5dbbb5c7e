/*
 * Shows the logged-in user's favorite mountains from the local database, and starts a background
 * sync of favorites once the activity exists. The sync service reports back through a
 * ResultReceiver tied to SyncFavsHandler. A successful sync bumps a counter and reloads the list
 * through GetMountainsFromDbTask. An auth failure logs the user out and clears the list.
 * updateFavsNoFavs switches between the list and the empty-state panel, holding back the "no
 * favorites" message until at least one sync has succeeded.
 */
package com.draridor.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draridor.android.db.model.DbMountain;
import com.draridor.android.db.model.ModelUtil;
import com.draridor.android.service.MountainSyncFavoritesIntentService;
import com.draridor.android.util.DrariDorConstants;
import com.draridor.android.util.NetworkUtil;
import com.draridor.model.Mountain;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class MountainListFavoritesFragment extends BaseMountainListFragment {

	private static final String PLAY_SERVICES_KEY = "play_services";

	private LinearLayout noFavsLayout;
	private TextView noFavsText;
	private Button noFavsLoginButton;
	private ListView listView;
	/**
	 * Play Services status handed in by newInstance through the arguments; any nonzero value makes
	 * the map menu show the Play Services error dialog instead of opening the map.
	 */
	private int playServices;
	/**
	 * Count of successful sync results received; updateFavsNoFavs only checks whether it is above
	 * zero.
	 */
	private int favsSyncedCount;
	private Dialog playServicesDialog;
	private SyncFavsHandler syncFavsHandler;

	public static MountainListFavoritesFragment newInstance(int playServices) {
		MountainListFavoritesFragment frag = new MountainListFavoritesFragment();
		Bundle args = new Bundle();
		args.putInt(PLAY_SERVICES_KEY, playServices);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			playServices = getArguments().getInt(PLAY_SERVICES_KEY);
		}
		// Must exist before onActivityCreated runs callDataSyncFavsService, which hands this
		// handler to the ResultReceiver.
		syncFavsHandler = new SyncFavsHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_mountain_list_favorites, container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		noFavsLayout = (LinearLayout) rootView.findViewById(R.id.mountain_list_favs_empty_layout);
		noFavsText = (TextView) noFavsLayout.findViewById(R.id.mountain_list_favs_empty_text);
		noFavsLoginButton = (Button) noFavsLayout.findViewById(R.id.button_favs_empty);
		noFavsLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					startActivity(new Intent(getActivity(), AuthPromptActivity.class));
				}
			}
		});

		// setup visibility crap
		noFavsLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The sync starts once per activity creation, while onResume reloads from the database
		// every time; sync results arrive later through SyncFavsHandler.
		callDataSyncFavsService();
	}

	@Override
	public void onResume() {
		super.onResume();
		getDataAndNotifyAdapter();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (playServicesDialog != null) {
			playServicesDialog.dismiss();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem favsMap = menu.findItem(R.id.menu_mtn_list_map);
		if (favsMap != null) {
			favsMap.setEnabled(true);
			// if we have favs then allow showing the map
			if (app.getAuthenticationManager().isLoggedIn()) {
				// Zero or fewer active favorites disables the map item, as does being logged out
				// below.
				int numFavs = app.getDrariDorDataManager().getNumberOfActiveFavs(app.getAuthenticationManager().getUserId());
				if (numFavs <= 0) {
					// if not favs then can't show map
					favsMap.setEnabled(false);
				}
			}
			else {
				// if not logged in then can't show map
				favsMap.setEnabled(false);
			}
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_mountain_list_favorites, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_mtn_list_map:
				if (getActivity() != null) {
					// The dialog is kept in a field so onPause can dismiss it.
					if (playServices != ConnectionResult.SUCCESS) {
						playServicesDialog = GooglePlayServicesUtil.getErrorDialog(playServices, getActivity(), 0);
						playServicesDialog.show();
					}
					else {
						try {
							Intent i = new Intent(getActivity(), MountainMapActivity.class);
							i.putExtra("MAP_COVERAGE_TYPE_KEY", MountainMapActivity.MAP_COVERAGE_TYPE_FAVS);
							startActivity(i);
						}
						catch (NoClassDefFoundError e) {
							// probably due to some whackness android version/maps api version
							Log.w("DrariDor", "MountainMapActivity class not found, probably whack Android version/Maps API combo, catch and ignore");
						}
					}
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean shouldSyncData() {
		boolean result = false;
		// Needs both a connection and a login; otherwise returns false without touching the stored
		// timestamp.
		if (NetworkUtil.connectionPresent(app.getConnectivityManager()) && loggedIn) {

			long lastThrottleTimestamp = app.getPreferencesManager().getLastSyncThrottleFavsTimestamp();
			// The throttle window is 600000 ms (ten minutes) of elapsedRealtime, and 0 means no
			// stamp. For example, a stamp of 1,000,000 returns false at 1,500,000 and true at
			// 1,700,000, which also resets the stamp. A stamp ahead of the clock dates from before
			// a reboot, so it syncs too.
			if (lastThrottleTimestamp == 0 || lastThrottleTimestamp + DrariDorConstants.MountainSync.THROTTLE_MILLIS < SystemClock.elapsedRealtime()
					|| lastThrottleTimestamp > SystemClock.elapsedRealtime()) {
				// favorites has been activated and it's been more than the throttle duration since last check, throttle assumes all successful
				result = true;
				// The stamp is written as soon as true is returned, so a sync that later fails
				// still waits out the window.
				lastThrottleTimestamp = SystemClock.elapsedRealtime();
				app.getPreferencesManager().setLastSyncThrottleFavsTimestamp(lastThrottleTimestamp);
			}

			Log.d("DrariDor", "MountainListFavoritesFragment shouldSyncData:" + result);
		}
		return result;
	}

	@Override
	public void getDataAndNotifyAdapter() {
		if (loggedIn) {
			// The query runs off the main thread for the current userId; onPostExecute then fills
			// the adapter and recomputes the empty state.
			new GetMountainsFromDbTask().execute(new String[] { userId });
		}
		else {
			// Logged out: skip the database and show the login prompt.
			updateFavsNoFavs();
		}
	}

	private void updateFavsNoFavs() {
		// A logged-in user sees the empty message only when the adapter is empty after a sync. For
		// example, with 0 rows and favsSyncedCount 0 the empty list stays shown; after one result
		// of 1 the count is 1 and the message appears.
		boolean showNoFavsLoggedIn = loggedIn && listAdapter.getCount() == 0 && favsSyncedCount > 0;
		boolean showNoFavsNotLoggedIn = !loggedIn;
		if (showNoFavsLoggedIn || showNoFavsNotLoggedIn) {
			if (noFavsLayout.getVisibility() != View.VISIBLE) {
				noFavsLayout.setVisibility(View.VISIBLE);
			}
			if (listView.getVisibility() != View.GONE) {
				listView.setVisibility(View.GONE);
			}
			// The login button only shows for logged-out users; logged-in users see just the text.
			if (loggedIn) {
				if (noFavsLoginButton.getVisibility() == View.VISIBLE) {
					noFavsLoginButton.setVisibility(View.GONE);
				}
			}
			else {
				if (noFavsLoginButton.getVisibility() != View.VISIBLE) {
					noFavsLoginButton.setVisibility(View.VISIBLE);
				}
			}
		}
		else {
			if (noFavsLayout.getVisibility() != View.GONE) {
				noFavsLayout.setVisibility(View.GONE);
			}
			if (listView.getVisibility() != View.VISIBLE) {
				listView.setVisibility(View.VISIBLE);
			}
		}

		// set the text

		if (isAdded()) {
			if (showNoFavsLoggedIn) {
				noFavsText.setText(getString(R.string.message_favorites_empty));
			}
			else if (showNoFavsNotLoggedIn) {
				noFavsText.setText(getString(R.string.message_favorites_not_logged_in));
			}
			else {
				noFavsText.setText("");
			}
		}
	}

	private void callDataSyncFavsService() {

		if (loggedIn) {
			Log.d("DrariDor", "MountainListFavoritesFragment callDataSyncFavsService");

			Intent i = new Intent(getActivity(), MountainSyncFavoritesIntentService.class);
			// onReceiveResult runs on syncFavsHandler's thread and forwards the result code as the
			// message's what value.
			ResultReceiver resultReceiver = new ResultReceiver(syncFavsHandler) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					super.onReceiveResult(resultCode, resultData);
					if (syncFavsHandler != null) {
						syncFavsHandler.sendEmptyMessage(resultCode);
					}
				}
			};
			// The service reads the receiver from this extra key.
			i.putExtra("mountain_sync_favs_rr_key", resultReceiver);
			getActivity().startService(i);
		}
	}

	private class GetMountainsFromDbTask extends AsyncTask<String, Void, List<DbMountain>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<DbMountain> doInBackground(String... args) {

			Log.d("DrariDor", "MountainListFavoritesFragment: getting list data from DB...");

			String userId = args[0];
			List<DbMountain> mtnList = app.getDrariDorDataManager().getFavoriteMountains(userId);

			return mtnList;
		}

		@Override
		protected void onPostExecute(List<DbMountain> result) {

			// A null conversion leaves the adapter untouched, but the empty state is still
			// recomputed below.
			List<Mountain> mtns = ModelUtil.toLeanApiModelCollection(result);
			if (mtns != null) {
				setListAdapterData(mtns);
			}

			// yes favs.. does user have favorites?
			updateFavsNoFavs();
		}
	}

	/**
	 * Static, and holds the fragment only weakly, so queued sync results do not keep a destroyed
	 * fragment alive.
	 */
	private static class SyncFavsHandler extends Handler {
		private final WeakReference<MountainListFavoritesFragment> fragRef;

		SyncFavsHandler(MountainListFavoritesFragment frag) {
			fragRef = new WeakReference<MountainListFavoritesFragment>(frag);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg != null) {
				int resultCode = msg.what;
				MountainListFavoritesFragment frag = fragRef.get();
				if (frag != null) {
					// 1 is a successful sync, -2 an auth failure
					if (resultCode == MountainSyncFavoritesIntentService.MOUNTAIN_SYNC_RESULT_SUCCESS) {
						frag.favsSyncedCount++;
						// When not visible, only the counter changes; the next onResume reloads
						// from the database.
						if (frag.isVisible()) {
							frag.getDataAndNotifyAdapter(); // and update the ui
						}
					}
					else {
						Log.w("DrariDor", "Mountain sync favs error, resultCode:" + resultCode);
						if (resultCode == MountainSyncFavoritesIntentService.MOUNTAIN_SYNC_RESULT_FAIL_AUTH_REQUIRED) {
							Log.i("DrariDor", "Mountain sync favs failed AUTH, user will be logged out");
							// The logout only happens while visible; otherwise the failure is just
							// logged and login state is left as it is.
							if (frag.isVisible()) {
								Toast.makeText(frag.getActivity(), frag.getString(R.string.error_api_auth_failed), Toast.LENGTH_SHORT).show();
								// Logs out, then clears the local login fields and the adapter.
								// Because loggedIn is now false, updateFavsNoFavs shows the
								// not-logged-in prompt.
								frag.app.getAuthenticationManager().logout();
								frag.loggedIn = false;
								frag.userId = "";
								frag.listAdapter.clear();
								frag.updateFavsNoFavs();
							}
						}
					}
				}
			}
		}
	}
}
