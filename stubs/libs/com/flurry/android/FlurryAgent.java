// Stand-in for the Flurry Analytics agent (com.flurry.android.FlurryAgent), which no registry
// serves. Analytics is not reported anywhere: every call is a no-op.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId) {
    }

    public static void setUserId(String userId) {
    }
}
