package com.valtavo.app.retrofit.callback;

/**
 * Callback for a call that only signals completion, beside onError.
 */
public interface CompletionCallback extends BaseCallback {
    void onComplete();
}
