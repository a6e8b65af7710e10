/*
 * Collects one booking's choices: location, service and employee ids, start time and client
 * details. Gson leaves the transient label out of the JSON.
 */
package com.valvador.data;

/**
 * Sent whole as JSON in the form field "data" of a booking.
 */
public class AppointmentRequest {

    public int location_id, service_id, employee_id;
    public String start_date, client_name, client_email, note;
    /** Button text only, not sent. */
    transient String label;

    public AppointmentRequest() {}

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
