/*
 * Wraps a JSON-over-HTTP booking API behind one shared client, which getClient creates once and
 * which uses a static company id that every getClient call overwrites. fetchData authenticates
 * first, storing the session token, then loads locations, services and employees in that order,
 * stopping at the first invalid reply and caching the arrays for the id lookups. The availability,
 * appointment listing, creation and cancellation methods fill placeholders in URL templates and
 * pass the result to the synchronized get, post and delete helpers. Those helpers parse replies
 * with Gson and fall back to empty objects instead of throwing. The static launchers run the slow
 * calls on AsyncTasks and hand results to consumer callbacks, so getClient must have been called
 * before any of them.
 */
package com.valvador;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.zensatro.ZensaTroClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.valvador.data.Account;
import com.valvador.data.Appointment;
import com.valvador.data.AppointmentRequest;
import com.valvador.data.AppointmentResponse;
import com.valvador.data.Appointments;
import com.valvador.data.Availability;
import com.valvador.data.Employee;
import com.valvador.data.Employees;
import com.valvador.data.Location;
import com.valvador.data.Locations;
import com.valvador.data.Response;
import com.valvador.data.Service;
import com.valvador.data.Services;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ValvadorClient {
	/**
	 * Shared instance, created lazily by getClient and dereferenced by the static task launchers.
	 */
	private static ValvadorClient _client = null;
	/**
	 * Company id substituted into the URL templates; getClient overwrites it on every call, so the
	 * last value passed applies to all later requests.
	 */
	private static String companyId = "";
	public static int COMPANY_ID = 7057;
	
	/**
	 * Turns on logging of each GET URL and of POST parameter names, with their values masked.
	 */
	private static final boolean DEBUG = true;
	public static final String TAG = "ZensaTro.ValvadorClient";
	
	public static final String SERVER = "www.valvador.com";
	public static final String SERVER_TEST = "www.valvador.com";
	
	public static final String API = "/api/v2/";
	public static final String ENDPOINT = "https://" + SERVER + API;
	/**
	 * Placeholder replaced by the company id in the templates below; String.replace is
	 * case-sensitive, so the lowercase "company/" path segment is left alone. For example, id "42"
	 * turns COMPANY_LOCATIONS into ENDPOINT + "company/42/location/".
	 */
	public static final String COMPANY = "COMPANY";
	public static final String AUTHENTICATE = ENDPOINT + "account/authenticate";
	public static final String COMPANY_LOCATIONS = ENDPOINT + "company/" + COMPANY + "/location/";
	public static final String COMPANY_EMPLOYEES = ENDPOINT + "company/" + COMPANY + "/employee/";
	public static final String COMPANY_SERVICES = ENDPOINT + "company/" + COMPANY + "/service/";
	public static final String COMPANY_AVAILABILITY = ENDPOINT + "company/" + COMPANY + "/availability";
	/**
	 * Uses the longer placeholder COMPANYID, which callers replace as a whole token.
	 */
	public static final String APPOINTMENT = ENDPOINT + "company/COMPANYID/appointment";
	/**
	 * The uppercase APPOINTMENT token is replaced by an appointment id, so id 15 gives ENDPOINT +
	 * "appointment/15"; the lowercase "appointment/" segment is untouched.
	 */
	public static final String DELETE_APPOINTMENT = ENDPOINT + "appointment/APPOINTMENT";
	public static final String APPOINTMENT2 = ENDPOINT + "appointment";
	
	/**
	 * Parses year-month-day start dates in the deprecated availability path.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * One HTTP client serves every request; because get, post and delete synchronize on this
	 * instance, requests from one client run one at a time.
	 */
	final HttpClient httpClient = new DefaultHttpClient();
	final Gson gson = new GsonBuilder().create();

	/**
	 * Caches filled by the loaders that take a company id; each stays null until its first load,
	 * and the no-argument getters reload only while it is null.
	 */
	private Location[] locations;
	private Employee[] employees;
	private Service[] services;
	
	/**
	 * Replaced by authenticate; appended to the availability, deprecated listing and cancel URLs,
	 * while the newer listing and createAppointment read the token from Account.account instead.
	 */
	private String sessionToken = "MISSING_SESSION_TOKEN";
	
	/**
	 * Private, so instances come only from getClient.
	 */
	private ValvadorClient() {
	}

	//load the locations and cache them
	public Locations getLocations(String companyId) {		
		// The company id is concatenated as text, so a null id would appear in the URL as "null".
		String endpoint = COMPANY_LOCATIONS.replace(COMPANY, "" + companyId);

		Locations locations = new Locations();
		Location[] items = new Location[0];

		try {
			// get never throws; when it falls back to a plain Response, this cast throws
			// ClassCastException, which is caught here and leaves the empty Locations in place.
			locations = (Locations)get(endpoint,Locations.class);
			items = locations.getLocations();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, locations.getStatusDescription());

		// The cache is replaced on every call, including failed ones.
		this.locations = items;
		return locations;
	}
	/**
	 * Loads at most once while the cache is empty, using the company id from the latest getClient.
	 */
	public Location[] getLocations() {
		if (locations == null) {
			getLocations(companyId);
		}
		return locations;
	}
	/**
	 * Linear search of the cache by id; returns null when nothing matches. It does not load the
	 * cache, so a loader must run first.
	 */
	public Location getLocation(int id){
		Location theLocation=null;
		
		for (Location aLoc : this.locations)
		{
			if (aLoc.id == id)
			{
				theLocation = aLoc;
				break;
			}
		}
		return theLocation;
	}

	/**
	 * Same flow as the locations loader: a failed request or cast leaves the empty Services object
	 * and replaces the cache.
	 */
	public Services getServices(String companyId) {		
		String endpoint = COMPANY_SERVICES.replace(COMPANY, "" + companyId);
		Services services = new Services();
		Service[] items = new Service[0];

		try {
			services = (Services)get(endpoint,Services.class);
			items = services.getServices();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, services.getStatusDescription());

		this.services = items;
		return services;
	}
	/**
	 * Lazy load, as for locations.
	 */
	public Service[] getServices() {
		if (services == null) {
			getServices(companyId);
		}
		return services;
	}
	/**
	 * Searches the cached services only, and returns null when no service has the id.
	 */
	public Service getService(int id){
		Service theService=null;
		
		for (Service aSvc : this.services)
		{
			if (aSvc.id == id)
			{
				theService = aSvc;
				break;
			}
		}
		return theService;
	}
	
	/**
	 * Same flow as the other loaders, filling the employee cache.
	 */
	public Employees getEmployees(String companyId) {
		String endpoint = COMPANY_EMPLOYEES.replace(COMPANY, "" + companyId);
		Employees employees = new Employees();
		Employee[] items = new Employee[0];

		try {
			employees = (Employees)get(endpoint,Employees.class);
			items = employees.getEmployees();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, employees.getStatusDescription());
		
		this.employees = items;
		return employees;
	}
	/**
	 * Lazy load, as for locations.
	 */
	public Employee[] getEmployees() {
		if (employees == null) {
			getEmployees(companyId);
		}
		return employees;
	}
	/**
	 * Searches the cached employees only, and returns null when no employee has the id.
	 */
	public Employee getEmployee(int id){
		Employee theEmp=null;
		
		for (Employee aEmp : this.employees)
		{
			if (aEmp.id == id)
			{
				theEmp = aEmp;
				break;
			}
		}
		return theEmp;
	}

	/**
	 * These callbacks are invoked from onPostExecute, which AsyncTask runs on the main thread.
	 */
	public interface ResponseConsumer
	{
		void setResponse(Object response);
	}
	public interface AppointmentRequestConsumer
	{
		void setAppointmentRequests(AppointmentRequest[] requests);
	}
	public interface AppointmentResponseConsumer
	{
		void setAppointmentResponse(AppointmentResponse response);
	}
	
	/**
	 * Starts the load on a worker thread and returns the task, so the caller can cancel it or wait
	 * for it.
	 */
	public static AsyncTask<Void, Void, Response> fetchData(ResponseConsumer consumer) {
		FetchDataTask task = _client.new FetchDataTask(consumer);
		task.execute(new Void[0]);
		
		return task;
	}
	
	/**
	 * Runs on the calling thread; the task above uses it.
	 */
	public Response fetchData() {
		
		Response result = new Response();
		
		// Credentials come from ZensaTroClient; authenticate also stores the session token that
		// later requests use.
		String valvadorEmail = ZensaTroClient.getValvadorEmail();
		String valvadorToken = ZensaTroClient.getValvadorToken();

		Log.d(TAG, "fetchdata: email is " + valvadorEmail);
		
		Account theAccount = authenticate(valvadorEmail, valvadorToken);
		
		// result is replaced at each stage. If services come back invalid, the caller receives
		// that Services object and employees are not requested, so their cache keeps its previous
		// contents.
		result = theAccount;
		
		//return the first error response, or get all data by default
		if (theAccount.isValid()) {
			Log.d(TAG, "authorization OK");
			
			Locations locations = getLocations(companyId);
			result = locations;

			if (locations.isValid()) {
				Services services = getServices(companyId);
				result = services;

				if (services.isValid()) {
					Employees employees = getEmployees(companyId);
					result = employees;
				}
			}
		}
		else
		{
			Log.d(TAG, "authorization failed.");
		}
			
		return result;
	}


	public static AsyncTask<Void, Void, Object[]> requestAvailable(
			AppointmentRequestConsumer consumer, 
			int locationID, 
			int serviceID, 
			int employeeID, 
			String startDate)
	{
		RequestAvailableTask task = _client.new RequestAvailableTask(consumer, 
				locationID, serviceID, employeeID, startDate);
		task.execute(new Void[0]);
		
		return task;
	}
	
	/**
	 * Turns each time slot returned by the availability call into a prefilled AppointmentRequest;
	 * with no slots the array is empty.
	 */
	public AppointmentRequest[] requestAvailable (
			int locationID, 
			int serviceID, 
			int employeeID, 
			String startDate) {
		
		ArrayList<AppointmentRequest> result = new ArrayList<AppointmentRequest>(); 

		// Uses the static company id and the token stored by authenticate, so authenticate should
		// run first.
		Availability availability = getAvailability(companyId, locationID, serviceID, employeeID, startDate);
		
		String[] slots = availability.getSlots();
		
		for (String slot : slots) {
			AppointmentRequest request = new AppointmentRequest();
			request.location_id = locationID;
			request.service_id = serviceID;
			request.employee_id = employeeID;			
			request.start_date = slot;
			// The display label is derived from the slot string by Availability.
			request.setLabel(Availability.getLabel(slot));
			
			result.add(request);			
		}

		return result.toArray(new AppointmentRequest[result.size()]);
	}
	
	/**
	 * Builds requests for one day by combining availability with the appointments already booked.
	 */
	@Deprecated
	public AppointmentRequest[] _requestAvailable (
			int locationID, 
			int serviceID, 
			int employeeID, 
			String startDate) {

		Availability availability = getAvailability(companyId, locationID, serviceID, employeeID, startDate);
		Appointments appointments = getAppointments(locationID, employeeID, startDate, startDate);

		// If startDate does not parse, requestDate stays at the current time.
		Date requestDate = new Date();
		try {
			requestDate = dateFormat.parse(startDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		availability.getBoxesForDate(requestDate);
		// Looks only in the service cache, so it returns null when services were never loaded.
		Service theService = getService(serviceID);
		
		return appointments.getAvailableRequests(availability, theService, requestDate);
	}

	/**
	 * Appends the query values without encoding; the t and return parameters are fixed for every
	 * call.
	 */
	public Availability getAvailability(String companyId, int locationID, int serviceID, int employeeID, String startDate) {		
		String endpoint = COMPANY_AVAILABILITY.replace(COMPANY, "" + companyId);
		endpoint += "?location_id=" + locationID
				 + "&service_id=" + serviceID
				 + "&employee_id=" + employeeID
				 + "&start_date=" + startDate
				 + "&t=daily"
				 + "&return=times"
				 + "&session_token=" + sessionToken;
		
		// Kept when the request or the cast fails, so callers always get a non-null Availability.
		Availability availability = new Availability();

		try {
			availability = (Availability)get(endpoint, Availability.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, availability.getStatusDescription());

		return availability;
	}
	
	/**
	 * Convenience overload that uses the static company id.
	 */
	public Availability getAvailability(int locationID, int serviceID, int employeeID, String startDate) {		
		return getAvailability(ValvadorClient.companyId, locationID, serviceID, employeeID, startDate);
	}
	
	public Appointments getAppointments(int locationID, int employeeID, String startDate, String endDate) {		
				// Takes the company id from ZensaTroClient's application description rather than
				// from the static field.
				String endpoint = ValvadorClient.APPOINTMENT.replace("COMPANYID", ZensaTroClient._applicationDescription.getValvadorCompanyId());
					// Every parameter begins with "&", and a zero id or an empty date is left out.
					// For example, location 3, employee 0 and empty dates give
					// "appointment?&location_id=3" followed by the client parameters. startDate
					// and endDate must not be null, since equals is called on them.
					endpoint += "?";
				
				if (locationID!=0) {
					//append location id
					endpoint += "&location_id="+locationID;
				}

				if (employeeID!=0) {
					//append employee id
					endpoint += "&employee_id="+employeeID;
				}
				if (!startDate.equals("")) {
					//append start date
					endpoint += "&start_date="+startDate;
				}
				if (!endDate.equals("")) {
					//append end date
					endpoint += "&end_date="+endDate;
				}
				// If the token lookup throws after the email was added, the email stays in the URL
				// and the token is left out.
				try
				{
					endpoint += "&client_email=" + ZensaTroClient.getUserEmail();
					endpoint += "&session_token=" + Account.account.getSessionToken();
				}
				catch (Exception e)
				{
					//go as a guest
				}
				Log.d("roar", "roar "+endpoint);


				Appointments appointments = new Appointments();

				try {
					appointments = (Appointments)get(endpoint, Appointments.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Log.d(TAG, appointments.getStatusDescription());

				return appointments;
	}
	
	/**
	 * Always sends all four parameters, using the static company id and the stored session token.
	 */
	@Deprecated
	public Appointments getAppointments(int locationID, String startDate, String endDate) {		
		String endpoint = ValvadorClient.APPOINTMENT.replace("COMPANYID", companyId);
			endpoint += "?location_id=" + locationID
					 + "&start_date=" + startDate
					 + "&end_date=" + endDate
					 + "&session_token=" + sessionToken;	
		
			Appointments appointments = new Appointments();

		try {
			appointments = (Appointments)get(endpoint, Appointments.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, appointments.getStatusDescription());

		return appointments;
	}
	
	/**
	 * Creates the appointment on a worker thread and returns the task.
	 */
	public static AsyncTask<Void, Void, AppointmentResponse> requestAppointment(AppointmentResponseConsumer consumer, AppointmentRequest request){
		RequestAppointmentTask task = _client.new RequestAppointmentTask(consumer, request);
		task.execute(new Void[0]);
		
		return task;
	}
	
	public AppointmentResponse createAppointment(AppointmentRequest request) {		
		
		// Add your data
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
		
		// Gson serializes the whole request into JSON, which is sent as the single form field
		// "data".
		String json = gson.toJson(request);
	        nameValuePairs.add(new BasicNameValuePair("data", json));
	        Log.d("yolo", "yolo "+json);
        
		AppointmentResponse response = new AppointmentResponse();

		try {
			
			// Uses the token held by Account.account. COMPANYID is replaced after the token is
			// appended, and any exception along the way leaves the empty response.
			String valvadorApiUrl = APPOINTMENT +"?session_token=" + Account.account.getSessionToken();
		
			Log.d("mesh", "mesh "+valvadorApiUrl); //======this is the debugging of the aPI URL
            
			// post can return a plain Response; the cast then throws, and the catch below returns
			// the empty AppointmentResponse.
			response = (AppointmentResponse)post(valvadorApiUrl.replace("COMPANYID", ""+ZensaTroClient.getValvadorCompanyId()), nameValuePairs, AppointmentResponse.class);

			Log.d("asdwq", response.toJson() +" hohoho");
		} catch (Exception e) {
			Log.d("reason","mali");
			e.printStackTrace();
		}
		
		Log.d(TAG, response.getStatusDescription());

		return response;
	}
	
	public AppointmentResponse cancelAppointment(Appointment appointment) {		
		// Uses the token stored by authenticate.
		String endpoint = DELETE_APPOINTMENT.replace("APPOINTMENT", "" + appointment.id);
			endpoint += "?session_token=" + sessionToken;	

		AppointmentResponse response = new AppointmentResponse();

		try {
			response = (AppointmentResponse)delete(endpoint, AppointmentResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, response.getStatusDescription());

		return response;
	}

	/**
	 * Overwrites the company id even when the instance already exists, so all callers share the
	 * latest value.
	 */
	public static synchronized ValvadorClient getClient(String company) {
		companyId = company;
		if( _client == null ) {
			Log.d(TAG, "creating ZensaTroClient");
			_client = new ValvadorClient();
		}
		Log.d(TAG, "returning ZensaTroClient");
		return _client;
	}
	
	/**
	 * Sends the email and token as form fields.
	 */
	public Account authenticate(String email, String token) {
		
		// Add your data
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("email", email));
	        nameValuePairs.add(new BasicNameValuePair("token", token));
	        
		Account account = new Account();
		
		try {
			account = (Account)post(AUTHENTICATE, nameValuePairs, Account.class);
			// Runs only when the parsed reply is an Account, so a failed cast leaves the previous
			// token unchanged.
			sessionToken = account.getSessionToken();
			Log.d("roar", "masahe");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, account.getStatusDescription());

		return account;
	}
	
	/**
	 * Sends a GET that asks for JSON and parses the body only on status 200. Any failure aborts
	 * the request and is logged instead of thrown.
	 */
	private synchronized Object get(String endpoint, Class<?> dataType) {
		if (DEBUG) Log.d(TAG, "wget " + endpoint);

		HttpGet httpGet = new HttpGet(endpoint);
		// correct way to request json
		httpGet.addHeader("Accept", "application/json");
		
		Object result = null;
		InputStream inputStream = null;

		try {
			HttpResponse response = httpClient.execute(httpGet);
			int status = response.getStatusLine().getStatusCode();
			
			// A non-200 status is not parsed, so the empty-instance fallback below answers it.
			if( status != HttpStatus.SC_OK ) {
				// handle error
				Log.w(TAG, "Error " + status + " while retrieving response from " + httpGet.getURI());
			}
			
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				
				try {
					inputStream = entity.getContent();
					BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

					JsonReader reader = new JsonReader(new InputStreamReader(bufferedInputStream, "UTF-8"));
					if (status == HttpStatus.SC_OK) {
						result = gson.fromJson(reader, dataType);
					}
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					// Consuming the entity frees the connection, so the shared client can run the
					// next request.
					entity.consumeContent();
				}
			}
		} catch (IOException e) {
			// Aborting releases the connection after a failed request.
			httpGet.abort();
			Log.w(TAG, "I/O error while retrieving data from " + httpGet.getURI(), e);
		} catch (IllegalStateException e) {
			httpGet.abort();
			Log.w(TAG, "Incorrect URL: " + httpGet.getURI());
		} catch (Exception e) { 
			httpGet.abort();
			Log.w(TAG, "Error while retrieving data from " + httpGet.getURI(), e);
		} finally { 
			// If close input stream
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.w(TAG, "exception closing inputstream : " + e);
				}
			}
		}
		
		// An unreadable, empty or non-200 reply still yields an empty instance of the requested
		// type, which needs a no-argument constructor; if that construction fails, a plain Response
		// is returned instead.
		if (result == null) {
			try {
				result = dataType.newInstance();
			} catch (Exception e) {
				result = new Response();
			}
		}
		
		return result;
	}
	
	/**
	 * Sends the pairs as a UTF-8 form body and, unlike get, parses the reply whatever its status.
	 * A Gson parse error is not caught here and reaches the caller, and both callers catch
	 * Exception.
	 */
	private synchronized Response post(String endpoint, List<BasicNameValuePair> nameValuePairs, Class<?> dataType) {
	
		HttpPost httpPost = new HttpPost(endpoint);
		httpPost.addHeader("Accept", "application/json");
		Response result = null;

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			// debug, parameter values are masked
			if (DEBUG) {
				// Marks whether a pair has been written, so "&" goes before every pair after the
				// first; email and token log as "email=***&token=***".
				boolean firstParam = false;
				
				StringBuilder data = new StringBuilder();
				for (BasicNameValuePair nvp : nameValuePairs ) {
					if (firstParam) { data.append("&"); }

					data.append(Uri.encode(nvp.getName()));
					data.append("=");
					data.append("***");
					
					firstParam = true;
				}
				Log.d(TAG, "wget --post-data '" + data + "' " + endpoint);
			}
			
			HttpResponse response = httpClient.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();
			Log.d("status", "status "+status);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				
				InputStream inputStream = null;
				
				try {
					inputStream = entity.getContent();
					
					// log return message/status
					Log.w(TAG, response.getStatusLine() + " returned for " + endpoint);
					
					JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
					// The cast needs dataType to be a Response subtype. A reply that parses to
					// null gives the plain Response below.
					result = (Response)gson.fromJson(reader, dataType);
				} finally {
					entity.consumeContent();
				}

				// Closes the stream only on the normal path, after the entity is consumed.
				if (inputStream != null) {
					inputStream.close();
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			httpPost.abort();
			Log.e(TAG, e.toString());
		}
		

		if (result == null) {
			result = new Response();
		}
		
		return result;
	}
	
	/**
	 * Sends a DELETE and parses the body only for 2xx statuses; any other status gives a plain
	 * Response.
	 */
	private synchronized Response delete(String endpoint, Class<?> dataType) {	
		HttpDelete httpDelete = new HttpDelete(endpoint);//DELETE --cancel appointment
		httpDelete.addHeader("Accept", "application/json");
		Response result = null;
		
		try {
			Log.d(TAG, "delete:" + endpoint);

			HttpResponse response = httpClient.execute(httpDelete);
			int status = response.getStatusLine().getStatusCode();			

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				
				InputStream inputStream = null;
				
				try {
					inputStream = entity.getContent();
					if (status < HttpStatus.SC_OK || status > 299) {
						// log return message/status
						Log.w(TAG, response.getStatusLine() + " returned for " + endpoint);
					}
					
					if (status >= HttpStatus.SC_OK && status <= 299) {
						JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
						result = (Response)gson.fromJson(reader, dataType);
					} else {
						// drain the error body
						char[] buf = new char[1024];
						int n;
						StringBuilder json = new StringBuilder();
						InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
						
						do {
							n = reader.read(buf, 0, buf.length);
							if (n > 0) {
								json.append(buf, 0, n);
							}
						} while ( n >= 0 );
						
						result = new Response();
					}
				} finally {
					entity.consumeContent();
				}

				if (inputStream != null) {
					inputStream.close();
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		
		if (result == null) {
			result = new Response();
		}
		
		return result;
	}
	
	/**
	 * doInBackground runs fetchData on a worker thread, and onPostExecute passes the result to the
	 * consumer on the main thread.
	 */
	private class FetchDataTask extends AsyncTask<Void, Void, Response> {
		ResponseConsumer consumer;
		FetchDataTask(ResponseConsumer consumer) {
			this.consumer = consumer;
		}

		@Override
		protected Response doInBackground(Void... params) {
			return fetchData();
		}
		
		protected void onPostExecute(Response result) {
			consumer.setResponse(result);
		}
	}
	
	/**
	 * Holds the query parameters until the worker thread runs; the result is typed Object[] to fit
	 * the AsyncTask signature.
	 */
	private class RequestAvailableTask extends AsyncTask<Void, Void, Object[]> {
		AppointmentRequestConsumer consumer;
		int locationID, serviceID, employeeID;
		String dateString;
		
		RequestAvailableTask(AppointmentRequestConsumer consumer, int locationID, int serviceID, int employeeID, String dateString) {
			this.consumer = consumer;
			this.locationID = locationID;
			this.employeeID = employeeID;
			this.serviceID = serviceID;
			this.dateString = dateString;
		}

		@Override
		protected Object[] doInBackground(Void... params) {
			return requestAvailable(locationID, serviceID, employeeID, dateString);
		}
		
		protected void onPostExecute(Object[] result) {
			// The cast holds because doInBackground returns the AppointmentRequest[] built by
			// requestAvailable.
			consumer.setAppointmentRequests((AppointmentRequest[])result);
		}
	}
	
	/**
	 * Creates the appointment on a worker thread and passes the response to the consumer on the
	 * main thread.
	 */
	private class RequestAppointmentTask extends AsyncTask<Void, Void, AppointmentResponse> {
		AppointmentResponseConsumer consumer;
		AppointmentRequest request;
		
		RequestAppointmentTask(AppointmentResponseConsumer consumer, AppointmentRequest request) {
			this.consumer = consumer;
			this.request = request;
		}

		@Override
		protected AppointmentResponse doInBackground(Void... params) {
			return createAppointment(request);
		}
		
		protected void onPostExecute(AppointmentResponse result) {
			consumer.setAppointmentResponse(result);
		}
	}
	
}
