/*
 * Tape task that removes one track, identified only by its local id, from the server or the
 * device. Only trackId is stored in the queue file; app is transient, so setApp must be called on
 * each task read back from the queue before execute. A track with a positive system id has been
 * synced: the server is told of the delete, but only when a network connection and a login are
 * present. An unsynced track instead has its pending upload file removed from external storage.
 * Both paths end by deleting the track from local storage and reporting success.
 */
package com.draridor.android.task;

import android.util.Log;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.util.FileUtil;
import com.draridor.android.util.NetworkUtil;
import com.draridor.track.model.Track;
import com.squareup.tape.Task;

import java.io.File;
import java.io.FilenameFilter;

/**
 * delete the track from the server (if synced) and from the device
 *
 */
public class TrackDeleteTask implements Task<TrackDeleteTask.Callback>{

	private static final long serialVersionUID = 1L;
	
	private final long trackId;
	
	/**
	 * Transient keeps the application object out of the serialized task. It is null after the task
	 * is read back until setApp is called.
	 */
	private transient DrariDorApplication app;
	
	public TrackDeleteTask(long trackId) {
		this.trackId = trackId;
	}
	
	public void setApp(DrariDorApplication app) {
		this.app = app;
	}

	@Override
	public void execute(Callback callback) {
		Log.d("DrariDor", "TrackDeleteTask execute trackId:"+trackId);
		
		if (app == null) {
			// There is no return, but the else branch means a missing app skips every lookup and
			// deletion.
			callback.onFailure("app not set");
		}
		else {
			
			final Track track = app.getTrackDataManager().getTrack(trackId);
			
			if (track != null) {
			
				long trackSystemId = track.getSystemId();
				// A system id of zero or less means the server never received the track, so there
				// is nothing remote to delete.
				if (trackSystemId > 0) {
					
					// The early returns report failure before anything is deleted, so the local
					// track is left untouched.
					if (!NetworkUtil.connectionPresent(app.getConnectivityManager())) {
						callback.onFailure("no network connection, and track has system id, will try again later");
						return;
					}
					
					if (!app.getAuthenticationManager().isLoggedIn()) {
						callback.onFailure("not logged in, skipping task at this time");
						return;
					}
					
					Log.d("DrariDor", " track has a SYSTEM id, has been synced, informing SERVER of delete");
					
					// The result of this call is not inspected. Execution goes straight on to the
					// local delete.
					app.getApiClient().deleteTrack(app.getAuthenticationManager().getAuthToken(), String.valueOf(trackSystemId));
				}
				else {
					
					Log.d("DrariDor", " track does NOT have a SYSTEM id, hasn't been synced, attempting to delete track upload file (if present)");
					
					// look for track upload file, delete if present
					File drariDorDir = FileUtil.getExternalFilesDirAllApiLevels(app.getPackageName());
					
					if (drariDorDir != null && drariDorDir.exists() && drariDorDir.isDirectory() && drariDorDir.canRead()) {
						
						// look for files named <track id>_<device id>..._track.json.gz
						File[] files = drariDorDir.listFiles(new FilenameFilter() {

							@Override
							public boolean accept(File dir, String name) {
								// Matches only by prefix and suffix. For trackId 42 and device id
								// "abc", a file named "42_abc_7_track.json.gz" is accepted.
								return name.startsWith(trackId+"_"+track.getDeviceId()) && name.endsWith("_track.json.gz");
							}
						});
						
						if (files != null && files.length > 0) {
							// Only the first match from listFiles is removed. Any further matches
							// stay on disk.
							File trackUploadFile = files[0];
							
							Log.d("DrariDor", " found track upload file, removing it");
							
							if (trackUploadFile != null) {
								// A file that can't be written is skipped without error, and the
								// task still goes on to delete the track locally and succeed.
								if (trackUploadFile.canWrite()) {
									trackUploadFile.delete();
								}
							}
						}
					}
					else {
						// An unreadable directory stops the task before deleteTrackLocal, so the
						// track remains on the device.
						callback.onFailure("can't read file dir");
						return;
					}
				}
				
				// delete track on device
				deleteTrackLocal();
				
				callback.onSuccess();
			}
			else {
				// A track that no longer exists counts as success, since there is nothing left to
				// delete.
				callback.onSuccess();
				Log.w("DrariDor", "TrackDeleteTask track not found, can't delete:"+this.trackId);
			}
		}
	}
	
	private void deleteTrackLocal() {
		app.getTrackDataManager().deleteTrack(trackId);
	}
	
	public interface Callback {
		void onSuccess();
		void onFailure(String message);
	}
}
