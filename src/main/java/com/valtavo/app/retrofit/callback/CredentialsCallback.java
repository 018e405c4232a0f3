package com.valtavo.app.retrofit.callback;

import com.valtavo.app.retrofit.model.Credentials;

/**
 * Delivers the Credentials a call returns, or an error through onError.
 */
public interface CredentialsCallback extends BaseCallback {
    void onCredentials(Credentials credentials);
}
