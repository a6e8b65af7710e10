/*
 * One booked appointment with its start and end times and its service, turned into a one-line time
 * range for display.
 */
package com.valvador.data;

public class Appointment {

    public int id;
    /** "yyyy-MM-dd HH:mm:ss" */
    public String start_date;
    public String end_date;
    Service service;

    /** The row text of the month view, e.g. "10:00 AM - 11:00 AM Haircut". */
    @Override
    public String toString() {
        String text = Availability.getLabel(start_date) + " - " + Availability.getLabel(end_date);
        // Without a service the row is only the time range.
        return service == null ? text : text + " " + service.getLabel();
    }
}
