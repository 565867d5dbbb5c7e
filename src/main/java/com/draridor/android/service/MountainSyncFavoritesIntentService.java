/*
 * Sends the signed-in user's local mountain favorites to the server and merges the server's
 * changes back into the local database. Each intent checks connectivity and credentials, turns
 * stored favorite rows into change records, and makes one API call. That call's callback fills a
 * SyncResultBean while this worker thread waits on a latch. On success the server's timestamp is
 * saved in shared preferences and passed as the since-value on the next sync. The caller's
 * ResultReceiver, if supplied, gets a success, auth-required or plain failure code.
 */
package com.draridor.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.db.DrariDorDataManager;
import com.draridor.android.db.model.DbMountain;
import com.draridor.android.db.model.DbMountainFavorite;
import com.draridor.android.db.table.MountainFavoritesTable;
import com.draridor.android.manager.AuthenticationManager;
import com.draridor.apiclient.ApiClientFactory;
import com.draridor.apiclient.IApiClient;
import com.draridor.apiclient.IApiClientCallback;
import com.draridor.model.ErrorCollection;
import com.draridor.model.SyncChangeRecord;
import com.draridor.model.request.MountainFavsSyncRequest;
import com.draridor.model.response.MountainFavsSyncResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MountainSyncFavoritesIntentService extends IntentService {
	/**
	 * Extra under which callers pass the ResultReceiver; leaving it out is allowed and just means
	 * no result is reported.
	 */
	public static final String MOUNTAIN_SYNC_FAVS_RESULT_RECEIVER_KEY = "mountain_sync_favs_rr_key";
	
	public static final int MOUNTAIN_SYNC_RESULT_SUCCESS = 1;
	public static final int MOUNTAIN_SYNC_RESULT_FAIL = -1;
	/**
	 * Sent only when the server answers 401 with a first error coded auth_required, so the caller
	 * can ask the user to sign in again.
	 */
	public static final int MOUNTAIN_SYNC_RESULT_FAIL_AUTH_REQUIRED = -2;

	private DrariDorApplication app;
	
	public MountainSyncFavoritesIntentService() {
		super("MountainSyncFavsIntentService");
	}

	@Override
	public void onCreate() {
		// Cached before super.onCreate so every onHandleIntent call can reach the data manager,
		// auth manager and runtime settings through it.
		this.app = (DrariDorApplication) getApplication();
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("DrariDor", "MountainSyncFavsIntentService handleIntent start");
		
		long handleIntentStartMs = SystemClock.elapsedRealtime();
		
		// Without a network the caller is told the sync failed, and nothing is sent.
		if (connectionPresent() == false) {
			Log.w("DrariDor", "MountainSyncFavsIntentService, skipping, not connected to network");
			ResultReceiver offlineReceiver = intent.getParcelableExtra(MOUNTAIN_SYNC_FAVS_RESULT_RECEIVER_KEY);
			if (offlineReceiver != null) {
				offlineReceiver.send(MOUNTAIN_SYNC_RESULT_FAIL, null);
			}
			return;
		}
		
		// A fresh client is built for each intent from the base URL and API key held by the
		// runtime loader.
		IApiClient apiClient = ApiClientFactory.newInstance(this.app.getRuntimeLoader().getApiBaseUrl(), this.app.getRuntimeLoader().getApiKey());
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.app);
		final DrariDorDataManager drariDorDataManager = this.app.getDrariDorDataManager();
	
		AuthenticationManager authMgr = this.app.getAuthenticationManager();
		final String userId = authMgr.getUserId();
		String token = authMgr.getAuthToken();
		
		// Unlike the offline case, this return sends nothing to the result receiver, so a caller
		// waiting on it hears no result.
		if (userId == null || token == null) {
			Log.w("DrariDor", "MountainSyncFavoritesIntentService, skipping, auth token and or user ID not present");
			return;
		}
		
		List<DbMountainFavorite> allFavs = drariDorDataManager.getRawFavoriteMountainsForSync(userId);
		final List<SyncChangeRecord> changes = parseSyncRecs(allFavs);
		
		// Null on the first sync or before any successful one; otherwise it is the server
		// timestamp saved by updateLastOverallSyncTime.
		String lastOverallSyncTimeString = prefs.getString("LAST_SYNC_FAVS_TIMESTAMP_KEY", null);
		Log.d("DrariDor", "MountainSyncFavsIntentService lastOverallSyncTimeString:" + lastOverallSyncTimeString);
		
		// use mutable shared memory block to store success/fail state and last server timestamp
		final SyncResultBean syncResult = new SyncResultBean();

		// block this thread until the request comes back
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		
		MountainFavsSyncRequest input = new MountainFavsSyncRequest(changes);
		// changes, userId and drariDorDataManager are final so the callback can reuse them when
		// merging; the callback may run on another thread, hence the latch.
		apiClient.syncMountainFavorites(lastOverallSyncTimeString, input, token, new IApiClientCallback<MountainFavsSyncResponse>() {
			
			@Override
			public void onResult(int statusCode, ErrorCollection errorCollection, MountainFavsSyncResponse response) {
				// HTTP 200 - 399 is ok
				if (statusCode >= 200 && statusCode < 400) {
					Log.i("DrariDor", "MountainSyncFavsIntentService got valid response from service, processing results...");
					
					List<SyncChangeRecord> updates = response.getUpdates();
					
					if (updates != null && !updates.isEmpty()) {
						Log.i("DrariDor", "MountainSyncFavsIntentService updates are present, updating local data");
						processUpdatesFromServer(changes, updates, userId, drariDorDataManager);
					}
					
					syncResult.success = true;
					// This timestamp is persisted only after the latch is released, and only when
					// success is true.
					syncResult.serverTimestamp = response.getMeta().getTimestamp(); 
				} else {
					Log.e("DrariDor", "MountainSyncFavsIntentService ERROR with network call, code:" + statusCode + " err:" + errorCollection);
					
					// look at incoming error to determine if this is an auth failure so caller can inform user
					if (statusCode == 401 && errorCollection != null && !errorCollection.getErrors().isEmpty()) {
						// Only the first error is inspected; an empty error list reports plain
						// failure.
						com.draridor.model.Error firstError = errorCollection.getErrors().get(0);
						if (firstError != null && firstError.getCode().equals("auth_required")) {
							syncResult.authFailed = true;
						}
					}
					
					syncResult.success = false;
				}
				
				// Must run on every path of the callback; otherwise await below never returns and
				// the service thread hangs.
				countDownLatch.countDown();
			}
		});
		
		try {
			// block here until async host network call returns
			countDownLatch.await();
		} catch (InterruptedException e) {
			// After an interrupt the code goes on with the flags as they stand; success starts
			// false, so an unanswered call reports failure.
			Log.e("DrariDor", "Error with CountDownLatch", e);
		}
		
		if (syncResult.success && syncResult.serverTimestamp != null) {
			updateLastOverallSyncTime(syncResult.serverTimestamp, prefs);
		}

		ResultReceiver resultReceiver = intent.getParcelableExtra(MOUNTAIN_SYNC_FAVS_RESULT_RECEIVER_KEY);
		
		if (resultReceiver != null) {
			// Success is checked before authFailed, giving that priority; authFailed is only ever
			// set together with success being false.
			if (syncResult.success) {
				resultReceiver.send(MOUNTAIN_SYNC_RESULT_SUCCESS, null);
			} else if (syncResult.authFailed) {
				resultReceiver.send(MOUNTAIN_SYNC_RESULT_FAIL_AUTH_REQUIRED, null);
			} else {
				resultReceiver.send(MOUNTAIN_SYNC_RESULT_FAIL, null);
			}
		}
		
		long handleIntentDurationMs = SystemClock.elapsedRealtime() - handleIntentStartMs;
		Log.i("DrariDor", "MountainSyncFavsIntentService handleIntent stop (overall duration:" + handleIntentDurationMs + ")");
	}

	private List<SyncChangeRecord> parseSyncRecs(List<DbMountainFavorite> allFavs) {
		final List<SyncChangeRecord> syncRecs = new ArrayList<SyncChangeRecord>();
	
		SyncChangeRecord syncRec = null;
		
		// Example: rows with statuses favorited, unfavorited and some other value yield two
		// records, since any other status is dropped; an empty list sends an empty request.
		for (DbMountainFavorite fav : allFavs) {
			syncRec = null;
			
			// status -1 is a removed favorite, 0 an active one
			switch (fav.status) {
				case MountainFavoritesTable.STATUS_UNFAVORITED:
					syncRec = new SyncChangeRecord(fav.systemId, null, "unfavorited");
					break;
				case MountainFavoritesTable.STATUS_FAVORITED:
					syncRec = new SyncChangeRecord(fav.systemId, null, "favorited");
					break;
				default:
					break;
			}
			
			if (syncRec != null) {
				syncRecs.add(syncRec);
			}
		}
		
		Log.d("DrariDor", "MountainSyncFavsIntentService sync recs to send UP to server size:" + syncRecs.size());
		for (SyncChangeRecord sr : syncRecs) {
			Log.d("DrariDor", "   syncRec:" + sr);
		}
		
		return syncRecs;
	}
	
	private void processUpdatesFromServer(List<SyncChangeRecord> changes, List<SyncChangeRecord> updates, String userId, DrariDorDataManager drariDorDataManager) {
		DbMountain exists = null;
		
		// first apply the updates coming back from the server, then reapply the local change set
		for (SyncChangeRecord syncRec : updates) {
			// Updates for mountains missing from the local database are skipped. Because the local
			// changes are reapplied afterwards, local state wins a conflict: if the server says
			// unfavorited but the user favorited mountain X, X ends favorited.
			exists = drariDorDataManager.getMountainBySystemId(syncRec.getId());
			
			if (exists != null) {
				if (syncRec.getChange() != null) {
					if (syncRec.getChange().equalsIgnoreCase("favorited")) {
						drariDorDataManager.favoriteMountain(syncRec.getId(), userId, true);
					} else if (syncRec.getChange().equalsIgnoreCase("unfavorited")) {
						drariDorDataManager.unfavoriteMountain(syncRec.getId(), userId, true);
					}
				} else {
					Log.w("DrariDor", "MountainSyncFavsIntentService skipping sync rec because change is null");
				}
			}
		}
		
		// reapply what the user did locally
		for (SyncChangeRecord syncRec : changes) {
			// Change strings are matched ignoring case; anything other than favorited or
			// unfavorited is ignored.
			exists = drariDorDataManager.getMountainBySystemId(syncRec.getId());
			
			if (exists != null && syncRec.getChange() != null) {
				if (syncRec.getChange().equalsIgnoreCase("favorited")) {
					drariDorDataManager.favoriteMountain(syncRec.getId(), userId, true);
				} else if (syncRec.getChange().equalsIgnoreCase("unfavorited")) {
					drariDorDataManager.unfavoriteMountain(syncRec.getId(), userId, true);
				}
			}
		}
	}
	
	private void updateLastOverallSyncTime(String serverTimeString, SharedPreferences prefs) {
		if (serverTimeString != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("LAST_SYNC_FAVS_TIMESTAMP_KEY", serverTimeString);
			// commit writes synchronously, so the new timestamp is stored before the caller is
			// notified.
			editor.commit();
		}
	}
	
	private boolean connectionPresent() {
		ConnectivityManager cMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
		
		boolean status = false;
		
		// No active network yields null info and thus false; only CONNECTED counts, so a network
		// still connecting or suspended is treated as offline.
		if (netInfo != null && netInfo.getState() != null) {
			status = netInfo.getState().equals(NetworkInfo.State.CONNECTED);
		}
		
		return status;
	}
	
	/**
	 * Shared between the callback and the waiting thread; defaults of false and null mean failure
	 * with no timestamp unless the callback sets them.
	 */
	private class SyncResultBean {
		public boolean success;
		public String serverTimestamp;
		public boolean authFailed;
	}
}
