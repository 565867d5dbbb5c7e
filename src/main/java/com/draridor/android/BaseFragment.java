/*
 * Base for fragments. It caches the app and action bar on create and keeps the fragment on the
 * Otto bus only while resumed. loadTrailMap starts MountainTrailMapIntentService with a map URL,
 * image id, hash key and a ResultReceiver. When the result arrives, a local path opens in an
 * external image viewer if one resolves, and a missing path or missing viewer shows an error
 * alert. trailMapDialog is never assigned here; if a subclass sets it, it is dismissed when the
 * result arrives.
 */
package com.draridor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.draridor.android.service.MountainTrailMapIntentService;
import com.draridor.android.trailmap.DownloadTrailMapSyncHandler;

import java.io.File;
import java.util.List;

public abstract class BaseFragment extends SherlockFragment {

	protected DrariDorApplication app;
	protected ActionBar actionBar;
	/**
	 * Passed as the Handler of every receiver, which the ResultReceiver uses to post
	 * onReceiveResult.
	 */
	protected DownloadTrailMapSyncHandler syncHandler;
	protected Dialog trailMapDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActivity() != null) {
			app = (DrariDorApplication) getActivity().getApplication();
		}
		if (getSherlockActivity() != null) {
			actionBar = getSherlockActivity().getSupportActionBar();
		}
		syncHandler = new DownloadTrailMapSyncHandler();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (app != null) {
			app.getBus().register(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (app != null) {
			app.getBus().unregister(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	protected void loadTrailMap(String savedImageId, String hashKey, String url) {

		Log.d("DrariDor", "MountainDetailTrailMapActivity getTrailMap");

		Intent intent = new Intent(getActivity(), MountainTrailMapIntentService.class);
		intent.putExtra("mtmiuk", url);
		intent.putExtra("mtmiik", savedImageId);
		intent.putExtra("mtmihk", hashKey);
		// A new receiver is created for each call and travels to the service inside the intent,
		// since ResultReceiver is Parcelable.
		TrailMapResultreceiver receiver = new TrailMapResultreceiver(syncHandler);
		intent.putExtra("mtmrrk", receiver);
		getActivity().startService(intent);

	}

	class TrailMapResultreceiver extends ResultReceiver {

		public TrailMapResultreceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			Log.i("DrariDor", "Result received from trail map intent service");
			// A null path is how the service reports that no image is available. That case takes
			// the error branch below.
			String localImagePath = resultData.getString("mtmipk");
			Log.i("DrariDor", "Local image path = " + localImagePath);
			// if image was already downloaded, follow existing image
			if (localImagePath != null) {
				Intent photoIntent = new Intent(Intent.ACTION_VIEW);
				// attempt to use system default viewer for opening the jpeg/png
				photoIntent.setDataAndType(Uri.fromFile(new File(localImagePath)), "image/png");

				// check if there is an activity that can handle the intent
				if (getActivity() != null) {

					PackageManager packageManager = getActivity().getPackageManager();
					// An empty list means no app can view the file, and startActivity would then
					// throw. The error alert is shown instead.
					List<ResolveInfo> list = packageManager.queryIntentActivities(photoIntent, 0);
					boolean isSafe = list.size() > 0 ? true : false;

					if (trailMapDialog != null) {
						trailMapDialog.dismiss();
					}

					// open the local trail map in the system viewer
					if (isSafe) {
						startActivity(photoIntent);
					} else {
						// notify user that trail map failed load
						notifyUserOfMapError();
					}
				}

				// nothing should happen if not attached

			} else {

				// tell user that trail map is not available to download

				if (getActivity() != null) {

					// The dismissal and alert are posted to the UI thread. They run only if an
					// activity was attached when the result arrived.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (trailMapDialog != null) {
								trailMapDialog.dismiss();
							}
							// notify user
							notifyUserOfMapError();
						}
					});

				}
			}
		}
	}

	/**
	 * Builds its dialog on getActivity(). Both callers check getActivity() for null before
	 * reaching here.
	 */
	private void notifyUserOfMapError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.error_trail_map_not_loaded);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// do nothing
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

}
