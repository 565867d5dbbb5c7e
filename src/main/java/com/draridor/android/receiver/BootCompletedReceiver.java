package com.draridor.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {

	/**
	 * When the device first boots up we zero out throttle timestamps to ensure they don't block work on next boot.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("DrariDor", "BootCompletedReceiver message received");
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			
			// Zero makes any elapsed-time check against these keys see the throttle as long
			// expired, so the first run after boot is never skipped.
			editor.putLong("LAST_THROTTLE_FAVS_TIMESTAMP_KEY", 0L);
			editor.putLong("LAST_THROTTLE_PROX_TIMESTAMP_KEY", 0L);
			
			// commit() writes synchronously, so the reset is on disk before onReceive returns.
			editor.commit();
		} catch (Exception e) {
			Log.e("DrariDor", "Error in BootCompletedReceiver", e);
		}
	}
}
