/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common, not served
 * as a jar): the status codes of GooglePlayServicesUtil.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
