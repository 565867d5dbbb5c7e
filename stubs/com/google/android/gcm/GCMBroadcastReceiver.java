/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (gcm.jar, not served): hands each
 * REGISTRATION and RECEIVE broadcast on to the app's GCM intent service, holding a wake lock
 * until the service has handled it.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		String className = getGCMIntentServiceClassName(context);
		Log.d(GCMRegistrar.TAG, "received " + intent.getAction() + ", starting " + className);
		GCMBaseIntentService.runIntentInService(context, intent, className);
	}

	/**
	 * The service that handles the broadcasts: <package>.GCMIntentService unless overridden.
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
