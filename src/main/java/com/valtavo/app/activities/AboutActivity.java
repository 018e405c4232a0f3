/*
 * Inflates the about layout, then fills in the name from a string resource and the version from a
 * format resource applied to the manifest's version name.
 */
package com.valtavo.app.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.blinkvpn.free.app.R;
import com.valtavo.app.config.BuildInfo;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before findViewById, which finds no views until a layout is set.
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_name)).setText(R.string.app_label);
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version, BuildInfo.getVersion()));
    }
}
