/*
 * Holds an account's name, address and phone. It formats them for display, checks the fields that
 * are required, and copies them to and from an Android Bundle so screens can pass them along.
 * asBundle and fromBundle use the same seven keys, so a round trip keeps every field, nulls
 * included. All the formatting goes through the private join, which skips empty parts.
 */
package com.zensatro.data;

import android.os.Bundle;

import com.zensatro.util.StringsUtils;

/**
 * Contact details of an account (Account.contact_info). Bundle keys are the field names.
 */
public class ContactInfo {

    String first_name;
    String last_name;
    String address;
    String city;
    String state;
    String zip;
    String phone;

    public String getFirstName() {
        return first_name;
    }

    public void setFirstName(String first_name) {
        this.first_name = first_name;
    }

    public String getLastName() {
        return last_name;
    }

    public void setLastName(String last_name) {
        this.last_name = last_name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * "first last", address, "city, state zip" and phone, one per line. Empty parts and their
     * lines are left out.
     */
    public String getFormattedString() {
        // Nested joins drop empty parts without stray separators. For example, first "Nora", last
        // "Quinn", city "Springfield", no state, zip "62701" and nothing else gives "Nora Quinn"
        // on one line and "Springfield, 62701" on the next.
        return join("\n", join(" ", first_name, last_name), address, join(", ", city, join(" ", state, zip)), phone);
    }

    /**
     * The rule EditContactActivity applies on save: phone, first name and last name must not be
     * empty. Null counts as empty.
     */
    public boolean isComplete() {
        // Nothing is trimmed, so a phone made only of spaces counts as filled.
        return !StringsUtils.isEmpty(phone) && !StringsUtils.isEmpty(first_name) && !StringsUtils.isEmpty(last_name);
    }

    public Bundle asBundle() {
        Bundle bundle = new Bundle();
        // Null fields are stored as null values, which fromBundle reads back as null.
        bundle.putString("first_name", first_name);
        bundle.putString("last_name", last_name);
        bundle.putString("address", address);
        bundle.putString("city", city);
        bundle.putString("state", state);
        bundle.putString("zip", zip);
        bundle.putString("phone", phone);
        return bundle;
    }

    /**
     * Missing keys read as null.
     */
    public static ContactInfo fromBundle(Bundle bundle) {
        ContactInfo contactInfo = new ContactInfo();
        // The bundle itself must not be null; only the keys may be missing.
        contactInfo.first_name = bundle.getString("first_name");
        contactInfo.last_name = bundle.getString("last_name");
        contactInfo.address = bundle.getString("address");
        contactInfo.city = bundle.getString("city");
        contactInfo.state = bundle.getString("state");
        contactInfo.zip = bundle.getString("zip");
        contactInfo.phone = bundle.getString("phone");
        return contactInfo;
    }

    @Override
    public String toString() {
        // The same parts on one line, e.g. "Nora Quinn, Springfield, 62701".
        return getFormattedString().replace("\n", ", ");
    }

    private static String join(String separator, String... parts) {
        StringBuilder buffer = new StringBuilder();
        for (String part : parts) {
            // Null and empty parts are skipped, and the separator goes only between parts that are
            // kept, so all-empty input gives an empty result.
            if (!StringsUtils.isEmpty(part)) {
                if (buffer.length() > 0) { buffer.append(separator); }
                buffer.append(part);
            }
        }
        return buffer.toString();
    }
}
