/*
 * Stand-in for the GCM client library's GCMBaseIntentService (gcm.jar, not served): the app's
 * service base. A REGISTRATION intent stores the new registration id and calls onRegistered (or
 * clears it and calls onUnregistered, or reports an error); a RECEIVE intent calls onMessage, or
 * onDeletedMessages for a "deleted_messages" notice.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

	private static final Object LOCK = new Object();
	private static PowerManager.WakeLock wakeLock;

	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + (senderIds != null && senderIds.length > 0 ? senderIds[0] : "DynamicSenderIds"));
		this.senderIds = senderIds;
	}

	/**
	 * The sender ids given to the constructor; services that learn them at run time override this.
	 */
	protected String[] getSenderIds(Context context) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalStateException("sender id(s) not set on constructor");
		}
		return senderIds;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/**
	 * Called for errors worth retrying later; true means the error was handled.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			Context context = getApplicationContext();
			String action = intent.getAction();
			if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
				handleRegistration(context, intent);
			} else if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
				if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
					String total = intent.getStringExtra("total_deleted");
					int count = 0;
					try {
						count = total == null ? 0 : Integer.parseInt(total);
					} catch (NumberFormatException e) {
						Log.w(GCMRegistrar.TAG, "bad total_deleted " + total);
					}
					onDeletedMessages(context, count);
				} else {
					onMessage(context, intent);
				}
			}
		} finally {
			synchronized (LOCK) {
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
		String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
		if (registrationId != null) {
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (unregistered != null) {
			String oldRegistrationId = GCMRegistrar.getRegistrationId(context);
			GCMRegistrar.setRegistrationId(context, "");
			onUnregistered(context, oldRegistrationId);
		} else if (error != null) {
			if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				onRecoverableError(context, error);
			} else {
				onError(context, error);
			}
		}
	}

	/**
	 * Starts the named service with the intent, holding a partial wake lock until it is handled.
	 */
	static void runIntentInService(Context context, Intent intent, String className) {
		synchronized (LOCK) {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GCM_LIB");
			}
		}
		wakeLock.acquire();
		intent.setClassName(context, className);
		context.startService(intent);
	}
}
