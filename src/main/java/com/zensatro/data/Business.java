/*
 * Holds a business's profile fields and turns them into display text: formattedContactInformation
 * joins getWebsite, getMailingAddress, getPhone, getFax and getFormattedHours, and toString
 * returns that same text. The null-safe getters give empty strings or empty arrays in place of
 * missing values, while the address builders print null fields as they stand. isBusinessOpen reads
 * the hours array, indexed from Sunday, in the business's own time_zone. copy makes a shallow
 * duplicate, and getUpdate turns a business into form pairs for an update request.
 */
package com.zensatro.data;

import android.util.Log;

import com.zensatro.ZensaTroClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;

/**
 * Business
 * Data of a business with helpers that format its contact information,
 * address and opening hours.
 * @see ZensaTroClient
 */
public class Business
{
	public static final boolean DEBUG = false;
	
	int id, category_id, vendor_id;
	
	String created_at, updated_at;
	/**
	 * Zone ID passed to TimeZone.getTimeZone in isBusinessOpen; as that standard method does, an
	 * ID it does not recognise falls back to GMT.
	 */
	public String time_zone;
	
	/**
	 * Only field with a default.
	 */
	String name, street, city, state, zip, country = "United States";
	String phone, fax, mobile_number;
	String description;
	BusinessLocation[] additional_locations;
	Service[] services;
	/**
	 * One Weekday per day, read by isBusinessOpen as index 0 for Sunday through 6 for Saturday, so
	 * that method needs at least seven entries.
	 */
	public Weekday[] hours;
	String facebook_username, twitter_username;
	String website_url;
	String youtube_video_id;
	String youtube_video_thumbnail_url;
	String youtube_video_url;
	String[] image_urls;
	float service_area_distance;

	boolean show_address;
	/**
	 * Kept as text; isSignageToBeDisplayed treats only the exact string "true" as on.
	 */
	String show_open_sign;
	
	String blogUrl;
	
	private String formattedContactInformation;
	
	/**
	 * Returns the formattedContactInformation field when it is set; otherwise each call builds a
	 * Website section, a Mailing Address section only when show_address is true, a Phone line, a
	 * Fax line only when fax is non-empty, and an Hours section.
	 */
	public String formattedContactInformation()
	{
		if (formattedContactInformation != null)
		{
			return formattedContactInformation;
		}
			
		StringBuffer builder = new StringBuffer();
		builder.append("Website:\n");
		builder.append(getWebsite());
		builder.append("\n\n");
		if (show_address)
		{
			builder.append("Mailing Address:\n");
			builder.append(getMailingAddress());
			builder.append("\n\n");
		}
		builder.append("Phone: "); builder.append(getPhone()); builder.append('\n');
		if (fax != null && fax.length() > 0)
		{
			builder.append("Fax: "); builder.append(getFax()); builder.append('\n');
		}
		// getFormattedHours loops over hours directly, so this method needs hours to be non-null.
		builder.append("\nHours:\n"); builder.append(getFormattedHours());
		return builder.toString();
	}

	public String getBlogUrl() {
		return blogUrl;
	}
	
	/**
	 * Uses website_url when it is non-empty; otherwise points at the business's page on
	 * ZensaTroClient.ASSET_SERVER, so id 42 gives ASSET_SERVER followed by
	 * "/businesses/42/website".
	 */
	public String getWebsite()
	{
		StringBuffer buf = new StringBuffer();
        if (website_url != null && website_url.length() > 0)
            buf.append(website_url);
        else
        	buf.append(ZensaTroClient.ASSET_SERVER).append("/businesses/").append(id).append("/website");
		return buf.toString();
	}
	
	/**
	 * getGalleryImages replaces a null list with a non-empty sample list, so this is false only
	 * when image_urls is an empty array.
	 */
	public boolean hasGallery()
	{
		String [] galleryUrls = getGalleryImages();
		if (galleryUrls != null && galleryUrls.length > 0){
			return true;
		}
		return false;
	}
	
	public String [] getGalleryImages()
	{
		// Logs the first URL; the catch absorbs the failure when image_urls is null or empty, so
		// logging never stops the method.
		try {
			Log.d("Image URLs", "Image URLs : " + image_urls[0]);
		}
		catch (Exception ex) {}
		
		/* sample images when the business has no gallery */
		if (image_urls == null) {
			// The sample list is written back to image_urls, so later calls, and copies made
			// afterwards, share this same array.
			try{
				image_urls = new String[] { "http://lawnservice-one.example/wp-content/uploads/2011/10/Lawn-Care-Service-Philadelphia-PA.jpg", 
						"http://lawnservice-two.example/wp-content/uploads/2011/05/Lawn-Maintenance-Jackson-MS_01.jpg",
						"http://www.lawnservice-three.example/art/lawn_0819.jpg", "http://farm2.static.flickr.com/1100/630998795_7725990a83.jpg",
						"http://www.landscaping-one.example/sup/img/gallery/stratham_lawn.jpg", "http://landscapes-one.example/sitebuildercontent/sitebuilderpictures/.pond/October005.jpg.w300h400.jpg",
						"http://www.lawncare-dallas.example/images/landscape4.jpg", "http://www.landscaping-two.example/wp-content/uploads/2010/09/landscaping-stonework3.jpg",
						"http://treeservice.example/wp-content/uploads/2012/04/17.jpg"
				};
			}
			catch (Exception e)	{
				image_urls = new String[] { };
			}
		}
		    
		return image_urls;
	}
	
