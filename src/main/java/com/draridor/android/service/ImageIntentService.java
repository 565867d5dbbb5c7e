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

/**
 * Downloads a web image unless it is already stored locally and returns its local path.
 * 
 */
public class ImageIntentService extends IntentService {
	/**
	 * Extra holding the ResultReceiver; when absent, the service does its work and reports
	 * nothing.
	 */
	public static final String IMAGE_RESULT_RECEIVER_KEY = "irrk";
	
	// parameters sent in from caller
	public static final String IMAGE_NAME_KEY = "image_name_key";
	public static final String IMAGE_PATH_KEY = "image_path_key";
	public static final String IMAGE_URL_KEY = "image_url_key";
	
	// returned to caller on result receiver the absolute path of a downloaded image
	public static final String IMAGE_FULL_LOCAL_PATH_KEY = "image_full_local_path_key";
	
	public static final int IMAGE_RESULT_SUCCESS = 1;
	public static final int IMAGE_RESULT_FAIL = -1;

	public ImageIntentService() {
		super("ImageIntentService");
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
		Log.i("DrariDor", "ProfilePhotoIntentService handleIntent start");
		
		long handleIntentStartMs = SystemClock.elapsedRealtime();
		// Set to false below when the download gives no path, and callers then get IMAGE_RESULT_FAIL.
		boolean success = true;
		
		String imageName = intent.getStringExtra(IMAGE_NAME_KEY);
		String imagePath = intent.getStringExtra(IMAGE_PATH_KEY);
		String imageUrl = intent.getStringExtra(IMAGE_URL_KEY);
		
		// The local copy lives at <external files dir>/<imagePath>/<imageName>, which is the same
		// location the download writes into.
		File localFile = new File(getLocalImagePath(imagePath, imageName));
		String localPathToReturn = null;
		
		// An existing file is reused without checking whether the remote image changed.
		if (localFile.exists()) {
			localPathToReturn = localFile.getAbsolutePath();
		} else {
			localPathToReturn = ImageUtil.downloadImage(imageUrl, getLocalImageDirectoryPath(imagePath), imageName);
			success = localPathToReturn != null;
		}
		
		ResultReceiver resultReceiver = intent.getParcelableExtra(IMAGE_RESULT_RECEIVER_KEY);
		
		// notify the caller about results using a receiver; the bundle will be null if there was an error
		if (resultReceiver != null) {
			if (success) {
				Log.e("DrariDor", "Putting in key: " + localPathToReturn);
				Bundle bundle = new Bundle();
				bundle.putString(IMAGE_FULL_LOCAL_PATH_KEY, localPathToReturn);
				resultReceiver.send(IMAGE_RESULT_SUCCESS, bundle);
			} else {
				resultReceiver.send(IMAGE_RESULT_FAIL, null);
			}
		}
		
		long handleIntentDurationMs = SystemClock.elapsedRealtime() - handleIntentStartMs;
		Log.i("DrariDor", "ImageIntentService handleIntent stop (overall duration:" + handleIntentDurationMs + ")");
	}

	private String getLocalImagePath(String imagePath, String imageNameWithExtension) {
		return FileUtil.getExternalFilesDirAllApiLevels(getPackageName()).getAbsolutePath() + "/" + imagePath + "/" + imageNameWithExtension;
	}
	
	private String getLocalImageDirectoryPath(String imagePath) {
		return FileUtil.getExternalFilesDirAllApiLevels(getPackageName()).getAbsolutePath() + "/" + imagePath;
	}
}
