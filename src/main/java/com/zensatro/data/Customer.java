/*
 * Plain holder for a customer's contact fields, all public and null by default, with helpers that
 * join them into display strings.
 */
package com.zensatro.data;

public class Customer 
{
	public String address = null, city = null, email = null, first_name = null, last_name = null, phone = null, state = null, zip = null;

	public String getFormattedAddress() 
	{
		// A null address gives an empty string; otherwise a null city, state or zip prints as
		// "null".
		if (address == null)
			return "";
		StringBuffer b = new StringBuffer();
		b.append(address).append(" ").append(city).append(" ").append(state).append(" ").append(zip);
		return b.toString();
	}

	public String getFormattedName() {
		// A null first or last name prints as "null".
		return first_name + " " + last_name;
	}

	public String getFormattedPhone() {
		return phone;
	}

	
}
