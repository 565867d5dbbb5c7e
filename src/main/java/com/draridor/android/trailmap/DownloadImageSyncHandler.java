package com.draridor.android.trailmap;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread handler for the results of image downloads (ImageIntentService).
 */
public class DownloadImageSyncHandler extends Handler {

	public DownloadImageSyncHandler() {
		super(Looper.getMainLooper());
	}
}
