package com.draridor.android.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draridor.android.task.service.TrackDeleteTaskIntentService;
import com.google.gson.Gson;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

import java.io.File;
import java.io.IOException;

/**
 * task queue to delete a track, new tasks added to the end, queue is stored in a file in the app files dir
 *
 */
public class TrackDeleteTaskQueue extends TaskQueue<TrackDeleteTask> {

	/**
	 * Kept only to start the worker service when a task is added.
	 */
	private final Context context;
	
	/**
	 * Each call opens a new queue object over the same "track_delete_queue" file in the app files
	 * dir; tasks are stored as JSON through Gson.
	 */
	public static TrackDeleteTaskQueue getInstance(Context context, Gson gson) throws IOException {
		
		FileObjectQueue.Converter<TrackDeleteTask> converter = new GsonFileConverter<TrackDeleteTask>(gson, TrackDeleteTask.class);
		File queueFile = new File(context.getFilesDir(), "track_delete_queue");
		FileObjectQueue<TrackDeleteTask> delegate = new FileObjectQueue<TrackDeleteTask>(queueFile, converter);
		return new TrackDeleteTaskQueue(delegate, context);
	}
	
	/**
	 * Private so queues are only built through getInstance.
	 */
	private TrackDeleteTaskQueue(ObjectQueue<TrackDeleteTask> delegate, Context context) {
		super(delegate);
		
		this.context = context;
		
		Log.d("DrariDor", "TrackDeleteTaskQueue instantiated");
	}
	
	@Override
	public void add(TrackDeleteTask entry) {
		Log.d("DrariDor", "TrackDeleteTaskQueue add task");
		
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
		Intent serviceIntent = new Intent(context, TrackDeleteTaskIntentService.class);
		context.startService(serviceIntent);
	}
}
