/*
 * Runs a mountain sync on a worker thread for each intent, chosen by the sync type in the intent.
 * It checks connectivity, then calls the server's sync endpoint with the last stored server
 * timestamp. New records are saved as minimal rows and deleted records are removed. The new server
 * timestamp is then stored under LAST_SYNC_OVERALL_TIMESTAMP_KEY in the default SharedPreferences.
 * SPECIFIC_FULL then also fetches full data for the requested ids in batches and updates those
 * rows. The client's callbacks are made blocking with CountDownLatch so these steps run in order,
 * and the outcome goes back through an optional ResultReceiver.
 */
package com.draridor.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.db.DrariDorDataManager;
import com.draridor.android.db.model.DbMountain;
import com.draridor.android.db.model.ModelUtil;
import com.draridor.apiclient.ApiClientFactory;
import com.draridor.apiclient.IApiClient;
import com.draridor.apiclient.IApiClientCallback;
import com.draridor.model.ErrorCollection;
import com.draridor.model.Mountain;
import com.draridor.model.SyncMountainRecord;
import com.draridor.model.response.MountainCollectionResponse;
import com.draridor.model.response.MountainSyncResponse;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * As an IntentService, queued intents are handled one at a time on a single worker thread, so
 * onHandleIntent may block on network latches.
 */
public class MountainSyncIntentService extends IntentService {

	/**
	 * Extra holding the caller's ResultReceiver; it receives MOUNTAIN_SYNC_RESULT_SUCCESS (1) or
	 * MOUNTAIN_SYNC_RESULT_FAIL (-1), always with a null bundle.
	 */
	public final static String MOUNTAIN_SYNC_RESULT_RECEIVER_KEY = "mountain_sync_rr_key";
	public final static int MOUNTAIN_SYNC_RESULT_SUCCESS = 1;
	public final static int MOUNTAIN_SYNC_RESULT_FAIL = -1;

	public final static String MOUNTAIN_SYNC_TYPE_KEY = "mountain_sync_type_key";
	/**
	 * The int key travels in the MOUNTAIN_SYNC_TYPE_KEY extra; fromKey returns null for any
	 * unknown key, e.g. the default -1 when the extra is absent.
	 */
	public enum SyncType {
		ALL_SHALLOW(1),
		SPECIFIC_FULL(2);

		private final int key;
		private SyncType(int k) {
			this.key = k;
		}
		public int getKey() { return this.key; }
		public static SyncType fromKey(int k) {
			for(SyncType st:SyncType.values()) {
				if( st.key == k )
					return st;
			}
			return null;
		}
	};
	/**
	 * Keys of the results map built from one sync response: new, updated and deleted records.
	 */
	private static enum SyncRecType { NEW, UPDATE, DELETE };
	
	/**
	 * Extra holding an ArrayList of mountain ids, required by SPECIFIC_FULL; deleted ids are
	 * removed from this list in place.
	 */
	public static final String MOUNTAIN_SYNC_MTNS_LIST_KEY = "mountain_sync_mtn_list_key";
	
	/**
	 * Batch size for full mountain fetches, e.g. 250 ids become requests of 100, 100 and 50.
	 */
	private static final int MAX_MOUNTAINS_TO_PROCESS_AT_ONCE = 100;
	
	private DrariDorApplication app;

	public MountainSyncIntentService() {
		super("MountainSyncIntentService");
	}
	
