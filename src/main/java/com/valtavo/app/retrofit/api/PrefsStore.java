/*
 * Reads and writes app settings in the application's default SharedPreferences, each key with its
 * own default, and keeps a few values in static fields after the first read. Writes use apply, so
 * they take effect in memory at once and reach disk in the background. getUuid supplies the device
 * id that ApiRepository sends to the backend, and where that id comes from depends on the
 * CHECK_USER_SUBSCRIPTIONS flag.
 */
package com.valtavo.app.retrofit.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import timber.log.Timber;

import com.valtavo.app.VpnApplication;

import java.io.UnsupportedEncodingException;
import java.util.Currency;
import java.util.Locale;
import java.util.UUID;

public class PrefsStore {

    /**
     * Memory copy of FORCE_TO_RECONNECT; setForceToReconnect updates it together with the stored
     * value, so once filled it ignores edits to the key made by other means.
     */
    private static Boolean cachedForceReconnect;
    /**
     * Device id once resolved; getUuid fills it on first use and returns it from then on.
     */
    public static String uuid;

    public static void setToReconnectUnlocked(boolean value) {
        Timber.d("forceToReconnect");
        putBoolean("TO_RECONNECT_UNLOCKED", value);
    }

    public static boolean isToReconnectUnlocked() {
        return getBoolean("TO_RECONNECT_UNLOCKED");
    }

    public static void setForceToReconnect(boolean value) {
        Timber.d("forceToReconnect");
        cachedForceReconnect = value;
        putBoolean("FORCE_TO_RECONNECT", value);
    }

    public static boolean isForceToReconnect() {
        if (cachedForceReconnect == null) {
            cachedForceReconnect = getBoolean("FORCE_TO_RECONNECT");
        }
        if (cachedForceReconnect == null) {
            cachedForceReconnect = false;
        }
        return cachedForceReconnect;
    }

    /**
     * Both this and isBatteryMode default to true when never set, unlike getBoolean, which
     * defaults to false.
     */
    public static boolean isVpnAutoReconnect() {
        return  getBooleanWithDefault("VPN_AUTO_RECONNECT", true);
    }

    public static boolean isBatteryMode() {
        return  getBooleanWithDefault("BATTERY_MODE", true);
    }

    public static void markFirstLaunch() {
        putBoolean("FIRST_LAUNCH", true);
    }

    /**
     * True until markFirstLaunch has stored FIRST_LAUNCH, false from then on.
     */
    public static Boolean isFirstLaunch() {
        return !getBoolean("FIRST_LAUNCH");
    }

    /**
     * A session token is stored.
     */
    public static boolean isLoggedIn() {
        return !TokenStore.isTokenMissing();
    }

    public static Currency getCurrency() {
        return Currency.getInstance(Locale.getDefault());
    }

    public static Boolean isRestartVpnOnBoot() {
        return PrefsStore.getBoolean("RESTART_VPN_ON_BOOT");
    }

    public static void putLong(String key, Long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VpnApplication.getInstance()).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putInt(String key, Integer value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VpnApplication.getInstance()).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VpnApplication.getInstance()).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VpnApplication.getInstance()).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Defaults to true when never set; RetrofitClient and getUuid branch on it.
     */
    public static Boolean isCheckUserSubscriptions() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VpnApplication.getInstance());
        return prefs.getBoolean("CHECK_USER_SUBSCRIPTIONS", true);
    }

    public static Boolean getBoolean(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VpnApplication.getInstance());
        return prefs.getBoolean(key, false);
    }
    public static Boolean getBooleanWithDefault(String key, Boolean defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VpnApplication.getInstance());
        return prefs.getBoolean(key, defValue);
    }

    public static Integer getInt(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VpnApplication.getInstance());
        return prefs.getInt(key, 0);
    }

    public static Long getLong(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VpnApplication.getInstance());
        return prefs.getLong(key, 0);
    }

    public static String getString(String key) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VpnApplication.getInstance());
        return prefs.getString(key, "");
    }

    /**
     * Reuses the stored random uuid or creates and stores one, so the id stays the same until the
     * app's data is cleared.
     */
    public static void loadOrCreateUuid() {
        uuid = getString("uuid");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            putString("uuid", uuid);
        }
    }

    public static String getUuid() {
        if (TextUtils.isEmpty(uuid)) {
            // With the flag false the id is a persisted random UUID. With it true it is a
            // name-based UUID computed from ANDROID_ID and never stored, so the same ANDROID_ID
            // always yields the same id.
            if (!PrefsStore.isCheckUserSubscriptions()) {
                loadOrCreateUuid();
            } else {
                // Stable id derived from the device's ANDROID_ID
                try {
                    String androidId = Settings.Secure.getString(VpnApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
                    byte[] encodedBytes = androidId.getBytes("utf8");
                    uuid = UUID.nameUUIDFromBytes(encodedBytes).toString();
                } catch (UnsupportedEncodingException e) {
                    // If encoding fails, uuid stays empty and the lookup is retried on the next
                    // call.
                    e.printStackTrace();
                }
            }
        }
        return uuid;
    }
}
