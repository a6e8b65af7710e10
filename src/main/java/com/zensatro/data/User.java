/*
 * Holds a user's id and email, both starting with fixed defaults; getEmail replaces a null email
 * with placeholder text and stores it.
 */
package com.zensatro.data;

/**
 * User model
 */
public class User {

    int id = 22101;
    String email = "user@mail.example";

    public User() {}

    public int getId() {
        return id;
    }

    public String getEmail() {
        if (email == null) { email = "(unknown email)"; }
        return email;
    }

    public String toString() {
        return "(" + id + ") " + email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(int id) {
        this.id = id;
    }
}
