/*
 * Tells the GCM broadcast receiver to forward incoming intents to GCMIntentService by its fully
 * qualified name.
 */
package com.zensatro;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.zensatro.GCMIntentService";
	}
}
