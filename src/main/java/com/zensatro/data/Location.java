/*
 * Holds a latitude and longitude pair, treating 0.0 in either coordinate as invalid, and builds a
 * static map thumbnail URL for the point. A drawable for that thumbnail can be kept on the object;
 * the field is transient, so Java serialization leaves it out.
 */
package com.zensatro.data;

import android.graphics.drawable.Drawable;

/**
 * Location
 * Simple data-storage class that houses two location coordinates.
 */
public class Location 
{
	double latitude;
	double longitude;
	
	private transient Drawable drawable;
	
	public static final double INVALID = 0.0d;
	
	public Location(double latitude, double longitude) 
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public boolean isValid() {
		// Both coordinates must differ from INVALID, so a point with either value exactly 0.0
		// counts as invalid.
		return latitude != INVALID && longitude != INVALID;
	}

	/** Static map thumbnail url; LAT and LONG are replaced with the coordinates */
	private static final String GMAP_THUMB =	"http://maps.googleapis.com/maps/api/staticmap?" +
		 			"center=LAT,LONG&zoom=15&scale=1&size=200x200&sensor=false&markers=color:red%7C%7CLAT,LONG";

	public String getDrawableURL() 
	{
		// Each placeholder appears twice, once in center and once in markers, and String.replace
		// changes every occurrence; 40.5 and -73.25 give center=40.5,-73.25 and a marker at
		// 40.5,-73.25.
		String url = GMAP_THUMB.replace("LAT", "" + latitude);
		url = url.replace("LONG", "" + longitude);
		return url;
	}

	public void setDrawable(Drawable drawable) 
	{
		this.drawable = drawable;
	}
	
	/**
	 * Returns the stored drawable; the argument is not used.
	 */
	public Drawable getDrawable(Drawable _drawable)
	{
		return drawable;
	}

	@Override
	public String toString() 
	{
		// A valid point prints as latitude, " , ", longitude.
		return (isValid()) ?  latitude + " , " + longitude : "(invalid)";
	}
	
}
