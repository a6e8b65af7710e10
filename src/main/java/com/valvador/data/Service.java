/*
 * One bookable service: its id and its display name.
 */
package com.valvador.data;

public class Service {

    public int id;
    String name;

    public String getLabel() {
        return name;
    }
}
