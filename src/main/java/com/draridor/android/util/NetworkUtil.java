package com.draridor.android.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
	private NetworkUtil() {}

	/**
	 * True only when the active network is in State.CONNECTED; CONNECTING and no network at all
	 * count as offline.
	 */
	public static boolean connectionPresent(ConnectivityManager cMgr) {
		if (cMgr == null) {
			return false;
		}
		NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.getState() != null) {
			return netInfo.getState().equals(NetworkInfo.State.CONNECTED);
		}
		return false;
	}
}
