package com.draridor.android.trailmap;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread handler on which the trail-map download results (BaseFragment's ResultReceiver) are
 * delivered, so the viewer and the error dialog are opened on the UI thread.
 */
public class DownloadTrailMapSyncHandler extends Handler {

	public DownloadTrailMapSyncHandler() {
		super(Looper.getMainLooper());
	}
}
