/*
 * Holds a user account: its type, the User with its id and email, and optional contact details. It
 * checks validity and account type, picks a display name, and round-trips through an Android
 * Bundle, where asBundle and fromBundle use the same keys.
 */
package com.zensatro.data;

import android.os.Bundle;

public class Account extends Response {

	String account_type;
	User user;
	ContactInfo contact_info;

	public static final int EVERYONE = Integer.MIN_VALUE;
	/**
	 * Broadcast pseudo-account: its user id is EVERYONE, the label goes in first_name, and the
	 * description is stored in the email slot.
	 */
	public static final Account ALL_CUSTOMERS = new Account(EVERYONE, "All Customers", "send broadcast message");
	
	public boolean isValid() {
		return super.isValid() && user != null && user.email != null;
	}
	
	public boolean isClient() {
		// The match ignores case, and account_type must be non-null; the "Customer" type set by
		// the name-based constructor is neither client nor vendor.
		return account_type.equalsIgnoreCase("client");
	}
	
	public boolean isVendor() {
		return account_type.equalsIgnoreCase("vendor");
	}
	
	public User getUser() {
		return user;
	}
	
	public String toString() {
		return user != null ? (contact_info != null ? (account_type+" "+user+" "+contact_info) : (account_type+" "+user)) : (account_type+" but null user...?");
	}
	
	public static final String NEED_TO_COMPLETE_ACCOUNT = null;

	public ContactInfo getContactInfo() {
		return contact_info;
	}
	
	public String getName() {
		// Uses "first last" when contact info and a first name exist, otherwise the user's email,
		// in which case user must be non-null.
		return contact_info != null && contact_info.first_name != null ? contact_info.first_name + " " + contact_info.last_name : user.getEmail();
		
	}
	
	public String getFormattedString() {
		return contact_info.getFormattedString();
	}
	
	public Bundle asBundle() {
		Bundle bundle = new Bundle();

		bundle.putString("account_type", account_type);
		// Needs a non-null user; contact info is nested as its own Bundle only when present.
		bundle.putInt("user_id", user.id);
		bundle.putString("user_email", user.email);
		if (contact_info != null) {
			bundle.putBundle("contact_info", contact_info.asBundle());
		}

		return bundle;
	}

	public static Account fromBundle(Bundle bundle) {
		Account account = new Account();
		// A null bundle yields an empty Account, and a missing user_id reads back as 0.
		if (bundle != null) {
			account.account_type = bundle.getString("account_type");
			account.user = new User();
			account.user.id = bundle.getInt("user_id");
			account.user.email = bundle.getString("user_email");
			Bundle nestedBundle = bundle.getBundle("contact_info");
			if (nestedBundle != null ) {
				account.contact_info = ContactInfo.fromBundle(nestedBundle);
			}
		}

		return account;
	}

	public Account(String first_name, String last_name, String address, String city, String state, String zip, String phone) {
		this.account_type = "Customer";
		this.user = new User();
		// Builds a synthetic email from first.last at a fixed mail domain.
		user.email = first_name+"."+last_name+"@gmail.com";
		this.contact_info = new ContactInfo();
		this.contact_info.first_name = first_name;
		this.contact_info.last_name = last_name;
		this.contact_info.address = address;
		this.contact_info.city = city;
		this.contact_info.state = state;
		this.contact_info.zip = zip;
		this.contact_info.phone = phone;
	}

	private Account(int id, String name, String email) {
		this.user = new User();
		this.user.id = id;
		this.user.email = email;
		this.contact_info = new ContactInfo();
		this.contact_info.first_name = name; 
	}

	public Account() {
	}

	public boolean hasRequiredFieldsSet() {
		return contact_info.isComplete();
	}
}
