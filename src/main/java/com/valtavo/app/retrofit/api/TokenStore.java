/*
 * Holds the session token in a static field, reading it from the TOKEN preference while empty and
 * writing new values back.
 */
package com.valtavo.app.retrofit.api;

import android.text.TextUtils;

public class TokenStore {
    private static String token = "";

    public static String getToken() {
        if (TextUtils.isEmpty(token)) {
            token = PrefsStore.getString("TOKEN");
        }
        return token;
    }

    public static void setToken(String newToken) {
        // Skips the write when unchanged; clearToken stores an empty token, which makes
        // isTokenMissing true.
        if (!getToken().equals(newToken)) {
            token = newToken;
            PrefsStore.putString("TOKEN", newToken);
        }
    }

    public static boolean isTokenMissing() {
        return TextUtils.isEmpty(getToken());
    }

    public static void clearToken() {
        setToken("");
    }

}
