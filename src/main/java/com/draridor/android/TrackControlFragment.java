/*
 * Drives a background track-recording service from the screen and mirrors its state. The fragment
 * starts and binds the service on resume, caches the binder's service, and posts a bus event so
 * the views refresh from the service's current status. The start, pause, resume and finish buttons
 * call the service and then redraw through updateViews. While a track is RUNNING, a Timer task
 * polls the service every second and hands the dashboard and stats dialog updates to the UI
 * thread. Bus events add finished runs and lifts to the list as they are detected, and a hidden
 * menu exports the database or imports JSON track files in the background.
 */
package com.draridor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IBinder.DeathRecipient;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draridor.android.component.TrackEventAdapter;
import com.draridor.android.db.model.DbMountain;
import com.draridor.android.db.model.ModelUtil;
import com.draridor.android.track.event.TrackEventDetectorBufferProcessEvent;
import com.draridor.android.track.event.TrackEventStoppedEvent;
import com.draridor.android.track.event.TrackServiceConnectedEvent;
import com.draridor.android.track.service.TrackRecordingService;
import com.draridor.android.track.service.TrackRecordingService.TrackRecordingStatus;
import com.draridor.android.trailmap.DownloadTrailMapSyncHandler;
import com.draridor.android.util.FileUtil;
import com.draridor.android.util.LocalizedUnitsUtil;
import com.draridor.android.util.MathUtil;
import com.draridor.android.util.TimeUtil;
import com.draridor.model.Mountain;
import com.draridor.track.model.Track;
import com.draridor.track.model.TrackEvent;
import com.draridor.track.model.TrackEventType;
import com.draridor.track.util.TrackFileUtil;
import com.draridor.track.util.TrackJsonUtil;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class TrackControlFragment extends BaseFragment {

	/**
	 * At most two fractional digits and no grouping, and optional digits drop trailing zeros, so
	 * 3.14159 prints "3.14" and 2.0 prints "2". Only the stats dialog uses it.
	 */
	private static final DecimalFormat DECFMT_COARSE = new DecimalFormat("##############.##");

	/**
	 * No fractional digits at all. The stats dialog feeds it milliseconds already divided by 1000
	 * with long division, so 125999 ms prints "125".
	 */
	private static final DecimalFormat DECFMT_WHOLE = new DecimalFormat("################");

	/**
	 * Filters which stored events are loaded into the list. The static block fills it with lifts
	 * and runs only, so other event types never appear here.
	 */
	private static Set<TrackEventType> EVENT_TYPES;

	private TrackEventAdapter adapter;

	private TrackRecordingService service;
	private Button start;
	private Button pause;

	private Button resume;

	private Button finish;
	private Button map;

	private Timer updateTimer;
	private TimerTask updateTimerTask;
	/**
	 * Set true only in onServiceConnected. It is cleared on disconnect, on binder death and in
	 * onPause, and every call into the service checks it together with service != null.
	 */
	private boolean serviceConnected;
	/** Set while a bind is held, from bindService to the unbind in onPause, connected or not. */
	private boolean serviceBound;

	private TextView timeDisplay;
	private TextView distanceDisplay;
	private TextView distanceUnit;
	private TextView verticalDropDisplay;
	private TextView verticalDropUnit;
	private TextView runsDisplay;

	private TextView mountainNameDisplay;
	private ListView eventList;
	private View noRunsLayout;

	/**
	 * -1 means no active track. It is filled from the intent extra, the saved preference or
	 * startTracker's result, and it keys every data manager query made here.
	 */
	private long trackId = -1;

	/**
	 * On connect, caches the service and posts TrackServiceConnectedEvent, so the view refresh
	 * happens in trackerServiceConnected through the bus rather than inside this callback.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, final IBinder binder) {
			Log.i("DrariDor", "TrackControlFragment service connected");
			try {
				// The death recipient only clears the flag and leaves the service field set. Calls
				// guarded by both checks are therefore skipped after the process dies.
				binder.linkToDeath(new DeathRecipient() {
					public void binderDied() {
						Log.d("DrariDor", "TrackControlFragment recording service died");
						TrackControlFragment.this.serviceConnected = false;
					}
				}, 0);
			} catch (RemoteException e) {
				Log.e("DrariDor", "failed to bind a death recipient", e);
			}
			service = ((TrackRecordingService.TrackRecordingServiceBinder)binder).getService();
			serviceConnected = true;
			// Posted only after service and serviceConnected are assigned, so the subscriber sees
			// both already set.
			app.getBus().post(new TrackServiceConnectedEvent());
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i("DrariDor", "TrackControlFragment service disconnected");
			// A lost connection ends the current track without saving it.
			if (service != null) {
				service.stopTracker(false);
			}
			serviceConnected = false;
		}
	};

	private AlertDialog statsDialog;
	private AlertDialog eventsDialog;
	private AlertDialog finishDialog;
	private AlertDialog gpsEnabledDialog;

	private AlertDialog notAuthedDialog;

	private AlertDialog deleteConfirmDialog;

	static {
		EVENT_TYPES = new HashSet<TrackEventType>(2);
		EVENT_TYPES.add(TrackEventType.SKI_LIFT);
		EVENT_TYPES.add(TrackEventType.SKI_RUN);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Created once per fragment and cancelled in onDestroy. Individual tasks are scheduled on
		// it each time the status becomes RUNNING.
		updateTimer = new Timer();
		syncHandler = new DownloadTrailMapSyncHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_track_control, container, false);
		start = (Button)rootView.findViewById(R.id.track_control_start_button);
		finish = (Button)rootView.findViewById(R.id.track_control_finish_button);
		pause = (Button)rootView.findViewById(R.id.track_control_pause_button);
		resume = (Button)rootView.findViewById(R.id.track_control_resume_button);
		map = (Button)rootView.findViewById(R.id.track_control_map_button);

		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTracker();
			}
		});

		// Finishing always goes through a confirmation. Save calls stopTracker(true), while
		// Discard opens deleteConfirmDialog, which must be confirmed again before
		// stopTracker(false).
		finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishDialog.show();
			}
		});

		pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pauseTracker();
			}
		});

		resume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resumeTracker();
			}
		});

		// Stays disabled until updateDashboard finds a mountain for the track that has a full
		// trail map URL.
		map.setEnabled(false);

		timeDisplay = (TextView)rootView.findViewById(R.id.track_control_time);
		distanceDisplay = (TextView)rootView.findViewById(R.id.track_control_distance);
		distanceUnit = (TextView) rootView.findViewById(R.id.track_control_distance_unit);
		verticalDropDisplay = (TextView)rootView.findViewById(R.id.track_control_drop);
		verticalDropUnit = (TextView) rootView.findViewById(R.id.track_control_drop_unit);
		runsDisplay = (TextView)rootView.findViewById(R.id.track_control_runs);
		mountainNameDisplay = (TextView)rootView.findViewById(R.id.track_control_mtn_name);
		eventList = (ListView)rootView.findViewById(R.id.track_control_event_list);
		noRunsLayout = rootView.findViewById(R.id.no_runs_layout);
		adapter = new TrackEventAdapter(app, app.isMetric());
		eventList.setAdapter(adapter);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The dialogs are built here because they need the activity as context. onPause dismisses
		// all of them.
		Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Live Track Stats");
		builder.setNegativeButton("DISMISS", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		// An empty message still makes the dialog build its message view. updateStatsDialog and
		// debugLiveEvents later find that view by android.R.id.message and replace its text.
		builder.setMessage("");
		statsDialog = builder.create();

		Builder eventsBuilder = new AlertDialog.Builder(getActivity());
		eventsBuilder.setTitle("Live Track Events");
		eventsBuilder.setNegativeButton("DISMISS", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		eventsBuilder.setMessage("");
		eventsDialog = eventsBuilder.create();
		
		finishDialog = new AlertDialog.Builder(getActivity())
			.setMessage(R.string.message_stop_tracker)
			.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					stopTracker(true);
				}
			})
			.setNeutralButton(R.string.button_discard, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					deleteConfirmDialog.show();
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			}).create();
		
		// Shown by startTracker when nobody is logged in. The positive button opens
		// AuthPromptActivity and passes it the skip_finish extra.
		notAuthedDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_tracker_auth_title)
			.setMessage(R.string.dialog_tracker_auth_message)
			.setNegativeButton(getString(R.string.button_cancel), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) { }
				})
			.setPositiveButton(getString(R.string.button_register_draridor), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(getActivity(), AuthPromptActivity.class);
						i.putExtra("skip_finish", true);
						startActivity(i);
					}
			}).create();
		
		deleteConfirmDialog = new AlertDialog.Builder(getActivity())
			.setMessage(R.string.message_delete_track_confirm)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					stopTracker(false);
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			}).create();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (app.isMetric()) {
			distanceUnit.setText(R.string.label_km);
			verticalDropUnit.setText(R.string.label_m);
		} else {
			distanceUnit.setText(R.string.label_mi);
			verticalDropUnit.setText(R.string.label_ft);
		}
		
		// The track id is looked up in two places: the launching intent's TRACK_ID extra comes
		// first, and the TRACK_ID value in the private TRACKER_PREFS preferences is the fallback.
		// Both default to -1.
		trackId = getActivity().getIntent().getLongExtra("TRACK_ID", -1);
		if (trackId == -1) {
			trackId = getActivity().getSharedPreferences("TRACKER_PREFS", Context.MODE_PRIVATE).
				getLong("TRACK_ID", -1);
		}
		if (trackId > 0) {

			Log.i("DrariDor", "TrackControlFragment trackId present at onResume:" + trackId);
			Track track = app.getTrackDataManager().getTrack(trackId);
			
			/*
			 * If we can't load a track for some reason, we will have to do nothing 
			 * and allow the user to start a new track below. Don't try to do anything else
			 * with it if it is null.
			 */
			if (null != track) {
				// Counts SKI_RUN events among the loaded lifts and runs. For example, events
				// [lift, run, lift, run] give 2 runs.
				List<TrackEvent> events = app.getTrackDataManager().getAllTrackEventsByTypes(trackId, EVENT_TYPES);
				int numRuns = 0;
				if (!events.isEmpty()) {
					for (TrackEvent event : events) {
						if (event.getTrackEventType().equals(TrackEventType.SKI_RUN)) {
							numRuns++;
						}
					}
					// Reversed before adding, because newTrackEvent puts each new event at the
					// front of the same adapter.
					Collections.reverse(events);
					adapter.addAll(events);
					adapter.notifyDataSetChanged();
				}
				if (!adapter.isEmpty()) {
					noRunsLayout.setVisibility(View.GONE);
					eventList.setVisibility(View.VISIBLE);
				}
				// This text is later parsed and incremented by newTrackEvent, so it must hold a
				// plain integer.
				runsDisplay.setText(String.valueOf(numRuns));
			}
		}

		/*
		 * Bind to service regardless of tracker status.
		 */
		startBindService();

	}

	@Override
	public void onPause() {
		super.onPause();
		
		// An idle service is stopped before unbinding. A running or paused one is left started, so
		// recording continues while the screen is away.
		if (service != null) {
			/*
			 * Stop the service upon pause if it is idle, so it doesn't keep
			 * running in the background.
			 */
			TrackRecordingStatus status = service.getStatus();
			if (status.equals(TrackRecordingService.TrackRecordingStatus.IDLE)) {
				getActivity().stopService(new Intent(getActivity(), TrackRecordingService.class));
			}
		}

		if (serviceBound) {
			Log.i("DrariDor", "TrackControlFragment call unbindService");
			getActivity().unbindService(serviceConnection);
		}
		// The fields are cleared so the next onResume starts and binds the service again.
		serviceBound = false;
		serviceConnected = false;
		service = null;

		if (updateTimerTask != null) {
			// Only the task is cancelled here; the Timer itself stays usable for the next RUNNING
			// state.
			updateTimerTask.cancel();
		}
		if (statsDialog != null) {
			// Open dialogs are dismissed so none stays attached to a paused activity.
			statsDialog.dismiss();
		}
		if (eventsDialog != null) {
			eventsDialog.dismiss();
		}
		if (gpsEnabledDialog != null) {
			gpsEnabledDialog.dismiss();
		}
		if (finishDialog != null) {
			finishDialog.dismiss();
		}
		if (notAuthedDialog != null) {
			notAuthedDialog.dismiss();
		}
		if (deleteConfirmDialog != null) {
			deleteConfirmDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (updateTimer != null) {
			// After cancel the Timer accepts no further tasks, which matches the end of the
			// fragment's life.
			updateTimer.purge();
			updateTimer.cancel();
		}
	}

	/**
	 * Hide the about activity and app preferences menu items
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_about).setVisible(false);
		menu.findItem(R.id.menu_prefs).setVisible(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The debug menu with live stats, live events, export and import is inflated only when
		// hidden options are enabled.
		if (app.isShowHiddenOptions()) {
			inflater.inflate(R.menu.fragment_track_control, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_track_livestats:
				if (statsDialog != null) {
					statsDialog.show();
				}
				break;
			case R.id.menu_track_liveevents:
				if (eventsDialog != null) {
					eventsDialog.show();
				}
				break;
			case R.id.menu_track_exportdb:
				// Copies the track database file into the app's external files directory as
				// tracks.sqlite. Any earlier copy is deleted first, and a toast shows the
				// destination path.
				if (FileUtil.isExternalStorageWritable()) {
					File extDir = FileUtil.getExternalFilesDirAllApiLevels(getActivity().getPackageName());
					File dbDest = new File(extDir, "tracks.sqlite");
					if (dbDest.exists()) {
						dbDest.delete();
					}
					FileUtil.copyFile(new File("/data/data/com.draridor.android/databases/tracks"), dbDest);
					Toast.makeText(getActivity(), "see:" + dbDest.getAbsolutePath(), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), "External storage not writable", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.menu_track_importfile:
				// Offers the files ending in _track.json from the external files directory in a
				// picker dialog. The chosen file goes to TrackFileImportTask, and the picker
				// closes.
				if (FileUtil.isExternalStorageReadable()) {
					File extDir = FileUtil.getExternalFilesDirAllApiLevels(getActivity().getPackageName());
					Log.d("DrariDor", "external files dir (reading in track files):" + extDir.getAbsolutePath());
					FilenameFilter filter = new FilenameFilter() {
						@Override
						public boolean accept(File directory, String fileName) {
							return fileName.endsWith("_track.json");
						}
					};
					String[] fileNames = extDir.list(filter);
					// File.list returns null when the directory cannot be listed. Both that case
					// and an empty result end with a toast.
					if (null == fileNames || fileNames.length <= 0) {
						Toast.makeText(
								getActivity(), 
								"No files with extension _track.json found, nothing to import", 
								Toast.LENGTH_LONG)
							.show();
					} else {
						Builder builder = new AlertDialog.Builder(getActivity());
					    builder.setTitle("Select Track File");
					    ListView fileList = new ListView(getActivity());

					    builder.setView(fileList);
					    final Dialog dialog = builder.create();
					    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
					    		android.R.layout.simple_list_item_1, android.R.id.text1,fileNames);
					    fileList.setAdapter(adapter);
					    fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					        @Override
					        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					            String fileName = fileNames[pos];
					            Log.d("DrariDor", "selected file:" + fileName);
					            File file = new File(extDir, fileName);
					            new TrackFileImportTask(getActivity()).execute(file);
					            dialog.dismiss();
					        }
					    });
					    dialog.show();
					}
				} else {
					Toast.makeText(getActivity(), "External storage not readable", Toast.LENGTH_LONG).show();
				}
				break;
		default:
			break;
		}
		// Every case falls through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}
	
    @Subscribe
    public void trackerServiceConnected(TrackServiceConnectedEvent event) {
		Log.d("DrariDor", "TrackControlFragment service connected EVENT");
        if (service != null) {
    		TrackRecordingStatus status = service.getStatus();
    		if (status != null) {
    			updateViews(status);
    		}
        }
    }
	
	@Subscribe
	public void newTrackEvent(TrackEventStoppedEvent e) {
		Log.d("DrariDor", "TrackControlFragment newTrackEvent:" + e);
		if (service == null || !service.getStatus().equals(TrackRecordingStatus.IDLE)) {
			TrackEvent event = e.getEvent();
			if (event != null && adapter != null) {
				if (event.getTrackEventType().equals(TrackEventType.SKI_RUN) ||
						event.getTrackEventType().equals(TrackEventType.SKI_LIFT)) {
					adapter.addToFront(event);
					adapter.notifyDataSetChanged();
					if (event.getTrackEventType().equals(TrackEventType.SKI_RUN)) {
						String currentRuns = runsDisplay.getText().toString().trim();
						int currentRunsInt = Integer.parseInt(currentRuns);
						runsDisplay.setText(String.valueOf(currentRunsInt + 1));
					}
				}
			}
			// The list replaces the no-runs placeholder as soon as it holds at least one event.
			if (!adapter.isEmpty()) {
				noRunsLayout.setVisibility(View.GONE);
				eventList.setVisibility(View.VISIBLE);
			}
		}
	}

	@Subscribe
	public void debugLiveEvents(TrackEventDetectorBufferProcessEvent e) {
		if (eventsDialog != null && eventsDialog.isShowing()) {
			TextView textView = (TextView) eventsDialog.findViewById(android.R.id.message);
			textView.setText(e.getDebug());
		}
	}

	/**
	 * Three gates apply in order: login, then GPS (which shows the settings dialog when off), then
	 * a connected service. A trackId greater than zero counts as a successful start.
	 */
	private void startTracker() {
		/*
		 * Users must be authenticated before tracking can start.
		 * We will prompt in case user forgot they weren't authed, but allow them to go back.
		 */
		if (!app.getAuthenticationManager().isLoggedIn()) {
			notAuthedDialog.show();
		} else {
			/*
			 * Check GPS. We need it for tracking.
			 */
			if (checkGpsEnabled(true)) {
				if (service != null && serviceConnected) {
					trackId = service.startTracker();
					if (trackId > 0) {
						updateViews(service.getStatus());
					} else {
						Toast.makeText(getActivity(), getString(R.string.error_track_cannot_start), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(), getString(R.string.error_track_general_exception), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Saves or discards through the service, returns trackId to -1 and redraws as IDLE. It also
	 * empties both debug dialogs so the next track starts blank.
	 */
	private void stopTracker(boolean save) {
		if (service != null && serviceConnected) {
			service.stopTracker(save);
			trackId = -1;
			updateViews(TrackRecordingService.TrackRecordingStatus.IDLE);
			resetDisplay();
			if (statsDialog != null) {
				statsDialog.setMessage("");
			}
			if (eventsDialog != null) {
				eventsDialog.setMessage("");
			}
		} else {
			Log.w("DrariDor", "TrackControlFragment can't stop, no service bro");
		}
	}

	private void pauseTracker() {
		if (service != null && serviceConnected) {
			// The views switch before the service call. The PAUSED branch of updateViews then
			// reads the service's current time and track to draw the dashboard once.
			updateViews(TrackRecordingService.TrackRecordingStatus.PAUSED);
			service.pauseTracker(-1);
		} else {
			Log.w("DrariDor", "TrackControlFragment can't pause, no service bro");
		}
	}

	private void resumeTracker() {
		if (service != null && serviceConnected) {
			// Resumes first and then asks the service for its status, so the views follow whatever
			// state the service actually reports.
			service.resumeTracker();
			updateViews(service.getStatus());
		} else {
			Log.w("DrariDor", "TrackControlFragment can't resume, no service bro");
		}
	}

	/**
	 * startService comes before binding so the service stays alive after unbindService in onPause.
	 * The bind uses BIND_AUTO_CREATE, and the sleep blocks the calling thread for 100 ms.
	 */
	private void startBindService() {
		if (service == null) {
			Log.d("DrariDor", "TrackControlFragment starting tracker service...");
			getActivity().startService(new Intent(getActivity(), TrackRecordingService.class));
			/*
			 * Give the service a moment to start before binding below.
			 */
			SystemClock.sleep(100);
		}
		if (!serviceConnected) {
			Log.d("DrariDor", "TrackControlFragment binding tracker service...");
			serviceBound = getActivity().bindService(new Intent(getActivity(), TrackRecordingService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Redraws the buttons for the given status, then reloads the event list for trackId from the
	 * data manager.
	 */
	private void updateViews(TrackRecordingStatus status) {

		Log.d("DrariDor", "TrackRecordingFragment updateViews status:" + status);

		/*
		 * Reset the timer in case this was a resume after pause.
		 */
		if (updateTimerTask != null) {
			// Cancelling the previous task first keeps more than one polling task from running at
			// a time.
			updateTimerTask.cancel();
			updateTimer.purge();
		}

		switch (status) {
			case IDLE:
				start.setVisibility(View.VISIBLE);
				finish.setEnabled(false);
				pause.setVisibility(View.GONE);
				resume.setVisibility(View.GONE);
				noRunsLayout.setVisibility(View.VISIBLE);
				eventList.setVisibility(View.GONE);
				resetDisplay();
				break;
			case RUNNING:
				start.setVisibility(View.GONE);
				finish.setEnabled(true);
				pause.setVisibility(View.VISIBLE);
				resume.setVisibility(View.GONE);
				updateTimerTask = createUpdateTimerTask();
				// Runs immediately and then every 1000 ms on the Timer's own thread, not the UI
				// thread.
				updateTimer.schedule(updateTimerTask, 0, 1000);
				break;
			case PAUSED:
				start.setVisibility(View.GONE);
				finish.setEnabled(true);
				pause.setVisibility(View.GONE);
				resume.setVisibility(View.VISIBLE);
				// PAUSED schedules no task, so the dashboard is drawn once. For example, 125000 ms
				// becomes 125 s, formatted by getHmsFromSeconds.
				long trackRecordingTime = service.getCurrentTrackRecordingTime();
				String time = TimeUtil.getHmsFromSeconds((int)(trackRecordingTime / 1000));
				updateDashboard(service.getCurrentTrack(), time);
				break;
		}
		adapter.clear();
		List<TrackEvent> events = app.getTrackDataManager().getAllTrackEventsByTypes(trackId, EVENT_TYPES);
		// Newest first, as in onResume, since newTrackEvent puts each new event at the front.
		Collections.reverse(events);
		adapter.addAll(events);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing without an activity or a track. Distance is the sum of SKI_RUN distances for
	 * trackId, taken as meters. Metric 850 shows "850 m" and 1500 switches to km with one decimal.
	 * Imperial 1000 stays below a mile and shows as feet from metersToFt.
	 */
	private void updateDashboard(final Track track, final String totalRecordingTime) {
		if (this.getActivity() != null && track != null) {
			double rawDistanceRuns = app.getTrackDataManager().getTotalDistance(trackId, TrackEventType.SKI_RUN);
			boolean useLargeDistanceUnits = false;
			if (app.isMetric()) {
				if (MathUtil.isEqualToOrGreaterThan1Kilometer(rawDistanceRuns)) {
					useLargeDistanceUnits = true;
				}
			} else {
				if (MathUtil.isEqualToOrGreaterThan1Mile(rawDistanceRuns)) {
					useLargeDistanceUnits = true;
				}
			}
			String distance;
			if (useLargeDistanceUnits) {
				distance = MathUtil.formatSingleDecimal(
					LocalizedUnitsUtil.localizedDistanceFromTrack(rawDistanceRuns, app.isMetric()));
			} else if (app.isMetric()) {
				distance = MathUtil.formatWholeNumber(rawDistanceRuns);
			} else {
				distance = MathUtil.formatWholeNumber(MathUtil.metersToFt(rawDistanceRuns));
			}
			// Vertical drop comes from the track's elevation loss, converted to the user's units
			// and shown as a whole number.
			String drop = MathUtil.formatWholeNumber(
					LocalizedUnitsUtil.localizedDropFromTrack(track.getStats().getElevationLoss(), app.isMetric()));
			
			timeDisplay.setText(totalRecordingTime);
			verticalDropDisplay.setText(drop);
			distanceDisplay.setText(distance);

			if (!useLargeDistanceUnits) {
				if (app.isMetric()) {
					distanceUnit.setText(getString(R.string.label_m));
				} else {
					distanceUnit.setText(getString(R.string.label_ft));
				}
			} else {
				if (app.isMetric()) {
					distanceUnit.setText(getString(R.string.label_km));
				} else {
					distanceUnit.setText(getString(R.string.label_mi));
				}
			}
			
			if (app.isMetric()) {
				verticalDropUnit.setText(getString(R.string.label_m));
			} else {
				verticalDropUnit.setText(getString(R.string.label_ft));
			}
			
			// The mountain name and map button are set up only while the name is empty.
			// resetDisplay clears the name, so the next track repeats this setup once.
			if (mountainNameDisplay.getText().equals("")) {
				mountainNameDisplay.setText(track.getMtnName());
				if (track.getMtnSystemId() > 0) {
					// The mountain is looked up by the track's system id as a string. The map
					// button is enabled only when that mountain has a full trail map URL.
					final DbMountain dbMountain = app.getDrariDorDataManager().getMountainBySystemId(String.valueOf(track.getMtnSystemId()));
					final Mountain mountain = ModelUtil.toExpandedApiModel(dbMountain, app.getGson());
					if (mountain.getTrail_map_full_url() != null) {
						map.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								app.getGoogleAnalyticsManager().trackEvent(
										"USER_ACTION", "LinkTrailMap", mountain.getName());
								loadTrailMap(mountain.getId(), mountain.getTrail_map_full_hash(), mountain.getTrail_map_full_url());
								// Each click logs an analytics event, starts loadTrailMap with the
								// mountain's id, hash and URL, and keeps the progress dialog in
								// trailMapDialog.
								trailMapDialog = ProgressDialog.show(getActivity(), null, getString(R.string.message_loading_trail_map));
							}
						});
						map.setEnabled(true);
					} else {
						map.setEnabled(false);
					}
				} else {
					map.setEnabled(false);
				}
			}
		}
	}

	private void resetDisplay() {
		// Returns all counters to their zero text and clears the mountain name, so updateDashboard
		// fills the mountain again next time.
		timeDisplay.setText("0:00:00");
		runsDisplay.setText("0");
		verticalDropDisplay.setText("0");
		distanceDisplay.setText("0");
		mountainNameDisplay.setText("");
		map.setEnabled(false);
	}

	private void updateStatsDialog(Track track) {
		// Runs only while the dialog is open. The text starts with "*" and the last six characters
		// of the device id, then adds total and moving time in seconds and the raw distance, speed
		// and elevation stats.
		if (statsDialog != null && statsDialog.isShowing()) {
			String devId = track.getDeviceId();
			String idPart = "*" + devId.substring(devId.length() - 6, devId.length());
			String timePart = "\nTotalTime:" + DECFMT_WHOLE.format(service.getCurrentTrackRecordingTime() / 1000);
			String distancePart = "\nTotal Distance:" + DECFMT_COARSE.format(track.getStats().getTotalDistance());
			String movingTimePart = "\nMoving Time:" + DECFMT_COARSE.format(track.getStats().getMovingTime() / 1000);
			String maxSpeedPart = "\nMax Speed:" + DECFMT_COARSE.format(track.getStats().getMaxSpeed());
			String avgSpeedPart = "\nAvg Speed:" + DECFMT_COARSE.format(track.getStats().getAvgSpeed());
			String avgMovingSpeedPart = "\nAvg Moving Speed:" + DECFMT_COARSE.format(track.getStats().getAvgMovingSpeed());
			String minElevationPart = "\nMin Elevation:" + DECFMT_COARSE.format(track.getStats().getMinElevation());
			String maxElevationPart = "\nMax Elevation:" + DECFMT_COARSE.format(track.getStats().getMaxElevation());
			String elevationGainPart = "\nElevation Gain:" + DECFMT_COARSE.format(track.getStats().getElevationGain());
			String elevationLossPart = "\nElevation Loss:" + DECFMT_COARSE.format(track.getStats().getElevationLoss());
			TextView textView = (TextView) statsDialog.findViewById(android.R.id.message);
			textView.setText(idPart + timePart + distancePart + movingTimePart + maxSpeedPart + avgSpeedPart
				+ avgMovingSpeedPart + minElevationPart + maxElevationPart + elevationGainPart + elevationLossPart);
		}
	}

	/**
	 * Returns whether the GPS provider is enabled. When it is off and showDialog is true, it
	 * builds a new dialog whose Settings button opens the system location settings.
	 */
	private boolean checkGpsEnabled(boolean showDialog) {
		boolean gpsEnabled = false;
		LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			gpsEnabled = true;
		}
		if (!gpsEnabled && showDialog) {
			// The dialog is kept in a field so onPause can dismiss it.
			gpsEnabledDialog = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.title_location_settings))
					.setMessage(getString(R.string.message_location_settings_gps))
					.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					})
					.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            gpsEnabledDialog.show();
        }
        return gpsEnabled;
    }

    /**
     * Reads the service on the Timer thread. It posts to the UI thread only when the track is
     * non-null and the status is RUNNING, because views may only be changed on the main thread.
     */
    private TimerTask createUpdateTimerTask() {
        return new TimerTask() {
            public void run() {
                // Read once: onPause on the main thread may clear the service and detach the
                // activity meanwhile.
                final TrackRecordingService service = TrackControlFragment.this.service;
                final Activity activity = getActivity();
                if (service != null && serviceConnected && activity != null) {
                    long trackRecordingTime = service.getCurrentTrackRecordingTime();
                    final String time = TimeUtil.getHmsFromSeconds((int)(trackRecordingTime / 1000));
                    final Track track = service.getCurrentTrack();
                    final TrackRecordingStatus tstatus = service.getStatus();
                    if (track != null && tstatus != null && tstatus.equals(TrackRecordingStatus.RUNNING)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                updateDashboard(track, time);
                                updateStatsDialog(track);
                            }
                        });
                    }
                }
            }
        };
    }

    /* AsyncTask<type of varargs param, progress(not used), result> */
    private class TrackFileImportTask extends AsyncTask<File, Void, Boolean> {

    	private ProgressDialog dialog;

    	private Context context;

    	public TrackFileImportTask(Context context) {
    		this.context = context;
    	}

    	@Override
    	protected void onPreExecute() {
    		dialog = new ProgressDialog(context);
    		dialog.setIndeterminate(Boolean.TRUE);
    		dialog.setTitle("Importing file....hold on a sec");
    		dialog.show();
    	}

    	@Override
    	protected Boolean doInBackground(File... args) {
    		// Only the first file argument is used.
    		File file = args[0];
    		Boolean result;
    		// A null, missing or unreadable file returns FALSE without touching the database.
    		if (null == file || !file.exists() || !file.canRead()) {
    			result = Boolean.FALSE;
    		} else {
    			Log.d("DrariDor", "importing track file (could take a minute):" + file.getAbsolutePath());
    			try {
					String jsonString = TrackFileUtil.readFileAsString(file);

					Track track = TrackJsonUtil.fromJsonString(jsonString);

					Log.d("DrariDor", "imported track:" + track.getId());

					// The current user's id from the authentication manager is assigned to the
					// imported track, replacing whatever id the file carried.
					track.setUserId(Long.valueOf(app.getAuthenticationManager().getUserId()));

					app.getTrackDataManager().saveTrackFull(track);

					Log.d("DrariDor", "track file import complete");

					result = Boolean.TRUE;
				} catch (Exception e) {
					Log.d("DrariDor", "track import failed:" + e.getMessage());
					result = Boolean.FALSE;
				}
    		}
    		return result;
    	}

    	@Override
    	protected void onPostExecute(Boolean result) {
    		// The dialog is dismissed for both results.
    		dialog.dismiss();
    	}
    }
}
