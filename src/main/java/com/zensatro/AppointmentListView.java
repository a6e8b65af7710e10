/*
 * ListView that shows an Appointment array with its own adapter, reading the outer appointments
 * field directly. setAppointments() swaps in the data and tells the adapter to redraw. When a
 * visible list gets an empty array, it shows a bubble hint that differs by connectivity. Rows show
 * the customer's details only when ZensaTroClient reports a vendor. A date header appears only
 * where the day differs from the previous row.
 */
package com.zensatro;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.data.Appointment;
import com.zensatro.data.Customer;
import com.zensatro.widget.BubbleView;

public class AppointmentListView extends ListView {
    private static final String TAG = "ZensaTro.AppointmentListView";
    private static final boolean DEBUG = Application.DEBUG;
    BubbleView bubbleView;
    /**
     * Starts empty, not null, so the adapter can count rows before the first setAppointments()
     * call. Later it may be null, and getCount() copes with that.
     */
    Appointment[] appointments = new Appointment[0];
    private AppointmentAdapter appointmentAdapter;
    LayoutInflater inflater;
    /**
     * Stored here and attached to each row as it is inflated. It is never set on the ListView
     * itself.
     */
    View.OnClickListener onClickListener;

    public AppointmentListView(final Context context) {
        super(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appointmentAdapter = new AppointmentAdapter();
        setAdapter(appointmentAdapter);
    }

    public void setAppointments(final Appointment[] appointments) {
        this.appointments = appointments;

        // The hint is shown only for an empty, non-null array, once a bubble has been set and
        // while the list is on screen. A null array just clears the list with no hint.
        if (appointments != null && appointments.length == 0 && bubbleView != null && isShown()) {
            if (Application.isOnline()) {
                bubbleView.setText(R.string.no_appointments_make_one_by_tapping_that_plus_button_in_the_upper_right);
            } else {
                bubbleView.setText(R.string.the_server_cannot_be_reached_please_make_sure_you_are_online_and_try_again);
            }
            bubbleView.show();
        }

        // Runs in every case so the rows always match the new array.
        appointmentAdapter.notifyDataSetChanged();
    }

    public void setBubbleView(final BubbleView bubbleView) {
        this.bubbleView = bubbleView;
    }

    /**
     * Caches the row's views in the row's tag so recycled rows skip findViewById. appointment
     * records which item the row is showing right now.
     */
    static class ViewHolder {
        Appointment appointment;
        TextView name;
        TextView time;
        TextView date;
        TextView customerName;
        TextView customerAddress;
        TextView customerPhone;
        TextView customerEmail;

    }
    public class AppointmentAdapter extends BaseAdapter {
        public int getCount() {
            // A null array counts as zero rows, so the list simply shows empty.
            int count = 0;
            if (appointments != null) {
                count = appointments.length;
            }
            return count;
        }

        public Object getItem(final int position) {
            return appointments[position];
        }

        public long getItemId(final int position) {
            // The position is used as the id, so ids are only stable as long as the array stays
            // the same.
            return position;
        }

        public View getView(final int position, final View convertView, final ViewGroup parent) {
            ViewHolder holder;
            View appointmentView = convertView;
            // A new row is inflated only when there is no recycled view. Otherwise the cached
            // holder is reused.
            if (appointmentView == null) {
                appointmentView = inflater.inflate(R.layout.appointment_list_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) appointmentView.findViewById(R.id.appointmentTitle);
                holder.time = (TextView) appointmentView.findViewById(R.id.appointmentDate);
                holder.date = (TextView) appointmentView.findViewById(R.id.groupLabel);
                holder.customerName = (TextView)appointmentView.findViewById(R.id.customerName);
                holder.customerAddress = (TextView)appointmentView.findViewById(R.id.customerAddress);
                holder.customerPhone = (TextView)appointmentView.findViewById(R.id.customerPhone);
                holder.customerEmail = (TextView)appointmentView.findViewById(R.id.customerEmail);

                appointmentView.setTag(holder);
                // The listener is attached only when a row is inflated. Rows created before
                // setOnClickListener() keep whatever listener they got at inflation.
                appointmentView.setOnClickListener(onClickListener);

            } else {
                holder = (ViewHolder) appointmentView.getTag();
            }

            final Appointment appointment = appointments[position];
            // Updated on every bind, so a recycled row always points to the appointment it is
            // currently showing.
            holder.appointment = appointment;

            holder.name.setText(appointment.getTitle());
            holder.date.setText(appointment.getDate());
            holder.time.setText(appointment.getTime());
            // Vendors see the customer block. For everyone else it is hidden, since a recycled row
            // may still have it showing.
            if (ZensaTroClient.isVendor()) {
                holder.customerName.setVisibility(View.VISIBLE);
                holder.customerAddress.setVisibility(View.VISIBLE);
                holder.customerPhone.setVisibility(View.VISIBLE);
                holder.customerEmail.setVisibility(View.VISIBLE);

                Customer customer = appointment.getCustomer();
                if (customer != null) {
                    holder.customerName.setText(customer.getFormattedName());
                    holder.customerAddress.setText(customer.getFormattedAddress());
                    holder.customerPhone.setText(customer.getFormattedPhone());
                    holder.customerEmail.setText(customer.email);
                } else {
                    // Clears text left over from the appointment a recycled row showed before.
                    holder.customerName.setText("");
                    holder.customerAddress.setText("");
                    holder.customerPhone.setText("");
                    holder.customerEmail.setText("");
                }


            } else {
                holder.customerName.setVisibility(View.GONE);
                holder.customerAddress.setVisibility(View.GONE);
                holder.customerPhone.setVisibility(View.GONE);
                holder.customerEmail.setVisibility(View.GONE);
            }

            // the date label is shown only for the first appointment of each day
            if (position > 0) {
                // Example: the dates at positions 2 and 3 are equal strings, so row 3 hides its
                // header and row 2 keeps its own. Dates are compared as strings, so different
                // formats for the same day would each get a header.
                if (appointments[position-1].getDate().equals(appointment.getDate())) {

                    holder.date.setVisibility(View.GONE);
                } else {
                    holder.date.setVisibility(View.VISIBLE);

                }
            } else {
                holder.date.setVisibility(View.VISIBLE);
            }



            return appointmentView;
        }

    }

    public Appointment getAppointment(final int position) {
        // Reads the array directly. The position must lie within the current array.
        return appointments[position];
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // Overrides the View method to save the listener for rows instead of making the list
        // itself clickable.
        Log.d(TAG, "OnClickListener");
        onClickListener = listener;
    }

}
