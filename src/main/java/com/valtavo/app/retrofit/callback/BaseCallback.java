package com.valtavo.app.retrofit.callback;

/**
 * Error half of every API callback: the HTTP code (or -1, 0 for transport failures) and a message.
 */
public interface BaseCallback {
    void onError(int code, String message);
}
