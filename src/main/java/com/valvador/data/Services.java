/*
 * Reply that lists services; the array is empty when none are given.
 */
package com.valvador.data;

public class Services extends Response {

    Service[] services = new Service[0];

    public Service[] getServices() {
        return services;
    }
}
