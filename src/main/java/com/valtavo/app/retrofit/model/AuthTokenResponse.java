package com.valtavo.app.retrofit.model;

/**
 * Reply of the auth call: the session token for this device.
 */
public class AuthTokenResponse {
    public String authToken;
}
