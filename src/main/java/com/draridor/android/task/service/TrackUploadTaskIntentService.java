package com.draridor.android.task.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.task.TrackUploadTask;
import com.squareup.tape.TaskQueue;

/**
 * Works through the track upload queue. As in the delete service, only a success removes the head
 * task; a failure keeps it queued for a later pass.
 */
public class TrackUploadTaskIntentService extends IntentService {

	private DrariDorApplication app;
	private TaskQueue<TrackUploadTask> queue;
	private boolean running;
	
	public TrackUploadTaskIntentService() {
		super("TrackUploadTaskIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		app = (DrariDorApplication) getApplication();
		queue = app.getTaskQueueManager().getTrackUploadTaskQueue();
		Log.i("DrariDor", "TrackUploadTaskIntentService onCreate");
		if (queue != null) {
			Log.d("DrariDor", "   queue size:" + queue.size());
		} else {
			Log.d("DrariDor", "   queue null, nothing to process");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("DrariDor", "TrackUploadTaskIntentService onHandleIntent");
		execute();
	}
	
	/**
	 * The running flag blocks re-entry during a pass. The loop peeks the head, and it only moves
	 * on once a callback has removed that head; a head that stays ends the pass.
	 */
	private void execute() {
		if (queue == null) {
			return;
		}
		
		if (!running) {
			running = true;
			// Runs the head until the queue is empty, or until a head stays queued after a failure.
			TrackUploadTask nextTask;
			while ((nextTask = queue.peek()) != null) {
				int size = queue.size();
				executeNext(nextTask);
				if (queue.size() == size) {
					break;
				}
			}
			
			Log.i("DrariDor", "TrackUploadTaskIntentService stopping self");
			stopSelf();
			
			running = false;
		}
	}

	private void executeNext(TrackUploadTask nextTask) {
		Log.d("DrariDor", "   executeNext");
		if (nextTask != null) {
			nextTask.setApp(app);
			nextTask.execute(new TrackUploadTask.Callback() {
				@Override
				public void onSuccess() {
					Log.e("DrariDor", "TrackUploadTask onSuccess");
					// We were successful, remove the task from the queue.
					try {
						queue.remove();
					} catch (Exception e) {
						Log.e("DrariDor", "TrackUploadTask queue.remove error", e);
					}
				}

				@Override
				public void onFailure(String errorMessage) {
					// A failed upload stays at the head of the queue and is retried on a later pass.
					Log.e("DrariDor", "TrackUploadTask onFailure:" + errorMessage);
				}
			});
		}
	}
}
