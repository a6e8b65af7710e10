/*
 * Shows appointments inside a tab, switching among a list, a month grid and a detail panel for one
 * appointment, all held in a single ViewFlipper. Loads start in requestAppointments, and results
 * handed to doAfterRefresh go on to setAppointments, which fills both list and month and finds the
 * chosen appointment again. Clicking an item records appointment and position and flips to detail;
 * Back and a confirmed delete return to oldIndex and reload. The action bar and both bubbles
 * belong to the parent TabActivity, so this activity adds its buttons in onResume and removes them
 * in onPause.
 */
package com.zensatro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zensatro.data.Appointment;
import com.zensatro.widget.ActionBar;
import com.zensatro.widget.BubbleView;
import com.flurry.android.FlurryAgent;

public class AppointmentsActivity extends AbstractLoginActivity 
implements ZensaTroClient.AppointmentsConsumer, AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "ZensaTro.AppointmentsActivity";
    private static final boolean DEBUG = false;
    public static final int REQUEST_CODE_APPOINTMENTS = 101;
    /**
     * These indexes must match the order in which onCreate adds children to viewFlipper: list,
     * then month, then detail.
     */
    private static final int LIST_VIEW = 0;
    private static final int MONTH_VIEW = 1;
    private static final int DETAIL_VIEW = 2;
    
    AppointmentListView listView;
    AppointmentMonthView monthView;
    AppointmentView appointmentView;
    ViewFlipper viewFlipper;
    /**
     * The list or month index to return to when leaving the detail view; only change updates it,
     * so it starts at the list.
     */
    int oldIndex = 0;
    Button newAppointment;
    ImageButton flipper;
    ImageButton composeButton;
    ActionBar actionBar;
    BubbleView bubbleView;
    BubbleView loginBubbleView;
    Button loginButton;
    ImageButton deleteButton;
    AlertDialog alert;
    Appointment appointment;
    Appointment[] appointments;
    Animation nextInAnimation;
    Animation nextOutAnimation;
    Animation previousInAnimation;
    Animation previousOutAnimation;
    Animation noAnimation;
    /**
     * Makes send open the contact-details screen at most once per activity instance.
     */
    private boolean seenPrompt = false;
    /**
     * Index into appointments of the item last opened by onItemClick or onClick. After a reload,
     * setAppointments moves it to that item's new index and uses it to refresh the detail view and
     * the chosen appointment.
     */
    int position;
    
    
    
    public void change(View target) {
        
        viewFlipper.setInAnimation(noAnimation);
        viewFlipper.setOutAnimation(noAnimation);
        int index = viewFlipper.getDisplayedChild();
        // Any index other than month, including the detail view, switches to month.
        if ( index == MONTH_VIEW ) {
            viewFlipper.setDisplayedChild(LIST_VIEW);
            flipper.setSelected(false);
            oldIndex = LIST_VIEW;
        } else {
            viewFlipper.setDisplayedChild(MONTH_VIEW);
            flipper.setSelected(true);
            oldIndex = MONTH_VIEW;
        }
    }
    
    public void compose(View target) {
        // Needs appointment to be set, since its bundle is built here; request code 0 does not
        // match REQUEST_CODE_APPOINTMENTS, so its result goes to the superclass without a reload.
        Intent intent = new Intent(this, EditAppointmentActivity.class);
        intent.putExtra("appointment", appointment.asBundle());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 0);
    }
    
    public void delete(View target) {
        // The dialog is built once in onCreate and is not cancelable, so only Yes, which runs
        // reallyDelete, or No dismisses it.
        alert.show();
    }
    
    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        // Only this request code triggers a reload; every other result is passed on unchanged.
        if( request == REQUEST_CODE_APPOINTMENTS ){
            requestAppointments();
        } else {
            super.onActivityResult(request, response, data);
        }
    }
    
    @Override
    public void onClick(View target) {
        // Clicked views must carry an AppointmentListView.ViewHolder tag. Like onItemClick, this
        // records position.
        AppointmentListView.ViewHolder holder = (AppointmentListView.ViewHolder) target.getTag();
        appointment = holder.appointment;
        position = listView.getPositionForView(target);
        appointmentView.setAppointment(appointment);
        viewFlipper.setInAnimation(nextInAnimation);
        viewFlipper.setOutAnimation(nextOutAnimation);
        viewFlipper.setDisplayedChild(DETAIL_VIEW);
        showAppointmentBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flipper itself is the content view, so the three panels fill the activity.
        viewFlipper = new ViewFlipper(this);
        setContentView(viewFlipper);
        listView = new AppointmentListView(this);
        listView.setOnItemClickListener(this);
        listView.setOnClickListener(this);
        viewFlipper.addView(listView);
        monthView = new AppointmentMonthView(this);
        monthView.setOnItemClickListener(this);
        viewFlipper.addView(monthView);
        appointmentView = new AppointmentView(this);
        viewFlipper.addView(appointmentView);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(R.string.are_you_sure_you_want_cancel_this_appointment)
               .setCancelable(false)
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        reallyDelete();
                   }
               })
               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        alert = alertBuilder.create();
        // Set up the ActionBar
        TabActivity tabs = (TabActivity) getParent();
        actionBar = tabs.getTabActionBar();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Buttons are inflated without a parent so onResume can attach them to the shared action
        // bar and onPause can take them off again.
        flipper = (ImageButton) inflater.inflate(R.layout.appointment_button, null);
        newAppointment = (Button) inflater.inflate(R.layout.send_button, null);
        loginButton = (Button) inflater.inflate(R.layout.login_button, null);
        deleteButton = (ImageButton) inflater.inflate(R.layout.delete_button, null);
        composeButton = (ImageButton) inflater.inflate(R.layout.compose_button, null);
        
        bubbleView = tabs.getBubble();
        loginBubbleView = tabs.getLoginBubble();
        listView.setBubbleView(bubbleView);
        monthView.setBubbleView(bubbleView);
        
        nextInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        nextOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        previousInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        previousOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        // Scaling from 1 to 1 on both axes changes nothing on screen, giving a do-nothing
        // animation for instant flips between list and month.
        noAnimation = new ScaleAnimation(1, 1, 1, 1);
    }
    
    public void onItemClick(AdapterView<?> parent, View target, int position, long id) {
        FlurryAgent.logEvent("Appointment View");
        // position indexes the array last passed to setAppointments; when that array is non-empty,
        // list and month both receive the same one.
        appointment = appointments[position];
        appointmentView.setAppointment(appointment);
        viewFlipper.setInAnimation(nextInAnimation);
        viewFlipper.setOutAnimation(nextOutAnimation);
        viewFlipper.setDisplayedChild(DETAIL_VIEW);
        this.position = position;
        showAppointmentBar();
    }
    
    @Override
    public void onBackPressed() {
        // From the detail panel, Back returns to oldIndex with the reverse slide and reloads; from
        // list or month it ends the activity.
        if ( viewFlipper.getCurrentView() == appointmentView ) {
            viewFlipper.setInAnimation(previousInAnimation);
            viewFlipper.setOutAnimation(previousOutAnimation);
            viewFlipper.setDisplayedChild(oldIndex);
            requestAppointments();
            showListBar();
        } else {
            finish();
        }
    }
    
    @Override
    public void onPause() {
        // Every button is removed, including ones onResume may not have added, so re-adding in the
        // next onResume does not stack duplicates on the shared bar.
        actionBar.removeView(flipper);
        actionBar.removeView(newAppointment);
        actionBar.removeView(deleteButton);
        actionBar.removeView(composeButton);
        actionBar.removeView(loginButton);
        bubbleView.hide();
        loginBubbleView.hide();
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        FlurryAgent.logEvent("Appointment List");
        TabActivity.CURRENT_TAB = "appointments";
        actionBar.addView(flipper);
        // Signed-out users get only the flipper and login button plus a login prompt bubble, and
        // no load is requested.
        if ( ! ZensaTroClient.isAuthenticated() ) {
            actionBar.addView(loginButton);
            loginBubbleView.setText(R.string.please_login_to_make_appointments);
            loginBubbleView.show();
        } else {
            loginBubbleView.hide();
            // The new-appointment button is a text button styled here as a large plus sign.
            newAppointment.setTextSize(20);
            newAppointment.setText("+");
            actionBar.addView(newAppointment);
            actionBar.addView(deleteButton);
            actionBar.addView(composeButton);
            // Only the detail view with a chosen appointment gets the appointment bar.
            if ( (viewFlipper.getDisplayedChild() == DETAIL_VIEW) && (appointment != null) ) {
                showAppointmentBar();
            } else {
                showListBar();
            }
            // Each resume reloads, so coming back from another tab or screen shows fresh data.
            requestAppointments();
        }
    }
    
    @Override
    public void onStart() {
       super.onStart();
       FlurryAgent.onStartSession(getApplicationContext(), ZensaTroClient.FLURRY_ID);
    }

    @Override
    public void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(getApplicationContext());
    }
    
    private void reallyDelete() {
        boolean success;
        // With no chosen appointment nothing is sent and the flow acts as if deletion succeeded,
        // returning to oldIndex.
        if ( appointment == null ) {
            success = true;
        } else {
            ZensaTroClient client = ZensaTroClient.getClient();
            success = client.deleteAppointment(appointment);
        }
        // On success the screen returns to list or month, reloads, and restores the list buttons
        // before the confirmation toast.
        if ( success ) {
            viewFlipper.setInAnimation(previousInAnimation);
            viewFlipper.setOutAnimation(previousOutAnimation);
            viewFlipper.setDisplayedChild(oldIndex);
            requestAppointments();
            showListBar();
            Toast.makeText(this, R.string.appointment_cancelled, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.sorry_failed_to_cancel, Toast.LENGTH_LONG).show();
        }
    }
    
    private void requestAppointments() {
        // Client accounts ask without a date range; other roles ask for the month and year the
        // month view is showing.
        if ( ZensaTroClient.isClient() ) {
            ZensaTroClient.requestAppointments(this);
        } else {
            // Since the list receives the same array, it covers the month the grid is on even
            // while the list is displayed.
            int month = monthView.getMonth();
            int year = monthView.getYear();
            ZensaTroClient.requestAppointments(this, year, month);
        }
    }
    
    public void send(View target) {
        if ( ! ZensaTroClient.isAuthenticated() ) {
            Intent intent = new Intent(this, LoginLaunchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else {
            Intent intent;
            // The flag picks which screen handles a new appointment; both are started without
            // animation.
            if ( ZensaTroClient.useAlternativeScheduling() ) {
               intent = new Intent(this, RequestAppointmentActivity.class);
               intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
               startActivity(intent);
            } else {
               intent = new Intent(this, CreateAppointmentActivity.class);
               intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
               startActivity(intent);
            }
            // Started after the scheduling screen, the contact screen ends up on top of it;
            // seenPrompt resets only when this activity is recreated.
            if ( ZensaTroClient.needsRegistrationDetails() && ! seenPrompt ) {
               intent = new Intent(this, EditContactActivity.class);
               intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
               startActivity(intent);
               seenPrompt = true;
            }
        }
    }
    
    /**
     * Null input leaves both views' previous contents; empty input empties them. A bubble appears
     * only while list or month is on screen, with text that depends on Application.isOnline().
     */
    public void setAppointments(Appointment[] appointments) {
        this.appointments = appointments;
        if ( (appointments == null) || (appointments.length ==0) ) {
            Log.w(TAG, "no appointments");
            if ( appointments != null ) {
                listView.setAppointments(appointments);
                monthView.setAppointments(appointments);
            }
            boolean shouldShowBubble = false;
            // isShown is true only while the view and its ancestors are visible, so no bubble
            // appears over the detail panel.
            if ( listView.isShown() || monthView.isShown() ) {
                shouldShowBubble = true;
            }
            if ( (bubbleView != null) && shouldShowBubble ) {
                if ( Application.isOnline() ) {
                    bubbleView.setText(R.string.no_appointments_make_one_by_tapping_that_plus_button_in_the_upper_right);
                } else {
                    bubbleView.setText(R.string.the_server_cannot_be_reached_please_make_sure_you_are_online_and_try_again);
                }
                bubbleView.show();
            }
        } else {
            listView.setAppointments(appointments);
            monthView.setAppointments(appointments);
            // After a reload, the chosen appointment is found again by its id, since the order can
            // change. When it is gone, position can be past the end of the new array; the exception
            // is caught and the detail view keeps its old appointment. Once one is chosen, Delete
            // and Edit act on the appointment the detail view shows.
            for ( int i = 0; (appointment != null) && (i < appointments.length); i++ ) {
                if ( appointments[i].getId() == appointment.getId() ) {
                    position = i;
                }
            }
            try {
                // With nothing chosen yet position is 0, so a non-empty load preloads the detail
                // view with the first appointment while appointment stays null. If the chosen id 7
                // sat at index 2 and the reload puts it at index 0, position becomes 0 and both
                // the detail view and appointment take the new copy.
                if ( appointments[position] != null ) {
                    appointmentView.setAppointment(appointments[position]);
                    if ( appointment != null ) {
                        appointment = appointments[position];
                    }
                }
            } catch ( ArrayIndexOutOfBoundsException e ) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The two bars are complements: detail shows compose and delete and hides new and flipper, and
     * the list bar does the reverse.
     */
    private void showAppointmentBar() {
        composeButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        newAppointment.setVisibility(View.GONE);
        flipper.setVisibility(View.GONE);
    }
    
    private void showListBar() {
        flipper.setVisibility(View.VISIBLE);
        newAppointment.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
        composeButton.setVisibility(View.GONE);
    }

    public void doAfterRefresh(Object result) {
        // A null result is ignored; a result of any other type, or a ClassCastException raised
        // inside setAppointments, is swallowed without any message.
        if ( result != null ) {
            try {
                setAppointments((Appointment[]) result);
            } catch ( ClassCastException e ) {
                
            }
        }
    }
    
}
