/*
 * Holds the fields of an OAuth token reply as plain strings behind read-only getters; expires_in
 * is also kept as text.
 */
package com.zensatro.data;

public class OAuthToken extends Response {
    
    String access_token,
    token_type,
    expires_in,
    scope,
    refresh_token;

    public OAuthToken() {}

    public String getAccessToken() {
        return access_token;
    }

    public String getTokenType() {
        return token_type;
    }

    public String getExpiry() {
        return expires_in;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    public String getScope() {
        return scope;
    }
}
