/*
 * Authentication reply: the shared Response status fields plus a session token, read through
 * getSessionToken.
 */
package com.valvador.data;

public class Account extends Response {

    /** The company account last authenticated (set by TabActivity). */
    public static Account account;

    String session_token;

    public String getSessionToken() {
        return session_token;
    }
}
