/*
 * Reply to a booking call, carrying the appointment the service returned.
 */
package com.valvador.data;

public class AppointmentResponse extends Response {

    Appointment appointment;

    public Appointment getAppointment() {
        return appointment;
    }
}
