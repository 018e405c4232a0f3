/*
 * Application subclass that keeps a static reference to itself for access to the global context.
 * It plants the filtering Timber tree and sets up ads for one banner placement and one
 * interstitial placement.
 */
package com.valtavo.app;

import android.content.Context;

import com.staticads.lib.AdManager;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;

import java.util.Arrays;

import timber.log.Timber;

public class VpnApplication extends ICSOpenVPNApplication {

    private static VpnApplication instance;

    public static VpnApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Timber.plant(new LogTree());

        AdManager.init(Arrays.asList("MainScreenBottomBanner"), Arrays.asList("Interstitial"), this);
    }

}
