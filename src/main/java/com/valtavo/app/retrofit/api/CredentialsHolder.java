/*
 * Holds in memory the access credentials last stored by ApiRepository.fetchCredentials; null means
 * none fetched yet or the last fetch failed.
 */
package com.valtavo.app.retrofit.api;

import com.valtavo.app.retrofit.model.Credentials;

public class CredentialsHolder {
    static Credentials credentials;

    public static void setCredentials(Credentials c) {
        credentials = c;
    }

    public static boolean isMissing()
    {
        return credentials == null;
    }

    public static Credentials getCredentials() {
        return credentials;
    }
}
