/*
 * Holds one invoice and renders it for display: amounts go through a shared default-locale number
 * format with the app's money_symbol resource in front, and the date of service is reformatted
 * through Appointment.asDate. asBundle writes the fields under fixed keys and fromBundle reads the
 * same keys back, using the email_only flag to decide whether to rebuild a customer Account with
 * its ContactInfo. Only setTip updates the total field, while getTotal always recomputes amount
 * plus tip.
 */
package com.zensatro.data;

import android.os.Bundle;

import com.zensatro.Application;
import com.zensatro.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Invoice extends Response {
	int id;
	String created_at, updated_at;
	float amount;
	float tip;
	/**
	 * Stored total, set by setTip and saved in bundles; getTotal does not read it.
	 */
	float total;
	String description;
	String date_of_service;
	int business_id;
	Account customer;
	String customer_email;
	int customer_id;
	ContactInfo contactInfo;

	boolean paid = false;
	
	/**
	 * Number format of the default locale, so grouping and decimal marks follow the device
	 * settings; in US English, 1234.5 prints as 1,234.5.
	 */
	private static final NumberFormat currencyFormat = NumberFormat.getNumberInstance();
	
	public float getAmount()
	{
		return amount;
	}
	
	/**
	 * Plain float text with no grouping or symbol, so 2.5 gives "2.5".
	 */
	public String getTipString() {
		return "" + (tip);
	}
	public float getTotal() {
		return amount + tip;
	}
	
	public String getTotalString() {
		return currencyFormat.format(getTotal());
	}
		
	/**
	 * total is computed from whatever amount holds at the time of this call.
	 */
	public void setTip(float tip){
		this.tip = tip;
		this.total = amount + tip;
	}
	
	public float getTip(){
		return this.tip;
	}
	
	public Invoice() {
	}

	public String getAmountString() {
		return Application.getStaticResources().getString(R.string.money_symbol) + currencyFormat.format(amount);
	}

	/**
	 * If the text contains the money symbol anywhere, the symbol's length is cut from the front,
	 * so the symbol has to lead the text. The rest is parsed with the default-locale format: with
	 * a one-character symbol, "$1,234.50" becomes "1,234.50" and then 1234.5 in US English.
	 * ParseException propagates when no number starts the text.
	 */
	public void setAmount(String amountString) throws ParseException {
		// strip money_symbol from the front of it
		String plainAmount = amountString.contains(Application.getStaticResources().getString(R.string.money_symbol)) ?	
				amountString.substring(Application.getStaticResources().getString(R.string.money_symbol).length()) : amountString;
		Number n = currencyFormat.parse(plainAmount);		
		amount = n.floatValue();
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Pattern for the full month name, the day, a comma and the year; each invoice has its own
	 * instance.
	 */
	final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d, yyy");
	public String getDateOfService() {
		// A null date_of_service gives a placeholder; otherwise the string is converted by
		// Appointment.asDate and then reformatted.
		if (date_of_service == null)
			return "(unknown date)";
		Date date = Appointment.asDate(date_of_service);
		return simpleDateFormat.format(date);
	}

	/**
	 * Fills the for_on_for resource with the amount, the description, the date and either the
	 * customer email, when there is no Account, or the Account itself.
	 */
	@Override
	public String toString() {
		if (customer == null)
			return Application.getStaticResources().getString(R.string.for_on_for, getAmountString(), description, getDateOfService(), customer_email);
		else
			return Application.getStaticResources().getString(R.string.for_on_for, getAmountString(), description, getDateOfService(), customer);
	}

	/**
	 * Chooses the paid_for_work_on or the due_for_work_on resource according to paid; both are
	 * filled with the amount and the date.
	 */
	public String getSummary() {
		return paid ? 
			Application.getStaticResources().getString(R.string.paid_for_work_on, getAmountString(), getDateOfService()) 
			: Application.getStaticResources().getString(R.string.due_for_work_on, getAmountString(), getDateOfService());
	}

	public boolean isPaid() {
		return paid;
	}

	public Account getCustomer() {
		return customer;
	}

	public String getCustomerEmail() {
		return customer_email;
	}

	/**
	 * Falls back to customer_email when there is no Account.
	 */
	public String getCustomerString() {
		return (customer == null) ? customer_email : customer.getFormattedString();
	}

	/** return this object as a bundle so it can be restored later with fromBundle */
	public Bundle asBundle() {
		Bundle b = new Bundle();
		b.putInt("id", id);
		b.putString("created_at", created_at);
		b.putString("updated_at", updated_at);
		b.putFloat("amount", amount);
		b.putFloat("tip", tip);
		b.putFloat("total", total);
		b.putString("description", description);
		b.putString("date_of_service", date_of_service);
		b.putBoolean("paid", paid);
		b.putInt("business_id", business_id);
		b.putString("customer_email", customer_email);
		// Customer details are flattened from customer.contact_info, and email_only records
		// whether they were written; fromBundle relies on that flag.
		if (customer != null) {
			ContactInfo c = customer.contact_info;
			b.putString("first_name", c.first_name);
			b.putString("last_name", c.last_name);
			b.putString("address", c.address);
			b.putString("city", c.city);
			b.putString("state", c.state);
			b.putString("zip", c.zip);
			b.putString("phone", c.phone);
			b.putBoolean("email_only", false);
		} else
			b.putBoolean("email_only", true);
		return b;
	}
	
	/**
	 * Reads the keys written by asBundle, and a missing key yields the Bundle default of 0, null
	 * or false. When email_only is false, a new Account gets a new ContactInfo built from the
	 * flattened fields, so a bundle without that key gets an Account whose contact fields are
	 * null.
	 */
	public static Invoice fromBundle(Bundle b) {
		Invoice i = new Invoice();
		i.id = b.getInt("id");
		i.created_at = b.getString("created_at");
		i.amount = b.getFloat("amount");
		i.tip = b.getFloat("tip");
		i.total = b.getFloat("total");
		i.description = b.getString("description");
		i.date_of_service = b.getString("date_of_service");
		i.paid = b.getBoolean("paid");
		i.business_id = b.getInt("business_id");
		i.customer_email = b.getString("customer_email");
		boolean emailOnly = b.getBoolean("email_only");
		if (!emailOnly) {
			Account account = new Account();
			i.customer = account;
			ContactInfo c = new ContactInfo();
			c.first_name = b.getString("first_name");
			c.last_name = b.getString("last_name");			
			c.address = b.getString("address");
			c.city = b.getString("city");
			c.state = b.getString("state");
			c.zip = b.getString("zip");
			c.phone = b.getString("phone");
			i.customer.contact_info = c;
		} else
			i.customer = null;
		return i;
	}

	/**
	 * Returns the numeric id as text, so 17 gives "17".
	 */
	public String getId() {
		return "" + id;
	}

	/**
	 * Sets amount alone; the stored total keeps its value from the last setTip.
	 */
	public void setAmount(float amount) {
		this.amount = amount;

	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDateOfService(String dateOfService) {
		this.date_of_service = dateOfService;
	}

	public void setCustomerId(int customerId) {
		this.customer_id = customerId;
	}

	public void setCustomer(Account account) {
		this.customer = account;
	}
	
	public void setCustomerEmail(String customer_email) {
		this.customer_email = customer_email;
	}
	/**
	 * Falls back to customer_email when there is no Account.
	 */
	public String getCustomerName() {
		return (customer == null) ? customer_email : customer.getName();
	}
}
