/*
 * Lists mountains within a fixed radius of the current location. The location is the stored
 * user-defined one when present, else the device's last known location. Bus events drive changes:
 * a source change either geocodes typed input in GeocodingTask or switches back to the device, and
 * a device update asks the user before replacing the location. Each accepted location reloads
 * mountains through GetMountainsFromDbTask and refreshes the footer, which is saved across
 * recreation and shows a reverse-geocoded address or raw coordinates. Any source change or
 * accepted update resets the proximity sync throttle.
 */
package com.draridor.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draridor.android.db.model.DbMountain;
import com.draridor.android.db.model.ModelUtil;
import com.draridor.android.event.LocationNoProviderEvent;
import com.draridor.android.event.LocationSourceChangeEvent;
import com.draridor.android.event.LocationUpdateEvent;
import com.draridor.android.util.DrariDorConstants;
import com.draridor.android.util.LocationUtil;
import com.draridor.android.util.NetworkUtil;
import com.draridor.model.Mountain;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Locale;

public class MountainListProximityFragment extends BaseMountainListFragment {

	/**
	 * Bundle key for the footer text, so recreation can skip another reverse geocode.
	 */
	private static final String LOC_STRING_KEY = "loc_string_key";
	private static final String PLAY_SERVICES_KEY = "play_services";

	/**
	 * Footer text: an address line, coordinates, or the no-location message.
	 */
	private String locationString;
	/**
	 * Where location came from; locationUpdated only acts while this is DEVICE.
	 */
	private LocationSourceChangeEvent.LocationSource locationSource;
	private Location location;
	private LinearLayout footerLayout;
	private TextView footerText;
	private AlertDialog locationNoProviderDialog;
	private AlertDialog locationUpdatedDialog;
	private int playServices;
	private Dialog playServicesDialog;

