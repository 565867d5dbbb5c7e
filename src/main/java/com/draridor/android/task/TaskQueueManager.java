/*
 * Keeps two background jobs running on a timer and hands out the file-backed queues they work
 * from. start() builds one PendingIntent per service, for the track delete and track upload
 * IntentServices, and registers each with AlarmManager as an inexact repeating wake-up alarm.
 * stop() cancels those same PendingIntents and drops both cached queues, so start() must have run
 * first. The getters build each queue lazily on first use and cache it until stop(). A getter
 * returns null if the queue file can't be opened, so callers must handle null.
 */
package com.draridor.android.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.draridor.android.task.service.TrackDeleteTaskIntentService;
import com.draridor.android.task.service.TrackUploadTaskIntentService;
import com.draridor.android.util.BaseStartStop;
import com.google.gson.Gson;

import java.io.IOException;

/**
 * maintain task queues.  use 1 or more of the task queues created here
 *
 */
public final class TaskQueueManager extends BaseStartStop {
	
	private final Context context;
	private final Gson gson;
	
	private AlarmManager alarmManager;
	
	/**
	 * 10*60*1000 = 600000 ms, so each service is woken about every ten minutes.
	 */
	private static final int TASK_ALARM_INTERVAL = 10*60*1000;
	
	private PendingIntent trackDeleteServicePendingIntent;
	private PendingIntent trackUploadServicePendingIntent;
	
	private TrackDeleteTaskQueue trackDeleteTaskQueue;
	private TrackUploadTaskQueue trackUploadTaskQueue;
	
	public TaskQueueManager(Context context, Gson gson) {
		super();
		
		this.context = context;
		this.gson = gson;
		
		// The alarm manager is fetched once here; start() and stop() both use it, so the cancel in
		// stop() reaches the same alarms that start() registered.
		this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	
	@Override
	public void start() {
		super.start();
		
		// create 2 pending intents, one for each service, and schedule to run the service for each pending intent
		Intent trackDeleteServiceIntent = new Intent(context, TrackDeleteTaskIntentService.class);
		this.trackDeleteServicePendingIntent = PendingIntent.getService(context, 0, trackDeleteServiceIntent, 0);
		// The first trigger is the current elapsed time, so the service runs almost at once and
		// then repeats. ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes
		// the device. Inexact repeating lets the system batch the alarm with others.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), TASK_ALARM_INTERVAL,
				trackDeleteServicePendingIntent);
		
		Intent trackUploadServiceIntent = new Intent(context, TrackUploadTaskIntentService.class);
		this.trackUploadServicePendingIntent = PendingIntent.getService(context, 0, trackUploadServiceIntent, 0);
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), TASK_ALARM_INTERVAL,
				trackUploadServicePendingIntent);
	}
	
	@Override
	public void stop() {
		super.stop();
		
		alarmManager.cancel(trackDeleteServicePendingIntent);
		alarmManager.cancel(trackUploadServicePendingIntent);
		
		// Dropping the cached queues means the next getter call after stop() reopens the queue
		// file through getInstance.
		trackDeleteTaskQueue = null;
		trackUploadTaskQueue = null;
	}
	
	
	public TrackDeleteTaskQueue getTrackDeleteTaskQueue() {
		
		if (trackDeleteTaskQueue == null) {
			try {
				// The IOException comes from opening the queue file. It is only logged, so the
				// field stays null and a later call retries.
				trackDeleteTaskQueue = TrackDeleteTaskQueue.getInstance(context, gson);
			} catch (IOException e) {
				Log.e("DrariDor", "Unable to create track delete file based task queue", e);
			}
		}
		
		return trackDeleteTaskQueue;
	}
	
	
	
	public TrackUploadTaskQueue getTrackUploadTaskQueue() {
		
		if (trackUploadTaskQueue == null) {
			try {
				trackUploadTaskQueue = TrackUploadTaskQueue.getInstance(context, gson);
			} catch (IOException e) {
				Log.e("DrariDor", "Unable to create track upload file based task queue", e);
			}
		}
		
		return trackUploadTaskQueue;
	}
	
	
	
	
}
