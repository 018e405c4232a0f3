/*
 * Callback for a call whose reply is one boolean, beside onError.
 */
package com.valtavo.app.retrofit.callback;

public interface BooleanCallback extends BaseCallback {
    void onResult(boolean result);
}
