/*
 * Stand-in for the Facebook Android SDK 3.x's Settings (no served version has publishInstallAsync):
 * logs the install report and sends nothing.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {

	private Settings() {
	}

	public static void publishInstallAsync(Context context, String applicationId) {
		Log.i("FacebookStandIn", "install of " + context.getPackageName() + " for app id " + applicationId
				+ " (not sent)");
	}
}
