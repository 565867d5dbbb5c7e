package com.draridor.android.task.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.task.TrackDeleteTask;
import com.draridor.android.task.TrackDeleteTaskQueue;

/**
 * Works through the track delete queue, peeking at the head task and leaving it queued unless its
 * callback reports success.
 */
public class TrackDeleteTaskIntentService extends IntentService {

	private boolean running = false;
	private DrariDorApplication app;
	private TrackDeleteTaskQueue queue;
	
	public TrackDeleteTaskIntentService() {
		super("TrackDeleteTaskIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		app = (DrariDorApplication) getApplication();
		queue = app.getTaskQueueManager().getTrackDeleteTaskQueue();
		Log.i("DrariDor", "TrackDeleteTaskIntentService onCreate");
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
		Log.d("DrariDor", "TrackDeleteTaskIntentService onHandleIntent");

		execute();
	}
	
	/**
	 * The running flag stops re-entry while a pass is under way. Each loop turn peeks the head;
	 * a head that fails stays queued and ends the pass, so it is never skipped.
	 */
	private void execute() {
		if (queue == null) {
			return;
		}
		
		if (!running) {
			running = true;
			// Runs the head until the queue is empty, or until a head stays queued after a failure.
			TrackDeleteTask nextTask;
			while ((nextTask = queue.peek()) != null) {
				int size = queue.size();
				executeNext(nextTask);
				if (queue.size() == size) {
					break;
				}
			}
			
			Log.i("DrariDor", "TrackDeleteTaskIntentService stopping self");
			stopSelf();
			
			running = false;
		}
	}

	private void executeNext(TrackDeleteTask nextTask) {
		Log.d("DrariDor", "   executeNext");
		if (nextTask != null) {
			nextTask.setApp(app);
			nextTask.execute(new TrackDeleteTask.Callback() {
				@Override
				public void onSuccess() {
					// Only a success removes the head; a failure keeps it queued for a later
					// service start.
					running = false;
					
					// Now that we were successful, remove the task from the queue.
					queue.remove();
					Log.w("DrariDor", "TrackDeleteTask succeeded");
				}

				@Override
				public void onFailure(String errorMessage) {
					running = false;
					Log.w("DrariDor", "TrackDeleteTask failed "
							+ "(will not be removed from queue):" + errorMessage);
				}
			});
		}
	}
}
