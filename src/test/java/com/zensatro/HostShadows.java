/*
 * Shadows named in the Robolectric configuration for the tab tests. The three empty ones declare
 * no methods of their own, so calls on TabHost, TabSpec and TabActivity go through to the real
 * framework code. NoSdkSandbox answers false for every intent, so each intent is handled as a
 * plain activity intent.
 */
package com.zensatro;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host configuration for the tabs: stock Robolectric only records tab content intents, so these
 * shadows let the real TabHost, TabSpec and TabActivity create the hosted activities, and give
 * them their parent.
 */
public final class HostShadows {

    /**
     * Never instantiated; the class only holds the nested shadows.
     */
    private HostShadows() {}

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {}

    /**
     * The class is outside the public SDK, so it is named by string and marked with isInAndroidSdk
     * false.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    @Implements(Activity.class)
    public static class ParentAwareActivity extends ShadowActivity {
        /**
         * Robolectric injects the activity this shadow belongs to.
         */
        @RealObject Activity self;

        @Implementation
        protected Activity getParent() {
            // The framework field is read directly, so a child started by a tab host returns that
            // host; an activity with no parent gets null.
            return ReflectionHelpers.getField(self, "mParent");
        }
    }
}
