package com.draridor.android.location;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draridor.android.event.LocationNoProviderEvent;
import com.draridor.android.event.LocationUpdateEvent;
import com.draridor.android.util.BaseStartStop;
import com.squareup.otto.Bus;

import java.util.List;

/**
 * App-wide access to the device location: the last known fix, a one-shot update request whose
 * result is posted on the bus (LocationUpdateEvent, or LocationNoProviderEvent when no provider is
 * enabled), and a location the user set, held in memory. Bus posts happen on the main thread, as
 * the bus requires.
 */
public class LocationMonitor extends BaseStartStop {

	private final LocationManager locationManager;
	private final Bus bus;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private volatile Location userDefinedLocation;
	private LocationListener pendingListener;

	public LocationMonitor(LocationManager locationManager, Bus bus) {
		this.locationManager = locationManager;
		this.bus = bus;
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		cancelPendingUpdate();
		super.stop();
	}

	/**
	 * The last fix the device holds, asking for no new one. cheap picks the low-power provider
	 * (network), otherwise the most accurate enabled provider (gps); when that provider has no fix
	 * the newest fix of any enabled provider is returned. Null when there is none.
	 */
	public Location getLastKnownLocation(boolean cheap) {
		Location location = null;
		try {
			String provider = locationManager.getBestProvider(criteria(!cheap), true);
			if (provider != null) {
				location = locationManager.getLastKnownLocation(provider);
			}
			if (location == null) {
				List<String> providers = locationManager.getProviders(true);
				for (String p : providers) {
					Location candidate = locationManager.getLastKnownLocation(p);
					if (candidate != null && (location == null || candidate.getTime() > location.getTime())) {
						location = candidate;
					}
				}
			}
		} catch (SecurityException e) {
			Log.w("DrariDor", "LocationMonitor no permission for last known location", e);
		}
		return location;
	}

	/**
	 * Asks once for a fresh fix, from the most accurate enabled provider when full, else from the
	 * low-power one. The fix is posted as a LocationUpdateEvent; with no provider enabled a
	 * LocationNoProviderEvent is posted instead. A request still pending is kept, not repeated.
	 */
	public void scheduleSingleLocationUpdate(boolean full) {
		final String provider = locationManager.getBestProvider(criteria(full), true);
		if (provider == null) {
			Log.d("DrariDor", "LocationMonitor no location provider enabled");
			post(new LocationNoProviderEvent());
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			requestSingleUpdate(provider);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					requestSingleUpdate(provider);
				}
			});
		}
	}

	private void requestSingleUpdate(String provider) {
		if (pendingListener != null) {
			return;
		}
		pendingListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				pendingListener = null;
				Log.d("DrariDor", "LocationMonitor single update from " + location.getProvider());
				bus.post(new LocationUpdateEvent(location));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			Log.d("DrariDor", "LocationMonitor requesting single update from " + provider);
			locationManager.requestSingleUpdate(provider, pendingListener, Looper.getMainLooper());
		} catch (RuntimeException e) {
			Log.w("DrariDor", "LocationMonitor could not request an update from " + provider, e);
			pendingListener = null;
		}
	}

	private void cancelPendingUpdate() {
		final LocationListener listener = pendingListener;
		pendingListener = null;
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}
	}

	public Location getUserDefinedLocation() {
		return userDefinedLocation;
	}

	/**
	 * Null clears it, so the device location is used again.
	 */
	public void setUserDefinedLocation(Location location) {
		this.userDefinedLocation = location;
	}

	private static Criteria criteria(boolean accurate) {
		Criteria criteria = new Criteria();
		if (accurate) {
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
		} else {
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
		}
		return criteria;
	}

	private void post(final Object event) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			bus.post(event);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					bus.post(event);
				}
			});
		}
	}
}
