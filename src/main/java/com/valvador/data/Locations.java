/*
 * Reply that lists locations; the array is empty when none are given.
 */
package com.valvador.data;

public class Locations extends Response {

    Location[] locations = new Location[0];

    public Location[] getLocations() {
        return locations;
    }
}
