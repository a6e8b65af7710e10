/*
 * Fills an inflated appointment layout from one Appointment: its date, title and time first, then
 * a block of contact details whose source depends on the viewer's role. The constructor binds the
 * TextViews once, and setAppointment can be called again on the same view to refill it, for
 * example when a reload delivers a fresher copy of the appointment.
 */
package com.zensatro;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensatro.data.Appointment;
import com.zensatro.data.Business;
import com.zensatro.data.Customer;

/**
 * UI for displaying details of an appointment
 */
public class AppointmentView extends RelativeLayout {
    
    TextView group;
    TextView title;
    TextView date;
    TextView time;
    TextView name;
    TextView address;
    TextView phone;
    TextView email;
    
    AppointmentView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.appointment_view, this);
        group = (TextView) findViewById(R.id.groupLabel);
        title = (TextView) findViewById(R.id.appointmentTitle);
        date = (TextView) findViewById(R.id.appointmentDate);
        name = (TextView) findViewById(R.id.name);
        address = (TextView) findViewById(R.id.address);
        phone = (TextView) findViewById(R.id.phone);
        email = (TextView) findViewById(R.id.email);
    }
    
    /**
     * Vendors see the appointment's customer; everyone else sees the business from
     * ZensaTroClient. The group label shows the appointment's date and the date label shows its
     * time.
     */
    void setAppointment(Appointment appointment) {
        group.setText(appointment.getDate());
        title.setText(appointment.getTitle());
        date.setText(appointment.getTime());
        if ( ZensaTroClient.isVendor() ) {
            Customer customer = appointment.getCustomer();
            if ( customer != null ) {
                name.setText(customer.getFormattedName());
                address.setText(customer.getFormattedAddress());
                // Linkify scans the text already set, so each addLinks call has to follow its
                // setText; the same order is kept for address, phone and email.
                Linkify.addLinks(address, Linkify.MAP_ADDRESSES);
                phone.setText(customer.getFormattedPhone());
                Linkify.addLinks(phone, Linkify.PHONE_NUMBERS);
                email.setText(customer.email);
                Linkify.addLinks(email, Linkify.EMAIL_ADDRESSES);
            } else {
                // Without a customer the four fields are blanked, so details left from an earlier
                // appointment are not shown.
                name.setText("");
                address.setText("");
                phone.setText("");
                email.setText("");
            }
        } else {
            Business business = ZensaTroClient.getBusiness();
            name.setText(business.getName());
            // When the business hides its address the field is removed from the layout with GONE,
            // and a later call with showAddress true sets it VISIBLE again.
            if ( business.showAddress() ) {
                address.setText(business.getFormattedAddress());
                Linkify.addLinks(address, Linkify.MAP_ADDRESSES);
                address.setVisibility(VISIBLE);
            } else {
                address.setVisibility(GONE);
            }
            phone.setText(business.getPhone());
            Linkify.addLinks(phone, Linkify.PHONE_NUMBERS);
            // Non-vendors get no email line; this path sets no email text at all.
            email.setVisibility(GONE);
        }
    }
}
