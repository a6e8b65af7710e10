/*
 * Models one day of a business's weekly hours: a day index, an open flag, and open and close
 * times. Times are held both as text and as Date objects; each Date is parsed on first request and
 * cached, while the setters write both forms together. Display methods format times as h:mm a and
 * map the index to a localized day name, and getUpdate turns the state into form pairs for
 * sending.
 */
package com.zensatro.data;

import com.zensatro.Application;
import com.zensatro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Weekday model
 */
public class Weekday extends Response {
    static final String timeFormatString = "h:mm a";
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatString);

    String open_time,
    close_time;
    public String weekday_name;
    int weekday_index;
    boolean open;
    private Date openTime, closeTime;

    public Weekday() {
        super();
    }

    public Date getOpenDate() {
        if (openTime == null) {
            openTime = Appointment.asDate(open_time);
        }
        return openTime;
    }

    public String getOpenString() {
        // Returns empty text when the raw time is null, instead of formatting it.
        return (open_time == null) ?
                "" : timeFormat.format(getOpenDate());
    }

    public Date getCloseDate() {
        if (closeTime == null) {
            closeTime = Appointment.asDate(close_time);
        }
        return closeTime;
    }
    public String getCloseString() {
        return (close_time == null) ?
                "" : timeFormat.format(getCloseDate());
    }

    public String getWeekday() {
        int id = -1;

        // Index 0 is Sunday through 6 for Saturday; any other value gives empty text.
        switch (weekday_index) {
        case 0:
            id = R.string.sunday;
            break;
        case 1:
            id = R.string.monday;
            break;
        case 2:
            id = R.string.tuesday;
            break;
        case 3:
            id = R.string.wednesday;
            break;
        case 4:
            id = R.string.thursday;
            break;
        case 5:
            id = R.string.friday;
            break;
        case 6:
            id = R.string.saturday;
            break;
        }
        return (id == -1) ? "" : Application.getStaticResources().getString(id);
    }

    public String toString() {
        // Uses lowercase closed here, while getFormattedHours uses Closed.
        String s = "closed";

        if (open) {
            s = getOpenString() + " - " + getCloseString();
        }
        return getWeekday() + " : " + s;
    }

    public boolean getOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setOpenTime(Date openDate) {
        openTime = openDate;
        // Writes the cached Date and the text together, so getOpenDate and getUpdate agree.
        open_time = Appointment.forRails(openDate);
    }

    public void setCloseTime(Date closeDate) {
        closeTime = closeDate;
        close_time = Appointment.forRails(closeDate);
    }

    public List<BasicNameValuePair> getUpdate() {
        List<BasicNameValuePair> values = new ArrayList<>(4);
        // A closed day sends two pairs, the index and false; an open day adds the raw open and
        // close strings, not the h:mm a display form, for four pairs in all.
        values.add(new BasicNameValuePair("hour[weekday_index]", "" + weekday_index));
        values.add(new BasicNameValuePair("hour[open]", (open) ? ("true") : ("false")));
        if (open) {
            values.add(new BasicNameValuePair("hour[open_time]", open_time));
            values.add(new BasicNameValuePair("hour[close_time]", close_time));
        }
        return values;
    }

    public String getFormattedHours() {
        return (open) ?
                (getOpenString()+" - "+getCloseString()) :
                "Closed";
    }
}
