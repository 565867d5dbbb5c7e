/*
 * Points the GCM broadcast receiver at GCMIntentService by returning that class's canonical name,
 * which is logged before being handed back to the library.
 */
package com.draridor.android.receiver;

import android.content.Context;
import android.util.Log;

import com.draridor.android.push.service.GCMIntentService;
import com.google.android.gcm.GCMBroadcastReceiver;

public class DrariDorGCMBroadcastReceiver extends GCMBroadcastReceiver {
	
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		String className = GCMIntentService.class.getCanonicalName();
		
		Log.d("DrariDor", "DrariDorGCMBroadcastReceiver - className:" + className);
		
		return className;
	}
}
