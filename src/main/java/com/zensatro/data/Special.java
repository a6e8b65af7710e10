/*
 * Models a business special with a coupon code and an expiration date received as yyyy-MM-dd text.
 * The date is parsed once, when first needed, and cached. isExpired and getExpirationString both
 * use it, and getExpirationString renders it as weekday, month and day, with an expired prefix or
 * an active suffix.
 */
package com.zensatro.data;

import com.zensatro.Application;
import com.zensatro.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Special model
 */
public class Special extends Response {
    static final String dateFormatString = "EEEE, MMMM d";
    static final String expirationFormatString = "yyyy-MM-dd";
    public static final SimpleDateFormat expirationDateFormat = new SimpleDateFormat(expirationFormatString);
    public static final SimpleDateFormat appointmentDateFormat = new SimpleDateFormat(dateFormatString);

    int id,
    business_id;
    String name,
    description,
    coupon_code,
    expiration_date,
    created_at, updated_at;
    boolean is_active;
    private Date expirationDate;

    public Special() {
        super();
    }

    @Override
    public String toString() {
        return name + " : " + description;
    }

    public int getId() {
        return this.id;
    }

    public int getBusinessId() {
        return this.business_id;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getCouponCode() {
        return this.coupon_code;
    }

    public String getExpirationDate() {
        return this.expiration_date;
    }

    public String getExpirationString() {
        String result = appointmentDateFormat.format(expirationDate());

        // Expiry takes precedence over the active flag; the prefix is fixed English text, while
        // the suffix comes from resources.
        if (isExpired()) {
            result = "Expired " + result;
        }
        else if(isActive()){
        	result = result + " " + Application.getStaticResources().getString(R.string.active_brackets);
        }
        return result;
    }

    public boolean isActive() {
        return is_active;
    }

    public boolean isExpired() {
        // A yyyy-MM-dd value parses to the start of that day in the default time zone, so the
        // special counts as expired from the first moment of that day.
        boolean result = (new Date()).after(expirationDate());

        return result;
    }

    private Date expirationDate() {
        if (expirationDate == null) {
            try {
                // On a parse failure the cache stays null and the next call tries again.
                expirationDate = expirationDateFormat.parse(expiration_date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return expirationDate;
    }
}
