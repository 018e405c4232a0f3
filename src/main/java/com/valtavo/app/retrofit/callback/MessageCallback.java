package com.valtavo.app.retrofit.callback;

public interface MessageCallback extends BaseCallback {
    void onMessage(String message);
}
