/*
 * Edits the opening hours of a single day. onResume takes the Weekday at the index given by the
 * day-of-week extra from ZensaTroClient.getBusiness().hours and sets the toggle and six spinners
 * from it. The toggle shows or hides the time pickers. onClickSubmitButton turns the spinner
 * choices into times and writes them into that same Weekday. It then sends the Weekday with
 * ZensaTroClient.requestHoursUpdate and finishes once the server answers.
 */
package com.zensatro;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zensatro.data.Response;
import com.zensatro.data.Weekday;

import java.text.ParseException;
import java.util.Date;

public class EditBusinessHoursActivity extends Activity {

    /**
     * Holds a zero-based day index, 0 for Sunday through 6 for Saturday, as EditBusinessActivity
     * sends it; the index is used directly on the business hours array.
     */
    public static final String EXTRA_DAY_OF_WEEK = "day-of-week";

	private static final String TAG = "ZensaTro.EditBusinessHoursActivity";

	private static boolean DEBUG = false;

    /**
     * Read from the intent on every resume; -1 means the extra was missing.
     */
    private int dayOfWeek = -1;

    private Weekday weekday = null;

    private ToggleButton openCloseToggle = null;
    
    private View openContainer = null;
    
    private View closeContainer = null;

    /**
     * The day's stored times as last loaded. They are set only when the day is open, so they stay
     * null for a closed day.
     */
    private Date origOpen = null;

    private Date origClose = null;

    private Spinner openHours = null;

    private Spinner openMinutes = null;

    private Spinner openAmPm = null;

    private Spinner closeHours = null;

    private Spinner closeMinutes = null;

    private Spinner closeAmPm = null;

