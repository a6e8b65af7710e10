/*
 * Keeps a day's slot strings, turns a slot into a short clock label, and picks out the slots of
 * one day by matching the day text at the start of each slot.
 */
package com.valvador.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Free start times of one day: {"status":200,"status_description":"OK","slots":["2024-05-14 09:00:00",...]}.
 */
public class Availability extends Response {

    static final SimpleDateFormat slotFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Formats the time in 12-hour form with AM or PM.
     */
    static final SimpleDateFormat labelFormat = new SimpleDateFormat("h:mm a");

    /**
     * Starts empty rather than null, so loops over it do nothing when the reply has no slots
     * field.
     */
    String[] slots = new String[0];

    public String[] getSlots() {
        return slots;
    }

    /**
     * "2024-05-14 09:30:00" gives "9:30 AM"; a slot that does not parse is shown as it is.
     */
    public static String getLabel(String slot) {
        try {
            // Parses with the full slot pattern, then prints only hours, minutes and AM/PM.
            return labelFormat.format(slotFormat.parse(slot));
        } catch (ParseException e) {
            return slot;
        }
    }

    /**
     * The slots that fall on the day of date.
     */
    public String[] getBoxesForDate(Date date) {
        String day = dayFormat.format(date);
        List<String> boxes = new ArrayList<String>();
        for (String slot : slots) {
            // The match works because every slot begins with the same yyyy-MM-dd text that
            // dayFormat prints for the date.
            if (slot.startsWith(day)) {
                boxes.add(slot);
            }
        }
        return boxes.toArray(new String[boxes.size()]);
    }
}
