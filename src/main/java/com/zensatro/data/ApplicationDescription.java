/*
 * Describes a business's app configuration: image URLs, welcome text, enabled feature tiers,
 * disabled state, payment and scheduling settings, and the linked Business. Screens query it for
 * display strings and feature flags, and every feature flag goes through hasFeatureTier against
 * the tier array. copy makes a partial duplicate. getUpdate compares an edited copy with the
 * original and produces form fields for the image URLs that changed.
 */
package com.zensatro.data;

import android.util.Log;

import com.zensatro.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ApplicationDescription {

	/**
	 * Notification keys for a completed description update and for a failed one.
	 */
	public static final String ApplicationDescriptionDidUpdateNotification = "CMApplicationDescriptionDidUpdateNotification";
	public static final String ApplicationDescriptionUpdateFailedNotification = "CMApplicationDescriptionUpdateFailedNotification";
	public static final String ApplicationDescriptionUpdateFailedNotificationErrorKey = "CMApplicationDescriptionUpdateFailedNotificationErrorKey";
	
	int id;
	int business_id;
	Business business;
	String created_at;
	String updated_at;
	String header_image_url_1x;
	String header_image_url_2x;
	String supporting_image_url_1x;
	String supporting_image_url_2x;
	String login_screen_background_image_url_1x;
	String login_screen_background_image_url_2x;
	/**
	 * Defaults to an empty string, so the welcome text is non-null unless it is set to null.
	 */
	String welcome_message = "";
	
	boolean disabled;
	String disabled_message;
	/**
	 * Tier names enabled for this app; each has* method checks one of the constants below against
	 * this array.
	 */
	String[] enabled_feature_tiers;
	String language_code;
	boolean paypal_enabled;
	Feature feature_tiers;
	Service[] services;
	boolean use_alternate_appointment_scheduling;
	boolean use_valvador_appointment_scheduling;
	String valvador_id;
	String valvador_email;
	String valvador_token;
	
	public String getWelcomeString() {
		return welcome_message;
	}
	
	public void setWelcomeMessage(String welcome_message) {
		this.welcome_message = welcome_message;
	}
	
	public String getAboutString() {
		// Both the about text and the contact text read the Business, which must be non-null.
		return business.description;
	}
	
	public String getContactString() {
		return business.formattedContactInformation();
	}
	
	public int getBusinessId() {
		return business_id;
	}
	
	public int getApplicationId() {
		return id;
	}

	public boolean needsUpdate(String updated_at) {
		// Compares against the stored timestamp, which must be non-null; a null argument counts as
		// changed.
		return ! this.updated_at.equals(updated_at);
	}

	public String getHeaderImage() {
		// Display widths up to 360 get the 1x header and wider ones get the 2x: 320 picks 1x, 720
		// picks 2x.
		return Application.getDisplayWidth() <= 360 ? header_image_url_1x : header_image_url_2x;
	}

	public String getSplashImage() {
		// Only the 2x splash URL is ever returned; the 1x field is read only by copy and
		// getUpdate.
		return login_screen_background_image_url_2x;
	}	
	
	public String getBusinessImage() {
		return supporting_image_url_2x;
	}
	
	public boolean isDisabled() {
		return disabled;
	}
	
	public String getDisabledMessage() {
		return disabled_message;
	}
	
	public String toString() {
		
		// Lists only the id, timestamps, business, header and supporting image URLs and welcome
		// text; login screen URLs, feature tiers and Valvador fields are left out.
		StringBuffer sb = new StringBuffer();
		
		sb.append("id : ");
		sb.append(id);
		sb.append('\n');
		
		sb.append("created_at : ");
		sb.append(created_at);
		sb.append('\n');
		
		sb.append("updated_at : ");
		sb.append(updated_at);
		sb.append('\n');
		
		sb.append("business_id : ");
		sb.append(business_id);
		sb.append('\n');
		
		sb.append("business : ");
		sb.append(business);
		sb.append('\n');
		
		sb.append("header_image_url_1x : ");
		sb.append(header_image_url_1x);
		sb.append('\n');
		
		sb.append("header_image_url_2x : ");
		sb.append(header_image_url_2x);
		sb.append('\n');
		
		sb.append("supporting_image_url_1x : ");
		sb.append(supporting_image_url_1x);
		sb.append('\n');
		
		sb.append("supporting_image_url_2x : ");
		sb.append(supporting_image_url_2x);
		sb.append('\n');
		
		sb.append("welcome_message : ");
		sb.append(welcome_message);
		sb.append('\n');
		
		return sb.toString();
	}

	public Business getBusiness() {
		return business;
	}
	
	public void setBusiness(Business business) {
		this.business = business;
	}


	/**
	 * Copies only the id, business, timestamps, image URLs and welcome message. Feature tiers,
	 * services, the disabled flag, language and the Valvador fields stay at their defaults.
	 * business must be non-null.
	 */
	public ApplicationDescription copy() {
		ApplicationDescription rv = new ApplicationDescription();
		
		rv.id = this.id;
		rv.business_id = this.business_id;
		// Business is duplicated through Business.copy rather than assigned directly.
		rv.business = this.business.copy();
		rv.created_at = this.created_at;
		rv.updated_at = this.updated_at;
		rv.header_image_url_1x = this.header_image_url_1x;
		rv.header_image_url_2x = this.header_image_url_2x;
		rv.supporting_image_url_1x = this.supporting_image_url_1x;
		rv.supporting_image_url_2x = this.supporting_image_url_2x;
		rv.login_screen_background_image_url_1x = this.login_screen_background_image_url_1x;
		rv.login_screen_background_image_url_2x = this.login_screen_background_image_url_2x;
		rv.welcome_message = this.welcome_message;

		return rv;
	}


	/* figures out the diff between 'this' application description and 'update' */
	public List<BasicNameValuePair> getUpdate(ApplicationDescription update) {
		// The capacity of 6 matches the six image URL fields compared; no other field is diffed.
		// Each field of update must be non-null, while a null field on this side counts as
		// changed.
		List<BasicNameValuePair> rv = new ArrayList<BasicNameValuePair>(6);
		
		if (!update.header_image_url_1x.equals(this.header_image_url_1x)) {
			// For example, update "a.png" against a stored "b.png" adds the pair
			// (application[header_image_url_1x], a.png).
			rv.add(new BasicNameValuePair("application[header_image_url_1x]", update.header_image_url_1x));
		}
		if (!update.header_image_url_2x.equals(this.header_image_url_2x)) {
			rv.add(new BasicNameValuePair("application[header_image_url_2x]", update.header_image_url_2x));
		}
		if (!update.supporting_image_url_1x.equals(this.supporting_image_url_1x)) {
			rv.add(new BasicNameValuePair("application[supporting_image_url_1x]", update.supporting_image_url_1x));
		}
		if (!update.supporting_image_url_2x.equals(this.supporting_image_url_2x)) {
			rv.add(new BasicNameValuePair("application[supporting_image_url_2x]", update.supporting_image_url_2x));
		}
		if (!update.login_screen_background_image_url_1x.equals(this.login_screen_background_image_url_1x)) {
			rv.add(new BasicNameValuePair("application[login_screen_background_image_url_1x]", update.login_screen_background_image_url_1x));
		}
		if (!update.login_screen_background_image_url_2x.equals(this.login_screen_background_image_url_2x)) {
			rv.add(new BasicNameValuePair("application[login_screen_background_image_url_2x]", update.login_screen_background_image_url_2x));
		}
		
		return rv;
	}

	/**
	 * Tier names as they appear in enabled_feature_tiers; each has a matching has* method.
	 */
	public static final String APPOINTMENTS = "APPOINTMENTS";
	public static final String INVOICES = "INVOICES";
	public static final String SPECIALS = "SPECIALS";
	public static final String MESSAGES = "MESSAGES";
	public static final String GALLERY = "GALLERY";
	public static final String BLOG = "BLOG";
	public static final String VALVADOR = "VALVADOR";
	/**
	 * Private and used only by hasInfoPages; the tier string is INFO_PAGES.
	 */
	private static final String FEATURE_INFO_PAGES = "INFO_PAGES";

	/**
	 * A null tier array means no features. Matching is exact and case-sensitive against the
	 * constants above.
	 */
	public boolean hasFeatureTier(String feature) {
		if (enabled_feature_tiers == null) {
			Log.w("ZensaTro.ApplicationDescription", "enabled_feature_tiers is null!");
			return false;
		}
		// Arrays.asList wraps the array without copying, and contains compares with equals, so
		// duplicates in the array make no difference.
		return Arrays.asList(enabled_feature_tiers).contains(feature);
	}
	
	public boolean hasAppointments() {
		return hasFeatureTier(APPOINTMENTS);
	}
	
	public boolean hasInvoices() {
		return hasFeatureTier(INVOICES);
	}
	
	public boolean hasSpecials() {
		return hasFeatureTier(SPECIALS);
	}
	
	public boolean hasMessages() {
		return hasFeatureTier(MESSAGES);
	}
	
	public boolean hasGallery() {
		return hasFeatureTier(GALLERY);
	}
	
	public boolean hasValvador() {
		return hasFeatureTier(VALVADOR);
	}
	
	public boolean hasBlog() {
		// Evaluates the lookup twice, once only to log it.
		Log.d("wer", hasFeatureTier(BLOG) + "");
		return hasFeatureTier(BLOG);
	}
	
	public boolean hasInfoPages() {
		return hasFeatureTier(FEATURE_INFO_PAGES);
	}
	
	/**
	 * Always true, whatever use_valvador_appointment_scheduling holds.
	 */
	public boolean useValvadorScheduling() {
		return true;
	}
	
	public void setValvadorId(String valvador_id) {
		this.valvador_id = valvador_id;
	}
	
	public String getValvadorCompanyId() {
		return this.valvador_id;
	}

	public boolean useAlternativeScheduling() {
		// Reads the flag directly, unlike useValvadorScheduling.
		return use_alternate_appointment_scheduling;
	}

	public boolean isValid() {
		// Valid only with a non-null Business that itself reports valid.
		return business != null && business.isValid();
	}

	public String getValvadorEmail() {
		return valvador_email;
	}
	
	public void setValvadorEmail(String valvador_email) {
		this.valvador_email = valvador_email;
	}
	
	public String getValvadorToken() {
		return valvador_token;
	}
	
	public void setValvadorToken(String valvador_token) {
		this.valvador_token = valvador_token;
	}

	public String getLanguageCode() {
		return language_code;
	}

	public boolean isPaypalEnabled() {
		return paypal_enabled;
	}
}
