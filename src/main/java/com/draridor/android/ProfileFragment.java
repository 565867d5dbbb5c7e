/*
 * Shows the logged-in user's profile (name, location, resort, day and run totals, photo) above a
 * list of their recorded tracks, or a login prompt when nobody is logged in. onActivityCreated
 * starts a background thread that reads a cached profile JSON file, pushes it to the views on the
 * UI thread, then asks the API client for a fresh profile. updateProfile stores a new profile,
 * refreshes the views on the UI thread and rewrites that cache file. onResume reloads the tracks
 * and hides one still being recorded. A long press opens a confirmation dialog whose OK button
 * queues a TrackDeleteTask and drops the track from the list.
 */
package com.draridor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draridor.android.component.TrackAdapter;
import com.draridor.android.task.TrackDeleteTask;
import com.draridor.android.trailmap.DownloadImageSyncHandler;
import com.draridor.android.util.FileUtil;
import com.draridor.model.Profile;
import com.draridor.track.model.Track;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ProfileFragment extends BaseFragment {

	private TextView nameView;
	private TextView locationView;
	private TextView resortCountView;
	private TextView resortDaysView;
	private TextView resortRunsView;
	private ImageView photoView;
	private ListView trackListView;
	private View noTracksMessage;
	private View mainLayout;
	private View notLoggedInLayout;
	private TrackAdapter adapter;
	/**
	 * Built once in onCreateView and reused for every long press; only its title changes per
	 * track.
	 */
	private AlertDialog trackDeleteDialog;
	/**
	 * Stays null until a cached or fresh profile arrives; updateProfileViews does nothing while it
	 * is null.
	 */
	private Profile profile;

	/**
	 * Carries the long-pressed track until the dialog answers; cancel and a finished deletion both
	 * reset it to null, and deleteTrack acts only when it is set.
	 */
	private Track selectedTrackForDelete;
	protected DownloadImageSyncHandler syncHandler = new DownloadImageSyncHandler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu is never called and the logout item never appears.
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

		nameView = (TextView) rootView.findViewById(R.id.profile_name);
		locationView = (TextView) rootView.findViewById(R.id.profile_location);
		resortCountView = (TextView) rootView.findViewById(R.id.profile_resort_count);
		resortDaysView = (TextView) rootView.findViewById(R.id.profile_days_count);
		resortRunsView = (TextView) rootView.findViewById(R.id.profile_runs_count);
		photoView = (ImageView) rootView.findViewById(R.id.profile_photo);
		trackListView = (ListView) rootView.findViewById(R.id.profile_track_list);
		noTracksMessage = rootView.findViewById(R.id.profile_no_tracks);
		notLoggedInLayout = rootView.findViewById(R.id.profile_empty_layout);
		mainLayout = rootView.findViewById(R.id.profile_layout);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Delete this track?");
		builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				selectedTrackForDelete = null;
			}
		});
		builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				deleteTrack();
			}
		});
		trackDeleteDialog = builder.create();

		// Login state is read only once, when the view is built, so listeners are attached only
		// for a logged-in user and otherwise the main layout is swapped for the login prompt.
		if (app.getAuthenticationManager().isLoggedIn()) {

			// set item list click listener

			trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					// adapter is assigned in onActivityCreated, after this method returns, so it
					// is read at click time rather than captured here.
					Track track = adapter.getItem(position);
					Intent intent = new Intent(getActivity(), TrackDetailTabActivity.class);
					// The detail activity finds the track by this id under the "track_id_key"
					// extra.
					intent.putExtra("track_id_key", track.getId());
					startActivity(intent);
				}
			});

			// set item list long-click listener

			trackListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parentView, View view, int position, long id) {
					Track track = adapter.getItem(position);
					selectedTrackForDelete = track;
					// The title is the mountain name, a space and the abbreviated start date, or
					// only the date when the name is null; getStartTime is passed as epoch
					// milliseconds to formatDateTime.
					String title = "";
					if (selectedTrackForDelete.getMtnName() != null) {
						title += selectedTrackForDelete.getMtnName() + " ";
					}
					title += DateUtils.formatDateTime(getActivity(), selectedTrackForDelete.getStartTime(), DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_MONTH);
					trackDeleteDialog.setTitle(title);
					trackDeleteDialog.show();
					// Returning true consumes the long press, so the item click that opens the
					// detail screen does not also fire.
					return true;
				}
			});

		} else {

			// show not logged in button
			mainLayout.setVisibility(View.GONE);
			notLoggedInLayout.setVisibility(View.VISIBLE);
			Button loginButton = (Button) rootView.findViewById(R.id.button_profile_empty);
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), AuthPromptActivity.class));
				}
			});
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cache read and the API request run off the UI thread; this thread races with the
		// lines below, so loadProfile posts its view update back through runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				loadProfile();
			}
		}.start();
		// Created here, before onResume fills it; onResume clears and refills it on every resume.
		adapter = new TrackAdapter(app);
		// Draws whatever profile the field already holds; with null nothing changes until
		// loadProfile or updateProfile supplies one.
		updateProfileViews();
	}

	@Override
	public void onResume() {
		// The recorder keeps the id of the active track under "TRACK_ID" in "TRACKER_PREFS"; -1 is
		// returned when the key is absent.
		long currentlyRecordingTrackId = getActivity().getSharedPreferences("TRACKER_PREFS", Context.MODE_PRIVATE).getLong(
				"TRACK_ID", -1);
		List<Track> tracks = app.getTrackDataManager().getAllTracksWithEvents(app.getAuthenticationManager().getUserId());
		// After reversing, the last track in the returned list comes first; the check below looks
		// only at index 0, so it finds the recording track only when that track was last in the
		// returned list.
		Collections.reverse(tracks);

		// in case of active track recording, remove the recording track from the track list

		if (tracks != null && !tracks.isEmpty()) {
			Track firstTrack = tracks.get(0);
			if (firstTrack != null && firstTrack.getId() == currentlyRecordingTrackId) {
				Log.d("DrariDor", "removing currently recording track from profile tracks list:" + currentlyRecordingTrackId);
				tracks.remove(0);
			}
		}

		// Clearing first keeps repeated resumes from stacking duplicate rows.
		adapter.clear();
		// With no tracks, only the message is shown and the list view's visibility is left as it
		// was.
		if (tracks.isEmpty()) {
			noTracksMessage.setVisibility(View.VISIBLE);
		} else {
			noTracksMessage.setVisibility(View.GONE);
			trackListView.setVisibility(View.VISIBLE);
			adapter.addAll(tracks);
			trackListView.setAdapter(adapter);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// Dismissing here keeps the dialog window from outliving a paused activity;
		// selectedTrackForDelete is left as it is.
		if (trackDeleteDialog != null && trackDeleteDialog.isShowing()) {
			trackDeleteDialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * Runs on the background thread from onActivityCreated. When the fragment is detached the path
	 * is null and nothing happens; otherwise the API request is sent whether or not a cache file
	 * was found.
	 */
	private void loadProfile() {
		String profileFilePath = getCurrentUserProfileFilePath();
		if (profileFilePath != null) {
			File profileFile = new File(profileFilePath);
			if (profileFile.exists()) {
				String fileContents = FileUtil.readFileAsString(profileFile);
				// Parsed with the application's shared Gson instance; the cache is written with
				// the same instance in updateProfile.
				final Profile profile = app.getGson().fromJson(fileContents, Profile.class);

				// guard against activity detach while this is running

				Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ProfileFragment.this.profile = profile;
							updateProfileViews();
						}
					});
				}
			}
			app.getApiClient().getProfile(app.getAuthenticationManager().getAuthToken());
		}
	}

	/**
	 * Sets the field on the caller's thread, hands only the view refresh to the UI thread, then
	 * overwrites the cache file on the caller's thread; with no attached activity, neither the
	 * views nor the cache are touched.
	 */
	public void updateProfile(Profile profile) {
		this.profile = profile;

		// guard against activity detach while this is running

		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateProfileViews();
				}
			});
		}

		String filePath = getCurrentUserProfileFilePath();
		if (filePath != null) {
			FileUtil.writeStringAsFile(app.getGson().toJson(profile), new File(filePath));
		}

	}

	private String getCurrentUserProfileFilePath() {
		String profilePath = getProfileFilePath();
		// For user id 42 this gives "<external files dir>/profile/data/42.json"; null when
		// getProfileFilePath is null.
		return profilePath == null ? null : profilePath + "/" + app.getAuthenticationManager().getUserId() + ".json";
	}

	private String getProfileFilePath() {
		Activity activity = getActivity();
		if (activity == null) {
			return null;
		}
		// mkdirs runs on every call and its result is ignored, so the path is returned whether the
		// directories were created now or already existed.
		File finalPath = new File(FileUtil.getExternalFilesDirAllApiLevels(activity.getPackageName()).getAbsolutePath() + "/profile/data");
		finalPath.mkdirs();
		return finalPath.getAbsolutePath();
	}

	private void updateProfileViews() {
		if (profile != null) {
			nameView.setText(profile.getFirst_name() + " " + profile.getLast_name());
			// A location is shown only when both city and state are present, as "City, State";
			// otherwise the field is blanked so an old value does not linger.
			if (profile.getCity() != null && profile.getState() != null) {
				locationView.setText(profile.getCity() + ", " + profile.getState());
			} else {
				locationView.setText("");
			}
			resortCountView.setText(profile.getTotal_resorts());
			resortDaysView.setText(profile.getTotal_days());
			resortRunsView.setText(profile.getTotal_runs());
			String photoUrl = profile.getProfile_photo();
			// UrlImageViewHelper loads the photo URL into photoView, with
			// R.drawable.default_profile as the fallback image.
			UrlImageViewHelper
					.setUrlDrawable(photoView, photoUrl, R.drawable.default_profile, 172800000L);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_profile, menu);
		MenuItem logout = menu.findItem(R.id.menu_logout);
		// With no application or no login, the logout item stays hidden.
		if (app != null) {
			if (app.getAuthenticationManager().isLoggedIn()) {
				logout.setVisible(true);
			} else {
				logout.setVisible(false);
			}
		} else {
			logout.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The switch has only a default branch, so every item is handed to the superclass.
		switch (item.getItemId()) {
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Queues the server-side delete, then removes the row at once without waiting for the task to
	 * run, and clears the selection so a second OK press does nothing.
	 */
	private void deleteTrack() {
		if (selectedTrackForDelete != null) {
			app.getTaskQueueManager().getTrackDeleteTaskQueue().add(new TrackDeleteTask(selectedTrackForDelete.getId()));
			adapter.remove(selectedTrackForDelete);
			adapter.notifyDataSetChanged();
			selectedTrackForDelete = null;
			if (trackDeleteDialog != null && trackDeleteDialog.isShowing()) {
				trackDeleteDialog.setTitle("");
				trackDeleteDialog.dismiss();
			}
		}
	}

}
