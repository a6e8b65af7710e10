/*
 * Robolectric tests of the map path: the homepage address is geocoded through a shadowed Geocoder,
 * and MapViewActivity is opened with the point and a radius. The drawn map and taps on it are then
 * checked pixel by pixel. picture renders the MapView into a bitmap, and count tallies the pixels
 * of one colour in a band of rows. tap sends a down-up pair at one spot.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Native graphics makes drawing produce real pixels, which the colour checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MapTest.DeviceGeocoder.class)
public class MapTest extends ServerTest {

    /** The device's geocoder: answers a name with the addresses the test gave it. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * These fields are static and shared by every test, so each test sets addresses first;
         * asked keeps the last name looked up.
         */
        static List<Address> addresses = Collections.emptyList();
        static String asked;

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // Records the query so a test can check the exact text the homepage geocodes;
            // maxResults is ignored and the whole list returned.
            asked = locationName;
            return addresses;
        }
    }

    @Test
    public void theAddressOpensTheMapAndATapOnThePlaceOpensIt() {
        DeviceGeocoder.addresses = Collections.singletonList(address(39.8017, -89.6436));
        // Right after start the current tab is the homepage, as the cast expects.
        HomepageActivity home = (HomepageActivity) currentTab(startTabs());
        home.addressView.performClick();
        assertEquals("Main Street Studio 12 Main Street Springfield IL 62701", DeviceGeocoder.asked);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), intent.getComponent().getClassName());
        // The homepage opens the map with a 3000 m radius.
        assertEquals(3000f, intent.getFloatExtra("radius", 0), 0f);

        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, intent).setup().get();
        MapView view = map.mapView;
        Point place = view.getProjection().toPixels(map.geoPoint, null);
        // The map centres on the place, so it projects to the view's middle pixel.
        assertEquals(new Point(view.getWidth() / 2, view.getHeight() / 2), place);

        Bitmap picture = picture(view);
        // Pixel (24, 24) of the pin bitmap must appear 24 px straight above the place.
        assertEquals("pin above the place", map.pin.getPixel(24, 24), picture.getPixel(place.x, place.y - 24));
        assertTrue("label below the place", count(picture, place.y + 5, place.y + 6, Color.WHITE) > 100);
        assertTrue("name on the label", count(picture, place.y + 8, place.y + 32, Color.BLACK) > 20);
        // This point is about 117 px from the place (100 across, 60 up); scaling 2000 m ≈ 105 px
        // gives 3000 m ≈ 157 px, so it falls inside the translucent blue circle.
        assertEquals("the service area", Color.argb(64, 0, 0, 255), picture.getPixel(place.x + 100, place.y - 60));

        // A tap on the place opens it elsewhere through a geo URI, with the business name as the
        // query.
        tap(view, place.x, place.y);
        Intent geo = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertEquals("geo:39.8017,-89.6436?q=Main Street Studio", geo.getDataString());
        tap(view, place.x, place.y + 20);
        // By 50 px ≈ 740 m, 20 px is about 296 m, the 300 m the message names, so a tap on the
        // name still counts.
        assertNotNull("the name, 300 m below", shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void anAddressTheGeocoderCannotFindIsNotMapped() {
        DeviceGeocoder.addresses = Collections.emptyList();
        HomepageActivity home = (HomepageActivity) currentTab(startTabs());
        home.addressView.performClick();
        assertEquals("Sorry unable to map this address", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void theCircleShowsTheRadiusAndTapsInsideItCount() {
        MapViewActivity map = map(2000f);
        Point place = map.mapView.getProjection().toPixels(map.geoPoint, null);
        // 2000 m is about 105 px at this zoom
        Bitmap picture = picture(map.mapView);
        assertEquals(Color.argb(64, 0, 0, 255), picture.getPixel(place.x, place.y - 90));
        // 120 px is past the roughly 105 px edge, so the circle leaves it clear.
        assertEquals(Color.TRANSPARENT, picture.getPixel(place.x, place.y - 120));
        // 50 px is about 740 m
        tap(map.mapView, place.x, place.y - 50);
        // About 740 m lies inside the 2000 m radius, so the tap opens the place.
        assertNotNull(shadowOf(map).getNextStartedActivity());

        // Same point and view size, so place from the first map still gives the centre.
        map = map(0f);
        tap(map.mapView, place.x, place.y - 50);
        assertNotNull("without a radius, within 1000 m counts", shadowOf(map).getNextStartedActivity());
        // 100 px is about 1480 m, past 1000 m, so nothing starts.
        tap(map.mapView, place.x, place.y - 100);
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    private static MapViewActivity map(float radius) {
        // Builds the intent MapViewActivity reads directly, skipping the homepage and the
        // geocoder.
        Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("com.zensatro", MapViewActivity.class.getName())
                .putExtra("latitude", 39.8017).putExtra("longitude", -89.6436).putExtra("radius", radius);
        return Robolectric.buildActivity(MapViewActivity.class, intent).setup().get();
    }

    private static Address address(double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    private static Bitmap picture(MapView view) {
        // ARGB_8888 keeps alpha, so translucent and transparent pixels compare exactly.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int count(Bitmap picture, int top, int bottom, int colour) {
        int count = 0;
        // Rows run from top inclusive to bottom exclusive, across the full width.
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                if (picture.getPixel(x, y) == colour) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void tap(MapView view, int x, int y) {
        // Down at 0 ms and up at 10 ms at the same point make a short press that the map takes as
        // a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
