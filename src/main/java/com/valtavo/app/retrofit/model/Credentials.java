package com.valtavo.app.retrofit.model;

/**
 * VPN credentials from client/access; email is reused by VpnUtils for the server address.
 */
public class Credentials {
    public String username;
    public String password;
    public String email;

    public Credentials() {
    }
}
