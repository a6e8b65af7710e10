/*
 * Holds the appointments already booked and turns one day's free slots into booking requests.
 * getAvailableRequests takes that day's slots from Availability and keeps each slot that isTaken
 * finds outside every appointment.
 */
package com.valvador.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Appointments extends Response {

    List<Appointment> appointments = new ArrayList<Appointment>();

    public List<Appointment> getAppointments() {
        return appointments;
    }

    /**
     * One request per slot of that day that no appointment here covers.
     */
    public AppointmentRequest[] getAvailableRequests(Availability availability, Service service, Date date) {
        List<AppointmentRequest> requests = new ArrayList<AppointmentRequest>();
        for (String slot : availability.getBoxesForDate(date)) {
            if (!isTaken(slot)) {
                AppointmentRequest request = new AppointmentRequest();
                // Only the service and start are filled; the location, employee and client fields
                // keep their defaults of 0 or null.
                request.service_id = service.id;
                request.start_date = slot;
                request.setLabel(Availability.getLabel(slot));
                requests.add(request);
            }
        }
        // The array is sized to the list and is empty when every slot is taken.
        return requests.toArray(new AppointmentRequest[requests.size()]);
    }

    boolean isTaken(String slot) {
        // Same fixed-width format on both sides, so string order is time order.
        for (Appointment appointment : appointments) {
            // The start is inclusive and the end exclusive: with 10:00 to 11:00 booked, a 10:00
            // slot is taken and an 11:00 slot is free.
            if (appointment.start_date.compareTo(slot) <= 0 && slot.compareTo(appointment.end_date) < 0) {
                return true;
            }
        }
        return false;
    }
}
