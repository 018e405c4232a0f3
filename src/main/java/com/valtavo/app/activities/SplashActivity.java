/*
 * Clears the stored token on every launch and shows the splash layout. As soon as it starts, it
 * opens MainActivity and finishes itself.
 */
package com.valtavo.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.blinkvpn.free.app.R;
import com.crashlytics.android.Crashlytics;
import com.valtavo.app.retrofit.api.TokenStore;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends  AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TokenStore.clearToken();
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_splash);

    }

    @Override
    protected void onStart() {
        super.onStart();

        openMainActivity();
    }

    /**
     * finish after startActivity takes the splash screen off the back stack, so Back from
     * MainActivity does not return here.
     */
    synchronized void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }


}
