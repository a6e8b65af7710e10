/*
 * Models a bookable service with a name, a duration in minutes and a price, and turns them into
 * display text using the app's string resources. A missing name is replaced with a resource
 * placeholder the first time getName or toString runs. The static asItems and asServices pair
 * converts a service array into names for a choice list, and the picked names back into the
 * matching services.
 */
package com.zensatro.data;

import com.zensatro.Application;
import com.zensatro.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Service {

    int id,
    business_id,
    minutes_required;
    public double price;
    String name;

    public static final String URGENT = "urgent";
    public static final String FLEXIBLE = "flexible";
    public static final String SPECIFIC = "specific";
    String created_at,
    updated_at;

    @SuppressWarnings("unused") public Service() {}

    public Service(String name, int id) {
        this.name = name;
        this.id   = id; }

    @Override
    public String toString() {
        if (name == null) { name = Application.getStaticResources().getString(R.string.requested_service); }
        return (hasDuration()) ? (name + " (" + getDurationString() + ")") : (name);
    }

    public int getId() {
        return id;
    }

    public boolean hasDuration() {
        return (minutes_required > 0);
    }

    @SuppressWarnings("all")
    String getDurationString() {
        StringBuilder buffer = new StringBuilder();
        // Example: 150 minutes gives 2 and 30, so 2 hours 30 minutes; 65 gives 1 hour 5 minutes
        // with the singular word; 45 gives 45 minutes. Minutes are left out when they are zero,
        // unless there are no hours.
        int hours = minutes_required / 60;
        int mins  = minutes_required % 60;
        if (hours > 1) {
            buffer.append(hours).append(" ").append(Application.getStaticResources().getString(R.string.hours));
            if (mins > 0) { buffer.append(" ").append(mins).append(" ").append(Application.getStaticResources().getString(R.string.minutes)); }
        } else if (hours > 0) {
            buffer.append(hours).append(" ").append(Application.getStaticResources().getString(R.string.hour));
            if (mins > 0) { buffer.append(" ").append(mins).append(" ").append(Application.getStaticResources().getString(R.string.minutes)); }
        } else {
            buffer.append(mins).append(" ").append(Application.getStaticResources().getString(R.string.minutes)); }
        return buffer.toString();
    }

    public boolean hasPrice() {
        return (price > 0.0D);
    }

    public String getPriceAsCurrency() {
        // NaN and zero print as the symbol plus 0.00; other values use the default locale's number
        // format, so 12.5 prints without a trailing zero in an English locale.
        return (Double.isNaN(price) || price == 0.0D)
                ? (Application.getStaticResources().getString(R.string.money_symbol) + "0.00")
                : (Application.getStaticResources().getString(R.string.money_symbol) + NumberFormat.getNumberInstance().format(price));
    }

    public String getName() {
        if (name == null) { name = Application.getStaticResources().getString(R.string.requested_service); }
        return name;
    }

    public int getMinutesRequired() {
        return minutes_required;
    }

    public static CharSequence[] asItems(Service[] services) {
        CharSequence[] items = new CharSequence[0];

        // Null or empty input yields an empty array, never null.
        if (services != null && services.length != 0) {
            ArrayList<CharSequence> itemList = new ArrayList<>();
            for (Service service : services) {
                CharSequence item = service.getName();
                itemList.add(item);
            }
            items = itemList.toArray(new CharSequence[itemList.size()]);
        }
        return items;
    }

    public static Service[] asServices(Service[] services, CharSequence[] items) {
        Service[] choices = new Service[0];
        if (items != null && items.length != 0) {
            List<CharSequence> stringList = Arrays.asList(items);
            ArrayList<Service> choiceList = new ArrayList<>();
            for (Service service : services) {
                CharSequence item = service.getName();
                // Matching calls equals on each service's String name, so only String entries,
                // like those asItems returns, can match. Results keep the order of services, and
                // every service whose name appears is kept.
                if (stringList.contains(item)) {
                    choiceList.add(service);
                }
            }
            choices = choiceList.toArray(new Service[choiceList.size()]);
        }
        return choices;
    }
}
