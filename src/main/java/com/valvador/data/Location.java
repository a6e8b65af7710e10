/*
 * One location choice, either read from a reply or the fixed "any location" entry, with its
 * display label.
 */
package com.valvador.data;

public class Location {

    /** The "any location" choice; id 0 is sent and the service picks a location. */
    public static final Location NO_LOCATION = new Location(0, "Any location");

    public int id;
    String name;

    public Location() {}

    /**
     * Package-private, and used in this file only for NO_LOCATION.
     */
    Location(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getLabel() {
        return name;
    }
}
