/*
 * Reports on/off switches for six optional features, one string field each. Each check returns
 * false only when its field equals "off". A null field throws NullPointerException inside the try,
 * the empty catch absorbs it, and the feature is reported as enabled, as it is for any other
 * value.
 */
package com.zensatro.data;

/**
 * Feature
 * 
 * Switches for optional features. A feature counts as enabled unless its value is "off".
 */
public class Feature 
{
	String APPOINTMENTS, INVOICES, MESSAGES, SPECIALS, BLOG, GALLERY;

	public boolean featureMessages() 
	{
		try  { if (MESSAGES.equals("off")) return false; } catch (Exception e) { }
		return true;
	}

	public boolean featureAppointments() 
	{
		try  { if (APPOINTMENTS.equals("off")) return false; } catch (Exception e) { }
		return true;
	}

	public boolean featureInvoices() 
	{
		try  { if (INVOICES.equals("off")) return false; } catch (Exception e) { }
		return true;
	}

	public boolean featureDeals() 
	{
		try  { if (SPECIALS.equals("off")) return false; } catch (Exception e) { }
		return true;
	}
	public boolean featureBlogs() 
	{
		try  { if (BLOG.equals("off")) return false; } catch (Exception e) { }
		return true;
	}
	public boolean featureGallery() 
	{
		try  { if (GALLERY.equals("off")) return false; } catch (Exception e) { }
		return true;
	}
}