	@Override
	public void onCreate() {
		// Kept for the runtime loader (API URL and key), the data manager and Gson used in
		// onHandleIntent.
		this.app = (DrariDorApplication)this.getApplication();
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("DrariDor", "MountainSyncIntentService onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("DrariDor", "MountainSyncIntentService handleIntent start");
		boolean success = false;	
		final long start = SystemClock.elapsedRealtime();

		// With no network the caller is told the sync failed, and the server is not called.
		if( !this.connectionPresent() ) {
			Log.w("DrariDor", "MountainSyncService, skipping, not connected to network");
			ResultReceiver offlineReceiver = intent.getParcelableExtra(MOUNTAIN_SYNC_RESULT_RECEIVER_KEY);
			if( offlineReceiver != null )
				offlineReceiver.send(MOUNTAIN_SYNC_RESULT_FAIL, null);
			return;
		}

		IApiClient client = ApiClientFactory.newInstance(this.app.getRuntimeLoader().getApiBaseUrl(), this.app.getRuntimeLoader().getApiKey());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.app);

		DrariDorDataManager drariDorDataManager = this.app.getDrariDorDataManager();
		Gson gson = this.app.getGson();

		// A missing extra yields -1, which fromKey maps to null; that path returns without sending
		// anything to the receiver.
		int syncTypeKey = intent.getIntExtra(MOUNTAIN_SYNC_TYPE_KEY, -1);
		SyncType syncType = SyncType.fromKey(syncTypeKey);
		if( syncType == null ) {
			Log.w("DrariDor", "MountainSyncService, skipping, SYNC TYPE not specified on intent");
			return;
		}
		Log.w("DrariDor", "MountainSyncService SYNC TYPE:"+syncType);
		
		// May be null; only SPECIFIC_FULL checks it.
		List<String> specificMtnIds = intent.getStringArrayListExtra(MOUNTAIN_SYNC_MTNS_LIST_KEY);
		
		// Null on the first sync; it is passed to the server as is.
		String lastOverallSyncTimeString = prefs.getString("LAST_SYNC_OVERALL_TIMESTAMP_KEY", null);
		// Any exception in either branch lands in the catch below with success still false, so the
		// receiver gets FAIL.
		try {
			SyncResultBean syncResults = null;
			List<Mountain> mtns = null;
			
			switch(syncType) {
			case ALL_SHALLOW: {
				// For all general, shallow sync simply call sync on Mountains and store the mountains that 
				// are returned (which are then saved as minimal Mountain objects)
				syncResults = this.serverSyncMountains(drariDorDataManager, client, lastOverallSyncTimeString);
				// A failed sync call leaves the results map empty; it lands in the catch below, so
				// the caller receives MOUNTAIN_SYNC_RESULT_FAIL.
				if( syncResults.resultsMap.isEmpty() )
					throw new IllegalStateException("Mountain sync call failed");
				this.processSyncRecsShallow(syncResults, drariDorDataManager);
				this.updateLastOverallSyncTime(syncResults.serverTimestamp, prefs);
				success = true;
				break;
			}
			// Unlike ALL_SHALLOW, an empty results map does not stop this branch: the shallow
			// steps then do nothing and the full fetch still runs.
			case SPECIFIC_FULL: {
				if( specificMtnIds == null || specificMtnIds.isEmpty() )
					throw new IllegalStateException("SyncType SPECIFIC_FULL specified but specific mtn ids not present");
				
				// For specific full sync first call the shallow sync, then get all the mtns we care about 
				// and process them
				syncResults = this.serverSyncMountains(drariDorDataManager, client, lastOverallSyncTimeString);
				this.processSyncRecsShallow(syncResults, drariDorDataManager);
				this.updateLastOverallSyncTime(syncResults.serverTimestamp, prefs);
				
				// if any of the sync candidates were deleted, then remove them first 
				List<SyncMountainRecord> deletedSyncRecs = syncResults.resultsMap.get(SyncRecType.DELETE);
				// Null when the map has no DELETE entry, which happens when the sync call did not
				// return a 2xx or 3xx code.
				if( deletedSyncRecs != null )
					specificMtnIds.removeAll(convertSyncRecsToIds(deletedSyncRecs));
					
				// Blocks until every batch has answered; batches that fail are simply absent from
				// mtns.
				mtns = this.serverGetMountainCollection(drariDorDataManager, client, gson, specificMtnIds, 0);
				// With update true, a failing updateMountain propagates out of
				// processMountainData, ending the loop and reporting FAIL.
				this.processMountainData(mtns, drariDorDataManager, gson, true);
				success = true;
				break;
			}
			default:
				throw new UnsupportedOperationException("SyncType not supported:"+syncType);
			}

		} catch (Exception e) {
			Log.e("DrariDor", "MountainSyncIntentService ERROR with sync, did not succeed:"+e.getMessage(), e);
		}
		
		// Inform the receiver of the success/failure
		ResultReceiver resultReceiver = intent.getParcelableExtra(MOUNTAIN_SYNC_RESULT_RECEIVER_KEY);
		if( resultReceiver != null ) {
			if( success )
				resultReceiver.send(MOUNTAIN_SYNC_RESULT_SUCCESS, null);
			else
				resultReceiver.send(MOUNTAIN_SYNC_RESULT_FAIL, null);
		}

		
		final long stop = SystemClock.elapsedRealtime();
		Log.i("DrariDor", "MountainSyncIntentService handleIntent stop (overall duration:"+(stop-start)+")");
	}
	
