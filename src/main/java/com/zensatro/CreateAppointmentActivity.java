/*
 * Runs the appointment booking screen. Choosing a service in the spinner or a day in the date
 * picker calls fetchTimes, which asks ZensaTroClient for open times and passes them to setTimes to
 * refill the grid of time buttons. Tapping a time button marks it as selectedTimeButton and
 * enables the send button. send then books that time with the selected service and reminder,
 * either for the signed-in client or, for a provider, for the customer taken from the intent
 * extras or returned by the account picker. The send button is added to the action bar in onResume
 * and removed again in onPause.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Account;
import com.zensatro.data.Appointment;
import com.zensatro.data.Response;
import com.zensatro.data.Service;
import com.zensatro.widget.ActionBar;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class CreateAppointmentActivity extends Activity 
{
    private static final String TAG = "ZensaTro.CreateAppointmentActivity";
    private static final boolean DEBUG = false;

    /**
     * Turns each parsed time into a short, locale-dependent clock label for the grid buttons.
     */
    static final DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    
    ActionBar actionBar;
    /**
     * Its times array is swapped wholesale by setTimes, and getView reads it by grid position.
     */
    TimeStringAdapter timeStringAdapter;
    
    GridView gridView;
    Button sendButton;
    Spinner serviceSpinner;
    Service[] services;
    /**
     * Set only by the service spinner listener, with the same index as in services.
     */
    Service selectedService;
    DatePicker datePicker;
    TextView customerField;
    
    Account customer;
    
    /**
     * Built as year-month-day with a 1-based month and no zero padding, so month index 2 and day 5
     * give "...-3-5". It is sent unchanged as the date of the request for available times.
     */
    String dateString;
    /**
     * The tag of this button holds the raw server time string that send books. A null value means
     * no time is chosen, and send then does nothing.
     */
    Button selectedTimeButton;
    
    View reminderLabel;
    Spinner reminderSpinner;

    /**
     * Stays null until the reminder spinner reports a selection, and is passed as it stands to
     * createAppointment on both booking paths.
     */
    Appointment.Reminder reminder = null;

    View progressBar;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // no result when the picker was left without choosing an account
        if (data == null)
            return;
        // The account picker returns its choice under "account". The request and result codes are
        // not checked, so any result carrying this bundle sets the customer.
        Bundle bundle = data.getBundleExtra("account");
        if (bundle == null)
            return;
        customer = Account.fromBundle(bundle);
        customerField.setText(customer.getName());
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.schedule_appointment);
	    
	    serviceSpinner = (Spinner)findViewById(R.id.service_spinner);
	    datePicker = (DatePicker)findViewById(R.id.date_picker);
	    reminderLabel = findViewById(R.id.reminder_label);
	    reminderSpinner = (Spinner)findViewById(R.id.reminder_spinner);
	    
	    actionBar = (ActionBar)findViewById(R.id.action_bar);
	    
        LayoutInflater inflater = (LayoutInflater)getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        
	    // Inflated with no parent so that onResume can attach it to the action bar.
	    sendButton = (Button)inflater.inflate(R.layout.send_button, null);

	    //if client remove customer field  and label
        if (ZensaTroClient.isClient())
        {
            // Clients book for themselves, so the customer view is hidden. This local view is
            // separate from the customerField field, which is only assigned on the provider path.
            View customerField = findViewById(R.id.customer_field);
            customerField.setVisibility(View.GONE);
            View customerLabel = findViewById(R.id.customer_label);
            customerLabel.setVisibility(View.GONE);
        }
        else
        {
            customerField = (TextView)findViewById(R.id.customer_field);
            //if provider get possible customer
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
            {
                customer = Account.fromBundle(bundle);
                customerField.setText(customer.getName());
            }
            // The reminder choice is offered only to clients.
            reminderLabel.setVisibility(View.GONE);
            reminderSpinner.setVisibility(View.GONE);
        }
        
	    gridView = (GridView)findViewById(R.id.time_grid);
	    
	    // The grid starts with an empty times array until the first fetch returns.
	    timeStringAdapter = new TimeStringAdapter();
	    gridView.setAdapter(timeStringAdapter);

	    progressBar = findViewById(R.id.spinner);

	    
	    Calendar calendar = Calendar.getInstance();
	    // Starts at today, matching the date picker that onStart resets to today, so the first
	    // fetch, started by the spinner's initial selection, asks for today.
	    dateString = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"
	                    +calendar.get(Calendar.DAY_OF_MONTH);
	    Log.d(TAG, "Calendar:"+dateString);

	}
	
	/*
	 * fetch the available times from server
	 */
	public void fetchTimes()
	{
        // Without a selected service there is nothing to fetch. Times are fetched for it and the
        // current dateString, and setTimes then replaces the grid.
        if (selectedService == null)
            return;
        int service_id = selectedService.getId();
        
        ZensaTroClient.requestAvailableTimes( 
                new ZensaTroClient.ResponsesConsumer()
                {
                    @Override
                    public void setResponses(Object[] responses)
                    {
                        // The callback expects the responses array to be a String array. A null
                        // value is turned into an empty grid by setTimes.
                        String[] times = (String[])responses;
                        
                        setTimes(times);
                    }
                }
                ,service_id
                ,dateString);
	}
	
	@Override
	public void onPause()
	{
	    // The button must be detached here because onResume adds it again, and a view that still
	    // has a parent cannot be added to another layout.
	    actionBar.removeView(sendButton);
	    super.onPause();
	}
	
	@Override
	public void onResume()
	{
	   actionBar.addView(sendButton);
	   super.onResume();

	    FlurryAgent.logEvent("Appointment Schedule");
	}
	
    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read on every start. The spinner entries are added in array order, so spinner
        // position i always refers to services[i].
        services = ZensaTroClient.getServices();

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (services != null)
        {
            for (Service service : services)
                adapter.add(service.toString());
        }

        serviceSpinner.setAdapter(adapter);
        
        serviceSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
                            long id)
                    {
                        if (services != null)
                        {
                            // Each new service choice immediately refetches times for the current
                            // dateString.
                            selectedService = services[position];
                            fetchTimes();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView)
                    {
                    }
                });
        
        Calendar calendar = Calendar.getInstance();
        // Resets the picker to today on every start, and each change of date afterwards rebuilds
        // dateString and refetches times.
        datePicker.init(
                calendar.get(Calendar.YEAR)
                ,calendar.get(Calendar.MONTH)
                ,calendar.get(Calendar.DAY_OF_MONTH)
                ,new DatePicker.OnDateChangedListener()
                {


                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                            int dayOfMonth)
                    {
                        // monthOfYear is 0-based, hence the +1.
                        dateString = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

                        fetchTimes();
                    }
                });

      //select spinner for reminder
        ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Entries follow enum order, so the listener below maps a spinner position straight back
        // through values().
        for (Appointment.Reminder reminder : Appointment.Reminder.values())
        {
            arrayAdapter.add(reminder.displayName);
        }

        reminderSpinner.setAdapter(arrayAdapter);

        reminderSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
                            long id)
                    {
                        Appointment.Reminder[] reminders = Appointment.Reminder.values();
                        reminder = reminders[position];
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView)
                    {
                    }
                });

        // Paired with onEndSession in onStop.
        FlurryAgent.onStartSession(getApplicationContext(), ZensaTroClient.FLURRY_ID);
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(getApplicationContext());
    }
    
    public void pickCustomer(View sender)
    {
        Intent intent = new Intent(this, SelectAccountActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The chosen account comes back through onActivityResult.
        startActivityForResult(intent, 0);
    }
    
    public void send(View sender)
    {
        if (selectedTimeButton != null)
        {
            // The tag was set to the raw time string in getView, not the formatted label shown on
            // the button.
            String time = (String)selectedTimeButton.getTag();
            int service_id = selectedService.getId();
            Response response;
            if (ZensaTroClient.isClient())
            {
                // Clients book without a customer id. The call returns a Response directly, which
                // is checked below.
                response = ZensaTroClient.getClient().createAppointment(time, reminder, service_id);
            }
            else if (customer == null)
            {
                // Providers book for a chosen customer; without one from the intent extras or the
                // picker, they are asked to pick one.
                Toast.makeText(this, R.string.tap_here_to_select_customer, Toast.LENGTH_LONG).show();
                return;
            }
            else
            {
                response = ZensaTroClient.getClient()
                .createAppointment(time, reminder, service_id, customer.getUser().getId());
            }

            // On success the screen closes. On failure it stays open with the same choices so the
            // user can send again.
            if (response.isValid())
            {
                //good
                Toast.makeText(this, R.string.appointment_made, Toast.LENGTH_SHORT).show();
                finish();
            }
            else
            {
                //bad
                Toast.makeText(this, R.string.unable_to_make_appointment_please_try_again_later,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    
    protected void setTimes(String[] times)
    {
        // A null list is treated as "no open times", which empties the grid.
        if (times == null)
            times = new String[]
            { };
        timeStringAdapter.times = times;
        timeStringAdapter.notifyDataSetChanged();
        // The new list replaces the old buttons, so any earlier choice is dropped and its button
        // deselected. Sending stays disabled until a time is tapped again.
        if (selectedTimeButton != null)
            selectedTimeButton.setSelected(false);
        selectedTimeButton = null;
        sendButton.setEnabled(false);
        sendButton.setTextColor(Color.GRAY);
        // Makes the grid re-measure for the new number of buttons.
        gridView.requestLayout();
    }
    
    /**
     * Shows one button per time string. A recycled button keeps the click listener it was given
     * when inflated, and only its tag and label are rebound.
     */
    private class TimeStringAdapter extends BaseAdapter
    {

        public String[] times = new String[]{ };

        @Override
        public int getCount()
        {
            return times == null ? 0 : times.length;
        }

        @Override
        public Object getItem(int position)
        {
            // Out-of-range positions yield null instead of throwing.
            return (position < 0 || position >= times.length) ? null : times[position];
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup)
        {
            final String time_string = times[position];
            // Parsed only to build the label, while the unparsed string goes into the tag.
            Date date = Appointment.asDate(time_string);
            if (convertView == null)
            {
                convertView = LayoutInflater.from(CreateAppointmentActivity.this).inflate(
                        R.layout.time_button, null);
                convertView.setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View button)
                            {
                                // Keeps single selection by clearing the previous button before
                                // marking the tapped one.
                                if (selectedTimeButton != null)
                                {
                                    selectedTimeButton.setSelected(false);
                                }
                                selectedTimeButton = (Button)button;
                                selectedTimeButton.setSelected(true);
                                sendButton.setEnabled(true);
                                sendButton.setTextColor(Color.WHITE);
                            }
                        });
            }
            convertView.setTag(time_string);
            ((Button)convertView).setText(dateFormat.format(date));
            return convertView;
        }
    }
	
}
