/*
 * Reuses the appointment-creation screen to reschedule an existing appointment. onCreate reads the
 * appointment's id, service, date and customer from the intent's "appointment" bundle and hides
 * the customer fields. onStart preselects the matching service and date and ties later date
 * changes to fetchTimes. send submits the chosen slot as an edit and closes the screen on success.
 */
package com.zensatro;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Response;
import com.zensatro.data.Service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditAppointmentActivity extends CreateAppointmentActivity{
    private static final String TAG = "ZensaTro.EditAppointmentActivity";
    private static final boolean DEBUG = false;


    int appointmentId;
    int serviceId;
    String date;
    int customerId;




    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the bundle is missing, the four fields keep their defaults of 0 and null.
        Bundle extras = getIntent().getBundleExtra("appointment");
        if(extras != null){
            appointmentId = extras.getInt("id");
            serviceId = extras.getInt("service_id");
            date = extras.getString("date");
            customerId = extras.getInt("customer_id");
        }
        View customerEditor = findViewById(R.id.customer_field);
        customerEditor.setVisibility(View.GONE);
        findViewById(R.id.customer_label).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.schedule_label)).setText(R.string.reschedule_this_appointment);
        sendButton.setText(R.string.ok);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Preselects the service that matches the appointment's current one, in the spinner too;
        // with no match, the inherited selection is kept.
        if(services != null){
            for(int i = 0; i < services.length; i++){
                if(services[i].getId() == serviceId){
                    selectedService = services[i];
                    serviceSpinner.setSelection(i);
                    break;
                }
            }
        }
        // The stored date must be yyyy-MM-dd, and a parse failure falls back to today.
        // Date.getYear is offset by 1900 and getMonth is zero-based, which is the form
        // DatePicker.init takes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date d;
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            d = new Date();
            Log.e(TAG,"unable to parse date : "+date);
        }
        int year = d.getYear()+1900;
        int month = d.getMonth();
        int day = d.getDate();

        Log.d(TAG,year+"-"+month+"-"+day);

        datePicker.init(year, month,day , new DatePicker.OnDateChangedListener(){

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {

                // monthOfYear is zero-based and nothing is padded: monthOfYear 2 and dayOfMonth 5
                // give a string ending in -3-5.
                dateString = year+"-"+(monthOfYear+1)+"-"+dayOfMonth;
                fetchTimes();
            }

        });
    }

    /**
     * Here the slot button's tag is a String time. Client accounts edit without a customer id,
     * while other accounts pass the stored customerId. The call returns its Response directly: on
     * success the screen finishes, otherwise it stays open for another try.
     */
    @Override
    public void send(View v){

        if(selectedTimeButton != null){

            String timeStr = (String) selectedTimeButton.getTag();
            Response r;
            if(ZensaTroClient.isClient()){
                r = ZensaTroClient.getClient().editAppointment(appointmentId, timeStr, serviceId);
            }else{
                r = ZensaTroClient.getClient().editAppointment(appointmentId, timeStr, serviceId,customerId);
            }
            if(r.isValid()){
                Toast.makeText(this, R.string.appointment_changed, Toast.LENGTH_SHORT).show();
                finish();
            }else{
                Toast.makeText(this, R.string.unable_to_change_appointment_please_try_again_later, Toast.LENGTH_LONG).show();
            }

        }
    }
}