	/**
	 * Blocks on a one-count latch until the callback runs. On a 2xx or 3xx code the map gets all
	 * three entries (values may be null) and serverTimestamp is set. On any other code the map
	 * stays empty and serverTimestamp stays null. An interrupt is logged and whatever was filled
	 * is returned.
	 */
	private SyncResultBean serverSyncMountains(final DrariDorDataManager drariDorDataManager, IApiClient client, String lastOverallSyncTimeString) {
		Log.d("DrariDor", "MountainSyncIntentService serverSyncMountains, lastOverallSyncTimeString:"+lastOverallSyncTimeString);

		final CountDownLatch latch = new CountDownLatch(1);
		final SyncResultBean results = new SyncResultBean();
		final Map<SyncRecType, List<SyncMountainRecord>> syncResultsMap = new HashMap<>();
		results.resultsMap = syncResultsMap;
		
		client.syncMountains(lastOverallSyncTimeString, new IApiClientCallback<MountainSyncResponse>(){
			@Override
			public void onResult(int httpResponseCode, ErrorCollection errorCollection, MountainSyncResponse msr) {

				// Codes 200 to 399 count as success, so e.g. 304 is processed like 200.
				if( httpResponseCode >= 200 && httpResponseCode < 400 ) {
					Log.i("DrariDor", "MountainSyncIntentService got valid response from service, processing results...");
					syncResultsMap.put(SyncRecType.NEW, msr.getNew_mountains());
					syncResultsMap.put(SyncRecType.UPDATE, msr.getUpdated_mountains());
					syncResultsMap.put(SyncRecType.DELETE, msr.getDeleted_mountains());
					
					if( msr.getNew_mountains() != null )
						Log.d("DrariDor", "  new mtns:"+msr.getNew_mountains().size());
					else
						Log.d("DrariDor", "  new mtns: null");
						
					if( msr.getUpdated_mountains() != null )
						Log.d("DrariDor", "  upd mtns:"+msr.getUpdated_mountains().size());
					else
						Log.d("DrariDor", "  upd mtns: null");
						
					if( msr.getDeleted_mountains() != null )
						Log.d("DrariDor", "  del mtns:"+msr.getDeleted_mountains().size());
					else
						Log.d("DrariDor", "  del mtns: null");
					
					// This server value, not the device clock, is what gets stored and sent on the
					// next sync.
					results.serverTimestamp = msr.getMeta().getTimestamp();
				}
				else {
					Log.e("DrariDor", "MountainSyncService ERROR with network call, code:"+httpResponseCode+" err:"+errorCollection);
				}
				
				// Counted down on both paths so await in the calling thread returns either way.
				latch.countDown();
			}
		});
		
		try {
			latch.await();
		} catch (InterruptedException e) {
			Log.e("DrariDor", "Error with CountDownLatch", e);
		}
		
		return results;
	}