	public boolean hasVideo()
	{
		return youtube_video_id != null && youtube_video_id.length() > 0;
	}
	public String getVideoId()
	{
		return youtube_video_id;
	}
	public String getVideoThumbnailURL()
	{
		return youtube_video_thumbnail_url;
	}
	public String getVideoURL()
	{
		return youtube_video_url;
	}
	
	/**
	 * Street, newline, then city, state and zip separated by spaces; StringBuffer.append prints a
	 * null field as "null", unlike the getters below, which substitute empty strings.
	 */
	public String getMailingAddress()
	{
		StringBuffer builder = new StringBuffer();
		builder.append(street);
		builder.append('\n');
		builder.append(city);
		builder.append(' ');
		builder.append(state);
		builder.append(' ');
		builder.append(zip);
		return builder.toString();
	}
	
	@Deprecated
	public String getFormattedHours()
	{
		StringBuffer builder = new StringBuffer();
		// Each line is the text of Weekday.toString, since append(Object) goes through
		// String.valueOf.
		for (Weekday day : hours)
		{
			builder.append(day);
			builder.append('\n');
		}
		return builder.toString();
	}
	
	@Override
	public String toString() 
	{
		return formattedContactInformation();
	}

	/**
	 * Shallow copy: hours, services, additional_locations and image_urls arrays are shared.
	 */
	public Business copy() 
	{
		// formattedContactInformation is not carried over, so the copy builds its text from the
		// copied fields.
		Business b = new Business();
		b.id = id;
		b.category_id = category_id;
		b.vendor_id = vendor_id;
		b.created_at = created_at;
		b.updated_at = updated_at;
		b.time_zone = time_zone;
		b.name = name;
		b.street = street;
		b.city = city;
		b.state = state;
		b.zip = zip;
		b.country = country;
		b.phone = phone;
		b.fax = fax;
		b.mobile_number = mobile_number;
		b.hours = hours;
		b.description = description;
		b.facebook_username = facebook_username;
		b.twitter_username = twitter_username;
		b.website_url = website_url;
		b.youtube_video_id = youtube_video_id;
		b.youtube_video_thumbnail_url = youtube_video_thumbnail_url;
		b.youtube_video_url = youtube_video_url;
		b.show_address = show_address;
		b.services = services;
		b.additional_locations = additional_locations;
		b.image_urls = image_urls;
		b.service_area_distance = service_area_distance;
		b.show_open_sign = show_open_sign;
		b.blogUrl = blogUrl;
		return b;
	}
	
	/**
	 * Reads only the argument b, never this object, and returns nine pairs named business[field],
	 * in the order street, city, state, zip, phone, fax, description, facebook_username,
	 * twitter_username; null values are passed through as they are.
	 */
	public List<BasicNameValuePair> getUpdate(Business b)
	{
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>(10);
		pairs.add(new BasicNameValuePair("business[street]", b.street));
		pairs.add(new BasicNameValuePair("business[city]", b.city));
		pairs.add(new BasicNameValuePair("business[state]", b.state));
		pairs.add(new BasicNameValuePair("business[zip]", b.zip));
		pairs.add(new BasicNameValuePair("business[phone]", b.phone));
		pairs.add(new BasicNameValuePair("business[fax]", b.fax));
		pairs.add(new BasicNameValuePair("business[description]", b.description));
		pairs.add(new BasicNameValuePair("business[facebook_username]", b.facebook_username));
		pairs.add(new BasicNameValuePair("business[twitter_username]", b.twitter_username));
		return pairs;
	}
	

    /** Accessor method used to return the name of a business */
	public String getName() {
		return name;
	}
	
	/** Accessor method used to return the street address of a business */
	public String getStreet() {
		return street;
	}

	public void setStreet(String s) {
		street = s;
	}

    /** Accessor method used to return the city of a business */
	public String getCity() {
		return city;
	}

	public void setCity(String c) {
		city = c;
	}

    /** Accessor method used to return the state of a business */
	public String getState() {
		return state;
	}

	public void setState(String s) {
		state = s;
	}

	public String getZip() {
		return (zip == null) ? "" : zip;
	}

	public void setZip(String z) {
		zip = z;
	}

	public String getCountry() {
		return (country == null) ? "" : country;
	}

