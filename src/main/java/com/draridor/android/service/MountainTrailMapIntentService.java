/*
 * Returns a local path to a mountain's trail-map image. It first looks for a cached PNG at
 * <external cache>/<id>/<hash>.png and downloads the image to that same place when the file is
 * missing. The path goes back through an optional ResultReceiver. The hash is part of the file
 * name, so an image with a different hash is stored as a new file and is never confused with an
 * older one.
 */
package com.draridor.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;

import com.draridor.android.track.util.ImageUtil;
import com.draridor.android.util.FileUtil;

import java.io.File;

public class MountainTrailMapIntentService extends IntentService {

	/**
	 * Extra holding the ResultReceiver; SUCCESS carries the path under
	 * MOUNTAIN_TRAIL_MAP_IMAGE_PATH_KEY.
	 */
	public final static String MOUNTAIN_TRAIL_MAP_RESULT_RECEIVER_KEY = "mtmrrk";
	public final static int MOUNTAIN_TRAIL_MAP_RESULT_SUCCESS = 1;
	public final static int MOUNTAIN_TRAIL_MAP_RESULT_FAIL = -1;
	
	public final static String MOUNTAIN_TRAIL_MAP_IMAGE_PATH_KEY = "mtmipk";
	public final static String MOUNTAIN_TRAIL_MAP_MOUNTAIN_ID = "mtmmid";
	public final static String MOUNTAIN_TRAIL_MAP_IMAGE_HASH_KEY = "mtmihk";
	public final static String MOUNTAIN_TRAIL_MAP_IMAGE_URL_KEY = "mtmiuk";
	public final static String MOUNTAIN_TRAIL_MAP_IMAGE_ID_KEY = "mtmiik";

	public MountainTrailMapIntentService() {
		super("MountainTrailMapIntentService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("DrariDor", "MountainTrailMapIntentService handleIntent start");
		final long start = SystemClock.elapsedRealtime();
		// Set to false below when the download gives no path, and the receiver then gets FAIL.
		boolean success = true;
		
		// The id is read from MOUNTAIN_TRAIL_MAP_IMAGE_ID_KEY and used as the cache subdirectory
		// name.
		String mountainId = intent.getStringExtra(MOUNTAIN_TRAIL_MAP_IMAGE_ID_KEY);
		String mountainImageHash = intent.getStringExtra(MOUNTAIN_TRAIL_MAP_IMAGE_HASH_KEY);
		String mountainImageUrl = intent.getStringExtra(MOUNTAIN_TRAIL_MAP_IMAGE_URL_KEY);
		
		// Use the cached image if present, otherwise download it into the cache
		File f = new File(this.getLocalImagePath(mountainId, mountainImageHash));
		String localPathToReturn = null;
		// Only existence is checked, so any file with the same id and hash counts as current.
		if( f.exists() ) {
			localPathToReturn = f.getAbsolutePath();
		}
		else {
			// The directory and file name match getLocalImagePath, e.g. id "m1" and hash "abc"
			// give .../m1/abc.png, so the next request finds it in the cache.
			localPathToReturn = ImageUtil.downloadImage(mountainImageUrl, this.getLocalImageDirectoryPath(mountainId), mountainImageHash+".png");
			success = localPathToReturn != null;
		}		
		

		ResultReceiver resultReceiver = intent.getParcelableExtra(MOUNTAIN_TRAIL_MAP_RESULT_RECEIVER_KEY);
		if( resultReceiver != null ) {
			if( success ) {
				Log.e("DrariDor", "Putting in key: "+localPathToReturn);
				Bundle b = new Bundle();
				b.putString(MOUNTAIN_TRAIL_MAP_IMAGE_PATH_KEY, localPathToReturn);
				resultReceiver.send(MOUNTAIN_TRAIL_MAP_RESULT_SUCCESS, b);
			}
			else // an empty bundle: the screens read the path from it on every result
				resultReceiver.send(MOUNTAIN_TRAIL_MAP_RESULT_FAIL, new Bundle());
		}

		
		final long stop = SystemClock.elapsedRealtime();
		Log.i("DrariDor", "MountainTrailMapIntentService handleIntent stop (overall duration:"+(stop-start)+")");
	}
	
	/**
	 * Plain string concatenation, so a null id or hash puts the text "null" into the path.
	 */
	private String getLocalImagePath(String mountainId, String hashCode) {
		return FileUtil.getExternalCacheDirAllApiLevels(this.getPackageName()).getAbsolutePath()+"/"+mountainId+"/"+hashCode+".png";
	}
	private String getLocalImageDirectoryPath(String mountainId) {
		return FileUtil.getExternalCacheDirAllApiLevels(this.getPackageName()).getAbsolutePath()+"/"+mountainId;
	}
	
	
}