	/**
	 * Splits the ids into batches of MAX_MOUNTAINS_TO_PROCESS_AT_ONCE, issues one request per
	 * batch and waits on a latch counting batches. Each successful callback appends its mountains
	 * to the shared results list. An empty id list gives no batches, a zero latch and an empty
	 * result at once.
	 */
	private List<Mountain> serverGetMountainCollection(final DrariDorDataManager drariDorDataManager, IApiClient client, final Gson gson, List<String> mtnIds, final long lastOverallSyncTimestamp) {
		Log.i("DrariDor", "MountainSyncIntentService serverGetMountainCollection, mtn ids size:"+mtnIds.size());
		final List<Mountain> results = new ArrayList<Mountain>();

		final List<List<String>> idsList = split(mtnIds, MAX_MOUNTAINS_TO_PROCESS_AT_ONCE);
		
		final CountDownLatch latch = new CountDownLatch(idsList.size());
		for( List<String> idsSubList:idsList ) {

			// Copies the subList view so the request holds its own list, not a view backed by
			// mtnIds.
			final List<String> idsToProcess = new ArrayList<String>();
			idsToProcess.addAll(idsSubList);
			// Batches from split always hold at least one id, but the else branch still counts
			// down so the latch can reach zero.
			if( !idsToProcess.isEmpty() ) {

				client.getMountainCollection(idsToProcess, new IApiClientCallback<MountainCollectionResponse>(){
					@Override
					public void onResult(int httpResponseCode, ErrorCollection errorCollection, MountainCollectionResponse mcr) {
						if( httpResponseCode >= 200 && httpResponseCode < 400 ) {
							Log.d("DrariDor", "MountainSyncIntentService gotMountainCollection");
							List<Mountain> mtns = mcr.getMountains();
							results.addAll(mtns);
						}
						else {
							Log.e("DrariDor", "MountainSyncService ERROR with network call, code:"+httpResponseCode+" err:"+errorCollection);
						}
						latch.countDown();
					}
				});
			}
			else
				latch.countDown();
		}

		try {
			latch.await();
		} catch (InterruptedException e) {
			Log.e("DrariDor", "Error with CountDownLatch", e);
		}		
		
		return results;
	}

	/**
	 * Iterates a HashMap, so the order of NEW, UPDATE and DELETE handling is not fixed; an empty
	 * map does nothing.
	 */
	private void processSyncRecsShallow(SyncResultBean syncResult, DrariDorDataManager drariDorDataManager) {
		Log.d("DrariDor", "MountainSyncIntentService processSyncRecsShallow");

		for (Map.Entry<SyncRecType, List<SyncMountainRecord>> e : syncResult.resultsMap.entrySet()) {
			SyncRecType key = e.getKey();
			List<SyncMountainRecord> syncRecs = e.getValue();
			
			switch( key ){
		    case NEW:
		    	this.saveSyncRecsShallow(drariDorDataManager, syncRecs);
		        break;
		    case UPDATE:
		    	this.updateSyncRecsShallow(drariDorDataManager, syncRecs);
		        break;
		    case DELETE:
		    	// convertSyncRecsToIds turns a null list into an empty one, so deleteMountains
		    	// always gets a list.
		    	this.deleteMountains(drariDorDataManager, convertSyncRecsToIds(syncRecs));
		        break;
		    default:
		        break;
			}
		}
	}

	private void deleteMountains(DrariDorDataManager drariDorDataManager, List<String> mtnIds) {
		Log.i("DrariDor", "MountainSyncIntentService deleteMountains mtn ids size:"+mtnIds.size());
		drariDorDataManager.deleteMountains(mtnIds);
	}

	private void updateSyncRecsShallow(DrariDorDataManager drariDorDataManager, List<SyncMountainRecord> syncRecs) {
		Log.i("DrariDor", "MountainSyncIntentService updateSyncRecsShallow sync recs size:"+(syncRecs == null ? 0 : syncRecs.size()));
	}

	/**
	 * A null or empty record list becomes an empty list, which is passed to saveMountains.
	 */
	private void saveSyncRecsShallow(DrariDorDataManager drariDorDataManager, List<SyncMountainRecord> syncRecs) {
		Log.i("DrariDor", "MountainSyncIntentService saveSyncRecsShallow sync recs size:"+(syncRecs == null ? 0 : syncRecs.size()));
		List<DbMountain> dbMtnsList = convertSyncRecsToMinimalDbMountains(syncRecs);
		drariDorDataManager.saveMountains(dbMtnsList);
	}

