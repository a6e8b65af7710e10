// Stand-in for MapActivity of the Google Maps add-on library (com.google.android.maps), which no
// registry serves (only a compile stub that throws exists). An Activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
