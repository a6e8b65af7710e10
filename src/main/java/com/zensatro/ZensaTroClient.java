/*
 * Acts as the app's gateway to the booking server's JSON API. A lazily built singleton owns one
 * shared HttpClient and Gson, while the session (account, credentials, user id, vendor and
 * authenticated flags), the cached ApplicationDescription, the images and the tab labels live in
 * static fields. API methods fill placeholder URLs, append a fresh token from getAccessToken and
 * call the synchronized get, post, put, delete or upload helpers. The static request* methods run
 * these calls in inner AsyncTasks that hand results to the nested consumer interfaces on the UI
 * thread. getClient must run first, because init loads the description whose business id nearly
 * every URL needs.
 */
package com.zensatro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import com.zensatro.data.Account;
import com.zensatro.data.ApplicationDescription;
import com.zensatro.data.Appointment;
import com.zensatro.data.Business;
import com.zensatro.data.BusinessLocation;
import com.zensatro.data.Checkout;
import com.zensatro.data.ContactInfo;
import com.zensatro.data.Coupon;
import com.zensatro.data.CustomMenuTab;
import com.zensatro.data.InfoPage;
import com.zensatro.data.Invoice;
import com.zensatro.data.Location;
import com.zensatro.data.Message;
import com.zensatro.data.OAuthToken;
import com.zensatro.data.Photo;
import com.zensatro.data.Response;
import com.zensatro.data.Service;
import com.zensatro.data.Special;
import com.zensatro.data.Video;
import com.zensatro.data.Weekday;
import com.zensatro.util.ImageDownloader;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ZensaTroClient {

	public static final String TAG = "ZensaTro.ZensaTroClient";

	private static final boolean DEBUG = false;

	/**
	 * Read during class initialization; it must stay declared above SERVER, because static
	 * initializers run in source order and SERVER calls resources.getString.
	 */
	private static Resources resources = Application.getStaticResources();

	/**
	 * Built once by disableStrictMode and reused on every later call.
	 */
	private static StrictMode.ThreadPolicy threadPolicy;

	/**
	 * Host name from string resources; ASSET_SERVER, ENDPOINT and every URL constant below are
	 * concatenated from it when the class loads.
	 */
	public static final String SERVER =  resources.getString(R.string.SERVER_PRODUCTION);

	/**
	 * Root for non-API paths: the OAuth token URL, the images fetched by downloadImages,
	 * getResourceUrl results and the password-reset page.
	 */
	public static final String ASSET_SERVER = "https://" + SERVER + "/";

	public static final String API = "/api/v2/";

	public static final String ENDPOINT = "https://" + SERVER + API;

	public static final String FLURRY_ID = resources.getString(R.string.FLURRY_ID);

	// AUTHENTICATE
	public static final String AUTHENTICATE = ENDPOINT + "authenticate.json";

	// CREATE MESSAGE
	public static final String SEND_MESSAGE = ENDPOINT + "messages.json";

	// CREATE A CUSTOMER
	public static final String CREATE_ACCOUNT = ENDPOINT + "customers.json";

	// CREATE A BOOKED APPOINTMENT
	public static final String CREATE_APPOINTMENT = ENDPOINT + "businesses/ID/appointments.json";

	// CREATE A REQUESTED APPOINTMENT
	public static final String REQUEST_APPOINTMENT = ENDPOINT + "businesses/ID/appointments/request.json";

	/**
	 * Upper-case words such as ID, CUSTOMER, YEAR or APPOINTMENT in these templates are
	 * placeholders swapped for numbers with String.replace. That call replaces every occurrence
	 * and is case-sensitive, so lower-case path words like appointments or customer_id are left
	 * alone.
	 */
	public static final String APPLICATION = ENDPOINT + "applications/ID.json";

	public static final String UPDATE_MESSAGES = ENDPOINT + "messages/ID/update_read.json";

	public static final String CUSTOMER_MESSAGES = ENDPOINT + "businesses/ID/customers/CUSTOMER/messages.json";

	public static final String BUSINESS_MESSAGES = ENDPOINT + "businesses/ID/messages.json";

	public static final String CUSTOMER_APPOINTMENTS = ENDPOINT + "businesses/ID/customers/CUSTOMER/appointments.json";

	public static final String BUSINESS_APPOINTMENTS_MONTH = ENDPOINT + "businesses/ID/appointments/month/YEAR/MONTH.json";

	public static final String SERVICES = ENDPOINT + "businesses/ID/services.json";

	public static final String BUSINESS_INVOICES = ENDPOINT + "businesses/ID/invoices.json";

	public static final String CUSTOMER_INVOICES = ENDPOINT + "businesses/ID/customers/CUSTOMER/invoices.json";

	/**
	 * Already carries a query string, so getAvailableTimes turns the token's leading ? into &
	 * before appending it; service 4 gives a URL ending in service_id=4&date=D&access_token=T.
	 */
	public static final String AVAILABLE_TIMES = ENDPOINT + "businesses/ID/appointments/available_times.json?service_id=SERVICE&date=DATE_STRING";

	public static final String BUSINESS_SPECIALS = ENDPOINT + "businesses/ID/specials.json";

	public static final String CURRENT_SPECIAL = ENDPOINT + "businesses/ID/specials/current.json";

	/**
	 * Uses a {special-id} marker instead of an upper-case word, so getSpecial replaces it with its
	 * own replace call.
	 */
	public static final String INDIVIDUAL_SPECIAL = ENDPOINT + "businesses/ID/specials/{special-id}.json";

	/**
	 * The query string is already present, so fetchQRCode appends the token with & instead of ?.
	 */
	public static final String QR_CODE = ENDPOINT + "businesses/ID/specials/SPECIAL/qrcode.png?customer_id=CUSTOMER";

	public static final String BUSINESS_CUSTOMERS = ENDPOINT + "businesses/ID/customers.json";

	public static final String PHOTOS = ENDPOINT + "businesses/ID/image_gallery_photos.json";

	/**
	 * IMAGE is replaced by the photo id in extractBitmap and getBusinessPhotos; no constant is
	 * declared for that placeholder.
	 */
	public static final String PHOTO_URL = ENDPOINT + "businesses/ID/image_gallery_photos/IMAGE/download";

	public static final String INFO_PAGES = ENDPOINT + "businesses/ID/info_pages.json";

	public static final String PAYPAL_START = ENDPOINT + "businesses/ID/invoices/INVOICE/start_express_checkout.json";

	public static final String PAYPAL_COMPLETE = ENDPOINT + "businesses/ID/invoices/INVOICE/complete_express_checkout.json";

	public static final String EDIT_BUSINESS = ENDPOINT + "businesses/ID.json";

	public static final String EDIT_APPLICATION = ENDPOINT + "applications/ID.json";

	public static final String EDIT_CONTACT = ENDPOINT + "customers/ID.json";

	public static final String EDIT_APPOINTMENT = ENDPOINT + "businesses/ID/appointments/APPOINTMENT.json";

	public static final String EDIT_HOURS = ENDPOINT + "businesses/ID/update-hours.json";

	public static final String DELETE_MESSAGE = ENDPOINT + "messages/ID.json";

	public static final String DELETE_APPOINTMENT = ENDPOINT + "businesses/ID/appointments/APPOINTMENT.json";

	/**
	 * A web page under ASSET_SERVER rather than an API path; getForgotPasswordUri turns it into a
	 * Uri.
	 */
	public static final String FORGOT_PASSWORD = ASSET_SERVER + "customers/password/new";

	public static final String GET_MENU_NAMES = ENDPOINT + "businesses/ID/dictionary.json";

	/**
	 * Placeholder tokens matched literally by the String.replace calls that fill the templates
	 * above.
	 */
	public static final String MONTH  = "MONTH";
	public static final String YEAR	  = "YEAR";
	public static final String SERVICE  = "SERVICE";
	public static final String ID = "ID";

	public static final String SPECIAL = "SPECIAL";
	public static final String CUSTOMER = "CUSTOMER";
	public static final String APPOINTMENT = "APPOINTMENT";
	public static final String INVOICE = "INVOICE";
	public static final String DATE_STRING = "DATE_STRING";


	/**
	 * Appended to ASSET_SERVER, not ENDPOINT, when getAccessToken asks for a token.
	 */
	private static final String OAUTH_URL = "oauth/token";

	/**
	 * Shared-preference keys under which the login state persists between launches: authenticate
	 * and createAccount write them, isAuthenticated reads them back and logout blanks them.
	 */
	private static final String USERNAME = "username";

	private static final String PASSWORD = "password";

	private static final String USER_ID = "user_id";

	private static final String VENDOR = "vendor";

	private static final String AUTHENTICATED = "authenticated";

	private static final String LAST_UPDATED = "lastUpdated";

	private static final boolean FORCE_LOGIN = false;

	/**
	 * Cached description of this app and its business. It is null until getApplicationDescription
	 * runs, and is later replaced by updateApplicationDescription, updateApplication or
	 * updateBusiness.
	 */
	public static ApplicationDescription _applicationDescription;

	/**
	 * Account of the signed-in user, set by authenticate, createAccount and editContactInfo and
	 * cleared by logout; while it is null, getAuthentication logs in again with the stored email
	 * and password.
	 */
	private static Account account;

	private static ZensaTroClient _client;

	/**
	 * Kept in memory; the HTTP helpers hand it, with email, to the client's credentials provider
	 * whenever authenticated is true.
	 */
	private static String password;

	public static  String email;

	/**
	 * True for a business account. It chooses the message endpoints, the sender and receiver
	 * fields in sendMessage, and which invoice list updateClient loads.
	 */
	private static boolean vendor;

	/**
	 * Only authenticate and createAccount set this to true, and it decides whether post, put,
	 * delete and upload attach credentials; isAuthenticated reads the stored preference instead of
	 * this field.
	 */
	private static boolean authenticated;

	/**
	 * Created by init under the public pictures directory, in a folder named after the business.
	 */
	private static File  photoDir;

	private static File  videoDir;

	/**
	 * Filled by downloadImages, which init and updateClient run. Each stays null when its
	 * description path contains missing or the download fails.
	 */
	private static Bitmap splashImage;

	private static Bitmap headerImage;

	private static Bitmap businessImage;

	/**
	 * Last bitmap fetched by fetchQRCode.
	 */
	private static Bitmap specialImage;

	/**
	 * Error text from the last authenticate call, replaced by a fixed apology when the server
	 * sends none.
	 */
	private static String errorMessage;

	/**
	 * -1 means no user. authenticate, createAccount and isAuthenticated set it, and it fills the
	 * CUSTOMER placeholder and the customer ids sent in requests.
	 */
	private static int user_id = -1;

	/**
	 * Label for each tab identifier, rebuilt by getTabLabels: resource defaults overlaid with
	 * server-defined names.
	 */
	public static Map<String, String> TAB_LABELS;

	/**
	 * One client shared by all requests. The helpers that use it are synchronized on this
	 * instance, so calls from several AsyncTasks run one after another.
	 */
	final HttpClient httpClient = new DefaultHttpClient();
	final Gson gson = new GsonBuilder().create();

	/**
	 * Private so instances come only from getClient.
	 */
	private ZensaTroClient() {
	}

	/**
	 * Lets network calls run on whatever thread calls the client by installing a permit-all thread
	 * policy; getClient and the HTTP helpers call it first. The Class.forName lookup throws where
	 * StrictMode is absent, and the empty catch turns that case into a no-op.
	 */
	@SuppressLint("NewApi")
	private static void disableStrictMode(){
		try {
			Class.forName("android.os.StrictMode");
			if(threadPolicy==null)
				threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(threadPolicy);
		} catch (Exception e) {}
	}

	public static String getAboutString() {
		return getClient().getApplicationDescription().getAboutString();
	}

	public static ApplicationDescription getApplication() {
		ApplicationDescription applicationDescription = getClient().getApplicationDescription();
		return applicationDescription;
	}

	public static ApplicationDescription getApplicationForEditing() {
		return getClient().getApplicationDescription().copy();
	}

	public static Account getAuthentication() {
		// Lazy: the first call with no account logs in using the static email and password, which
		// isAuthenticated loads from preferences. A failed login stores the empty Account that
		// authenticate returns, so later calls don't retry.
		if (account == null) {
			account = getClient().authenticate(email, password);
		}
		return account;
	}

	public static Business getBusiness() {
		return getClient().getApplicationDescription().getBusiness();
	}

	public static Bitmap getBusinessImage() {
		if (businessImage == null){
		}
		return businessImage;
	}

	public static String getBusinessName() {
		return getBusiness().getName();
	}

	/**
	 * Synchronized so concurrent first calls build and init only one instance. init does network
	 * work, so the first call blocks until the description, images and tab labels are loaded;
	 * StrictMode is relaxed on every call because callers may be on the main thread.
	 */
	public static synchronized ZensaTroClient getClient() {
		disableStrictMode();
		if (_client == null) {
			_client = new ZensaTroClient();
			_client.init();
		}
		return _client;
	}
	
	/**
	 * Refreshes the cached state, then loads the data for the tab named by actualTabTag. It
	 * returns null for other tags or when the stored login doesn't qualify, and uses _client
	 * directly, so getClient must already have run. Example: tag invoices with a business login
	 * returns getBusinessInvoices(), and with a customer login getCustomerInvoices().
	 */
	public static synchronized Object updateClient(String actualTabTag) {
		Object out = null; 
		disableStrictMode();
		// Order matters: update swaps in the new description first, so the tab labels and images
		// below are built from it.
		_client.update();
		_client.getTabLabels(Integer.toString(_applicationDescription.getBusinessId()));
		_client.downloadImages();		
		if (actualTabTag.equals("appointments")){ 			
			// isAuthenticated also reloads the user id and vendor flag from preferences, so the
			// isClient check that follows reflects the stored login.
			if(isAuthenticated() && isClient())
				out = _client.getCustomerAppointments();
		}
		else if(actualTabTag.equals("invoices")) {
			if(isAuthenticated()){
				if(isClient())
					out = _client.getCustomerInvoices();
				else
					out = _client.getBusinessInvoices();
			}
		}
		else if(actualTabTag.equals("deals")){
			if(isAuthenticated()){
				out = _client.getBusinessSpecials();
			}			
		}
		else if(actualTabTag.equals("messages")) {
			if(isAuthenticated())
				out = _client.getMessages();
		}
		return out;
	}

	public static String getContactString() {
		return getClient().getApplicationDescription().getContactString();
	}

	public static String getDisabledMessage() {
		return getClient().getApplicationDescription().getDisabledMessage();
	}

	public static String getErrorMessage() {
		return errorMessage;
	}

	public static Uri getForgotPasswordUri() {
		return Uri.parse(ZensaTroClient.FORGOT_PASSWORD);
	}

	public static String[] getGalleryImages() {
		return getBusiness().getGalleryImages();
	}

	public static BusinessLocation[] getLocations() {
		return getBusiness().getLocations();
	}

	// Builds the QR code URL of a special for the current customer.
	@Deprecated
	public static String getQRCode(Special special) {
		// Fills SPECIAL, then CUSTOMER with the static user id, then ID with the business id.
		// Example: special 5, user 9 and business 2 give
		// .../businesses/2/specials/5/qrcode.png?customer_id=9. No token is added here, so
		// requestQRCode asks fetchQRCode to append one.
		int specialId = special.getId();
		String out = QR_CODE.replace(SPECIAL, "" + specialId);
		int customerId = user_id;
		out = out.replace(CUSTOMER, "" + customerId);
		int businessId = getClient().getApplicationDescription().getBusinessId();
		out = out.replace(ID, "" + businessId);
		return out;
	}

	/**
	 * Expects endpoint without a leading slash, since ASSET_SERVER already ends in one.
	 */
	public static String getResourceUrl(String endpoint){
		String out = ASSET_SERVER + endpoint;
		return out;
	}

	public static Service[] getServices() {
		return getBusiness().getServices();
	}

	public static String getValvadorCompanyId() {
		return getClient().getApplicationDescription().getValvadorCompanyId();
	}

	public static String getValvadorEmail() {
		return getClient().getApplicationDescription().getValvadorEmail();
	}

	public static String getValvadorToken() {
		return getClient().getApplicationDescription().getValvadorToken();
	}

	public static Bitmap getSplashImage() {
		return splashImage;
	}
	public static Bitmap getHeaderImage() {
		return headerImage;
	}

	public static String getUserEmail() {
		return email;
	}

	public static int getUserId() {
		return user_id;
	}

	public static String getUserName() {
		// Falls back to a fixed placeholder text while no account is loaded.
		return account!=null?account.getName():"(Unkown User)";
	}

	public static String getVideoId() {
		return getBusiness().getVideoId();
	}

	public static String getVideoThumbnailURL() {
		return getBusiness().getVideoThumbnailURL();
	}

	public static String getVideoURL() {
		return getBusiness().getVideoURL();
	}

	@Deprecated
	public static String getWelcomeString() {
		return getClient().getApplicationDescription().getWelcomeString();
	}

	public static boolean hasAppointments() {
		return true;
	}

	public static boolean hasErrorMessage() {
		// Empty text counts as no error, the same as null.
		return errorMessage != null && errorMessage.length() > 0;
	}

	public static boolean hasGallery() {
		return getBusiness().hasGallery();
	}

	public static boolean hasVideo() {
		return getBusiness().hasVideo();
	}

	public static boolean isAuthenticated() {
		// Returns the stored authenticated flag. It also copies the stored email, password, user
		// id and vendor flag into the static fields and tags analytics with the email; isClient,
		// isVendor and getUserId depend on this side effect. The authenticated field, which
		// controls credentials on requests, is left untouched.
		boolean out = Application.getSharedPreferences().getBoolean(AUTHENTICATED, false);
		SharedPreferences preferences = Application.getSharedPreferences();
		email = preferences.getString(USERNAME, "");
		password = preferences.getString(PASSWORD, "");
		user_id = preferences.getInt(USER_ID, -1);
		vendor = preferences.getBoolean(VENDOR, false);

		FlurryAgent.setUserId(email);
		return out;
	}

	public static boolean isClient() {
		return !vendor;
	}

	public static boolean isDisabled() {
		return getClient().getApplicationDescription().isDisabled();
	}

	public static boolean isVendor() {
		return vendor;
	}

	public static void logout() {
		// Clears the in-memory session and overwrites the stored entries. The stored user id
		// becomes 0 while the static user_id keeps its value, so a later isAuthenticated loads 0
		// rather than -1.
		account = null;
		email = null;
		password = null;
		authenticated = false;
		vendor = false;
		SharedPreferences.Editor editor = Application.getSharedPreferences().edit();
		editor.putString(USERNAME, "");
		editor.putString(PASSWORD, "");
		editor.putInt(USER_ID, 0);
		editor.putBoolean(AUTHENTICATED, false);
		editor.putBoolean(VENDOR, false);
		editor.commit();
	}

	public static boolean needsRegistrationDetails() {
		// Returns true unless the account has a non-empty address or phone. Example: address empty
		// and phone 12 gives false; no contact info, or both fields empty or null, gives true. It
		// calls getAuthentication, which may log in over the network.
		boolean out = true;
		Account account = ZensaTroClient.getAuthentication();
		if (null != account) {
			ContactInfo contactInfo = account.getContactInfo();
			if (null != contactInfo) {
				String address = contactInfo.getAddress();
				address = (null != address ? address : "");
				String phone = contactInfo.getPhone();
				phone = (null != phone ? phone : "");
				if (address.length() >= 1 || phone.length() >= 1) {
					out = false;
				}
			}
		}
		return out;
	}

	/**
	 * Each request* factory builds the matching inner task on the singleton from getClient, starts
	 * it with execute() and returns it. The result reaches the consumer in onPostExecute on the UI
	 * thread.
	 */
	public static AsyncTask<String, Void, Response> requestAccount(ResponseConsumer consumer,
																	   String username,
																	   String password,
																	   String confirmPassword) {
		AsyncTask<String, Void, Response> task =
				getClient().new CreateAccountTask(consumer,
						username,
						password,
						confirmPassword);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Boolean> requestApplicationUpdate(ResponseConsumer consumer,
																	   ApplicationDescription update) {
		AsyncTask<String, Void, Boolean> task =
				getClient().new ApplicationDescriptionUpdateTask(consumer, update);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Response> requestAppointment(ResponseConsumer consumer,
																	   int customerId,
																	   String type,
																	   String dateString,
																	   int serviceId) {
		// Without a services list, so the task uses the single-service overload of
		// requestAlternateAppointment.
		AsyncTask<String, Void, Response> task =
				getClient().new RequestAppointmentTask(consumer, customerId, type, dateString, serviceId);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Response> requestAppointment(ResponseConsumer consumer,
																	   int customerId,
																	   String type,
																	   String dateString,
																	   List<Service> services,
																	   String description) {
		// This constructor sets hasDescription, which routes the task to the overload that joins
		// service ids.
		AsyncTask<String, Void, Response> task =
				getClient().new RequestAppointmentTask(consumer, customerId, type, dateString, services, description);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Appointment[]> requestAppointments(AppointmentsConsumer consumer) {
		AsyncTask<String, Void, Appointment[]> task =
				getClient().new AppointmentTask(consumer);
		task.execute();
		return task;
	}

	/**
	 * Year and month switch the task from the signed-in customer's appointments to the business
	 * listing for that month.
	 */
	public static AsyncTask<String, Void, Appointment[]> requestAppointments(AppointmentsConsumer consumer, int year, int month) {
		AsyncTask<String, Void, Appointment[]> task =
				getClient().new AppointmentTask(consumer, year, month);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Account> requestAuthenticate(ResponseConsumer consumer,
																	   String username,
																	   String password) {
		AsyncTask<String, Void, Account> task =
				getClient().new AuthenticateTask(consumer, username, password);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, String[]> requestAvailableTimes(ResponsesConsumer consumer,
																		  int serviceId,
																		  String dateString) {
		AsyncTask<String, Void, String[]> task =
				getClient().new AvailableTimeTask(consumer, serviceId, dateString);
		task.execute();
		return task;
	}

	/**
	 * Goes through fetchQRCode, which appends the token when neededToken is true and also keeps
	 * the bitmap in specialImage.
	 */
	public static AsyncTask<String, Void, Bitmap> requestBitmap(BitmapConsumer consumer,
																String url, boolean neededToken) {
		AsyncTask<String, Void, Bitmap> task =
				getClient().new FetchBitmapTask(consumer, url, neededToken);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Account[]> requestBusinessCustomers(AccountsConsumer consumer) {
		AsyncTask<String, Void, Account[]> task =
				getClient().new BusinessCustomerTask(consumer);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Invoice[]> requestBusinessInvoices(InvoicesConsumer consumer) {
		AsyncTask<String, Void, Invoice[]> task =
				getClient().new BusinessInvoiceTask(consumer);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Special[]> requestBusinessSpecials(SpecialsConsumer consumer) {
		AsyncTask<String, Void, Special[]> task =
				getClient().new BusinessSpecialsTask(consumer);
		Log.d("as", "bkit gnun");
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Boolean> requestBusinessUpdate(ResponseConsumer consumer,
																	 Business business) {
		AsyncTask<String, Void, Boolean> task =
				getClient().new BusinessUpdateTask(consumer, business);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, ZensaTroClient> requestClient(Context context,
																		  LaunchConsumer consumer) {
		AsyncTask<String, Void, ZensaTroClient> task =
				new ClientTask(context, consumer);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Object> requestUpdateClient(Context context,
			  UpdatableInterface consumer,
			  String actualTabTag) {
			AsyncTask<String, Void, Object> task =
			new UpdateClientTask(context, consumer, actualTabTag);
			task.execute();
			return task;
	}

	public static AsyncTask<String, Void, Response> requestCreateInvoice(ResponseConsumer consumer,
																	 Invoice invoice) {
		AsyncTask<String, Void, Response> task =
				getClient().new CreateInvoiceTask(consumer, invoice);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Special> requestCurrentSpecial(SpecialConsumer consumer) {
		AsyncTask<String, Void, Special> task =
				getClient().new CurrentSpecialTask(consumer);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Invoice[]> requestCustomerInvoices(InvoicesConsumer consumer) {
		AsyncTask<String, Void, Invoice[]> task =
				getClient().new CustomerInvoiceTask(consumer);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Response> requestDeleteMessage(ResponseConsumer consumer,
																	 Message message) {
		AsyncTask<String, Void, Response> task =
				getClient().new DeleteMessageTask(consumer, message);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Response> requestFinishExpressCheckoutTask(ResponseConsumer consumer,
																		Invoice invoice) {
		AsyncTask<String, Void, Response> task =
				getClient().new FinishExpressCheckoutTask(consumer, invoice);
		task.execute();
		return task;
	}

	public static AsyncTask<Void, Void, Response> requestHoursUpdate(ResponseConsumer consumer,
																	 Weekday update) {
		AsyncTask<Void, Void, Response> task =
				getClient().new HoursUpdateTask(consumer, update);
		task.execute();
		return task;
	}

	/**
	 * Fetches through fetchImage, which adds no token or credentials.
	 */
	public static AsyncTask<String, Void, Bitmap> requestImage(BitmapConsumer consumer,
																 String url) {
		AsyncTask<String, Void, Bitmap> task =
				getClient().new FetchImageTask(consumer, url);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Message[]> requestMessages(MessagesConsumer consumer) {
		AsyncTask<String, Void, Message[]> task =
				getClient().new MessageTask(consumer);
		task.execute();
		return task;
	}

	/**
	 * Builds the URL without a token and passes neededToken true, so one is appended before the
	 * download.
	 */
	public static AsyncTask<String, Void, Bitmap> requestQRCode(BitmapConsumer consumer,
																Special special) {
		String url = getQRCode(special);
		return ZensaTroClient.requestBitmap(consumer, url, true);
	}

	public static AsyncTask<String, Void, Response> requestSendMessage(ResponseConsumer consumer,
																	   Message message) {
		AsyncTask<String, Void, Response> task =
				getClient().new SendMessageTask(consumer, message);
		task.execute();
		return task;
	}

	/**
	 * recipient decides the route in SendMessageTask: 0 or more, or Integer.MIN_VALUE for all
	 * customers, sends from the business to customers, while the two-argument overload keeps -1
	 * and sends to the business.
	 */
	public static AsyncTask<String, Void, Response> requestSendMessage(ResponseConsumer consumer,
																 Message message,
																 int recipient) {
		AsyncTask<String, Void, Response> task =
				getClient().new SendMessageTask(consumer, message, recipient);
		task.execute();
		return task;
	}

	public static AsyncTask<String, Void, Response> requestStartExpressCheckoutTask(ResponseConsumer consumer,
																		Invoice invoice) {
		AsyncTask<String, Void, Response> task =
				getClient().new StartExpressCheckoutTask(consumer, invoice);
		task.execute();
		return task;
	}

	/**
	 * Runs sendGCMRegsiterId on a background task; nothing reports back.
	 */
	public static void sendGCMRegisterId(){
		SendGCMRegisterIdTask sendTask = getClient().new SendGCMRegisterIdTask();
		sendTask.execute();
	}

	public static boolean showAddress() {
		return getBusiness().showAddress();
	}

	public static boolean useAlternativeScheduling() {
		return getClient().getApplicationDescription().useAlternativeScheduling();
	}

	public static boolean useValvadorScheduling() {
		return getClient().getApplicationDescription().useValvadorScheduling();
	}


	/**
	 * Posts business id, email and password as a form and parses the reply as an Account. On
	 * success it fills the static session, persists it to preferences, sets the analytics user and
	 * starts push registration if the device has none yet. On failure it clears the in-memory
	 * credentials, stores authenticated false and returns a new empty Account instead of null.
	 */
	public Account authenticate(String email, String password) {
		int businessId = getApplicationDescription().getBusinessId();
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("business_id", "" + businessId));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		Response response = post(AUTHENTICATE + getAccessToken(), nameValuePairs, Account.class);
		authenticated = response.isValid();
		// getError supplies the server's error text; an empty one is replaced by a fixed message
		// for getErrorMessage.
		errorMessage = response.getError();
		if (errorMessage.length() < 1) {
			errorMessage = "Sorry, please try again later";
		}
		SharedPreferences.Editor editor = Application.getSharedPreferences().edit();
		if (authenticated) {
			account = (Account) response;
			// this.email and this.password write the static fields, because the parameters shadow
			// them.
			this.email = email;
			this.password = password;
			user_id = this.account.getUser().getId();
			vendor = this.account.isVendor();
			editor.putString(USERNAME, email);
			editor.putString(PASSWORD, password);
			editor.putInt(USER_ID, user_id);
			editor.putBoolean(AUTHENTICATED, true);
			editor.putBoolean(VENDOR, vendor);
			editor.commit();
			FlurryAgent.setUserId(email);

			// An empty registration id means the device has not registered for push messages, so
			// registration starts here with the sender id from resources.
			String regId = GCMRegistrar.getRegistrationId(Application.getAppContext());
			if (regId.equals("")) {
				GCMRegistrar.register(Application.getAppContext(),
						Application.getStaticResources().getString(R.string.GCM_SENDER_ID));
			}

		} else {
			this.email = null;
			this.password = null;
			authenticated = false;
			vendor = false;
			editor.putBoolean(AUTHENTICATED, false);
			editor.commit();
			return new Account();
		}

		return account;
	}

	/**
	 * Builds .../applications/{application id}/vendor or customer/{user
	 * id}/pns/android-registration, then the token and the device's registration id as a second
	 * query parameter. The device is marked registered on the server only for a 200 reply.
	 * getAuthentication may log in first, and any exception, including a null account or user, is
	 * logged and dropped.
	 */
	public void sendGCMRegsiterId(){
		try {
			int applicationId = resources.getInteger(R.integer.application_id);
			StringBuilder gcmEndpoint = new StringBuilder(ENDPOINT + "applications/" + applicationId + "/");

			if (ZensaTroClient.isVendor()) {
				gcmEndpoint.append("vendor");
			} else {
				gcmEndpoint.append("customer");
			}

			gcmEndpoint.append("/" + ZensaTroClient.getAuthentication().getUser().getId());
			gcmEndpoint.append("/pns/android-registration");
			gcmEndpoint.append(getAccessToken());
			gcmEndpoint.append("&registration_id="+GCMRegistrar.getRegistrationId(Application.getAppContext()));

			HttpResponse gcmResponse = post(gcmEndpoint.toString());
			if(gcmResponse != null) {
				// releases the connection, which the shared client needs for its next request
				if (gcmResponse.getEntity() != null) gcmResponse.getEntity().consumeContent();
				if (gcmResponse.getStatusLine().getStatusCode() == 200)
					GCMRegistrar.setRegisteredOnServer(Application.getAppContext(), true);
			}

		} catch (Exception e){
			Log.e(TAG,"Error sending RegisterId "+e.getMessage());
		}
	}

	/**
	 * Posts the sign-up form; on success it fills and persists the session like authenticate. On
	 * any failure it tries authenticate with the same credentials, so an existing account still
	 * signs in. The result is the created or authenticated Account, or an empty Account when the
	 * cast throws.
	 */
	public Response createAccount(String email, String password, String confirmation) {
		int businessId = getApplicationDescription().getBusinessId();
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("business_id", "" + businessId));
		nameValuePairs.add(new BasicNameValuePair("customer[email]", email));
		nameValuePairs.add(new BasicNameValuePair("customer[password]", password));
		nameValuePairs.add(new BasicNameValuePair("customer[password_confirmation]", confirmation));
		Response response = post(CREATE_ACCOUNT + getAccessToken(), nameValuePairs, Account.class);
		boolean success = response != null && response.isValid();
		SharedPreferences.Editor editor = Application.getSharedPreferences().edit();
		try {
			// an error reply is a plain Response, not an Account
			if (success) account = (Account) response;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			response = new Account();
			return response;
		}
		if (success && account.isValid()) {
			this.email = email;
			this.password = password;
			user_id = this.account.getUser().getId();
			vendor = this.account.isVendor();
			editor.putString(USERNAME, email);
			editor.putString(PASSWORD, password);
			editor.putInt(USER_ID, user_id);
			editor.putBoolean(AUTHENTICATED, true);
			editor.putBoolean(VENDOR, vendor);
			editor.commit();
		} else {
			// Creation failed: try to sign in with the given credentials
			// in case the account already exists.
			account = authenticate(email, password);
			// authenticate never returns null, so isValid can be called directly; the failure
			// branch repeats the clearing that authenticate already did.
			if (account.isValid()) {
				response = account;
			} else {
				this.email = null;
				this.password = null;
				authenticated = false;
				vendor = false;
				editor.putBoolean(AUTHENTICATED, false);
				editor.commit();
				response = account;
			}
		}
		return response;
	}

	// Books an appointment for the current user.
	@Deprecated
	public Response createAppointment(String time, Appointment.Reminder reminder, int serviceId) {
		// Delegates with the static user_id as the customer.
		return createAppointment(time, reminder, serviceId, user_id);
	}

	// Books an appointment for the given user.
	@Deprecated
	public Response createAppointment(String time, Appointment.Reminder reminder, int serviceId, int userId) {
		// The form fields carry service, customer and date. A reminder other than None adds
		// customer_reminder[date], derived from the appointment time by
		// Appointment.getReminderDateString.
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = CREATE_APPOINTMENT.replace(ID, "" + businessId) + getAccessToken();
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("appointment[service_id]", "" + serviceId));
		nameValuePairs.add(new BasicNameValuePair("appointment[customer_id]", "" + userId));
		nameValuePairs.add(new BasicNameValuePair("appointment[date]", time));
		if (reminder != null && reminder != Appointment.Reminder.None) {
			String remindString = Appointment.getReminderDateString(reminder, time);
			nameValuePairs.add(new BasicNameValuePair("customer_reminder[date]", remindString));
		}
		Response response = post(endpoint, nameValuePairs, Appointment.class);
		return response;
	}

	/**
	 * Posts the invoice as a form to the business invoice list. customer_id is sent only when the
	 * invoice has a customer account, while customer_email is always sent; when it is unset, the
	 * "" + concatenation turns it into the text null.
	 */
	private Response createInvoice(Invoice invoice) {
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = BUSINESS_INVOICES.replace(ID, "" + businessId) + getAccessToken();
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(6);
		nameValuePairs.add(new BasicNameValuePair("invoice[description]", "" + invoice.getDescription()));
		Account customer = invoice.getCustomer();
		if (null != customer) {
			nameValuePairs.add(new BasicNameValuePair("invoice[customer_id]", "" + invoice.getCustomer().getUser().getId()));
		}
		nameValuePairs.add(new BasicNameValuePair("invoice[customer_email]", "" + invoice.getCustomerEmail()));
		nameValuePairs.add(new BasicNameValuePair("invoice[date_of_service]", invoice.getDateOfService()));
		nameValuePairs.add(new BasicNameValuePair("invoice[business_id]", "" + businessId));
		nameValuePairs.add(new BasicNameValuePair("invoice[amount]", "" + invoice.getAmount()));
		Response response = post(endpoint, nameValuePairs, Invoice.class);
		return response;
	}

	/**
	 * Sends a DELETE and keeps only the status code. The body is consumed so the shared client's
	 * connection is released, and I/O or protocol errors give a bare Response with no status.
	 */
	private synchronized Response delete(String urlString, Class<?> responseDataType) {
		HttpDelete httpDelete = new HttpDelete(urlString);
		if (authenticated) {
			Credentials creds = new UsernamePasswordCredentials(email, password);
			AuthScope scope = new AuthScope(AuthScope.ANY_HOST, -1);
			CredentialsProvider provider = ((AbstractHttpClient) httpClient).getCredentialsProvider();
			provider.setCredentials(scope, creds);
		}
		httpDelete.addHeader("Accept", "application/json");
		Response response = null;
		try {
			HttpResponse httpResponse = httpClient.execute(httpDelete);
			int status = httpResponse.getStatusLine().getStatusCode();
			response = new Response();
			response.statusCode = status;
			HttpEntity entity = httpResponse.getEntity();
			if (null != entity) {
				InputStream inputStream = entity.getContent();
				entity.consumeContent();
				if (null != inputStream) {
					inputStream.close();
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
		} catch (IOException ioe) {
			Log.e(TAG, ioe.toString());
		}
		if (response == null) {
			response = new Response();
		}
		return response;
	}

	@Deprecated
	public boolean deleteAppointment(Appointment appointment) {
		int businessId = getApplicationDescription().getBusinessId();
		int appointmentId = appointment.getId();
		// APPOINTMENT is filled before ID; success is judged from the status-only Response that
		// delete builds.
		String endpoint = DELETE_APPOINTMENT.replace(APPOINTMENT, "" + appointmentId) + getAccessToken();
		endpoint = endpoint.replace(ID, "" + businessId);
		Response response = delete(endpoint, Response.class);
		return response.isValid();
	}

	private Response deleteMessage(Message message) {
		// Deletes by message id alone; no business id is part of this URL.
		int messageId = message.getId();
		String endpoint = DELETE_MESSAGE.replace(ID, "" + messageId) + getAccessToken();
		Response response = delete(endpoint, Response.class);
		return response;
	}

	// Edits an appointment on behalf of the current user.
	@Deprecated
	public Response editAppointment(int appointmentId, String time, int serviceId) {
		return editAppointment(appointmentId, time, serviceId, user_id);
	}

	// Edits an appointment on behalf of the given user.
	@Deprecated
	public Response editAppointment(int appointmentId, String time, int serviceId, int userId) {
		// Sends the same fields as createAppointment, with PUT to the appointment's own URL, and
		// parses the reply as an Appointment.
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = EDIT_APPOINTMENT.replace(APPOINTMENT, "" + appointmentId);
		endpoint = endpoint.replace(ID, "" + businessId) + getAccessToken();
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("appointment[service_id]", "" + serviceId));
		nameValuePairs.add(new BasicNameValuePair("appointment[customer_id]", "" + userId));
		nameValuePairs.add(new BasicNameValuePair("appointment[date]", time));
		Response response = put(endpoint, nameValuePairs, Appointment.class);
		return response;
	}

	/**
	 * Sends the seven contact fields with PUT to the customer URL for the static user_id. An
	 * Account reply replaces the cached account; a plain Response (an error or a 204) fails the
	 * cast, which is caught and printed, leaving the old account.
	 */
	public Response editContactInfo(ContactInfo update) {
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(7);
		nameValuePairs.add(new BasicNameValuePair("customer[first_name]", update.getFirstName()));
		nameValuePairs.add(new BasicNameValuePair("customer[last_name]", update.getLastName()));
		nameValuePairs.add(new BasicNameValuePair("customer[address]", update.getAddress()));
		nameValuePairs.add(new BasicNameValuePair("customer[city]", update.getCity()));
		nameValuePairs.add(new BasicNameValuePair("customer[state]", update.getState()));
		nameValuePairs.add(new BasicNameValuePair("customer[zip]", update.getZip()));
		nameValuePairs.add(new BasicNameValuePair("customer[phone]", update.getPhone()));
		String endpoint = EDIT_CONTACT.replace(ID, "" + user_id) + getAccessToken();
		Response response = put(endpoint, nameValuePairs, Account.class);

		try {
			account = (Account) response;
		}catch (Exception e){
			e.printStackTrace();
		}
			return response;
	}

	/**
	 * Downloads one gallery photo through ImageDownloader; the token goes straight after the path
	 * because PHOTO_URL has no query string.
	 */
	public Bitmap extractBitmap(Photo photo){
		int businessId = getApplicationDescription().getBusinessId();
		String photoUrl = PHOTO_URL.replace(ID, "" + businessId).replace("IMAGE", "" +  photo.getId());
		Log.d("lol", photoUrl);
		photoUrl += getAccessToken();
		Bitmap bmp =  ImageDownloader.getBitmapFromURL(photoUrl);
		return bmp;
	}

	/**
	 * Synchronized on the client like the HTTP helpers. It uses a plain URLConnection with no
	 * token or credentials, and any exception or OutOfMemoryError while decoding gives null.
	 */
	private synchronized Bitmap fetchImage(String url) {
		Bitmap bitmap = null;
		InputStream urlInput = null;
		try {
			URL urlDown = new URL(url);
			urlInput = urlDown.openConnection().getInputStream();
			bitmap = BitmapFactory.decodeStream(urlInput);
		} catch (Exception e) {
			e.printStackTrace();
		} catch(OutOfMemoryError e){
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * When neededToken is true the token is appended with &, because QR_CODE URLs already carry a
	 * query string. The result is also kept in specialImage.
	 */
	private Bitmap fetchQRCode(String url, boolean neededToken){

		if(neededToken){
			url += getAccessToken().replace("?", "&");
		}

		specialImage = ImageDownloader.getBitmapFromURL(url);

		return specialImage;

	}

	/**
	 * Completes the express checkout for the invoice with a GET and returns the reply parsed as
	 * Invoice. The invoice id is a String here and replaces INVOICE directly.
	 */
	private Response finishExpressCheckout(Invoice invoice) {
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = PAYPAL_COMPLETE.replace(ID, "" + businessId) + getAccessToken();
		endpoint = endpoint.replace(INVOICE, invoice.getId());
		Invoice response = (Invoice) get(endpoint, Invoice.class);
		return response;
	}

	/**
	 * Performs a GET that asks for gzip JSON and parses a 200 body into responseDataType,
	 * unzipping when the server says gzip. Non-200 returns null at once. An exception or empty
	 * body falls back to responseDataType.newInstance(), and for array types, which throw there,
	 * to a plain Response. Callers that cast to an array then hit a ClassCastException, which they
	 * catch, so they keep their empty default array.
	 */
	private synchronized Object get(String urlString, Class<?> responseDataType) {
		disableStrictMode();
		Object out = null;
		InputStream in = null;
		HttpGet httpGet = new HttpGet(urlString);
		httpGet.addHeader("Accept-Encoding", "gzip");
		httpGet.addHeader("Accept", "application/json");
		try {
			HttpResponse response = httpClient.execute(httpGet);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				if (null != entity) {
					try {
						in = entity.getContent();
						Header contentEncoding = response.getFirstHeader("Content-Encoding");
						if ((null != contentEncoding) && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
							in = new GZIPInputStream(in);
						}
						in = new BufferedInputStream(in);
						JsonReader jsonReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
						out = gson.fromJson(jsonReader, responseDataType);
					} finally {
						// consumeContent releases the connection even when parsing throws.
						entity.consumeContent();
						if (null != in) {
							in.close();
						}
					}
				}
			} else {
				Log.w(TAG, "Error " + statusCode + " while retrieving response from " + httpGet.getURI());
				// releases the connection, which the shared client needs for its next request
				httpGet.abort();
				// a non-200 status yields null instead of an empty instance
				return out;
			}
		} catch (IOException e) {
			httpGet.abort();
			Log.w(TAG, "I/O error while retrieving data from " + httpGet.getURI(), e);
		} catch (IllegalStateException e) {
			httpGet.abort();
			Log.w(TAG, "Incorrect URL: " + httpGet.getURI());
		} catch (Exception e) {
			httpGet.abort();
			Log.w(TAG, "Error while retrieving data from " + httpGet.getURI(), e);
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					Log.w(TAG, "exception closing inputstream : " + e);
				}
			}
		}
		if (out == null) {
			try {
				out = responseDataType.newInstance();
			} catch (Exception e) {
				out = new Response();
			}
		}
		return out;
	}

	/**
	 * Returns the cached description when present. Otherwise it fetches it and, if that yields
	 * nothing or fails isValid, parses the bundled json/application.json asset. The result is
	 * cached even when null and the locale is set from it, so this first load decides the app
	 * language.
	 */
	private synchronized ApplicationDescription getApplicationDescription() {
		if (_applicationDescription != null) {
			return _applicationDescription;
		}
		int applicationId = Application.getStaticResources().getInteger(R.integer.application_id);
		// getAccessToken itself posts through post, so this fetch makes two requests.
		String endpoint = APPLICATION.replace(ID, "" + applicationId) + getAccessToken();
		ApplicationDescription out = null;
		try {
			out = (ApplicationDescription) get(endpoint, ApplicationDescription.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (out == null || !out.isValid()) {
			try {
				AssetManager assetManager = Application.getStaticResources().getAssets();
				InputStream jsonStream = assetManager.open("json/application.json");
				Reader reader = new InputStreamReader(jsonStream);
				out = gson.fromJson(reader, ApplicationDescription.class);
				jsonStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.w(TAG, "Using cached application description.");
		}
		_applicationDescription = out;

		setAppLanguage();

		return out;
	}

	/**
	 * Refetches the description but swaps it in only when the reply is valid, so a failed refresh
	 * keeps the previous one; unlike the first load it does not reset the language.
	 */
	private synchronized void updateApplicationDescription() {
		int applicationId = Application.getStaticResources().getInteger(R.integer.application_id);
		String endpoint = APPLICATION.replace(ID, "" + applicationId) + getAccessToken();
		ApplicationDescription out = null;
		try {
			out = (ApplicationDescription) get(endpoint, ApplicationDescription.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (out != null && out.isValid()) {
			_applicationDescription = out;
		}
	}

	/**
	 * Fills SERVICE, adds the token as &access_token because the template already has a query,
	 * then fills ID and DATE_STRING. The date text is inserted as given, without URL encoding.
	 */
	private String[] getAvailableTimes(int serviceId, String dateSring) {
		String endpoint = AVAILABLE_TIMES.replace(SERVICE, "" + serviceId) + getAccessToken().replace("?", "&");
		int businessId = getApplicationDescription().getBusinessId();
		endpoint = endpoint.replace(ID, "" + businessId).replace(DATE_STRING, dateSring);
		String[] out = new String[0];
		try {
			out = (String[]) get(endpoint, String[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * Fills ID, appends the token, then MONTH and YEAR with plain integers, so month 3 becomes 3
	 * rather than 03.
	 */
	private Appointment[] getBusinessAppointments(int year, int month){
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = BUSINESS_APPOINTMENTS_MONTH.replace(ID, ""+businessId) + getAccessToken();
		endpoint = endpoint.replace(MONTH, ""+month);
		endpoint = endpoint.replace(YEAR, ""+year);
		Appointment[] out = new Appointment[0];
		try {
			out = (Appointment[]) get(endpoint, Appointment[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * Lists the business's customers. A failed cast and a null non-200 reply both become an empty
	 * array.
	 */
	private Account[] getBusinessCustomers() {
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = BUSINESS_CUSTOMERS.replace(ID, "" + businessId) + getAccessToken();
		Account[] out = new Account[0];
		try {
			out = (Account[]) get(endpoint, Account[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		// an error reply gives null
		if (out == null) {
			out = new Account[0];
		}
		return out;
	}

	/**
	 * A failed cast keeps the empty default, while a non-200 reply passes null through to the
	 * caller.
	 */
	private Invoice[] getBusinessInvoices() {
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = BUSINESS_INVOICES.replace(ID, "" + businessId) + getAccessToken();
		Invoice[] out = new Invoice[0];
		try {
			out = (Invoice[]) get(endpoint, Invoice[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return out;
	}

	public Message[] getBusinessMessages() {
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = BUSINESS_MESSAGES.replace(ID, "" + businessId) + getAccessToken();
		Message[] out = new Message[0];
		try {
			out = (Message[]) get(endpoint, Message[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * Fetches the photo list, then downloads each bitmap in turn on the calling thread, keeping
	 * array positions aligned with the list. The result is null when the list reply can't be cast.
	 */
	public Bitmap[] getBusinessPhotos() {
		Bitmap[] bmpArr = null;
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = PHOTOS.replace(ID, "" + businessId) + getAccessToken();

		try {
			Photo[] photos =  (Photo[]) get(endpoint, Photo[].class);
			// an error reply gives null
			if (photos == null) {
				photos = new Photo[0];
			}

			bmpArr = new Bitmap[photos.length];

			for(int i = 0; i < photos.length; i++){
				String photoUrl = PHOTO_URL.replace(ID, "" + businessId).replace("IMAGE", "" +  photos[i].getId());
				Log.d("lol", photoUrl);
				Bitmap bmp =  ImageDownloader.getBitmapFromURL(photoUrl);
				bmpArr[i] = bmp;

			}
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		return bmpArr;
	}

	/**
	 * Returns just the photo records, with an empty array for any failure, and leaves downloads to
	 * extractBitmap.
	 */
	public Photo[] getBusinessPhotos2() {
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = PHOTOS.replace(ID, "" + businessId) + getAccessToken();
		Photo[] out = new Photo[0];
		try {
			out = (Photo[]) get(endpoint, Photo[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		// an error reply gives null
		if (out == null) {
			out = new Photo[0];
		}
		return out;
	}

	private Special[] getBusinessSpecials() {
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = BUSINESS_SPECIALS.replace(ID, "" + businessId) + getAccessToken();
		Special[] out = new Special[0];
		try {
			out = (Special[]) get(endpoint, Special[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * Returns the business's current special; a non-200 reply yields null.
	 */
	private Special getCurrentSpecial() {
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = CURRENT_SPECIAL.replace(ID, "" + businessId) + getAccessToken();
		Special out = null;
		try {
			out = (Special) get(endpoint, Special.class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * getUserId reads the static user_id, so isAuthenticated or a login must have loaded it first;
	 * with -1 the URL names customer -1.
	 */
	private Appointment[] getCustomerAppointments() {
		int clientId = getUserId();
		String endpoint = CUSTOMER_APPOINTMENTS.replace(CUSTOMER, "" + clientId) + getAccessToken();
		int businessId = getApplicationDescription().getBusinessId();
		endpoint = endpoint.replace(ID, "" + businessId);
		Appointment[] out = new Appointment[0];
		try {
			out = (Appointment[]) get(endpoint, Appointment[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return out;
	}

	private Invoice[] getCustomerInvoices() {
		int userId = user_id;
		String endpoint = CUSTOMER_INVOICES.replace(CUSTOMER, "" + userId) + getAccessToken();
		int businessId = getApplicationDescription().getBusinessId();
		endpoint = endpoint.replace(ID, "" + businessId);
		Invoice[] out = new Invoice[0];
		try {
			out = (Invoice[]) get(endpoint, Invoice[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return out;
	}

	public Message[] getCustomerMessages() {
		int clientId = getUserId();
		String endpoint = CUSTOMER_MESSAGES.replace(CUSTOMER, "" + clientId) + getAccessToken();
		int businessId = getApplicationDescription().getBusinessId();
		endpoint = endpoint.replace(ID, "" + businessId);
		Message[] out = new Message[0];
		try {
			out = (Message[]) get(endpoint, Message[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return out;
	}

	public InfoPage[] getInfoPages() {
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = INFO_PAGES.replace(ID, "" + businessId) + getAccessToken();
		InfoPage[] out = new InfoPage[0];
		try {
			out = (InfoPage[]) get(endpoint, InfoPage[].class);
		} catch (ClassCastException cce) {
			cce.printStackTrace();
		}
		// an error reply gives null
		if (out == null) {
			out = new InfoPage[0];
		}
		return out;
	}

	/**
	 * Chooses by the vendor flag: a customer gets the customer endpoint for their user id, and a
	 * business account gets the business-wide list.
	 */
	public Message[] getMessages() {
		Message[] out;
		if (isClient()) {
			out = getCustomerMessages();
		} else {
			out = getBusinessMessages();
		}
		return out;
	}

	/**
	 * The token is appended first, then ID and the {special-id} marker are filled.
	 */
	@Deprecated
	public Special getSpecial(int specialId) {
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = ZensaTroClient.INDIVIDUAL_SPECIAL + getAccessToken();
		endpoint = endpoint.replace(ID, Integer.toString(businessId));
		endpoint = endpoint.replace("{special-id}", Integer.toString(specialId));
		Special retval = (Special) get(endpoint, Special.class);
		return retval;
	}

	/**
	 * Downloads the splash, header and business images from ASSET_SERVER plus the description's
	 * paths, skipping any URL that contains missing. One try covers all three, so an exception on
	 * the splash stops the other two. It needs _applicationDescription, which init loads first.
	 */
	public void downloadImages(){
		
		try{
			String imageURL = ASSET_SERVER + _applicationDescription.getSplashImage();
			if(!imageURL.contains("missing")){
				splashImage = ImageDownloader.getBitmapFromURL(imageURL);
				Log.d(TAG, "downloaded splash image from " + imageURL);
			}
			else {
				Log.w(TAG, "MISSING IMAGE for splash");
			}
			
			imageURL = ASSET_SERVER + _applicationDescription.getHeaderImage();
			if(!imageURL.contains("missing")){
				headerImage = ImageDownloader.getBitmapFromURL(imageURL);
			}
			else {
				Log.w(TAG, "MISSING IMAGE for navigation");
			}
			
			imageURL = ASSET_SERVER + _applicationDescription.getBusinessImage();
			if(!imageURL.contains("missing")){
				businessImage = ImageDownloader.getBitmapFromURL(imageURL);
			}
			else {
				Log.w(TAG, "MISSING IMAGE for business");
			}
			
		} catch(Exception e) {
			Log.e(TAG,"Error downloading images "+e.getMessage());
		}
	}

	/**
	 * Builds labels from string resources, then overwrites or adds entries from the server
	 * dictionary keyed by identifier, and stores the map in TAB_LABELS. Example: a server entry
	 * with identifier deals replaces the default deals label. The businessId argument is replaced
	 * by the cached description's id before use.
	 */
	public Map<String,String> getTabLabels(String businessId) {
		Map<String,String> out = new HashMap<String, String>();
		out.put("about_us", Application.getStaticResources().getString(R.string.tab_about_us));
		out.put("contact", Application.getStaticResources().getString(R.string.tab_contact));
		out.put("services", Application.getStaticResources().getString(R.string.tab_services));
		out.put("deals", Application.getStaticResources().getString(R.string.tab_deals));
		out.put("appointments", Application.getStaticResources().getString(R.string.tab_appointments));
		out.put("invoices", Application.getStaticResources().getString(R.string.tab_invoices));
		out.put("photo_gallery", Application.getStaticResources().getString(R.string.tab_photo_gallery));
		out.put("blogs", Application.getStaticResources().getString(R.string.tab_blogs));
		out.put("info_pages", Application.getStaticResources().getString(R.string.tab_info_pages));
		out.put("home", Application.getStaticResources().getString(R.string.tab_home));
		out.put("back", Application.getStaticResources().getString(R.string.tab_back));
		out.put("messages", Application.getStaticResources().getString(R.string.tab_messages));
		out.put("more", Application.getStaticResources().getString(R.string.tab_more));

		businessId = Integer.toString(getApplicationDescription().getBusinessId());
		String endpoint = GET_MENU_NAMES.replace(ID, businessId) + getAccessToken();
		try {
			CustomMenuTab[] array = (CustomMenuTab[]) get(endpoint, CustomMenuTab[].class);
			// an error reply gives null: the default labels stay
			if (array == null) {
				array = new CustomMenuTab[0];
			}
			String buffer;
			for(CustomMenuTab tab: array){
				buffer = tab.identifier;
				out.put(buffer, tab.value);
			}
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		TAB_LABELS = out;

		return out;
	}

	/**
	 * Runs once from getClient. It loads the description, downloads images, creates the photo and
	 * video folders named after the business, or a fixed default title when there is none, and
	 * then loads tab labels. The description comes first because every later step reads it.
	 */
	private synchronized void init() {
		if (_applicationDescription == null) {
			getApplicationDescription();
		}
		downloadImages();

		String title = "ZensaTro";
		Business business = _applicationDescription.getBusiness();
		if (null != business) {
			title = business.getName();
			if (null == title) {
				title = "ZensaTro";
			}
		}
					
		photoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + title );
		if (!photoDir.exists()) {
			photoDir.mkdirs();
		}
		
		videoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + title );
		if (!videoDir.exists()) {
			videoDir.mkdirs();
		}
		
		getTabLabels(Integer.toString(_applicationDescription.getBusinessId()));
				
	}

	private synchronized void update() {
		updateApplicationDescription();
	}

	/**
	 * Sends a URL-encoded form POST, with no body when nameValuePairs is null, and parses a 2xx
	 * JSON reply as responseDataType with the status attached. Other statuses return a plain
	 * Response holding the status and the raw body as error. No entity, or a protocol or I/O
	 * error, gives a plain Response without a status. While authenticated is true, credentials go
	 * to the shared provider for any host and port.
	 */
	private synchronized Response post(String endpoint, List<BasicNameValuePair> nameValuePairs, Class<?> responseDataType) {
		disableStrictMode();
		HttpPost httpPost = new HttpPost(endpoint);
		if (authenticated) {
			Credentials creds = new UsernamePasswordCredentials(email, password);
			AuthScope scope = new AuthScope(AuthScope.ANY_HOST, -1);
			CredentialsProvider provider = ((AbstractHttpClient) httpClient).getCredentialsProvider();
			provider.setCredentials(scope, creds);
		}
		httpPost.addHeader("Accept", "application/json");
		Response response = null;
		try {
			if (null != nameValuePairs) {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			}
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int status = httpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = httpResponse.getEntity();
			if (null != entity) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
					if ((null != contentEncoding) && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						inputStream = new GZIPInputStream(inputStream);
					}
					if ((status < 200) || (status > 299)) {
						Log.w(TAG, httpResponse.getStatusLine() + " returned for " + endpoint);
					}
					if ((status >= 200) && (status <= 299)) {
						JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
						response = (Response) gson.fromJson(jsonReader, responseDataType);
						if (null == response) {
							// an empty body gives an empty instance of the type
							response = (Response) gson.fromJson("{}", responseDataType);
						}
						response.statusCode = status;
					} else {
						// Reads the error body in 1024-char chunks until read returns -1.
						final char[] buffer = new char[1024];
						final StringBuilder out = new StringBuilder();
						final Reader in = new InputStreamReader(inputStream, "UTF-8");
						int rsz;
						do {
							rsz = in.read(buffer, 0, buffer.length);
							if (rsz > 0) {
								out.append(buffer, 0, rsz);
							}
						} while (rsz >= 0);
						response = new Response();
						response.statusCode = status;
						response.error = out.toString();
					}
				} finally {
					entity.consumeContent();
				}
				if (null != inputStream) {
					inputStream.close();
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
		} catch (IOException ioe) {
			Log.e(TAG, ioe.toString());
		}
		if (response == null) {
			response = new Response();
		}
		return response;
	}

	/**
	 * A bare POST with no form body that returns the raw HttpResponse, or null on error. The
	 * caller must consume the entity so the shared client can reuse its connection.
	 */
	private synchronized HttpResponse post(String endpoint) {
		disableStrictMode();
		HttpPost httpPost = new HttpPost(endpoint);
		if (authenticated) {
			Credentials creds = new UsernamePasswordCredentials(email, password);
			AuthScope scope = new AuthScope(AuthScope.ANY_HOST, -1);
			CredentialsProvider provider = ((AbstractHttpClient) httpClient).getCredentialsProvider();
			provider.setCredentials(scope, creds);
		}
		httpPost.addHeader("Accept", "application/json");

		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
		} catch (IOException ioe) {
			Log.e(TAG, ioe.toString());
		}

		return httpResponse;
	}
	
	/**
	 * Like post, but always sends the form, so nameValuePairs must not be null. A 204 is recorded
	 * first so a reply without an entity still returns status 204; when an entity exists, the 2xx
	 * branch replaces it with the parsed body or a new Response carrying the status.
	 */
	private synchronized Response put(String endpoint, List<BasicNameValuePair> nameValuePairs, Class<?> responseDataType) {
		disableStrictMode();
		HttpPut httpPut = new HttpPut(endpoint);
		if (authenticated) {
			Credentials creds = new UsernamePasswordCredentials(email, password);
			AuthScope scope = new AuthScope(AuthScope.ANY_HOST, -1);
			CredentialsProvider provider = ((AbstractHttpClient) httpClient).getCredentialsProvider();
			provider.setCredentials(scope, creds);
		}
		httpPut.addHeader("Accept", "application/json");
		Response response = null;
		try {
			httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpPut);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status == 204) {
				// 204: updated, with no body to return
				response = new Response(204);
			}
			HttpEntity entity = httpResponse.getEntity();
			if (null != entity) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
					if ((null != contentEncoding) && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						inputStream = new GZIPInputStream(inputStream);
					}
					if ((status < 200) || (status > 299)) {
						Log.w(TAG, httpResponse.getStatusLine() + " returned for " + endpoint);
					}
					if ((status >= 200) && (status <= 299)) {
						JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
						response = (Response) gson.fromJson(jsonReader, responseDataType);
						if (null == response) {
							response = new Response();
						}
						response.statusCode = status;
					} else {
						final char[] buffer = new char[1024];
						final StringBuilder out = new StringBuilder();
						final Reader in = new InputStreamReader(inputStream, "UTF-8");
						int rsz;
						do {
							rsz = in.read(buffer, 0, buffer.length);
							if (rsz > 0) {
								out.append(buffer, 0, rsz);
							}
						} while (rsz >= 0);
						response = new Response();
						response.statusCode = status;
						response.error = out.toString();
					}
				} finally {
					entity.consumeContent();
				}
				if (null != inputStream) {
					inputStream.close();
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
		} catch (IOException ioe) {
			Log.e(TAG, ioe.toString());
		}
		if (response == null) {
			response = new Response();
		}
		return response;
	}
	
	/**
	 * Posts an appointment request of the given type. The date goes only when present and the
	 * service id only when positive, under appointment[service_id] rather than the
	 * appointment_request fields.
	 */
	private Response requestAlternateAppointment(int customerId, String requestType, String dateString, int serviceId) {
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = REQUEST_APPOINTMENT.replace(ID, "" + businessId) + getAccessToken();
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("appointment_request[customer_id]", "" + customerId));
		nameValuePairs.add(new BasicNameValuePair("appointment_request[type]", requestType));
		if (null != dateString){
			nameValuePairs.add(new BasicNameValuePair("appointment_request[date]", dateString));
		}
		if (serviceId > 0) {
			nameValuePairs.add(new BasicNameValuePair("appointment[service_id]", "" + serviceId));
		}		
		Response response = post(endpoint, nameValuePairs, Response.class);
		return response;
	}
	
	/**
	 * Variant with several services: the date goes only for type specific, a non-empty description
	 * goes as service_details, and the service ids are joined with commas, so services 3 and 7
	 * give "3,7".
	 */
	private Response requestAlternateAppointment(int customerId, String requestType, String dateString, List<Service> services, String description ) {
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = REQUEST_APPOINTMENT.replace(ID, "" + businessId) + getAccessToken();
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("appointment_request[customer_id]", "" + customerId));
		nameValuePairs.add(new BasicNameValuePair("appointment_request[type]", requestType));
		if (null != dateString && requestType.equals("specific")){
			nameValuePairs.add(new BasicNameValuePair("appointment_request[date]", dateString));
		}
		if (null != description && description.length() > 0) {
			nameValuePairs.add(new BasicNameValuePair("appointment_request[service_details]", description));
		}		
		if (null != services && services.size() > 0) {
			StringBuffer servicesStringBuffer = new StringBuffer();
			Iterator<Service> iterator = services.iterator();
			while (iterator.hasNext()) {
				Service service = iterator.next();
				servicesStringBuffer.append(service.getId());
				if (iterator.hasNext()) {
					servicesStringBuffer.append(",");
				}
			}
			String servicesString = servicesStringBuffer.toString();
			nameValuePairs.add(new BasicNameValuePair("appointment_request[services]", servicesString));
		}		
		Response response = post(endpoint, nameValuePairs, Response.class);
		return response;
	}

	/**
	 * Builds a multipart message and uploads it to the messages endpoint, parsing the reply as a
	 * Message. A business sends to one customer or, for Integer.MIN_VALUE, to all; a customer
	 * always sends to the business. Location, one photo, photo and video lists and audio are added
	 * when present. Returns null when building a text part throws UnsupportedEncodingException.
	 */
	public Response sendMessage(Message request, int sender, int receiver) {
		Response response = null;
		MultipartEntity me = null;
		try {
			me = new MultipartEntity();
			me.addPart("message[subject]", new StringBody(request.getSubject()));
			me.addPart("message[body]", new StringBody(request.getBody()));

			if (vendor) {
				me.addPart("message[from_business_id]", new StringBody(sender + ""));
				// Integer.MIN_VALUE addresses all customers
				if (receiver == Integer.MIN_VALUE) {
					me.addPart("message[to_all_customers]", new StringBody("true"));
				} else {
					me.addPart("message[to_customer_id]", new StringBody(receiver + ""));
				}
			} else {
				me.addPart("message[from_customer_id]", new StringBody(sender + ""));
				me.addPart("message[to_business_id]", new StringBody(receiver + ""));
			}
			
			if(request.hasLocation()){
				Location loc = request.getLocation();
				me.addPart("message[latitude]", new StringBody("" + loc.getLatitude()));
				me.addPart("message[longitude]", new StringBody("" + loc.getLongitude()));
			}
			
			if(request.hasPhoto()){
				String photoPath = request.getPhoto();
				File file = new File(photoPath);
				me.addPart("message[photo]", new FileBody(file, "image/jpg"));
			}

			if(request.hasPhotos()){
				String[] photoPaths = request.getPhotos();
				// A null or empty path ends the loop, so any photos after it in the array are not
				// attached.
				for(String s: photoPaths){
					if(null == s || s.length() < 1){
						break;
					}
					File file = new File(s);
					me.addPart("photo_attachments[]", new FileBody(file, "image/jpg"));
				}
			}
			
			if(request.hasVideos()){
				Video[] videos = request.getVideos();
				for(Video v: videos){
					String path = v.getVideoPath();
					if(null == path || path.length() < 1){
						break;
					}
					File file = new File(path);
					// The MIME type is guessed from the file name and defaults to video/mp4 when
					// unknown.
					String mimeType = URLConnection.guessContentTypeFromName(file.getAbsolutePath());
					if(mimeType == null){
						mimeType = "video/mp4";
					}
					me.addPart("video_attachments[]", new FileBody(file, mimeType));
				}
			}
			
			if(request.hasAudio()){
				String path = request.getAudio();
				File file = new File(path);
				me.addPart("message[audio_message]", new FileBody(file, "audio/mp4a-latm"));
			}

			response = upload(SEND_MESSAGE + getAccessToken(), me, Message.class);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return response;
	}

	/**
	 * The signed-in customer is the sender and the cached business the receiver.
	 */
	private Response sendMessageToBusiness(Message message) {
		int sendingCustomerId = user_id;
		int businessId = getApplicationDescription().getBusinessId();
		return sendMessage(message, sendingCustomerId, businessId);
	}

	/**
	 * Only a business login sends here; for a customer login nothing is sent and null reaches the
	 * consumer.
	 */
	private Response sendMessageToCustomer(Message message, int customerId) {
		Response out = null;
		if (isClient()) {
			out = null;
		} else {
			int publishingBusinessId = getApplicationDescription().getBusinessId();
			out = sendMessage(message, publishingBusinessId, customerId);
		}
		return out;
	}

	private synchronized void setApplicationDescription(ApplicationDescription applicationDescription) {
		_applicationDescription = applicationDescription;
	}

	/**
	 * Starts express checkout for the invoice with a GET and returns the reply parsed as Checkout.
	 */
	private Response startExpressCheckout(Invoice invoice) {
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = PAYPAL_START.replace(ID, "" + businessId) + getAccessToken();
		endpoint = endpoint.replace(INVOICE, invoice.getId());
		Checkout response = (Checkout) get(endpoint, Checkout.class);
		return response;
	}

	/**
	 * Asks the cached description for the changed fields via getUpdate; with none it sends nothing
	 * and reports true. After a valid PUT reply the edited description becomes the cached one;
	 * otherwise the cache stays and false is returned.
	 */
	public Boolean updateApplication(ApplicationDescription update) {
		Boolean out = true;
		List<BasicNameValuePair> nameValuePairs = getApplicationDescription().getUpdate(update);
		if (nameValuePairs.size() != 0) {
			int applicationId = getApplicationDescription().getApplicationId();
			String endpoint = EDIT_APPLICATION.replace(ID, "" + applicationId) + getAccessToken();
			Response response = put(endpoint, nameValuePairs, Response.class);
			out = response.isValid();
			if (out) {
				setApplicationDescription(update);
			}
		}
		return out;
	}

	/**
	 * Same diff-and-PUT pattern as updateApplication for the business part; a valid reply stores
	 * the edited business in the cached description.
	 */
	public Boolean updateBusiness(Business business) {
		Boolean out = true;
		Business cache = getApplicationDescription().getBusiness();
		List<BasicNameValuePair> nameValuePairs = cache.getUpdate(business);
		if (nameValuePairs.size() != 0) {
			int businessId = getApplicationDescription().getBusinessId();
			String endpoint = EDIT_BUSINESS.replace(ID, "" + businessId) + getAccessToken();
			Response response = put(endpoint, nameValuePairs, Response.class);
			out = response.isValid();
			if (out) {
				getApplicationDescription().setBusiness(business);
			}
		}
		return out;
	}

	/**
	 * Sends the fields from weekday.getUpdate to the update-hours URL.
	 */
	public Response updateHours(Weekday weekday) {
		List<BasicNameValuePair> nameValuePairs = weekday.getUpdate();
		int businessId = getApplicationDescription().getBusinessId();
		String endpoint = EDIT_HOURS.replace(ID, "" + businessId) + getAccessToken();
		Response response = put(endpoint, nameValuePairs, Response.class);
		return response;
	}

	/**
	 * Marks one message as read with a PUT of read=true.
	 */
	public Response updateMessage(int id) {
		String endpoint = UPDATE_MESSAGES.replace(ID, "" + id) + getAccessToken();
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("read", "true"));
		Response response = put(endpoint, nameValuePairs, Response.class);
		return response;
	}
	
	/**
	 * Multipart counterpart of post, with the same credential handling, the same 2xx parsing with
	 * a {} fallback for an empty body, and the same raw-error capture for other statuses.
	 */
	private synchronized Response upload(String endpoint, MultipartEntity me, Class<?> responseDataType) {
		disableStrictMode();
		HttpPost httpPost = new HttpPost(endpoint);
		if (authenticated) {
			Credentials creds = new UsernamePasswordCredentials(email, password);
			AuthScope scope = new AuthScope(AuthScope.ANY_HOST, -1);
			CredentialsProvider provider = ((AbstractHttpClient) httpClient).getCredentialsProvider();
			provider.setCredentials(scope, creds);
		}
		httpPost.addHeader("Accept", "application/json");
		Response response = null;
		try {
			httpPost.setEntity(me);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int status = httpResponse.getStatusLine().getStatusCode();
			Log.d("argh", "Response "+status);
			HttpEntity entity = httpResponse.getEntity();
			if (null != entity) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
					if ((null != contentEncoding) && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						inputStream = new GZIPInputStream(inputStream);
					}
					if ((status < 200) || (status > 299)) {
						Log.w(TAG, httpResponse.getStatusLine() + " returned for " + endpoint);
					}
					if ((status >= 200) && (status <= 299)) {
						JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
						response = (Response) gson.fromJson(jsonReader, responseDataType);
						if (null == response) {
							// an empty body gives an empty instance of the type
							response = (Response) gson.fromJson("{}", responseDataType);
						}
						response.statusCode = status;
					} else {
						final char[] buffer = new char[1024];
						final StringBuilder out = new StringBuilder();
						final Reader in = new InputStreamReader(inputStream, "UTF-8");
						int rsz;
						do {
							rsz = in.read(buffer, 0, buffer.length);
							if (rsz > 0) {
								out.append(buffer, 0, rsz);
							}
						} while (rsz >= 0);
						response = new Response();
						response.statusCode = status;
						response.error = out.toString();
					}
				} finally {
					entity.consumeContent();
				}
				if (null != inputStream) {
					inputStream.close();
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
		} catch (IOException ioe) {
			Log.e(TAG, ioe.toString());
		}
		if (response == null) {
			response = new Response();
		}
		return response;
	}

	/**
	 * Uses the given URL as is and adds no token.
	 */
	@Deprecated
	public Coupon validateCoupon(String endpoint) {
		Coupon response = (Coupon) get(endpoint, Coupon.class);
		return response;
	}

	/**
	 * Requests a client-credentials OAuth token.
	 * @return the token as an "?access_token=" query string
     */
	private String getAccessToken(){
		// Each call posts the client id and secret from resources to ASSET_SERVER/oauth/token, so
		// every API method costs an extra request. If the call fails, or a non-2xx plain Response
		// fails the cast, the exception is caught and the bare ?access_token= prefix is returned.
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
		nameValuePairs.add(new BasicNameValuePair("client_id", resources.getString(R.string.OAUTH_CLIENT_ID)));
		nameValuePairs.add(new BasicNameValuePair("client_secret", resources.getString(R.string.OAUTH_CLIENT_SECRET)));

		String accessTokenString = "?access_token=";

		try{

			OAuthToken oAuthToken = (OAuthToken)post(ASSET_SERVER+OAUTH_URL, nameValuePairs, OAuthToken.class);

			accessTokenString+=oAuthToken.getAccessToken();

			Log.d(TAG, "oauth access token received");

		} catch (Exception e){

			Log.d(TAG,"Oauth Exception");
		}


		return accessTokenString;

	}

	/**
	 * Sets the default locale and resource configuration from the description's language code. If
	 * anything throws, such as a null description, it falls back to English and ignores a second
	 * failure.
	 */
	private void setAppLanguage(){
		try {
			Locale locale = new Locale(_applicationDescription.getLanguageCode());
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			Application.getStaticResources().updateConfiguration(config, Application.getStaticResources().getDisplayMetrics());
		} catch (Exception e){
			try {
				Locale locale = new Locale("en");
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				Application.getStaticResources().updateConfiguration(config, Application.getStaticResources().getDisplayMetrics());
			} catch (Exception e1){

			}
		}
	}

	/**
	 * Background wrapper for sendGCMRegsiterId with no result and an empty completion step.
	 */
	private class SendGCMRegisterIdTask extends AsyncTask<Void,Void,Void> {
		@Override
		protected Void doInBackground(Void... params) {
			sendGCMRegsiterId();
			return null;
		}

		@Override
		protected void onPostExecute(Void success) {

		}
	}

	private class StartExpressCheckoutTask extends AsyncTask<String, Void, Response> {
		ResponseConsumer consumer;
		Invoice invoice; 
		StartExpressCheckoutTask(ResponseConsumer consumer, Invoice invoice) {
			this.consumer = consumer;
			this.invoice = invoice; 
		}
		@Override
		protected Response doInBackground(String... params) {
			return ZensaTroClient.this.startExpressCheckout(invoice);
		}
		@Override
		protected void onPostExecute(Response response) {
			consumer.setResponse(response);
		}
	}
	
	public interface SpecialsConsumer {
		public void setSpecials( Special[] specials );
	}
	
	public interface SpecialConsumer {
		public void setSpecial( Special special );
	}

	private class SendMessageTask extends AsyncTask<String, Void, Response> {
		ResponseConsumer consumer;
		Message message;
		/**
		 * Stays -1 when no customer is given, which routes the message to the business.
		 */
		int recipient = -1;
		SendMessageTask(ResponseConsumer consumer, Message message) {
			this.consumer = consumer;
			this.message = message;
		}
		SendMessageTask(ResponseConsumer consumer, Message message, int customer) {
			this.consumer = consumer;
			this.message = message;
			this.recipient = customer;
		}
		@Override
		protected Response doInBackground(String... params) {
			Response response = null;
			// Example: recipient 12 or Integer.MIN_VALUE goes to sendMessageToCustomer, while the
			// default -1 goes to sendMessageToBusiness.
			if (recipient > -1 || recipient == Integer.MIN_VALUE) {
				Log.d("s", "Customer");
				response = ZensaTroClient.this.sendMessageToCustomer(message, recipient);
			} else {
				Log.d("s", "Business");
				response = ZensaTroClient.this.sendMessageToBusiness(message);
			}
			return response;
		}
		@Override
		protected void onPostExecute(Response response) {
			consumer.setResponse(response);
		}
	}

	public interface ResponsesConsumer {
		public void setResponses( Object[] response );
	}	
	
	/**
	 * Receives single results typed as Object: a Response, an Account, or the Boolean from the
	 * update tasks.
	 */
	public interface ResponseConsumer {
		public void setResponse( Object response );
	}

	private class RequestAppointmentTask extends AsyncTask<String, Void, Response> {
		ResponseConsumer consumer;
		int customerId;
		String type;
		String dateString;
		int serviceId;
		List<Service> services;
		String description;
		/**
		 * Set only by the services-and-description constructor; it picks which
		 * requestAlternateAppointment overload runs.
		 */
		boolean hasDescription = false;
		RequestAppointmentTask(ResponseConsumer consumer, 
							   int customerId, 
							   String type, 
							   String dateString, int serviceId) {
			this.consumer = consumer;
			this.customerId = customerId;
			this.type = type;
			this.dateString = dateString;
			this.serviceId = serviceId;
		}
		RequestAppointmentTask(ResponseConsumer consumer, 
				   			   int customerId, 
				   			   String type, 
				   			   String dateString,
				   			   List<Service> services,
				   			   String description) {				
			this.consumer = consumer;
			this.customerId = customerId;
			this.type = type;
			this.dateString = dateString;
			this.services = services;
			this.description = description;
			hasDescription = true;
		}
		@Override
		protected Response doInBackground(String... params) {
			if (hasDescription) {
				return ZensaTroClient.this.requestAlternateAppointment(customerId, type, dateString, services, description);				
			} else {
				return ZensaTroClient.this.requestAlternateAppointment(customerId, type, dateString, serviceId);
			}			
		}
		@Override
		protected void onPostExecute(Response response) {
			consumer.setResponse(response);
		}
	}

	private class MessageTask extends AsyncTask<String, Void, Message[]> {
		MessagesConsumer consumer;
		MessageTask(MessagesConsumer consumer) {
			this.consumer = consumer;
		}
		@Override
		protected Message[] doInBackground(String... params) {
			return ZensaTroClient.this.getMessages();
		}
		@Override
		protected void onPostExecute(Message[] response) {
			consumer.setMessages(response);
		}
	}

	public interface MessagesConsumer {
		public void setMessages( Message[] messages );
	}

	public interface MessageConsumer {
		public void setMessages( Message message );
	}
	
	public interface LaunchConsumer {
		public void launchComplete( ZensaTroClient client );
	}

	public interface InvoicesConsumer {
		public void setInvoices( Invoice[] invoices );
	}
	
	/**
	 * Unlike the other tasks it takes Void parameters, so requestHoursUpdate calls execute() with
	 * none.
	 */
	private class HoursUpdateTask extends AsyncTask<Void, Void, Response> {
		ResponseConsumer consumer;
		Weekday update;
		HoursUpdateTask(ResponseConsumer consumer, Weekday update) {
			this.consumer = consumer;
			this.update = update;
		}
		@Override
		protected Response doInBackground(Void... params) {
			return ZensaTroClient.this.updateHours(update);
		}
		@Override
		protected void onPostExecute(Response response) {
			consumer.setResponse(response);
		}
	}
	
	private class FinishExpressCheckoutTask extends AsyncTask<String, Void, Response> {
		ResponseConsumer consumer;
		Invoice invoice; 
		FinishExpressCheckoutTask(ResponseConsumer consumer, Invoice invoice) {
			this.consumer = consumer;
			this.invoice = invoice; 
		}
		@Override
		protected Response doInBackground(String... params) {
			return ZensaTroClient.this.finishExpressCheckout(invoice);
		}
		@Override
		protected void onPostExecute(Response response) {
			consumer.setResponse(response);
		}
	}
	
	private class FetchImageTask extends AsyncTask<String, Void, Bitmap> {
		BitmapConsumer consumer;
		String url;
		FetchImageTask(BitmapConsumer consumer, String url) {
			this.consumer = consumer;
			this.url = url;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			return ZensaTroClient.this.fetchImage(url);
		}
		@Override
		protected void onPostExecute(Bitmap response) {
			consumer.setBitmap(response);
		}
	}
	
	public interface BitmapConsumer {
		public void setBitmap( Bitmap bitmap );
	}
	
	/**
	 * Reached through requestBitmap and requestQRCode; delegates to fetchQRCode rather than
	 * fetchImage.
	 */
	private class FetchBitmapTask extends AsyncTask<String, Void, Bitmap> {
		BitmapConsumer consumer;
		String url;
		boolean neededToken;
		FetchBitmapTask(BitmapConsumer consumer, String url, boolean neededToken) {
			this.consumer = consumer;
			this.url = url;
			this.neededToken = neededToken;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			return ZensaTroClient.this.fetchQRCode(url, neededToken);
		}
		@Override
		protected void onPostExecute(Bitmap response) {
			consumer.setBitmap(response);
		}
	}
	
	private class DeleteMessageTask extends AsyncTask<String, Void, Response> {
		ResponseConsumer consumer;
		Message message;
		DeleteMessageTask(ResponseConsumer consumer, Message message) {
			this.consumer = consumer;
			this.message = message;
		}
		@Override
		protected Response doInBackground(String... params) {
			return ZensaTroClient.this.deleteMessage(message);
		}
		@Override
		protected void onPostExecute(Response response) {
			consumer.setResponse(response);
		}
	}
	
	private class CustomerInvoiceTask extends AsyncTask<String, Void, Invoice[]> {
		InvoicesConsumer consumer;
		CustomerInvoiceTask(InvoicesConsumer consumer) {
			this.consumer = consumer;
		}
		@Override
		protected Invoice[] doInBackground(String... params) {
			return ZensaTroClient.this.getCustomerInvoices();
		}
		@Override
		protected void onPostExecute(Invoice[] response) {
			consumer.setInvoices(response);
		}
	}
	
	private class CurrentSpecialTask extends AsyncTask<String, Void, Special> {
		SpecialConsumer consumer;
		CurrentSpecialTask(SpecialConsumer consumer) {
			this.consumer = consumer;
		}
		@Override
		protected Special doInBackground(String... params) {
			return ZensaTroClient.this.getCurrentSpecial();
		}
		@Override
		protected void onPostExecute(Special response) {
			consumer.setSpecial(response);
		}
	}
	
	private class CreateInvoiceTask extends AsyncTask<String, Void, Response> {
		ResponseConsumer consumer;
		Invoice invoice;
		CreateInvoiceTask(ResponseConsumer consumer, Invoice invoice){
			this.consumer = consumer;
			this.invoice = invoice;
		}
		@Override
		protected Response doInBackground(String... params){
			return ZensaTroClient.this.createInvoice(invoice);
		}
		@Override
		protected void onPostExecute(Response response){
			consumer.setResponse(response);
		}
	}
	
	private class CreateAccountTask extends AsyncTask<String, Void, Response> {
		ResponseConsumer consumer;
		String username;
		String password;
		String confirmation;
		CreateAccountTask(ResponseConsumer consumer, String username, String password, String confirmation) {
			this.consumer = consumer;
			this.username = username;
			this.password = password;
			this.confirmation = confirmation;
		}
		@Override
		protected Response doInBackground(String... params) {
			return ZensaTroClient.this.createAccount(username, password, confirmation);
		}
		@Override
		protected void onPostExecute(Response response) {
			consumer.setResponse(response);
		}
	}
	
	/**
	 * Reports the Boolean from updateBusiness through ResponseConsumer.setResponse, which accepts
	 * any Object.
	 */
	private class BusinessUpdateTask extends AsyncTask<String, Void, Boolean> {
		ResponseConsumer consumer;
		Business update;
		BusinessUpdateTask(ResponseConsumer consumer, Business update){
			this.consumer = consumer;
			this.update = update;
		}
		@Override
		protected Boolean doInBackground(String... params) {
			return ZensaTroClient.this.updateBusiness(update);
		}
		@Override
		protected void onPostExecute(Boolean success) {
			consumer.setResponse(success);
		}
	}
	
	private class BusinessSpecialsTask extends AsyncTask<String, Void, Special[]> {
		SpecialsConsumer consumer;
		BusinessSpecialsTask(SpecialsConsumer consumer) {
			this.consumer = consumer;
		}
		@Override
		protected Special[] doInBackground(String... params) {
			Log.d("aqw", "awk");
			return ZensaTroClient.this.getBusinessSpecials();
		}
		@Override
		protected void onPostExecute(Special[] response) {
			consumer.setSpecials(response);
		}
	}
	
	private class BusinessInvoiceTask extends AsyncTask<String, Void, Invoice[]> {
		InvoicesConsumer consumer;
		BusinessInvoiceTask(InvoicesConsumer consumer) {
			this.consumer = consumer;
		}
		@Override
		protected Invoice[] doInBackground(String... params) {
			return ZensaTroClient.this.getBusinessInvoices();
		}
		@Override
		protected void onPostExecute(Invoice[] response) {
			consumer.setInvoices(response);
		}
	}
	
	public interface AccountsConsumer {
		public void setAccounts( Account[] accounts );
	}	
	
	private class BusinessCustomerTask extends AsyncTask<String, Void, Account[]> {
		AccountsConsumer consumer;
		BusinessCustomerTask(AccountsConsumer consumer) {
			this.consumer = consumer;
		}
		@Override
		protected Account[] doInBackground(String... params) {
			return ZensaTroClient.this.getBusinessCustomers();
		}
		@Override
		protected void onPostExecute(Account[] response) {
			consumer.setAccounts(response);
		}
	}
	
	private class AvailableTimeTask extends AsyncTask<String, Void, String[]> {
		ResponsesConsumer consumer;
		int serviceId;
		String dateString;
		AvailableTimeTask(ResponsesConsumer consumer, int serviceId, String dateString) {
			this.consumer = consumer;
			this.serviceId = serviceId;
			this.dateString = dateString;
		}
		@Override
		protected String[] doInBackground(String... params) {
			return ZensaTroClient.this.getAvailableTimes(serviceId, dateString);
		}
		@Override
		protected void onPostExecute(String[] response) {
			consumer.setResponses(response);
		}
	}
	
	/**
	 * Hands the Account from authenticate to the consumer; a failed login yields an empty Account,
	 * not null.
	 */
	private class AuthenticateTask extends AsyncTask<String, Void, Account> {
		ResponseConsumer consumer;
		String username;
		String password;
		AuthenticateTask(ResponseConsumer consumer, String username, String password) {
			this.consumer = consumer;
			this.username = username;
			this.password = password;
		}
		@Override
		protected Account doInBackground(String... params) {
			return ZensaTroClient.this.authenticate(username, password);
		}
		@Override
		protected void onPostExecute(Account account) {
			consumer.setResponse(account);
		}
	}
	
	/**
	 * monthly is set only by the year-and-month constructor and selects the business listing over
	 * the customer's own appointments.
	 */
	private class AppointmentTask extends AsyncTask<String, Void, Appointment[]> {
		AppointmentsConsumer consumer;
		int year;
		int month;
		boolean monthly = false;
		AppointmentTask(AppointmentsConsumer consumer) {
			this.consumer = consumer;
		}
		AppointmentTask(AppointmentsConsumer consumer, int year, int month) {
			this.consumer = consumer;
			this.year = year;
			this.month = month;
			monthly = true;
		}
		@Override
		protected Appointment[] doInBackground(String... params) {
			if (monthly) {
				return ZensaTroClient.this.getBusinessAppointments(year, month);				
			} else {
				return ZensaTroClient.this.getCustomerAppointments();				
			}
		}
		@Override
		protected void onPostExecute(Appointment[] response) {
			consumer.setAppointments(response);
		}
	}
	
	public interface AppointmentsConsumer {
		public void setAppointments( Appointment[] appointments );
	}	
	
	private class ApplicationDescriptionUpdateTask extends AsyncTask<String, Void, Boolean> {
		ResponseConsumer consumer;
		ApplicationDescription update;
		ApplicationDescriptionUpdateTask(ResponseConsumer consumer, ApplicationDescription update) {
			this.consumer = consumer;
			this.update = update;
		}
		@Override
		protected Boolean doInBackground(String... params) {
			return ZensaTroClient.this.updateApplication(update);
		}
		@Override
		protected void onPostExecute(Boolean success) {
			consumer.setResponse(success);
		}
	}

	
}
