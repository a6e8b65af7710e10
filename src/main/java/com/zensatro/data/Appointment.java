/*
 * Models one appointment with its service, customer and Rails-style timestamps, and converts
 * between those strings and Date values. asDate and asRawDate parse text that ends in one trailing
 * character, normally the Z that forRails appends, and the display getters format the lazily
 * parsed start time. All parsing and formatting share one static railsFormat, whose time zone
 * asDate switches to UTC. getReminderDateString combines these to turn a start time and a Reminder
 * choice into an alarm time string.
 */
package com.zensatro.data;

import android.os.Bundle;
import android.util.Log;

import com.zensatro.Application;
import com.zensatro.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Appointment extends Response {
    private static final boolean DEBUG = false;
    private static final String TAG = "zensatro.Appointment";

    public enum Reminder {
        /**
         * Labels are read from app resources when the enum is first used, so resources must be
         * reachable by then.
         */
        None(Application.getStaticResources().getString(R.string.none)),
        TimeOfEvent(Application.getStaticResources().getString(R.string.appointment_reminder_type_time_of_event)),
        FiveMinutes(Application.getStaticResources().getString(R.string.appointment_reminder_type_5_minutes_before)),
        FifteenMinutes(Application.getStaticResources().getString(R.string.appointment_reminder_type_15_minutes_before)),
        ThirtyMinutes(Application.getStaticResources().getString(R.string.appointment_reminder_type_30_minutes_before)),
        OneHour(Application.getStaticResources().getString(R.string.appointment_reminder_type_1_hour_before)),
        TwoHour(Application.getStaticResources().getString(R.string.appointment_reminder_type_2_hours_before)),
        OneDay(Application.getStaticResources().getString(R.string.appointment_reminder_type_1_day_before)),
        TwoDays(Application.getStaticResources().getString(R.string.appointment_reminder_type_2_days_before)),

        ;

        public String displayName;

        private Reminder(String displayName) {
            this.displayName = displayName;
        }

        public String toString() {
            return displayName;
        }

    }

    static final String dateTimeFormatString = "EEEE, MMM d h:mm a";
    static final String dateFormatString = "EEEE, MMMM d";
    /**
     * HH counts hours 0-23, so forRails writes midnight as hour 00 of its own date.
     */
    public static final String railsFormatString = "yyyy-MM-dd'T'HH:mm:ss";
    static final String timeFormatString = "h:mm a";

    public static final SimpleDateFormat railsFormat = new SimpleDateFormat(railsFormatString);
    public static final SimpleDateFormat appointmentDateTimeFormat = new SimpleDateFormat(dateTimeFormatString);
    public static final SimpleDateFormat appointmentDateFormat = new SimpleDateFormat(dateFormatString);
    public static final SimpleDateFormat appointmentTimeFormat = new SimpleDateFormat(timeFormatString);

    int id;
    String date;
    int customer_id;
    Service service;
    int business_id;
    String created_at;
    String updated_at;
    String start_time;
    String end_time;
    Customer customer;

    /**
     * Cache for getStartDate; it is filled on the first call and never refreshed if start_time
     * changes.
     */
    Date startDate;

    public String getTitle() {
        return service == null ? "" : service.toString();
    }

    public String getDateString() {
        return date;
    }

    public Date getStartDate() {
        if (startDate == null) {
            startDate = asDate(this.start_time);
        }
        return startDate;
    }

    public static Date asDate(String dateAsString) {
        Date d;
        try {
            // Drops the last character, the Z from forRails. Null, empty or unparseable text lands
            // in the catch and yields the current time.
            dateAsString = dateAsString.substring(0, dateAsString.length() - 1);
            // Switches the shared format to UTC for this parse and every later parse or format,
            // including asRawDate and forRails.
            railsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            d = railsFormat.parse(dateAsString);
        } catch (Exception e) {
            d = new Date();
        }
        return d;
    }

    public static Date asRawDate(String dateAsString) {
        // This runs outside the try, so null or empty input throws, and only a ParseException
        // falls back to the current time. The zone is whatever railsFormat holds: the default zone
        // until asDate first runs, UTC after.
        dateAsString = dateAsString.substring(0, dateAsString.length() - 1);
        Date d;
        try {
            d = railsFormat.parse(dateAsString);
        } catch (ParseException e) {
            d = new Date();
        }
        return d;
    }

    public static String forRails(Date date) {
        // Appends the Z that the parsers strip.
        String rv = railsFormat.format(date) + "Z";
        return rv;
    }

    public String getDateTime() {
        String rv = appointmentDateTimeFormat.format(getStartDate());
        return rv;
    }

    public String getDate() {
        String rv = appointmentDateFormat.format(getStartDate());
        return rv;
    }

    public String getTime() {
        // For a start of 14:05 in the default zone this gives "2:05 PM".
        String rv = appointmentTimeFormat.format(getStartDate());
        return rv;
    }

    public String toString() {
        return getTitle() + " " + getDateTime();
    }

    public CharSequence getSummary() {
        return getTime() + " " + getTitle();
    }

    public Customer getCustomer() {
        return customer;
    }

    public int getId() {
        return id;
    }

    public int getServiceId() {
        // -1 marks a missing service; asBundle stores it, and fromBundle restores a Service with
        // that id.
        return service == null ? -1 : service.id;
    }

    public Bundle asBundle() {
        Bundle bundle = new Bundle();

        // Only the id, date, customer id and service id travel in the Bundle; times, business and
        // customer objects do not.
        bundle.putInt("id", id);
        bundle.putString("date", date);
        bundle.putInt("customer_id", customer_id);
        bundle.putInt("service_id", getServiceId());

        return bundle;
    }

    public static Appointment fromBundle(Bundle bundle) {
        Appointment appointment = new Appointment();

        // The bundle must be non-null; absent int keys read as 0.
        appointment.id = bundle.getInt("id");
        appointment.date = bundle.getString("date");
        appointment.customer_id = bundle.getInt("customer_id");
        appointment.service = new Service();
        appointment.service.id = bundle.getInt("service_id");

        return appointment;
    }

    public Appointment() {
    }

    public Appointment(String date, int businessId, int serviceId, int customerId) {
        this.date = date;
        this.service = new Service();
        this.service.id = serviceId;
        this.customer_id = customerId;
        this.business_id = businessId;

    }

    public static String getReminderDateString(Reminder reminder, final String startTime) {
        String alarmString;
        // Parsing through asDate also leaves railsFormat in UTC, so the Z written by forRails
        // below matches.
        final Date startDate = asDate(startTime);

        Calendar whenToRemind = Calendar.getInstance();
        whenToRemind.setTime(startDate);

        switch (reminder) {
            case None:
                // None still moves the alarm one minute earlier; TimeOfEvent reaches the default
                // case and keeps the start time.
                whenToRemind.add(Calendar.MINUTE, -1);
                break;
            case FiveMinutes:
                whenToRemind.add(Calendar.MINUTE, -5);
                break;
            case FifteenMinutes:
                whenToRemind.add(Calendar.MINUTE, -15);
                break;
            case ThirtyMinutes:
                whenToRemind.add(Calendar.MINUTE, -30);
                break;
            case OneHour:
                // For example, OneHour on a start of 14:00 UTC yields an alarm string ending in
                // 13:00:00Z.
                whenToRemind.add(Calendar.HOUR, -1);
                break;
            case TwoHour:
                whenToRemind.add(Calendar.HOUR, -2);
                break;
            case OneDay:
                whenToRemind.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case TwoDays:
                whenToRemind.add(Calendar.DAY_OF_MONTH, -2);
                break;
            default:
                break;
        }
        Date alarm = whenToRemind.getTime();
        Log.d("zensatro.Appointment", "alarm : " + alarm);
        alarmString = Appointment.forRails(alarm);

        return alarmString;
    }

}
