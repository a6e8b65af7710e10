/*
 * Lets a user book a Valvador appointment from a tab screen. onResume creates the client once and
 * asks it for locations, services and employees, and setResponse fills the three spinners. Each
 * spinner change or date pick runs fetchTimes, which builds a key from the date and the three
 * selections and requests free slots only when that key changed. setAppointmentRequests shows the
 * slots as buttons in a grid, where tapping one stores it and enables the action-bar button;
 * requestAppointment then sends that slot, and the outcome arrives in setAppointmentResponse. A
 * ViewFlipper switches between this form and a month view of booked appointments.
 */
package com.zensatro;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zensatro.widget.ActionBar;
import com.zensatro.widget.BubbleView;
import com.flurry.android.FlurryAgent;
import com.valvador.ValvadorClient;
import com.valvador.data.Appointment;
import com.valvador.data.AppointmentRequest;
import com.valvador.data.AppointmentResponse;
import com.valvador.data.Employee;
import com.valvador.data.Location;
import com.valvador.data.Response;
import com.valvador.data.Service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Screen for booking through Valvador: pick location, service, employee and date, then a free time
 * slot. Server replies arrive through the consumer callbacks below.
 */
public class CreateValvadorAppointmentActivity extends AbstractLoginActivity implements 
DatePickerDialog.OnDateSetListener, 
DialogInterface.OnDismissListener, 
ValvadorClient.ResponseConsumer, 
ValvadorClient.AppointmentRequestConsumer,
ValvadorClient.AppointmentResponseConsumer {

	private static final boolean DEBUG = true;
	private static final String TAG = "ZensaTro.CreateValvadorAppointmentActivity";

	/**
	 * Formats the chosen day for the date button's text as the full month name, the day and a
	 * four-digit year.
	 */
	final static SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM d, yyyy");
	final static DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT); 

	/**
	 * Id passed to showDialog by the date button and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 0;

	Button dateButton;
	Button selectedTimeButton;
	/**
	 * Selected date parts: year is the full year, month is zero-based as in Date.getMonth and
	 * DatePicker, and day is the day of the month.
	 */
	private int year;
	private int month;
	private int day;


	TimeStringAdapter timeStringAdapter;
	GridView gridView;

	ImageButton flipper;
	ImageButton valvadorButton;

	View valvadorCredit;
	View schedulePrompt;
	View serviceLabel;
	Spinner serviceSpinner;
	View locationlabel;
	Spinner locationSpinner;
	View employeeLabel;
	Spinner employeeSpinner;
	ActionBar actionBar;
	Button loginButton;
	BubbleView bubbleView;
	BubbleView loginBubbleView;
	View progressBar;
	ViewFlipper viewFlipper;
	
	AppointmentMonthView appointMonthView;

	Service[] services;
	Location[] locations;
	/**
	 * Static so that searchEmployee can look up employees without an instance; setResponse fills
	 * it and replaces it on each later reply.
	 */
	private static Employee[] employees;

	ValvadorClient client;

	Service selectedService;
	Location selectedLocation;
	Employee selectedEmployee;

	Date appointmentDate = null;
	LayoutInflater inflater;
	/**
	 * Set once the booked appointments have been copied into the month view, so onResume copies
	 * them only on the first authenticated resume.
	 */
	private boolean populated;

	/**
	 * Key of the selection last seen by fetchTimes; empty until its first call.
	 */
	private String lastDataChecked = "";


	/**
	 * Reused to set the time grid's height in setAppointmentRequests, with the width filling the
	 * parent.
	 */
	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * Scans the static employees array in order and returns the first employee with this id, or
	 * null when none matches.
	 */
	public static Employee searchEmployee(int id){
		for(Employee e: employees){
			if(e.id == id){
				return e;
			}

		}
		return null;
	}

	/**
	 * Toggles the flipper between child 0, the booking form, and child 1, the month view; the View
	 * argument lets it serve as a click handler.
	 */
	public void change(View v){
		if(viewFlipper.getDisplayedChild() == 0){
			viewFlipper.setDisplayedChild(1);

		}else{
			viewFlipper.setDisplayedChild(0);
		}

	}

	/**
	 * Builds a yyyy-MM-dd string from year, month and day, adds the three selected ids and
	 * compares the result with the last key. The first call only records the key. Later calls with
	 * a changed key show the progress bar and request free slots, whose list comes back through
	 * setAppointmentRequests. An unchanged key sends nothing.
	 */
	public void fetchTimes(){
		//Check if parameters are the same.

		String date = year+"";
		// month is zero-based, so values below 9 stand for months one to nine and need a leading
		// zero: month 8 gives -09, month 9 gives -10.
		if(month < 9){
			date = date+"-0"+(month+1);
		}else{
			date = date+"-"+(month+1);
		}
		if(day < 10){
			date = date+"-0"+day;
		}else{
			date = date+"-"+day;
		}


		// The date, then the location, employee and service ids joined by colons. It reads all
		// three selections, so they must be set before this runs.
		String dataChecked = date+":"+selectedLocation.id+":"+selectedEmployee.id+":"+selectedService.id;
		if(DEBUG)Log.d(TAG,"dataChecked:"+dataChecked);

		if(!lastDataChecked.equals(dataChecked)){
			if(lastDataChecked.length() == 0){
				lastDataChecked = dataChecked;
			}else{            

				progressBar.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				ValvadorClient.requestAvailable(this,selectedLocation.id,selectedService.id, selectedEmployee.id,date);
				lastDataChecked = dataChecked;
			}
		}

	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Child 0 is the scrolling form and child 1 the month view, the order that change relies
		// on.
		viewFlipper = new ViewFlipper(this);
		
		setContentView(viewFlipper);

		inflater = getLayoutInflater();
		ScrollView content = (ScrollView) inflater.inflate(R.layout.valvador_appointment, null);
		populated = false;
		viewFlipper.addView(content);
		appointMonthView =  new AppointmentMonthView(this);
		viewFlipper.addView(appointMonthView);

		// The parent must be the app's TabActivity, which owns the shared action bar and the two
		// bubbles used here.
		TabActivity parentActivity = (TabActivity) getParent();
		actionBar = parentActivity.getTabActionBar();

		if(DEBUG)Log.d(TAG,"actionBar: "+actionBar);

		// flipper, valvadorButton and loginButton are inflated with no parent; onResume places
		// them in the shared action bar.
		flipper = (ImageButton) inflater.inflate(R.layout.appointment_button, null);
		
		serviceSpinner = (Spinner) content.findViewById(R.id.service_spinner);
		locationSpinner = (Spinner) content.findViewById(R.id.location_spinner);
		employeeSpinner = (Spinner) content.findViewById(R.id.employee_spinner);

		LayoutInflater infalater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		valvadorButton = (ImageButton) infalater.inflate(R.layout.valvador_button, null);
		// Booking stays disabled and half transparent (alpha 128 of 255) until a time slot is
		// tapped.
		valvadorButton.setEnabled(false);
		valvadorButton.setAlpha(128);

		loginButton = (Button) infalater.inflate(R.layout.login_button, null);

		// The slot grid stays hidden and disabled until setAppointmentRequests has slots to show.
		gridView = (GridView) content.findViewById(R.id.time_grid);
		gridView.setEnabled(false);
		gridView.setVisibility(View.GONE);
		timeStringAdapter = new TimeStringAdapter();
		gridView.setAdapter(timeStringAdapter);

		schedulePrompt = content.findViewById(R.id.schedule_prompt);
		valvadorCredit = content.findViewById(R.id.valvador_credit);

		progressBar = content.findViewById(R.id.spinner);
		// Stays visible until setResponse handles the first server reply.
		progressBar.setVisibility(View.VISIBLE);

		// Date.getYear counts from 1900 and getMonth from zero, which matches the fields that
		// fetchTimes and the date dialog use.
		if (appointmentDate == null) { // default to today
			appointmentDate = new Date();
			year = appointmentDate.getYear()+1900;
			month = appointmentDate.getMonth();
			day = appointmentDate.getDate();
		}

		loginBubbleView = parentActivity.getLoginBubble();
		bubbleView = parentActivity.getBubble();

	}

	/**
	 * Only DATE_DIALOG_ID builds a dialog. It opens on the stored year, month and day, and this
	 * activity receives both the chosen date and the dismissal. Any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case DATE_DIALOG_ID:
			d = new DatePickerDialog(this, this, year, month, day);

			d.setOnDismissListener(this);
		}
		return d;
	}

	// the callback received when the user "sets" the date in the dialog
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		// Clears the pressed look that the date button's click handler set.
		dateButton.setSelected(false);
		if(DEBUG)Log.d(TAG,"onDateSet: "+year+"-"+monthOfYear+"-"+dayOfMonth);
		this.year = year;
		month = monthOfYear;
		day = dayOfMonth;


		// Date.setYear takes years since 1900, so the full year is turned back into that offset.
		// The day is first set to the 1st, so that a day past the end of the new month (the 31st
		// before February) cannot roll the date into the following month.
		appointmentDate.setDate(1);
		appointmentDate.setYear(this.year-1900);
		appointmentDate.setMonth(month);
		appointmentDate.setDate(day);

		dateButton.setText(dateFormatter.format(appointmentDate));

		// Requests new slots only if the new date changed the selection key.
		fetchTimes();
	}

	/**
	 * Clears the pressed look when the dialog closes without a date being set.
	 */
	public void onDismiss(DialogInterface dialog){
		dateButton.setSelected(false);
	}

	@Override
	public void onPause(){
		super.onPause();
		// Removes what onResume added, so the shared action bar does not keep this tab's buttons
		// while another tab shows.
		actionBar.removeView(valvadorButton);
		actionBar.removeView(loginButton);
		actionBar.removeView(flipper);
		bubbleView.hide();
		loginBubbleView.hide();
	}

	@Override
	public void onResume(){
		super.onResume();
		TabActivity.CURRENT_TAB = "appointments";
		// Starts from an empty shared action bar, since other tabs add their own views.
		actionBar.removeAllViews();
		// The client is created and the first data fetch issued once per instance; the reply lands
		// in setResponse.
		if(client == null){
			String companyId = ZensaTroClient.getValvadorCompanyId();
			Log.d("asdw","compaas"+companyId);
			client = ValvadorClient.getClient(companyId);
			ValvadorClient.fetchData(this);
		}

		// if user is not authenticated, show the login button
		if (!ZensaTroClient.isAuthenticated()) {
			actionBar.addView(loginButton);
			loginBubbleView.setText(R.string.please_login_to_make_appointments);
			loginBubbleView.show();
		} else {
			loginBubbleView.hide();

			// Copies the user's booked appointments into the month view's static list; populated
			// becomes true here, so this runs once.
			if (!populated){
				AppointmentMonthView.valvadorAppointments = client.getAppointments(0,0,"","").getAppointments();
				populated = (populated)?false:true;
			} 

			actionBar.addView(valvadorButton);
			actionBar.addView(flipper);
			// dateButton is found in onStart, which runs before onResume.
			dateButton.setText(dateFormatter.format(appointmentDate));
			FlurryAgent.logEvent("Valvador Appointment Schedule");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if(DEBUG)Log.d(TAG,"CreateValvadorAppointmentActivity onStart");

		// Looked up on each start, with the click listener attached again.
		dateButton = (Button) findViewById(R.id.date_button);
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
				dateButton.setSelected(true);
			}
		});
		// Each analytics session opened here is closed in onStop.
		FlurryAgent.onStartSession(getApplicationContext(), ZensaTroClient.FLURRY_ID);

	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(getApplicationContext());

	}

	/**
	 * Does nothing until a slot is chosen. The selected button's tag is the AppointmentRequest
	 * bound in TimeStringAdapter.getView. It is filled with the user's name and email and the
	 * current selections, then sent, and the reply arrives in setAppointmentResponse.
	 */
	public void requestAppointment(View v) {
		if(DEBUG){
			Log.d(TAG,"scheduleAppointment");
		}
		if (selectedTimeButton != null) {
			AppointmentRequest appointmentRequest = (AppointmentRequest) selectedTimeButton.getTag();
			if(DEBUG)Log.d(TAG,"creating appointment"+appointmentRequest.start_date);
			appointmentRequest.client_name = ZensaTroClient.getUserName();
			appointmentRequest.client_email = ZensaTroClient.getUserEmail();
			appointmentRequest.location_id = selectedLocation.id;
			// With no employee chosen, employee_id keeps whatever value the slot request carried.
			if(selectedEmployee != Employee.NO_EMPLOYEE){
				appointmentRequest.employee_id = selectedEmployee.id;
			}
			appointmentRequest.service_id = selectedService.id;
			appointmentRequest.note = "This is a test.";
			progressBar.setVisibility(View.VISIBLE);
			ValvadorClient.requestAppointment(this, appointmentRequest);
		}

	}

	/**
	 * Feeds the slot grid from the request array last passed to setAppointmentRequests.
	 */
	private class TimeStringAdapter extends BaseAdapter {

		public AppointmentRequest[] requests = new AppointmentRequest[0];

		public int getCount() {
			return requests == null ?0: requests.length;
		}

		public Object getItem(int position) {
			if(position >= 0 && position <requests.length){
				return requests[position];
			}
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Recycled views keep the click listener from their first inflation and only get a new tag
		 * and label. A tap deselects the previous slot button, selects this one and enables
		 * booking.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(CreateValvadorAppointmentActivity.this)
						.inflate(R.layout.time_button, null);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (selectedTimeButton != null) {
							selectedTimeButton.setSelected(false);								
						}							
						selectedTimeButton = (Button) v;	
						selectedTimeButton.setSelected(true);
						valvadorButton.setEnabled(true);
						valvadorButton.setAlpha(255);
					}
				});
			}
			AppointmentRequest request = requests[position];
			// The tag links the button to its request so requestAppointment can read it back.
			view.setTag(request);
			((Button) view).setText(request.getLabel());
			return view;
		}


	}


	@Override
	public void doAfterRefresh(Object o) {
		
		
	}


	/**
	 * Handles the reply to the slot request sent by fetchTimes.
	 */
	@Override
	public void setAppointmentRequests(AppointmentRequest[] requests) {
		progressBar.setVisibility(View.GONE);

		if(requests.length > 0){
			gridView.setVisibility(View.VISIBLE);
			schedulePrompt.setVisibility(View.GONE);
			// Three slots per row at 75 pixels a row, plus one row: 7 slots give (7/3 + 1) * 75 =
			// (2 + 1) * 75 = 225.
			layoutParams.height = ((requests.length/3)+1)*75;
			gridView.setLayoutParams(layoutParams);

			if(DEBUG)Log.d(TAG,requests.length+" slots found");
			for(AppointmentRequest appointmentRequest: requests){
				if(DEBUG)Log.d(TAG,appointmentRequest.toString());
			}

		}else{
			gridView.setVisibility(View.GONE);
			schedulePrompt.setVisibility(View.VISIBLE);
			Toast.makeText(this, R.string.no_times_available, Toast.LENGTH_SHORT).show();
		}

		// A new slot list can rebind the old buttons, so the previous selection is dropped and
		// deselected, and booking is disabled again.
		timeStringAdapter.requests = requests;
		timeStringAdapter.notifyDataSetChanged();
		if (selectedTimeButton != null) {
			selectedTimeButton.setSelected(false);
		}
		selectedTimeButton = null;
		valvadorButton.setEnabled(false);
		valvadorButton.setAlpha(128);
		gridView.requestLayout();
	}

	/**
	 * On success the slot grid is replaced by the prompt, the new appointment goes into the month
	 * view and booking is disabled again. On failure the grid and the selection stay, so another
	 * slot can be picked.
	 */
	@Override
	public void setAppointmentResponse(AppointmentResponse appointmentResponse) {
		progressBar.setVisibility(View.GONE);
		if (DEBUG) Log.d(TAG, appointmentResponse.toJson());

		if(appointmentResponse.isValid()){
			gridView.setVisibility(View.GONE);
			schedulePrompt.setVisibility(View.VISIBLE);
			
			Appointment appointment =  appointmentResponse.getAppointment();
			Log.d("roar","Appointment Calendar "+appointment.end_date);
			
			AppointmentMonthView.addAppointment(appointment);
			valvadorButton.setEnabled(false);
			valvadorButton.setAlpha(128);
			Toast.makeText(this, R.string.appointment_requested, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, R.string.sorry_the_requested_appointment_time_is_unavailable_please_select_another_time, Toast.LENGTH_LONG).show();
		}
		
		
	}

	/**
	 * Handles the reply to fetchData. The location and employee spinners start with a "no
	 * location" or "no employee" entry, so position pos maps to index pos-1 (pos 2 gives
	 * locations[1]). The service spinner has no such entry and maps straight to services[pos].
	 * Every listener updates its selection and calls fetchTimes.
	 */
	@Override
	public void setResponse( Object o ){
		
		Response response = (Response) o;
		

		progressBar.setVisibility(View.GONE);

		if (response.isValid()) {
			locations = client.getLocations();
			// An empty or missing list leaves "no location" chosen.
			selectedLocation = (locations != null && locations.length > 0) ? locations[0] : Location.NO_LOCATION;

			ArrayAdapter<CharSequence> adapter =  new ArrayAdapter<CharSequence>(this,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			if (locations != null){
				// Placeholder first, then one label per location, which is what the pos-1 lookup
				// below expects.
				adapter.add(Location.NO_LOCATION.getLabel());
				for (Location location : locations) {
					if (DEBUG) Log.d(TAG, "added " + location);
					adapter.add(location.getLabel());
				}
			}
			locationSpinner.setAdapter(adapter);

			locationSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					if (locations != null) {
						if(pos > 0){

							selectedLocation = locations[pos-1];                        
						}else{
							selectedLocation = Location.NO_LOCATION;
						}
						fetchTimes();
					}

				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			services = client.getServices();
			selectedService = services[0];

			adapter =  new ArrayAdapter<CharSequence>(this,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			if(services != null){
				for(Service s: services){
					if (DEBUG) Log.d(TAG, "added "+s);
					adapter.add(s.getLabel());
				}

			}

			serviceSpinner.setAdapter(adapter);

			serviceSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					if (services != null) {
						selectedService = services[pos];
						fetchTimes();
					}

				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Stored in the static field that searchEmployee reads.
			employees = client.getEmployees();
			// An empty or missing list leaves "no employee" chosen.
			selectedEmployee = (employees != null && employees.length > 0) ? employees[0] : Employee.NO_EMPLOYEE;

			adapter =  new ArrayAdapter<CharSequence>(this,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			if (employees != null){

				// Placeholder first, so spinner position pos maps to employees[pos-1].
				adapter.add(Employee.NO_EMPLOYEE.getLabel());
				for (Employee e : employees) {
					if (DEBUG) Log.d(TAG, "added " + e);
					adapter.add(e.getLabel());
				}
			}
			employeeSpinner.setAdapter(adapter);

			employeeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					if (employees != null) {
						if(pos > 0){
							selectedEmployee = employees[pos-1];
						}else{
							selectedEmployee = Employee.NO_EMPLOYEE;
						}
						fetchTimes();
					}

				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} else {
			// On failure the spinners keep whatever adapters they already had.
			Toast.makeText(this, R.string.unable_to_reach_valvador_sorry, Toast.LENGTH_LONG).show();
		}


		
		
		
	}
	

}
