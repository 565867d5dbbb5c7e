package com.draridor.android.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draridor.android.task.service.TrackUploadTaskIntentService;
import com.google.gson.Gson;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

import java.io.File;
import java.io.IOException;

/**
 * task queue to upload a track to the server, new tasks added to the end, queue is stored in a file in the app files dir
 *
 */
public class TrackUploadTaskQueue extends TaskQueue<TrackUploadTask> {

	/**
	 * Kept only to start the worker service when a task is added.
	 */
	private final Context context;
	
	/**
	 * Each call opens a new queue object over the same "track_upload_queue" file in the app files
	 * dir; tasks are stored as JSON through Gson.
	 */
	public static TrackUploadTaskQueue getInstance(Context context, Gson gson) throws IOException {
		
		FileObjectQueue.Converter<TrackUploadTask> converter = new GsonFileConverter<TrackUploadTask>(gson, TrackUploadTask.class);
		File queueFile = new File(context.getFilesDir(), "track_upload_queue");
		FileObjectQueue<TrackUploadTask> delegate = new FileObjectQueue<TrackUploadTask>(queueFile, converter);
		return new TrackUploadTaskQueue(delegate, context);
	}
	
	/**
	 * Private so queues are only built through getInstance.
	 */
	private TrackUploadTaskQueue(ObjectQueue<TrackUploadTask> delegate, Context context) {
		super(delegate);
		
		this.context = context;
		
		Log.d("DrariDor", "TrackUploadTaskQueue instantiated");
	}
	
	@Override
	public void add(TrackUploadTask entry) {
		
		super.add(entry);

		// Started after the add so the service finds the new entry in the queue.
		startService();
	}
	
	@Override
	public void remove() {
		super.remove();
	}
	
	private void startService() {
		
		// start the background service that works off the queue
		Intent serviceIntent = new Intent(context, TrackUploadTaskIntentService.class);
		context.startService(serviceIntent);
	}
}
