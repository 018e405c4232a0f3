package com.valtavo.app.retrofit.callback;

public interface ConnectCallback extends BaseCallback {
    void onConnected();
}
