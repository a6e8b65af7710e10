/*
 * Month calendar that pairs a grid of 6x7 cells, tagged "row-col", with a list of the chosen day's
 * appointments. MonthDisplayHelper decides which month is shown, and selectedDate marks the chosen
 * day. Every navigation handler updates both and then calls updateCalendar() and
 * updateCalendarItems(). Two sources feed the view: the Appointment array sets the day markers
 * through appointmentDayHash, while the static valvadorAppointments list fills the day list. Days
 * are compared as Date objects cut to midnight, using Date's offset where the year counts from
 * 1900 and months start at 0.
 */
package com.zensatro;

import android.content.Context;
import android.graphics.Color;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.data.Appointment;
import com.zensatro.widget.BubbleView;
import com.valvador.ValvadorClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AppointmentMonthView extends LinearLayout {
	private static final String TAG = "AppointmentMonthView";
    private static final boolean DEBUG = Application.DEBUG;

    Appointment[] appointments = new Appointment[0];
    
    /**
     * Static and shared by every instance. Each constructor replaces it with a new empty list, so
     * appointments added earlier are lost when another view is built.
     */
    public static List<com.valvador.data.Appointment> valvadorAppointments;
    
    private Date              selectedDate             = null;
    private Date              today                    = null;
    private MonthDisplayHelper monthDisplayHelper      = null;
    private TextView           monthTextView            = null;
    private AppointmentAdapter appointmentAdapter       = null;
    private ListView           appointmentListView      = null;
	/**
	 * Keys are local midnight Dates for days that have an appointment. Only key presence matters,
	 * and Date.equals compares milliseconds, so keys must be cut to midnight just like the lookup.
	 */
	private HashMap<Date, Object> appointmentDayHash = new HashMap<Date, Object>();
	private ValvadorClient			client;
	
	BubbleView bubbleView;

	private static final SimpleDateFormat CALENDAR_HEADER_DISPLAY_FORMAT = new SimpleDateFormat("MMMMM yyyy");
	private static final SimpleDateFormat CALENDAR_ITEMS_HEADER_DISPLAY_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
	private static final SimpleDateFormat APPOINTMENT_START_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
            
	public AppointmentMonthView(final Context context) {
		super(context);
		Calendar c = Calendar.getInstance();
		Date tempDate = c.getTime();
		// Cuts the current time to local midnight so that equals() matches other day-only Dates.
		selectedDate = new Date(tempDate.getYear(), tempDate.getMonth(), tempDate.getDate());
		today = new Date(tempDate.getYear(), tempDate.getMonth(), tempDate.getDate());
		// MonthDisplayHelper takes the full year, while selectedDate's month is 0-based, which
		// matches the helper.
		monthDisplayHelper = new MonthDisplayHelper(c.get(Calendar.YEAR), selectedDate.getMonth());
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.appointment_month_view, this, true);
		monthTextView = (TextView)findViewById(R.id.calendar_monthText);
		appointmentListView = (ListView)findViewById(R.id.calendar_itemsListView);
		appointmentAdapter = new AppointmentAdapter();
		appointmentListView.setAdapter(appointmentAdapter);
		client = ValvadorClient.getClient(ValvadorClient.COMPANY_ID+"");
		valvadorAppointments = new ArrayList<com.valvador.data.Appointment>();
		
		this.findViewById(R.id.calendar_prevMonthButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { onClickPreviousMonthButton(); } });        
		this.findViewById(R.id.calendar_nextMonthButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { onClickNextMonthButton(); } });  
		// Each of the 42 cells must carry a "row-col" tag in the layout. A missing tag makes
		// findViewWithTag return null, and setting the listener then fails.
		for (int i=0; i<6; i++)
		for (int j=0; j<7; j++) {
			View tempCell = this.findViewWithTag(i + "-" + j);
			tempCell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { onClickCalendarCell(v); } });
		}		

		// Draws the grid and the list once, so the view is filled before any data arrives.
		updateCalendar();
		updateCalendarItems();

	}
	
	public static void addAppointment(com.valvador.data.Appointment appt){
		// Appends without redrawing. The list changes only after the next updateCalendarItems(),
		// which runs on navigation or setAppointments().
		valvadorAppointments.add(appt);
	}
	
	public void setBubbleView(final BubbleView bubbleView) {
	     this.bubbleView = bubbleView;     
	}
	
	
	public void setAppointments(final Appointment[] appointments) {
	     this.appointments = appointments;

	     // Same hint rule as the list view: an empty non-null array, a bubble set and the view on
	     // screen.
	     if (appointments != null && appointments.length == 0
	    		 && bubbleView != null && isShown()) {
	    	 
		     if (Application.isOnline()) {
		    	 bubbleView.setText(R.string.no_appointments_make_one_by_tapping_that_plus_button_in_the_upper_right);
		     } else {
		    	 bubbleView.setText(R.string.the_server_cannot_be_reached_please_make_sure_you_are_online_and_try_again);
		     }
		     bubbleView.show();
	     }

	     appointmentDayHash.clear();
	     for (Appointment appt : this.appointments) {
	    	 Date tempDate = appt.getStartDate();
	    	 // Cuts each start time to midnight. For example, two appointments at different hours
	    	 // on the same day give one key.
	    	 Date hashDate = new Date(tempDate.getYear(), tempDate.getMonth(), tempDate.getDate());
	    	 appointmentDayHash.put(hashDate, true);
	     }

	     // Redrawing both parts shows the new markers, and the list is rebuilt from
	     // valvadorAppointments.
	     updateCalendar();
	     updateCalendarItems();
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){		 
		appointmentListView.setOnItemClickListener(onItemClickListener);	  
	}
	
	public void onClickPreviousMonthButton() {
		monthDisplayHelper.previousMonth();
		// The helper's full year minus 1900 is compared with Date's offset year. Moving into
		// today's month selects today, and any other month selects its 1st.
		if ((monthDisplayHelper.getYear() - 1900) == today.getYear() && monthDisplayHelper.getMonth() == today.getMonth()) {
			selectedDate = new Date(today.getTime());
		}
		else {
			selectedDate = new Date(monthDisplayHelper.getYear()-1900, monthDisplayHelper.getMonth(), 1);
		}
		updateCalendar();
		updateCalendarItems();
	}

	public void onClickNextMonthButton() {
		monthDisplayHelper.nextMonth();
		// Same rule as the previous-month button: today when the month is the current one,
		// otherwise the 1st of that month.
		if ((monthDisplayHelper.getYear() - 1900) == today.getYear() && monthDisplayHelper.getMonth() == today.getMonth()) {
			selectedDate = new Date(today.getTime());
		}
		else {
			selectedDate = new Date(monthDisplayHelper.getYear()-1900, monthDisplayHelper.getMonth(), 1);
		}
		updateCalendar();
		updateCalendarItems();
	}

	public int getMonth(){
		// Based on today, not on the month shown. Date's 0-based month becomes 1 to 12, so month
		// index 0 returns 1.
		return today.getMonth() + 1;
	}
	public int getYear(){
		// Also based on today, with the 1900 offset added back to give the full year.
		return today.getYear() + 1900;
	}
	
	public void onClickCalendarCell(View v) {
		String tag = (String)v.getTag();
		if (tag != null) {
			// Splits a tag such as "3-5" into row 3 and column 5.
			int row = Integer.parseInt(tag.substring(0, tag.indexOf("-")));
			int column = Integer.parseInt(tag.substring(tag.indexOf("-") + 1));
			int dayClicked = monthDisplayHelper.getDayAt(row, column);
			if (!monthDisplayHelper.isWithinCurrentMonth(row, column)) {
				// A grey cell with a small number sits in the trailing row and belongs to the next
				// month. A large number sits in the leading row and belongs to the previous one.
				// Clicking 30 in the first row, for example, moves back a month and selects the
				// 30th there.
				if (dayClicked < 15) {
					monthDisplayHelper.nextMonth();
				}
				else {
					monthDisplayHelper.previousMonth();
				}
			}
			// The month is already moved, so the new Date lands in the month the clicked day
			// belongs to.
			Date clickedDate = new Date(monthDisplayHelper.getYear() - 1900, monthDisplayHelper.getMonth(), dayClicked);
			selectedDate = clickedDate;
		    updateCalendar();
			updateCalendarItems();
		}
	}
	
	public void updateCalendar() {
		if (monthTextView != null) {
			monthTextView.setText(CALENDAR_HEADER_DISPLAY_FORMAT.format(selectedDate));
		}

		int selectedDateDay = selectedDate.getDate();
		// Only day numbers are compared below. This works because every handler keeps selectedDate
		// inside the month shown.
		int todayDateDay = today.getDate();
		
		for (int i=0; i < 6; i++) {
			// Each row holds 7 numbers, including grey days from the months on either side.
			int[] rowArray = monthDisplayHelper.getDigitsForRow(i);
			for (int j=0; j < rowArray.length; j++) {
				View tempCell = this.findViewWithTag(i + "-" + j);
				TextView tempDateText = (TextView)tempCell.findViewById(R.id.calendarCell_date);
				tempDateText.setText(Integer.toString(rowArray[j]));
				   
				if (monthDisplayHelper.isWithinCurrentMonth(i, j)) {
					// The today tint applies only when the month and year shown are today's.
					// Otherwise the same day number in another month would be tinted.
					if (monthDisplayHelper.getMonth() == today.getMonth() && (monthDisplayHelper.getYear()-1900) == today.getYear() && todayDateDay == rowArray[j]) {
						tempCell.setBackgroundColor(Color.rgb(176, 196, 222));
					} else {
						tempCell.setBackgroundColor(Color.WHITE);
					}
   
					if (selectedDateDay == rowArray[j]) {
						tempDateText.setTextColor(Color.BLUE);
					} else {
						tempDateText.setTextColor(Color.BLACK);
					}
					
   
					// Built the same way as the hash keys, at midnight, so containsKey can match.
					Date tempDate = new Date(monthDisplayHelper.getYear()-1900, monthDisplayHelper.getMonth(), rowArray[j]);
					if (appointmentDayHash.containsKey(tempDate)) {
						tempCell.findViewById(R.id.calendar_dayHasAppointment).setVisibility(View.VISIBLE);
					}
					else {
						tempCell.findViewById(R.id.calendar_dayHasAppointment).setVisibility(View.GONE);
					}
				}
				else {
					// Grey cells of the adjacent months drop a tint or marker left from an earlier month.
					tempDateText.setTextColor(0xFF888888);
					tempCell.setBackgroundColor(Color.TRANSPARENT);
					tempCell.findViewById(R.id.calendar_dayHasAppointment).setVisibility(View.GONE);
				}
			}
		}
	}
    
    private void updateCalendarItems() {
    	TextView dateTextView = (TextView)findViewById(R.id.calendar_itemsHeaderDate);
    	// The header uses Appointment's own date format, not the format constants declared in this
    	// class.
    	dateTextView.setText(Appointment.appointmentDateFormat.format(selectedDate));
    	List<com.valvador.data.Appointment> appointmentList = new ArrayList<com.valvador.data.Appointment>();
    	Date apptDate = null;
    	
    	for (com.valvador.data.Appointment appt : valvadorAppointments) {
    		try { 
        		 // The parse reads a leading yyyy-MM-dd and ignores any text after it. An unreadable
        		 // date lists the appointment under no day.
        		 apptDate = APPOINTMENT_START_DATE_FORMAT.parse(appt.start_date); 
        	 } catch (ParseException pe) { pe.printStackTrace(); continue; }
        	 
        	 // Cuts the parsed day to midnight again, so equals() against selectedDate compares
        	 // only the day.
        	 Date tempDate = new Date(apptDate.getYear(), apptDate.getMonth(), apptDate.getDate());
        	 if (selectedDate.equals(tempDate)) {
        		 appointmentList.add(appt);
        	 }
         }
    	// The filtered list replaces the adapter's list, and notifying the adapter then redraws
    	// the rows.
    	appointmentAdapter.appointmentList = appointmentList;
    	appointmentAdapter.notifyDataSetChanged();
    }
 	
	public static final class CalendarCellTag {
		public int x = -1;
		public int y = -1;
	}
	
	protected static final class AppointmentAdapter extends BaseAdapter {
		public List<com.valvador.data.Appointment> appointmentList = null;

		public int getCount() {
			// Counts a null list, the state before the first update, as zero rows.
			return (appointmentList == null) ? 0 : appointmentList.size();
		}

		public Object getItem(int position) {
			// Positions outside the list return null instead of throwing.
			return ((position >= 0) && (position < appointmentList.size())) ? appointmentList.get(position) : null;
		}
		
		public long getItemId(final int position) {
			// Every row reports id 0, so the ids cannot tell rows apart.
			return 0;
		}

		public View getView(final int position, final View convertView, final ViewGroup parent) {
			com.valvador.data.Appointment appt = appointmentList.get(position);
			View output = convertView;
			// Rows are plain TextViews. A recycled view is reused, and only its text and color are
			// set again.
			if (output == null)
				output = new TextView(parent.getContext());
			
			((TextView)output).setTextColor(Color.BLACK);
			((TextView)output).setText(appt.toString());
			return output;
		}
	}

}
