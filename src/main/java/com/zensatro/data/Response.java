/*
 * Base for reply models, holding a status code and raw error text.
 */
package com.zensatro.data;

public class Response {

    public int statusCode;
    public String error;

    public boolean isValid() {
        return (statusCode >= 200 && statusCode <= 299);
    }

    @SuppressWarnings("unused")
    public Response() {}

    public Response(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getError() {
        String err = "";
        if (error != null) {
            // Strips brackets, braces and quotes, turns colons into spaces, adds a space after
            // commas and drops a leading "error ", so {"error":"bad"} becomes bad.
            err = error.replaceAll("[\\[\\]\\{\\}\\\"]", "").replace(":", " ").replace(",", ", ").replaceFirst("^error ", "");
        }
        return err;
    }
}