	/**
	 * When update is true, failures from updateMountain go to the outer catch and end the loop, so
	 * the remaining mountains are skipped; the failure is passed on, so the sync reports it. When
	 * update is false, a SQLException affects only that one mountain.
	 */
	private void processMountainData(List<Mountain> mtns, DrariDorDataManager drariDorDataManager, Gson gson, boolean update) {
		Log.d("DrariDor", "processMountainData size:"+mtns.size());
		
		try {
			for( Mountain mtn:mtns ) {
				// Stays null if Gson fails; toDbModel is still called, with a null json.
				String json = null;
				try {
					json = gson.toJson(mtn);
				}
				catch(Exception e) {
					Log.e("DrariDor", "MountainSyncIntentService ERROR parsing object into json", e);
				}
				
				DbMountain dbMtn = ModelUtil.toDbModel(mtn, json);
				// Device wall-clock time, unlike the server timestamp kept in preferences.
				dbMtn.setLastSyncTimestamp(System.currentTimeMillis());
				
				if( update )
					drariDorDataManager.updateMountain(dbMtn);
				else {
					try {
						drariDorDataManager.saveMountain(dbMtn);
					} catch(SQLException e) {
						Log.e("DrariDor", "MountainSyncIntentService ERROR saving mountain:"+e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			Log.e("DrariDor", "MountainSyncIntentService ERROR handling mountain processing", e);
			throw e;
		}
	}
	
	/**
	 * A null timestamp (failed sync) leaves the stored value unchanged, so the next sync reuses
	 * the previous one; commit writes synchronously.
	 */
	private void updateLastOverallSyncTime(String serverTimeString, SharedPreferences prefs) {
		if( serverTimeString != null ) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("LAST_SYNC_OVERALL_TIMESTAMP_KEY", serverTimeString);
			edit.commit();
		}
	}

	/**
	 * True only when the active network's state is CONNECTED; CONNECTING or no active network
	 * count as offline.
	 */
	private boolean connectionPresent() {
		ConnectivityManager cMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.getState() != null)
			return netInfo.getState().equals(NetworkInfo.State.CONNECTED);

		return false;			
	}	
	
	/**
	 * Filled inside the sync callback; on failure serverTimestamp is null and resultsMap is empty
	 * but non-null.
	 */
	private class SyncResultBean {
		public String serverTimestamp;
		public Map<SyncRecType, List<SyncMountainRecord>> resultsMap;
	}

	/**
	 * Always returns a list, empty for null or empty input, so removeAll and deleteMountains need
	 * no null checks.
	 */
	private static List<String> convertSyncRecsToIds(List<SyncMountainRecord> syncRecs) {
		List<String> ids = null;
		if( syncRecs != null && !syncRecs.isEmpty() ) {
			ids = new ArrayList<String>(syncRecs.size());
			for( SyncMountainRecord smr:syncRecs )
				ids.add(smr.getId());
		}
		else
			ids = new ArrayList<String>(1);

		return ids;
	}
	
	/**
	 * Only id, name, latitude and longitude are copied; other DbMountain fields keep their
	 * defaults.
	 */
	private static List<DbMountain> convertSyncRecsToMinimalDbMountains(List<SyncMountainRecord> syncRecs) {
		List<DbMountain> mtns = null;
		if( syncRecs != null && !syncRecs.isEmpty() ) {
			mtns = new ArrayList<DbMountain>(syncRecs.size());
			for( SyncMountainRecord smr:syncRecs ) {
				
				DbMountain dbMtn = new DbMountain();
				dbMtn.setSystemId(smr.getId());
				dbMtn.setName(smr.getName());
				dbMtn.setLatitude(smr.getLatitude());
				dbMtn.setLongitude(smr.getLongitude());
				mtns.add(dbMtn);
			}
		}
		else
			mtns = new ArrayList<DbMountain>(1);

		return mtns;
	}
	
	
	/**
	 * Returns consecutive subList views backed by list, e.g. five items with size 2 give [0,2),
	 * [2,4), [4,5). The size must be above zero, because with zero i never advances.
	 */
	public static <T> List<List<T>> split(List<T> list, int size) {
		List<List<T>> lists = new ArrayList<List<T>>();
		for (int i = 0; i < list.size(); i += size) {
			lists.add(list.subList(i, Math.min(i + size, list.size())));
		}
		return lists;
	}

}
