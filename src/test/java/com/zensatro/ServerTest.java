/*
 * Resets the app's static client state by reflection before each test, so no sign-in, cached
 * description or image carries over, and drains the AsyncTask pool after it. Background tasks run
 * on real threads while their UI callbacks are queued on Robolectric's main looper, so waitFor and
 * settleBackgroundTasks alternate idling the looper with short sleeps. The tab helpers build
 * TabActivity and reach the embedded tab activity through its LocalActivityManager. signIn
 * authenticates through the client, with no login screen involved.
 */
package com.zensatro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.valvador.ValvadorClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app against the stand-in servers: the servers are started once
 * and reset to their seed before each test, the client's static state is cleared, and the tabs
 * run through the real TabHost (HostShadows).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostShadows.RealTabHost.class, HostShadows.RealTabSpec.class,
        HostShadows.RealTabActivity.class, HostShadows.NoSdkSandbox.class,
        HostShadows.ParentAwareActivity.class})
public abstract class ServerTest {

    public static final String VENDOR = "vendor@example.com";
    public static final String ALICE = "alice@example.com";

    @Before
    public void resetServersAndClient() {
        StubServers.start();
        // The seed replaces whatever an earlier test posted, such as requests, payments or
        // registrations.
        StubServers.reset();
        // The names must match ZensaTroClient's static fields exactly, or setStaticField throws
        // and every test fails in setup.
        for (String field : new String[] {"_applicationDescription", "account", "_client", "password",
                "email", "splashImage", "headerImage", "businessImage", "specialImage", "errorMessage"}) {
            ReflectionHelpers.setStaticField(ZensaTroClient.class, field, null);
        }
        ReflectionHelpers.setStaticField(ZensaTroClient.class, "vendor", false);
        ReflectionHelpers.setStaticField(ZensaTroClient.class, "authenticated", false);
        // -1 is the signed-out user id.
        ReflectionHelpers.setStaticField(ZensaTroClient.class, "user_id", -1);
        ReflectionHelpers.setStaticField(ValvadorClient.class, "_client", null);
        // The account held by com.valvador.data.Account is static too and would otherwise keep the
        // last test's sign-in.
        com.valvador.data.Account.account = null;
        // CURRENT_TAB is static, so it is reset to make startTabs open on the home tab.
        TabActivity.CURRENT_TAB = TabActivity.HOME;
    }

    /** Lets the test's background tasks finish here, so none of them lands in the next test. */
    @After
    public void settleBackgroundTasks() throws InterruptedException {
        // The cast relies on AsyncTask's shared executor being a ThreadPoolExecutor, which exposes
        // its active count and its queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Up to 500 rounds of 20 ms, about ten seconds; if the pool is still busy after that, the
        // method returns without failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                // Once the pool is empty, one more idle runs the callbacks that the last finishing
                // tasks posted to the main looper.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(20);
        }
    }

    /** Signs in through the client as the login screen does (every seed password is "password"). */
    protected static void signIn(String email) {
        // authenticate runs on the test thread and returns its result directly, so the test is
        // signed in when this returns.
        if (!ZensaTroClient.getClient().authenticate(email, "password").isValid()) {
            fail("sign in refused for " + email);
        }
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // 1000 rounds of 20 ms give a condition about twenty seconds before the test fails.
        for (int i = 0; i < 1000; i++) {
            // Idling before each check lets callbacks posted by finished background tasks update
            // the UI that the condition reads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // BooleanSupplier callers cannot take a checked exception, so an interrupt becomes
                // a test failure.
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** The tabs as LaunchActivity opens them, with the current tab's activity created. */
    protected static TabActivity startTabs() {
        // setup takes the activity through create, start and resume, so the current tab's activity
        // exists on return.
        return Robolectric.buildActivity(TabActivity.class).setup().get();
    }

    /** Starts the tabs, selects that tab and returns its activity. */
    protected static android.app.Activity openTab(String tag) {
        TabActivity tabs = startTabs();
        // Selecting the tab creates its activity if needed, so currentTab then returns it.
        tabs.getTabHost().setCurrentTabByTag(tag);
        return currentTab(tabs);
    }

    /** The activity of the tab that is showing. */
    protected static android.app.Activity currentTab(TabActivity tabs) {
        return tabs.getLocalActivityManager().getCurrentActivity();
    }
}
