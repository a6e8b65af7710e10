/*
 * A form, shown inside a tab, for requesting an appointment of type flexible, urgent or specific.
 * It takes an optional description, services picked in a multi-choice dialog, and a date for the
 * specific type. Each type handler shows its own panel, hides the other two, picks which
 * description field send reads and enables the send button. send works through a chain of checks
 * (login, a one-time contact details prompt, a chosen type, and a chosen date for specific
 * requests) before passing the request to the client with this activity as consumer. setResponse
 * clears the form on success, and onResume and onPause add and remove the action bar buttons based
 * on login state.
 */
package com.zensatro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.zensatro.data.Appointment;
import com.zensatro.data.Response;
import com.zensatro.data.Service;
import com.zensatro.widget.ActionBar;
import com.zensatro.widget.BubbleView;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RequestAppointmentActivity extends AbstractLoginActivity implements ZensaTroClient.ResponseConsumer, DatePickerDialog.OnDateSetListener, DialogInterface.OnDismissListener {
	/**
	 * Ids handed to showDialog; the activity builds each id's dialog once in onCreateDialog and
	 * reuses it.
	 */
	static final int DATE_DIALOG_ID = 0, SERVICE_DIALOG_ID = 1;
	private final static boolean DEBUG = false;
	private static final String TAG = "ZensaTro.ReauestAppointmentActivity";
	BubbleView bubbleView, loginBubbleView;
	Button sendButton, loginButton, dateButton;
	View flexibleView, urgentView, specificView,
			flexibleCheckmark, urgentCheckmark, specificCheckmark,
			flexibleRequestService, urgentRequestService, specificRequestService;
	/**
	 * Fixed when the activity is made; appointmentDate starts as this same object, and send treats
	 * that identity as no date picked.
	 */
	private final Date today = new Date();
	/**
	 * Filled from appointmentDate in onResume with the Date fields, where year counts from 1900
	 * and month is 0-based.
	 */
	private int year, month, day;
	/**
	 * Three y letters still print the full year in SimpleDateFormat.
	 */
	static final SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd, yyy");
	Service[] services;
	AlertDialog servicesDialog;
	ArrayList<Service> selectedServices = new ArrayList<Service>();
	EditText descriptionField;
	String type;
	ActionBar actionBar;
	Date appointmentDate = today;
	/**
	 * seenPrompt keeps the contact details prompt to one showing; needsSend makes onResume resend
	 * after that screen closes.
	 */
	private boolean seenPrompt = false, needsSend = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.request_appointment);
		TabActivity tabActivity = (TabActivity) getParent();
		actionBar = tabActivity.getTabActionBar();

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		loginButton = (Button) inflater.inflate(R.layout.login_button, null);
		sendButton = (Button) inflater.inflate(R.layout.send_button, null);
		flexibleView = findViewById(R.id.flexible_view);
		urgentView = findViewById(R.id.urgent_view);
		specificView = findViewById(R.id.specific_view);
		flexibleCheckmark = findViewById(R.id.flexible_checkmark);
		urgentCheckmark = findViewById(R.id.urgent_checkmark);
		specificCheckmark = findViewById(R.id.specific_checkmark);
		flexibleRequestService = findViewById(R.id.flexible_request_service);
		urgentRequestService = findViewById(R.id.urgent_request_service);
		specificRequestService = findViewById(R.id.specific_request_service);
		
		services = ZensaTroClient.getServices();		
		// A null or empty service list hides the service button in all three panels.
		boolean hasServices = (services != null) && (services.length > 0);
		
		if (!hasServices) {
			flexibleRequestService.findViewById(R.id.service_button).setVisibility(View.GONE);
			urgentRequestService.findViewById(R.id.service_button).setVisibility(View.GONE);
			specificRequestService.findViewById(R.id.service_button).setVisibility(View.GONE);
		}

		loginBubbleView = tabActivity.getLoginBubble();
		bubbleView = tabActivity.getBubble();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this,
					this, year + 1900, month, day);
			// The dismiss listener clears the button's selected look even when no date is set.
			dialog.setOnDismissListener(this);
			break;
		case SERVICE_DIALOG_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_services);
			CharSequence[] items = Service.asItems(services);
	        // No items start checked; the clicked index is read straight from services, and
	        // unchecking removes that service from the selection.
	        builder.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
                @SuppressWarnings("synthetic-access")
				public void onClick(DialogInterface dialog, int item, boolean checked) {
                    Service selected = services[item];
                    if (checked) {
                    	selectedServices.add(selected);
                    } else {
                    	selectedServices.remove(selected);
                    }
                }
            });
	        // The Done button does nothing more than close the dialog.
	        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
			servicesDialog = builder.create();
			dialog = servicesDialog;
			break;
		}
		return dialog;
 	}

	public void onDateSet(DatePicker view, int year, int month, int day) {
		dateButton.setSelected(false);
		this.year = year;
		this.month = month;
		this.day = day;
		// The Date constructor wants the year less 1900 and a 0-based month; the new object is no
		// longer today, which passes send's date check.
		appointmentDate = new Date(year - 1900, month, day);
		dateButton.setText(dateFormatter.format(appointmentDate));
		// Picking a date also selects the specific type.
		onSpecific(null);
	}

	public void onDismiss(DialogInterface dialog) {
		dateButton.setSelected(false);
	}

	public void onFlexible(View view) {
		type = "flexible";
		// send reads whichever field the last type handler set.
		descriptionField = (EditText) flexibleRequestService.findViewById(R.id.service_description);
		flexibleView.setBackgroundResource(R.drawable.round_rect);
		flexibleCheckmark.setVisibility(View.VISIBLE);
		flexibleRequestService.setVisibility(View.VISIBLE);
		urgentView.setBackgroundResource(R.drawable.round_rect_white);
		urgentCheckmark.setVisibility(View.GONE);
		urgentRequestService.setVisibility(View.GONE);
		specificView.setBackgroundResource(R.drawable.round_rect_white);
		specificCheckmark.setVisibility(View.GONE);
		specificRequestService.setVisibility(View.GONE);
		// Only the specific type shows the date button; an earlier picked date stays in
		// appointmentDate.
		dateButton.setVisibility(View.GONE);
		sendButton.setEnabled(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing both buttons here keeps onResume's addView from adding one twice.
		actionBar.removeView(sendButton);
		actionBar.removeView(loginButton);
		bubbleView.hide();
		loginBubbleView.hide();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TabActivity.CURRENT_TAB = "appointments";
		// Runs the send postponed when the contact details screen opened.
		if (needsSend) {
			needsSend = false;
			send(null);
		}
		FlurryAgent.logEvent("Appointment Alternative");
		year = appointmentDate.getYear();
		month = appointmentDate.getMonth();		
		day = appointmentDate.getDate();

		// Signed-out users get the login button and prompt, with every choice disabled until they
		// log in.
		if(!ZensaTroClient.isAuthenticated()) {
			actionBar.addView(loginButton);
			loginBubbleView.setText(R.string.please_login_to_request_an_appointment);
			loginBubbleView.show();
			flexibleView.setEnabled(false);
			urgentView.setEnabled(false);
			specificView.setEnabled(false);
			dateButton.setEnabled(false);
		} else {
			actionBar.addView(sendButton);
			loginBubbleView.hide();
			flexibleView.setEnabled(true);
			urgentView.setEnabled(true);
			specificView.setEnabled(true);
			dateButton.setEnabled(true);
		}
	}

	public void onSpecific(View view) {
		type = "specific";
		descriptionField = (EditText) specificRequestService.findViewById(R.id.service_description);
		flexibleView.setBackgroundResource(R.drawable.round_rect_white);
		flexibleCheckmark.setVisibility(View.GONE);
		flexibleRequestService.setVisibility(View.GONE);
		urgentView.setBackgroundResource(R.drawable.round_rect_white);
		urgentCheckmark.setVisibility(View.GONE);
		urgentRequestService.setVisibility(View.GONE);
		specificView.setBackgroundResource(R.drawable.round_rect);
		specificCheckmark.setVisibility(View.VISIBLE);
		specificRequestService.setVisibility(View.VISIBLE);
		dateButton.setVisibility(View.VISIBLE);
		sendButton.setEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The button is looked up here, before onResume, and onDateSet and onDismiss also rely on
		// it being set.
		dateButton = (Button) findViewById(R.id.date_button);
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(DATE_DIALOG_ID);
				dateButton.setSelected(true);
			}
		});
		FlurryAgent.onStartSession(getApplicationContext(), ZensaTroClient.FLURRY_ID);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getApplicationContext());
	}

	public void onUrgent(View view) {
		type = "urgent";
		descriptionField = (EditText) urgentRequestService.findViewById(R.id.service_description);
		flexibleView.setBackgroundResource(R.drawable.round_rect_white);
		flexibleCheckmark.setVisibility(View.GONE);
		flexibleRequestService.setVisibility(View.GONE);
		urgentView.setBackgroundResource(R.drawable.round_rect);
		urgentCheckmark.setVisibility(View.VISIBLE);
		urgentRequestService.setVisibility(View.VISIBLE);
		specificView.setBackgroundResource(R.drawable.round_rect_white);
		specificCheckmark.setVisibility(View.GONE);
		specificRequestService.setVisibility(View.GONE);
		dateButton.setVisibility(View.GONE);
		sendButton.setEnabled(true);
	}

	public void pickServices(View view) {
		showDialog(SERVICE_DIALOG_ID);
	}

	public void send(View view) {
		// Checks run in this order, and each failing one stops the send with a screen or a
		// message.
		if (!ZensaTroClient.isAuthenticated()) {
			Intent intent = new Intent(this, LoginLaunchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
		} else if (ZensaTroClient.needsRegistrationDetails() && !seenPrompt) {
			Intent intent = new Intent(this, EditContactActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			// Marked before the screen opens, so on return onResume sends once and this branch is
			// skipped.
			seenPrompt = true;
			needsSend = true;
		} else if (type == null) {
			Toast.makeText(this, R.string.please_select_an_appointment_type, Toast.LENGTH_LONG).show();
		} else if ((type == "specific") && (appointmentDate == today)) {
			Toast.makeText(this, R.string.please_select_an_appointment_date, Toast.LENGTH_LONG).show();
		} else {
			String appDate = Appointment.forRails(appointmentDate);
			int id = ZensaTroClient.getUserId();
			String description = descriptionField.getText().toString();
			// The reply comes back to setResponse, as this activity is passed as the consumer.
			ZensaTroClient.requestAppointment(this, id, type, appDate, selectedServices, description);
		}
	}

	public void setResponse(Object o) {
		Response response = (Response) o;
		// On success the form goes back to its start: no panel open, send disabled, date back to
		// the today object and its fields, an empty description and no type.
		if (response.isValid()) {
			Toast.makeText(this, R.string.you_will_be_contacted_directly_to_confirm_your_appointment, Toast.LENGTH_SHORT).show();
			urgentView.setBackgroundResource(R.drawable.round_rect_white);
			urgentCheckmark.setVisibility(View.GONE);
			urgentRequestService.setVisibility(View.GONE);
			flexibleView.setBackgroundResource(R.drawable.round_rect_white);
			flexibleCheckmark.setVisibility(View.GONE);
			flexibleRequestService.setVisibility(View.GONE);
			specificView.setBackgroundResource(R.drawable.round_rect_white);
			specificCheckmark.setVisibility(View.GONE);
			specificRequestService.setVisibility(View.GONE);
			sendButton.setEnabled(false);
			appointmentDate = today;
			year = appointmentDate.getYear();
			month = appointmentDate.getMonth();
			day = appointmentDate.getDate();
			// descriptionField is set here because send only reaches the client once a type
			// handler has set it.
			descriptionField.setText("");
			dateButton.setText(R.string.select_date);
			type = null;
		} else {
			Toast.makeText(this, R.string.unable_to_make_appointment_please_try_again_later, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Nothing is reloaded after a refresh.
	 */
	@Override
	public void doAfterRefresh(Object result) {	}
}
