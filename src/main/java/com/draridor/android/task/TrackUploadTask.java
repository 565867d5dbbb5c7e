/*
 * Uploads the gzipped file for one recorded track and records the id the server assigns. execute
 * checks in order that the app is set, the user is logged in, a network connection is present, and
 * external storage is readable, and it reports failure on the first check that fails. The file
 * name is built from trackId, deviceIdUnique and mtnSystemId. submitTrack answers through an
 * asynchronous callback, so execute blocks on a one-count latch until that callback releases it.
 * When the server returns a positive id, the id is saved on the local track, success is reported,
 * and the uploaded file is deleted.
 */
package com.draridor.android.task;

import android.util.Log;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.apiclient.ApiClientWrapper;
import com.draridor.android.track.util.TrackFileNameUtil;
import com.draridor.android.util.FileUtil;
import com.draridor.android.util.NetworkUtil;
import com.draridor.apiclient.IApiClientCallback;
import com.draridor.model.ErrorCollection;
import com.draridor.model.response.TrackSubmitResponse;
import com.draridor.track.model.Track;
import com.squareup.tape.Task;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * upload a track file to the server
 *
 */
public class TrackUploadTask implements Task<TrackUploadTask.Callback> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * These three fields are the task's whole persisted state. They are enough to rebuild the file
	 * name and the submit arguments after the task is reloaded from the queue.
	 */
	private final long trackId;
	private final long mtnSystemId;
	private final String deviceIdUnique;
	
	private transient DrariDorApplication app;
	/**
	 * The latch is transient and recreated for each execute, so a task reloaded from the queue
	 * never carries a used latch.
	 */
	private transient CountDownLatch latch;
	
	public TrackUploadTask(long trackId, long mtnSystemId, String deviceIdUnique) {
		this.trackId = trackId;
		this.mtnSystemId = mtnSystemId;
		this.deviceIdUnique = deviceIdUnique;
	}
	
	public void setApp(DrariDorApplication app) {
		this.app = app;
	}
	
	@Override
	public void execute(Callback callback) {
		Log.d("DrariDor", "TrackFileUploadTask execute, trackId:"+trackId+" mtnSystemId:"+mtnSystemId+" deviceIdUnique:"+deviceIdUnique);
		
		if (app == null) {
			callback.onFailure("app not set");
		}
		else {
		
			if (!app.getAuthenticationManager().isLoggedIn()) {
				callback.onFailure("not logged in, skipping task at this time");
				return;
			}
			
			if (!NetworkUtil.connectionPresent(app.getConnectivityManager())) {
				callback.onFailure("no network connection, will try again later");
				return;
			}
			
			File fileDir = FileUtil.getExternalFilesDirAllApiLevels(app.getPackageName());
			
			if (fileDir == null || !fileDir.exists() || !fileDir.isDirectory() || !fileDir.canRead()) {
				callback.onFailure("TrackUploadTask can't access external storage");
				return;
			}
			
			TrackFileNameUtil.TrackFilePartInfoBean trackFilePartInfoBean = new TrackFileNameUtil.TrackFilePartInfoBean(trackId, deviceIdUnique, mtnSystemId);
			String fileName = TrackFileNameUtil.getTrackFileName(trackFilePartInfoBean, true);
			final File trackFile = new File(fileDir, fileName);
			
			// A missing or unreadable file is reported as success, so the task is dropped instead
			// of failing on every run.
			if (!trackFile.canRead()) {
				Log.w("DrariDor", "TrackUploadTask can't read track file (task will be REMOVED):"+trackFile.getAbsolutePath());
				
				// remove task from queue since nothing to upload
				callback.onSuccess();
				return;
			}
			
			Log.d("DrariDor", "TrackUploadTask calling submitTrack, file:"+trackFile.getName());
			
			// The count of 1 means a single countDown in the callback lets await return.
			latch = new CountDownLatch(1);
			
			app.getApiClient().submitTrack(String.valueOf(mtnSystemId), deviceIdUnique, app.getAuthenticationManager().getAuthToken(),
					trackFile.getAbsolutePath(), new IApiClientCallback<TrackSubmitResponse>(){

						@Override
						public void onResult(int httpStatusCode, ErrorCollection error, TrackSubmitResponse response) {
							
							if (error != null) {
								// The failure message combines the HTTP status with the text from
								// ApiClientWrapper, for example " code:500 err:" followed by that
								// text.
								callback.onFailure(" code:"+httpStatusCode+" err:"+ApiClientWrapper.getErrorMessage(error));
								latch.countDown();
							}
							else {
								if (response != null && response.getTrackNew() != null) {
									
									int systemId = response.getTrackNew().getId();
									// Only a positive id counts as a completed upload. Otherwise
									// neither onSuccess nor onFailure is called from this branch.
									if (systemId > 0) {
										Log.d("DrariDor", "TrackUploadTask success, id from remote system:"+systemId);
										
										Track track = app.getTrackDataManager().getTrack(trackId);
										// The track may have been deleted while the upload ran. In
										// that case the id is not stored, but success is still
										// reported and the file is removed.
										if (track != null) {
											track.setSystemId(systemId);
											
											// server returned a non-zero id, update local track and save system id
											app.getTrackDataManager().updateTrack(track);
										}
										
										// return onSuccess so that task gets removed from queue
										callback.onSuccess();
										
										// the uploaded track file is no longer needed
										trackFile.delete();
									}
								}
							
								// This countDown runs whether or not a positive id arrived, so
								// execute returns in every non-error case.
								latch.countDown();
							}
						}
			});
			
			
			// block until api can callback
			try {
				// Blocks the thread running execute until the callback counts down. If the thread
				// is interrupted first, execute logs it and returns, possibly before either
				// callback method has run.
				latch.await();
			} catch (InterruptedException e) {
				Log.e("DrariDor", "TrackUploadTask latch error", e);
				Log.e("DrariDor", "TrackUploadTask can't complete, latch error");
			}
		}
	}
	
	
	public interface Callback {
		void onSuccess();
		void onFailure(String message);
	}

}
