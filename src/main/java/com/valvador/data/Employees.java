/*
 * Reply that lists employees; the array is empty when none are given.
 */
package com.valvador.data;

public class Employees extends Response {

    Employee[] employees = new Employee[0];

    public Employee[] getEmployees() {
        return employees;
    }
}
