/*
 * Stand-in for the GCM client library's GCMRegistrar (gcm.jar, not served). The phone side works
 * for real: register hands the app a new registration id in a
 * com.google.android.c2dm.intent.REGISTRATION broadcast to its GCM receiver, as Google's
 * services would; the id and the on-server flag are kept in the app's preferences. Google's push
 * server itself is not rebuilt: the id is made here.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {

	static final String TAG = "GCMStandIn";

	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";
	static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * GCM needs Android 2.2 (API 8).
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
					+ Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Throws IllegalStateException unless the manifest declares <package>.permission.C2D_MESSAGE
	 * and a receiver for REGISTRATION and RECEIVE in the package's category that only senders
	 * holding com.google.android.c2dm.permission.SEND may reach.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String permissionName = packageName + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permissionName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permissionName);
		}
		for (String action : new String[] { INTENT_REGISTRATION, INTENT_RECEIVE }) {
			Intent intent = new Intent(action);
			intent.setPackage(packageName);
			intent.addCategory(packageName);
			List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
			if (receivers == null || receivers.isEmpty()) {
				throw new IllegalStateException("No receiver allowed to receive " + action);
			}
			for (ResolveInfo receiver : receivers) {
				if (!PERMISSION_SEND.equals(receiver.activityInfo.permission)) {
					throw new IllegalStateException("No receiver allowed to receive " + action
							+ ": " + receiver.activityInfo.name + " lacks permission " + PERMISSION_SEND);
				}
			}
		}
	}

	/**
	 * Registers the app for pushes from the given senders: a new registration id reaches the app's
	 * receiver in a REGISTRATION broadcast, and GCMBaseIntentService stores it and calls
	 * onRegistered.
	 */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(senderId);
		}
		setRegisteredOnServer(context, false);
		String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		Log.d(TAG, "registering " + context.getPackageName() + " for senders " + senders);
		Intent reply = new Intent(INTENT_REGISTRATION);
		reply.putExtra(EXTRA_REGISTRATION_ID, regId);
		sendToApp(context, reply);
	}

	/**
	 * Drops the stored registration id and on-server flag at once; the app's service then gets an
	 * "unregistered" REGISTRATION broadcast and calls onUnregistered.
	 */
	public static void unregister(Context context) {
		String oldRegId = getRegistrationId(context);
		getPrefs(context).edit().remove(PROPERTY_REG_ID).remove(PROPERTY_ON_SERVER).commit();
		Log.d(TAG, "unregistering " + context.getPackageName() + " (was " + oldRegId + ")");
		Intent reply = new Intent(INTENT_REGISTRATION);
		reply.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		sendToApp(context, reply);
	}

	/**
	 * The stored registration id, or "" when the app is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return getPrefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPrefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		getPrefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static void sendToApp(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		context.sendBroadcast(intent);
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