	public String getPhone() {
		return (phone == null) ? "" : phone;
	}

	public void setPhone(String p) {
		phone = p;
	}

	public String getFax() {
		return (fax == null) ? "" : fax;
	}

	public void setFax(String f) {
		fax = f;
	}

	public String getMobile() {
		return (mobile_number == null) ? "" : mobile_number;
	}

	public Weekday[] getHours() {
		return hours;
	}

	public String getDescription() {
		return (description == null) ? "" : description;
	}

	public void setDescription(String d) {
		description = d;
	}

	public String getTwitterUsername() {
		return (twitter_username == null) ? "" : twitter_username;
	}

	/**
	 * Appends the username to TWITTER_URL, so an empty but non-null username yields the bare
	 * prefix.
	 */
	public String getTwitterURL() {
		return (twitter_username == null) ? "" : TWITTER_URL + twitter_username;
	}

	public void setTwitterUsername(String s) {
		twitter_username = s;
	}

	public String getFacebookUsername() {
		return (facebook_username == null) ? "" : facebook_username;
	}

	public void setFacebookUsername(String s) {
		facebook_username = s;
	}

	public String getFacebookURL() {
		return (facebook_username == null) ? "" : FACEBOOK_URL + facebook_username;
	}

	private static final String TWITTER_URL = "https://twitter.com/intent/user?screen_name=";
	private static final String FACEBOOK_URL = "https://m.facebook.com/";

	/**
	 * Returns a new empty array instead of null, so callers can loop without a null check;
	 * getServices below does the same.
	 */
	public BusinessLocation[] getLocations() {
		return (additional_locations == null) ? new BusinessLocation[0] : additional_locations;
	}

	public Service[] getServices() {
		return (services == null) ? new Service[0] : services;
	}

	public boolean showAddress() {
		return show_address;
	}

	public float getServiceAreaDistance() {
		return service_area_distance;
	}

	/** Formatting method that returns the address, or an empty string when it is missing or hidden */
	public String getFormattedAddress() {
		// Empty unless street is non-empty and show_address is true; city, state and zip are not
		// checked, so a null among them prints as "null".
		String address = "";
		if (street != null && street.length() != 0 && show_address) {
			StringBuffer b = new StringBuffer();
			b.append(street).append("\n").append(city).append(" ").append(state).append(" ").append(zip);
			address = b.toString();
		}
		return address;
	}

	public String getLocation() {
		return name + " " + street + " " + city + " " + state + " " + zip;
	}

	public boolean isBusinessOpen()
	{
		boolean open = false;
		// The Calendar is in the business's zone, so the day and the time are both read as the
		// business's local time.
		Calendar today = Calendar.getInstance(TimeZone.getTimeZone(time_zone));
		// day of week, US: Sunday = 1, Saturday = 7; hours[0] is Sunday
		int day = today.get(Calendar.DAY_OF_WEEK) - 1;
		// day runs from 0 to 6 here, so an hours array shorter than seven throws
		// ArrayIndexOutOfBoundsException.
		Weekday weekday = hours[day];
		if (!weekday.open)
		{
			Log.d("business hours", "closed today");
		}
		else
		{
			Date openHours = weekday.getOpenDate();
			Date closeHours = weekday.getCloseDate();
			// All three values are milliseconds since midnight in the same zone, so only the time
			// of day is compared, with both ends inclusive; opening at 9:00 gives 32,400,000,
			// closing at 17:00 gives 61,200,000, and 12:30 gives 45,000,000, which tests as open.
			long currentTime = getTimeInMilliseconds_ish(today.getTime(), today.getTimeZone());
			long openTime = getTimeInMilliseconds_ish(openHours, today.getTimeZone());
			long closeTime = getTimeInMilliseconds_ish(closeHours, today.getTimeZone());
			open = (openTime <= currentTime && currentTime <= closeTime);
		}
		return open;
	}
	
	/**
	 * Time of day in milliseconds in the given zone. Does not take into account that different days
	 * have different numbers of milliseconds because of daylight savings.
	 */
	private static long getTimeInMilliseconds_ish(Date d, TimeZone zone)
	{
		// A missing open or close date counts as midnight, 0.
		if (d == null)
		{
			return 0;
		}
		Calendar c = Calendar.getInstance(zone);
		c.setTime(d);
		// Sum of hours, minutes and seconds in milliseconds; the milliseconds within the second
		// are dropped, so the largest result is 86,399,000 for 23:59:59.
		return c.get(Calendar.SECOND) * 1000 +  c.get(Calendar.MINUTE) * 60 * 1000 + c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
	}
	
	
	/**
	 * A business counts as valid only when name is non-empty.
	 */
	public boolean isValid()
	{
		return name != null && name.length() > 0;
	}

	public boolean isSignageToBeDisplayed() {
		return "true".equals(show_open_sign);
	}
}
