package com.valtavo.app.retrofit.callback;

/**
 * Delivers a token string from a call, or an error through onError.
 */
public interface TokenCallback extends BaseCallback {
    void onToken(String token);
}
