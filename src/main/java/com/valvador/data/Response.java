/*
 * Base of every reply type: it keeps the status code and its text, counts only status 200 as
 * valid, and writes itself back as JSON.
 */
package com.valvador.data;

import com.google.gson.Gson;

/**
 * Envelope of every scheduling service reply: {"status":200,"status_description":"OK",...}.
 * Nothing sets an HTTP status on these objects, so validity comes from the body.
 */
public class Response {

    public static final int OK = 200;

    int status;
    String status_description;

    public Response() {}

    public boolean isValid() {
        return status == OK;
    }

    public String getStatusDescription() {
        // Never null, so callers can show it directly.
        return status_description == null ? "" : status_description;
    }

    public String toJson() {
        // Gson uses the runtime class, so a subclass's own fields are written too.
        return new Gson().toJson(this);
    }
}