    /**
     * When the day is open, each side is built as hour:minute AM/PM text from the spinners and
     * parsed with Weekday.timeFormat. A parse failure shows an error toast and returns before any
     * change or request is made. When the day is closed, only the open flag is cleared and the
     * stored times stay as they were.
     */
    public void onClickSubmitButton(View v)
    {
        if (openCloseToggle.isChecked())
        {
            String openDateString = openHours.getSelectedItem() + ":" + openMinutes.getSelectedItem() + " " + openAmPm.getSelectedItem(); 
            String closeDateString = closeHours.getSelectedItem() + ":" + closeMinutes.getSelectedItem() + " " + closeAmPm.getSelectedItem();

            System.out.println("times [" + openDateString + " " + closeDateString + "]");
            try
            {
                Date openDate = Weekday.timeFormat.parse(openDateString);
                Date closeDate = Weekday.timeFormat.parse(closeDateString);

                System.out.println(openDate);
                System.out.println(closeDate);

                // weekday is the object read from the shared business hours, so these setters
                // change it before the server replies, whether or not the server accepts.
                weekday.setOpen(true);
                weekday.setOpenTime(openDate);
                weekday.setCloseTime(closeDate);
            }
            catch (ParseException pe)
            {
                System.out.println("Excepted");
                pe.printStackTrace();
                Toast.makeText(this, R.string.sorry_an_error_occurred, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        else
        {
            weekday.setOpen(false);
        }
        
		if(DEBUG)Log.d(TAG, "requesting business hours update");
        // Fire it off!
        ZensaTroClient.requestHoursUpdate(new ZensaTroClient.ResponseConsumer()
        {
            // Runs once the server answers. The activity finishes on success and on failure, so a
            // failed save leaves only the toast and no retry on this screen.
            public void setResponse(Object response)
            {
            	Response res = ((Response) response);
                boolean valid = res.isValid();
                if (valid)
                {
                    Toast.makeText(EditBusinessHoursActivity.this,
                        weekday.getWeekday() + " " + getString(R.string.hours_saved),
                            Toast.LENGTH_SHORT).show();
    				if(DEBUG)Log.d(TAG, "updateHours ok");
                }
                else
                {
                    Toast.makeText(EditBusinessHoursActivity.this,
                        R.string.sorry_an_error_occurred, Toast.LENGTH_SHORT).show();
    				if(DEBUG)Log.d(TAG, "updateHours FAIL");
                }
                EditBusinessHoursActivity.this.finish();
            }
        }, weekday);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_business_hours);


        // Populate the spinner dropdowns
        openHours =
            (Spinner) findViewById(R.id.editBusinessHours_openHours);
        // The open and close pickers use the same hour, minute and AM/PM arrays, so a position
        // means the same value on both sides, and onResume relies on this.
        openHours.setAdapter(ArrayAdapter.createFromResource(this,
            R.array.editBusinessHours_hours,
            android.R.layout.simple_spinner_item));
        openMinutes =
            (Spinner) findViewById(R.id.editBusinessHours_openMinutes);
        openMinutes.setAdapter(ArrayAdapter.createFromResource(this,
            R.array.editBusinessHours_minutes,
            android.R.layout.simple_spinner_item));
        openAmPm =
            (Spinner) findViewById(R.id.editBusinessHours_openAmPm);
        openAmPm.setAdapter(ArrayAdapter.createFromResource(this,
            R.array.editBusinessHours_ampm,
            android.R.layout.simple_spinner_item));

        closeHours =
            (Spinner) findViewById(R.id.editBusinessHours_closeHours);
        closeHours.setAdapter(ArrayAdapter.createFromResource(this,
            R.array.editBusinessHours_hours,
            android.R.layout.simple_spinner_item));
        closeMinutes =
            (Spinner) findViewById(R.id.editBusinessHours_closeMinutes);
        closeMinutes.setAdapter(ArrayAdapter.createFromResource(this,
            R.array.editBusinessHours_minutes,
            android.R.layout.simple_spinner_item));
        closeAmPm =
            (Spinner) findViewById(R.id.editBusinessHours_closeAmPm);
        closeAmPm.setAdapter(ArrayAdapter.createFromResource(this,
            R.array.editBusinessHours_ampm,
            android.R.layout.simple_spinner_item));

        openContainer = findViewById(R.id.editBusinessHours_openContainer);
        closeContainer = findViewById(R.id.editBusinessHours_closeContainer);

        // setup the toggle listener
        openCloseToggle = (ToggleButton) findViewById(R.id.editBusinessHours_openToggle);
        // Passes every state change to toggleOpenCloseVisibility, which hides both time containers
        // when the toggle is off.
        openCloseToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	        {
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	            {
	                toggleOpenCloseVisibility(isChecked);
	            }
	        }
        );
    }

    @Override
    public void onResume()
    {
        // A missing extra yields -1, and hours[-1] throws ArrayIndexOutOfBoundsException, so every
        // caller must pass the extra.
        dayOfWeek = getIntent().getIntExtra(EditBusinessHoursActivity.EXTRA_DAY_OF_WEEK, -1);
        weekday = ZensaTroClient.getBusiness().hours[dayOfWeek];

        ((TextView) findViewById(R.id.editBusinessHours_dayOfWeek))
            .setText(weekday.getWeekday());

        boolean open = weekday.getOpen();
        if (open) {
            origOpen = weekday.getOpenDate();
            origClose = weekday.getCloseDate();

            // Maps the 24-hour time to spinner positions: the hour modulo 12, the minutes divided
            // by 15 and rounded down, and AM for times before noon. For 13:45, hour 13 gives
            // position 1, 45 / 15 gives position 3, and 13 >= 12 picks position 1. Minutes such as
            // 50 also give position 3.
            int hours = origOpen.getHours();
            openHours.setSelection(hours%12); // no position for 12
            openMinutes.setSelection(origOpen.getMinutes()/15);
            openAmPm.setSelection(hours < 12 ? 0 : 1);

            hours = origClose.getHours();
            closeHours.setSelection(hours%12); // no position for 12
            closeMinutes.setSelection(origClose.getMinutes()/15);
            closeAmPm.setSelection(hours < 12 ? 0 : 1);
        }

        // setChecked calls the listener only when the state changes, so visibility is also set
        // directly for a toggle already in the right state. Because this runs on every resume, any
        // unsubmitted spinner choices for an open day are reset to the stored times.
        openCloseToggle.setChecked(open);

        toggleOpenCloseVisibility(open);

        super.onResume();
    }

    public void toggleOpenCloseVisibility(boolean open) {
        openContainer.setVisibility(open ? View.VISIBLE : View.GONE);
        closeContainer.setVisibility(open ? View.VISIBLE : View.GONE);
    }

}
