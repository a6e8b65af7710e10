// Stand-in for GCMBroadcastReceiver of the Google Cloud Messaging client library
// (com.google.android.gcm), which no registry serves. Hands each GCM broadcast on to the app's
// intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Takes no wake lock and sets no result, unlike the real receiver.
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
