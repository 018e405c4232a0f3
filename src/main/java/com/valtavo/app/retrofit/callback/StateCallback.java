package com.valtavo.app.retrofit.callback;

/**
 * Delivers a boolean changed flag, or an error through onError.
 */
public interface StateCallback extends BaseCallback {
    void onStateChanged(boolean changed);
}
