package com.draridor.android.manager;

import android.content.SharedPreferences;

import com.draridor.android.util.DrariDorConstants.MountainSync;
import com.draridor.android.util.DrariDorConstants.PreferenceKeys;

/**
 * Typed access to the app's values in the default shared preferences: launch count, version code,
 * developer mode, the sync throttles (SystemClock.elapsedRealtime values, 0 = none, zeroed again
 * by BootCompletedReceiver) and the powder alert switches of the preferences screen.
 */
public class PreferencesManager {

	private final SharedPreferences prefs;

	public PreferencesManager(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public void incrementAppLaunchCount() {
		int count = prefs.getInt(PreferenceKeys.APP_LAUNCH_COUNT_KEY, 0);
		prefs.edit().putInt(PreferenceKeys.APP_LAUNCH_COUNT_KEY, count + 1).commit();
	}

	/**
	 * True on the first launch, read after incrementAppLaunchCount.
	 */
	public boolean isFirstLaunch() {
		return prefs.getInt(PreferenceKeys.APP_LAUNCH_COUNT_KEY, 0) == 1;
	}

	/**
	 * Stores the version code and tells whether it differs from the one stored before (true on the
	 * first call).
	 */
	public boolean updateVersionCode(int versionCode) {
		boolean changed = !prefs.contains(PreferenceKeys.APP_VERSION_CODE)
				|| prefs.getInt(PreferenceKeys.APP_VERSION_CODE, 0) != versionCode;
		if (changed) {
			prefs.edit().putInt(PreferenceKeys.APP_VERSION_CODE, versionCode).commit();
		}
		return changed;
	}

	public boolean isSuperSecretDevMode() {
		return prefs.getBoolean(PreferenceKeys.SUPER_SECRET_DEV_MODE, false);
	}

	public void setSuperSecretDevMode(boolean devMode) {
		prefs.edit().putBoolean(PreferenceKeys.SUPER_SECRET_DEV_MODE, devMode).commit();
	}

	public long getLastSyncThrottleFavsTimestamp() {
		return prefs.getLong(MountainSync.LAST_THROTTLE_FAVS_TIMESTAMP_KEY, 0L);
	}

	public void setLastSyncThrottleFavsTimestamp(long timestamp) {
		prefs.edit().putLong(MountainSync.LAST_THROTTLE_FAVS_TIMESTAMP_KEY, timestamp).commit();
	}

	public long getLastSyncThrottleProximityTimestamp() {
		return prefs.getLong(MountainSync.LAST_THROTTLE_PROX_TIMESTAMP_KEY, 0L);
	}

	public void setLastSyncThrottleProximityTimestamp(long timestamp) {
		prefs.edit().putLong(MountainSync.LAST_THROTTLE_PROX_TIMESTAMP_KEY, timestamp).commit();
	}

	public void bustLastSyncThrottleProximityTimestamp() {
		setLastSyncThrottleProximityTimestamp(0L);
	}

	/**
	 * Clears the favourites throttle and the favourites sync timestamp, so the next favourites
	 * sync (for the next user) starts from scratch.
	 */
	public void bustLastSyncFavsTimestamps() {
		prefs.edit().putLong(MountainSync.LAST_THROTTLE_FAVS_TIMESTAMP_KEY, 0L)
				.remove(MountainSync.LAST_SYNC_FAVS_TIMESTAMP_KEY).commit();
	}

	/**
	 * The preferences screen's powder alert switch for favourites; on until turned off.
	 */
	public boolean isPowderNotificationsFavorites() {
		return prefs.getBoolean(PreferenceKeys.POWDER_NOTIFICATIONS_FAVORITES, true);
	}

	/**
	 * The preferences screen's powder alert switch for nearby mountains; on until turned off.
	 */
	public boolean isPowderNotificationsNearby() {
		return prefs.getBoolean(PreferenceKeys.POWDER_NOTIFICATIONS_NEARBY, true);
	}
}
