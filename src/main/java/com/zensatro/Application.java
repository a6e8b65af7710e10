/*
 * Application subclass that saves app-wide objects in static fields during onCreate(). Code
 * without a Context can then read preferences, resources, connectivity and display width. Every
 * static getter returns null or zero until onCreate() has run. The boolean flags are compile-time
 * switches read elsewhere, for example DEBUG by the list views.
 */
package com.zensatro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zensatro.data.Message;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class Application extends android.app.Application {

    static final boolean PAYPAL = false;
    static final boolean REPORT_CRASHES = false;
    static final boolean DEBUG = false;
    public static final boolean IPHONE_STYLE_TABS = false;

    /**
     * Name of the private SharedPreferences file opened in onCreate().
     */
    public static final String PREFS_NAME = "ufm";

    private static Message[] messages;

    private static final String TAG = "ZensaTro.Application";
    private static Application instance=null;
    private static SharedPreferences sharedPreferences;
    private static Resources resources;
    private static ConnectivityManager connectivityManager;
    private static int displayWidth;

    @Override
    public void onCreate()  {
        super.onCreate();
        // Saving the instance first lets getAppContext() hand out the application context and not
        // some activity.
        instance=this;
        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        resources = getResources();
        connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Width in pixels of the default display, read once at startup. It is not recomputed
        // later.
        displayWidth = metrics.widthPixels;
    }

    public static Message[] getMessages() {
        // Returns whatever the static messages field holds, which no code here assigns.
        return messages;
    }

    public static Resources getStaticResources() {
        return resources;
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Reports true while the active network is connected or still connecting, and false when no
     * network is active. onCreate() must have run first, because connectivityManager is set there.
     */
    public static boolean isOnline() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static int getDisplayWidth(){
        return displayWidth;
    }
}