	public static MountainListProximityFragment newInstance(int playServices) {
		MountainListProximityFragment frag = new MountainListProximityFragment();
		Bundle args = new Bundle();
		args.putInt(PLAY_SERVICES_KEY, playServices);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			playServices = getArguments().getInt(PLAY_SERVICES_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_mountain_list_proximity, container, false);
		footerLayout = (LinearLayout) rootView.findViewById(R.id.mountain_list_footer_layout);
		footerText = (TextView) footerLayout.findViewById(R.id.mountain_list_footer_text);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Restore the saved footer first; a non-null value below skips reverse geocoding.
		if (savedInstanceState != null) {
			locationString = savedInstanceState.getString(LOC_STRING_KEY);
		}

		// try grabbing a user defined location first
		location = app.getLocationMonitor().getUserDefinedLocation();
		// A user-defined location wins over any device fix.
		if (location != null) {
			locationSource = LocationSourceChangeEvent.LocationSource.USER_DEFINED;
		}
		else {
			// no user defined, try grabbing the cheap device based location
			location = app.getLocationMonitor().getLastKnownLocation(true);
			locationSource = LocationSourceChangeEvent.LocationSource.DEVICE;

			// make sure a full on location check is scheduled
			if (location == null) {
				// Requests a full location update only when no cached device fix exists.
				app.getLocationMonitor().scheduleSingleLocationUpdate(true);
			}
		}

		if (locationString == null) {
			updateFooterTextViaReverseGeocode();
		}
		else {
			footerText.setText(locationString);
		}

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (locationUpdatedDialog != null) {
			locationUpdatedDialog.dismiss();
		}
		if (locationNoProviderDialog != null) {
			locationNoProviderDialog.dismiss();
		}
		
		if (playServicesDialog != null) {
			playServicesDialog.dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// May store null, in which case the next onActivityCreated reverse geocodes again.
		outState.putString(LOC_STRING_KEY, locationString);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_mountain_list_proximity, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_mtn_list_map:
				if (getActivity() != null) {
					// The dialog is kept in a field so onPause can dismiss it.
					if (playServices != ConnectionResult.SUCCESS) {
						playServicesDialog = GooglePlayServicesUtil.getErrorDialog(playServices, getActivity(), 0);
						playServicesDialog.show();
					}
					else {
						try {
							Intent i = new Intent(getActivity(), MountainMapActivity.class);
							startActivity(i);
						}
						catch (NoClassDefFoundError e) {
							// probably due to some whackness android version/maps api version
							Log.w("DrariDor", "MountainMapActivity class not found, probably whack Android version/Maps API combo, catch and ignore");
						}
					}
				}
				break;
			case R.id.menu_mtn_list_proximity_set_location:
				if (getFragmentManager() != null) {
					// The dialog is given the current source.
					SetLocationSourceDialogFragment setLocationDialogFragment = SetLocationSourceDialogFragment.getInstance(locationSource);
					setLocationDialogFragment.show(getFragmentManager(), "using_string_tags_is_dumb");
				}
				break;
			case R.id.menu_mtn_list_search:
				Activity activity = getActivity();
				if (activity != null) {
					activity.onSearchRequested();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Shows the settings-changed toast for every activity result, whatever the request or
		// result code.
		Toast.makeText(getActivity(), getString(R.string.message_location_settings_changed), Toast.LENGTH_LONG).show();
	}
	
	@Override
	public boolean shouldSyncData() {
		boolean result = false;
		// Without a connection, returns false and leaves the throttle stamp alone. Unlike
		// favorites, no login is needed.
		if (!NetworkUtil.connectionPresent(app.getConnectivityManager())) {
			result = false;
		}
		else {
			long lastThrottleTimestamp = app.getPreferencesManager().getLastSyncThrottleProximityTimestamp();
			// Same ten-minute elapsedRealtime window as favorites, but with its own proximity
			// timestamp, so the two lists throttle separately. A stamp ahead of the clock dates
			// from before a reboot.
			if (lastThrottleTimestamp == 0 || lastThrottleTimestamp + DrariDorConstants.MountainSync.THROTTLE_MILLIS < SystemClock.elapsedRealtime()
					|| lastThrottleTimestamp > SystemClock.elapsedRealtime()) {
				// it's been more than the throttle since last check, assume success
				result = true;
				lastThrottleTimestamp = SystemClock.elapsedRealtime();
				app.getPreferencesManager().setLastSyncThrottleProximityTimestamp(lastThrottleTimestamp);
			}
			Log.d("DrariDor", "MountainListProximityFragment shouldSyncData:" + result);
		}
		return result;
	}

	@Override
	public void getDataAndNotifyAdapter() {
		// With no location, the adapter is cleared and refreshed so an old list does not linger.
		if (location != null) {
			new GetMountainsFromDbTask().execute(location);
		}
		else {
			listAdapter.clear();
			listAdapter.notifyDataSetChanged();
		}
	}

	@Subscribe
	public void locationProviderNotAvailable(LocationNoProviderEvent e) {
		// ask the user if they want to set any of the location providers
		// - offer a button to take the user to LOCATION_SOURCE_SETTINGS

		locationNoProviderDialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.title_location_settings))
				.setMessage(getString(R.string.message_location_settings)).setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				}).create();

		locationNoProviderDialog.show();
	}

	@Subscribe
	public void locationUpdated(final LocationUpdateEvent e) {
		Log.d("DrariDor", "MountainListProximityFragment caught location event");

		// so this should only be responding to "device" based location changes

		if (locationSource.equals(LocationSourceChangeEvent.LocationSource.DEVICE)) {
			// let the user accept the changes

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.dialog_title_location_updated))
					.setMessage(getString(R.string.dialog_message_location_updated))
					.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// do the location update
							location = e.getLocation();
							app.getPreferencesManager().bustLastSyncThrottleProximityTimestamp();
							getDataAndNotifyAdapter();
							updateFooterTextViaReverseGeocode();
						}
					}).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// do nothing
						}
					});
			// A dialog from an earlier update is replaced, so only one is left to dismiss.
			if (locationUpdatedDialog != null) {
				locationUpdatedDialog.dismiss();
			}
			locationUpdatedDialog = builder.create();
			locationUpdatedDialog.show();
		}
	}

	@Subscribe
	public void locationSourceChanged(LocationSourceChangeEvent e) {
		Log.d("DrariDor", "MountainListProximityFragment caught location source change event");

		// The source always updates and the throttle is always busted, but lookups only run while
		// visible.
		locationSource = e.getLocationSource();

		if (locationSource.equals(LocationSourceChangeEvent.LocationSource.USER_DEFINED) && e.getInput() != null && isVisible()) {
			// go ahead and geocode
			new GeocodingTask(getActivity()).execute(e.getInput());
		}
		else if (locationSource.equals(LocationSourceChangeEvent.LocationSource.DEVICE) && isVisible()) {
			// do a location data check
			location = app.getLocationMonitor().getLastKnownLocation(true);
			// Clearing the stored user location makes the next onActivityCreated fall back to the
			// device.
			app.getLocationMonitor().setUserDefinedLocation(null);
			getDataAndNotifyAdapter();
			updateFooterTextViaReverseGeocode();
		}
		app.getPreferencesManager().bustLastSyncThrottleProximityTimestamp();
	}

	@SuppressLint("NewApi")
	private void updateFooterTextViaReverseGeocode() {
		if (location != null) {
			// Geocoder.isPresent exists from Gingerbread on, hence the version check and the lint
			// suppression.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent()) {
				// reverse decode
				new ReverseGeocodingTask(getActivity()).execute();
			}
			else {
				showCoordinatesInFooter();
			}
		}
		else {
			locationString = getString(R.string.message_no_location_present);
			footerText.setText(locationString);
		}
	}

	/**
	 * Fallback footer: latitude and longitude formatted with the base class's DF and joined by a
	 * space.
	 */
	private void showCoordinatesInFooter() {
		locationString = BaseMountainListFragment.DF.format(location.getLatitude()) + " "
				+ BaseMountainListFragment.DF.format(location.getLongitude());
		footerText.setText(locationString);
	}

	private class GeocodingTask extends AsyncTask<String, Void, Address> {

		/**
		 * Activity context from construction, used only to build the Geocoder.
		 */
		Context context;
		String input;

		public GeocodingTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected Address doInBackground(String... params) {

			input = params[0];
			// Without a connection the result is null, which leads to the no-location toast.
			if (NetworkUtil.connectionPresent(app.getConnectivityManager())) {
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				if (geocoder != null) {
					List<Address> addresses = null;
					try {
						// Asks for at most one match; any exception is logged and treated as no
						// match.
						addresses = geocoder.getFromLocationName(input, 1);
					}
					catch (Exception e) {
						Log.e("DrariDor", "Error geocoding " + e.getMessage(), e);
					}
					if (addresses != null && !addresses.isEmpty()) {
						return addresses.get(0);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Address address) {
			if (address != null) {
				// Builds a fix from the address with provider "GEOCODER" and the current
				// wall-clock time. It is stored locally and in the location monitor, which
				// onActivityCreated reads first.
				Location loc = new Location("GEOCODER");
				loc.setLatitude(address.getLatitude());
				loc.setLongitude(address.getLongitude());
				loc.setTime(System.currentTimeMillis());

				location = loc;
				app.getLocationMonitor().setUserDefinedLocation(loc);

				getDataAndNotifyAdapter();

				// could go ahead and update the footer text with additional information
				locationString = LocationUtil.getAddressOneLiner(address);
				footerText.setText(locationString);
			}
			else if (isVisible()) {
				Toast.makeText(getActivity(), getString(R.string.message_no_location_present), Toast.LENGTH_LONG).show();
			}
		}
	}

	private class ReverseGeocodingTask extends AsyncTask<Void, Void, Address> {

		Context context;

		public ReverseGeocodingTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected Address doInBackground(Void... params) {

			// Reads the fragment's location field when it runs, not when it was started.
			if (NetworkUtil.connectionPresent(app.getConnectivityManager())) {
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				if (location != null && geocoder != null) {
					List<Address> addresses = null;
					try {
						addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					}
					catch (Exception e) {
						Log.e("DrariDor", "Error reverse geocoding " + e.getMessage(), e);
					}
					if (addresses != null && !addresses.isEmpty()) {
						return addresses.get(0);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Address address) {
			// With no address, the footer falls back to the coordinates.
			if (address != null) {
				locationString = LocationUtil.getAddressOneLiner(address);
				footerText.setText(locationString);
			}
			else if (location != null) {
				showCoordinatesInFooter();
			}
		}
	}

	private class GetMountainsFromDbTask extends AsyncTask<Location, Void, List<DbMountain>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<DbMountain> doInBackground(Location... args) {

			Location loc = args[0];
			List<DbMountain> mtnList = null;
			// A null location yields a null list, which takes the no-data path below.
			if (loc != null) {	
				// always asks for the "20" nearest, however far away they are
				mtnList = app.getDrariDorDataManager().getMountainsWithinProximity(loc.getLatitude(), loc.getLongitude(), DrariDorConstants.LIST_MAX_MOUNTAINS);
			}

			return mtnList;
		}

		@Override
		protected void onPostExecute(List<DbMountain> result) {

			List<Mountain> mtns = ModelUtil.toLeanApiModelCollection(result);
			// A null or empty result keeps the adapter's existing rows and shows the no-data toast
			// when attached.
			if (mtns != null && !mtns.isEmpty()) {
				setListAdapterData(mtns);
			}
			else {
				if (getActivity() != null) {
					// message that we couldn't find any mountains
					Toast.makeText(getActivity(), getString(R.string.message_mountain_list_no_data), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
