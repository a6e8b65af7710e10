/*
 * Shows a map centered on coordinates passed as intent extras, with the business name from
 * ZensaTroClient drawn as a labeled pin over a translucent circle of the given radius. onCreate
 * reads the extras, centers and zooms the map, then adds one MapCircleOverlay. The overlay draws
 * on each frame and, when a tap lands within its target distance, hands the place to an external
 * viewer through a geo: URI. It relies on locationName and pin being set before it is built.
 */
package com.zensatro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class MapViewActivity 
	extends MapActivity {
	
	double latitude;
	double longitude;
	String locationName;
	GeoPoint geoPoint;
	float radius;
	MapView mapView;
	Bitmap pin;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
        
        setContentView(R.layout.map_view);
	    mapView = (MapView) findViewById(R.id.map_view);
        Bundle mapInfo = getIntent().getExtras();
        latitude = mapInfo.getDouble("latitude", 39.828175); //geographic center of the contiguous USA
        longitude = mapInfo.getDouble("longitude", -98.5795);
        radius = mapInfo.getFloat("radius", 5000);
    	MapController mapController = mapView.getController();
	    // The maps API takes integer microdegrees, so 39.828175 becomes 39828175.
	    geoPoint = new GeoPoint( 
		        (int) (latitude*1E6),  
		        (int) (longitude*1E6)); 
	    mapController.setCenter(geoPoint); 
	    mapView.setBuiltInZoomControls( true );
	    int zoom = mapView.getMaxZoomLevel();
	    // Zooms eight levels out from the maximum; for example, with a maximum of 21 the map opens
	    // at 17.
	    mapController.setZoom(zoom - 8);
        pin = BitmapFactory.decodeResource(getResources(), R.drawable.placemark);
        // Must be set before the overlay is constructed, because its constructor measures this
        // text.
        locationName = ZensaTroClient.getBusinessName();

	    MapCircleOverlay mco = new MapCircleOverlay( geoPoint, radius );
	    mapView.getOverlays().add( mco );
    }
    
    private class MapCircleOverlay 
    	extends Overlay {
    	
    	private final GeoPoint point;
    	private final float radius;
    	private final Paint fill; 
    	private final Paint stroke; 
    	private final Paint label; 
    	private final Paint text; 
    	private final float textWidth;
    	private final float target;
     
    	public MapCircleOverlay( GeoPoint point, float radius ) { 
    		this.point = point; 
    		this.radius = radius; 
    		// Tap tolerance in meters: the given radius, or 1000 when the radius is zero or
    		// negative; the default extra of 5000 gives 5000.
    		target = ( radius > 0 ) ? radius : 1000;
     
    		stroke = new Paint(); 
    		stroke.setARGB( 128, 0, 0, 255 ); 
    		stroke.setStrokeWidth(2 ); 
    		stroke.setStrokeCap( Paint.Cap.ROUND ); 
    		stroke.setAntiAlias( true ); 
    		stroke.setDither(false); 
    		stroke.setStyle( Paint.Style.STROKE ); 
     
    		fill = new Paint(); 
    		fill.setARGB(64, 0, 0, 255); 
     
    		text = new Paint(); 
    		text.setTextAlign( Paint.Align.CENTER ); 
    		text.setAntiAlias( true ); 
    		text.setTextSize( 24 ); 
    		text.setTypeface( Typeface.DEFAULT_BOLD );
    		label = new Paint(); 
    		label.setARGB( 255, 255, 255, 255);
    		label.setShadowLayer( 8, 0, 2, Color.argb(128, 0, 0, 0) ); 

    		// Measured once here, so the label box width stays fixed while the map pans or zooms.
    		textWidth = text.measureText( locationName );
    	} 

    	@Override 
    	public void draw( Canvas canvas, MapView mapView, boolean shadow ) { 
    		Point pt = mapView.getProjection().toPixels( point, null ); 
    		// Converts the meter radius to pixels at the current zoom, so the circle grows and
    		// shrinks with the map.
    		float r = mapView.getProjection().metersToEquatorPixels( radius ); 
    		canvas.drawCircle( pt.x, pt.y, r, fill ); 
    		// Offsets by half the width and the full height so the pin's bottom center sits on the
    		// point.
    		canvas.drawBitmap( pin, pt.x - pin.getWidth()/2, pt.y - pin.getHeight(), null );
    		// White rounded box, 32 pixels tall starting 4 below the point and 8 pixels wider than
    		// the text on each side; the text baseline 28 below the point keeps the label inside
    		// it.
    		canvas.drawRoundRect( new RectF( pt.x - textWidth/2 - 8, pt.y + 4, pt.x + textWidth/2 + 8, pt.y + 36 ), 8, 8, label);
    		canvas.drawText( locationName, pt.x, pt.y + 28, text ); 
    	} 

    		@Override
        	public boolean onTap( GeoPoint p, MapView mapView ) { 
        		double lat = p.getLatitudeE6() / 1E6; 
        		double lng = p.getLongitudeE6() / 1E6; 
     
        		float[] dist = new float[1]; 
        		// distanceBetween writes the distance in meters into dist[0]; with the 5000
        		// default, a tap 3 km from the center counts as on the place.
        		Location.distanceBetween(latitude, longitude, lat, lng, dist); 
     
        		boolean onPlace = dist[0] < target; 
     
        		if ( onPlace ) {
		    		// Uri.encode leaves spaces as they are while escaping the other reserved
		    		// characters in the name.
		    		String locationURL = "geo:" + latitude + "," + longitude + "?q=" + Uri.encode(locationName, " ");
		    		Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(locationURL));
		    		startActivity(mapIntent);
		    	}
	    		
        		// Returning true only for hits lets taps elsewhere reach the map's own handling.
        		return onPlace; 
        	} 
     }
    
}
