/*
 * One employee choice, either read from a reply or the fixed "any employee" entry, with its
 * display label.
 */
package com.valvador.data;

public class Employee {

    /** The "any employee" choice; id 0 is sent and the service picks a free employee. */
    public static final Employee NO_EMPLOYEE = new Employee(0, "Any employee");

    public int id;
    String name;

    public Employee() {}

    /**
     * Package-private, and used in this file only for NO_EMPLOYEE.
     */
    Employee(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getLabel() {
        return name;
    }
}
