/*
 * Holds one extra location of a business, with checks that callers can use before showing the
 * name, phone and fax, and a two-line address builder. phone, fax and mobile_number start as empty
 * strings, so hasPhone and hasFax stay false until those fields are set.
 */
package com.zensatro.data;

public class BusinessLocation 
{
	int id, business_id;

	String created_at, updated_at;

	String name, street, city, state, zip, phone = "", fax = "", mobile_number = "";
	
	public BusinessLocation() 
	{
	}
	
	public boolean hasName()
	{
		return name != null && name.length() > 0;
	}
	
	public String getName() 
	{
		return name;
	}
	
	public boolean hasPhone()
	{
		return phone != null && phone.length() > 0;
	}
	
	public String getPhone()
	{
		return phone;
	}
	
	public boolean hasFax()
	{
		return fax != null && fax.length() > 0;
	}
	
	public String getFax() 
	{
		return fax;
	}
	
	/** Formatting method that returns the street, city, state and zip of the location */
	public String getFormattedAddress() 
	{
		// Street, newline, then city, a comma, state and zip; null parts print as "null".
		String address = "";
		StringBuffer buf = new StringBuffer();
		buf.append(street);
		buf.append('\n');
		buf.append(city);
		buf.append(", ");
		buf.append(state);
		buf.append(' ');
		buf.append(zip);
		address = buf.toString();
		return address;
	}

	@Override
	public String toString() 
	{
		// Returns the name as it is, which may be null.
		return name;
	}
	
}
