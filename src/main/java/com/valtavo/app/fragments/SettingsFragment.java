/*
 * Builds the settings screen from R.xml.preferences and attaches one shared change listener to
 * each top-level preference. The listener acts on the key: one key regenerates the device uuid,
 * one clears client data, some store the value in PrefsStore or on ApiRepository, and the battery
 * mode toggle also takes or releases the wake lock while a VPN is active.
 */
package com.valtavo.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.blinkvpn.free.app.R;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.api.PrefsStore;
import com.valtavo.app.vpn.VpnUtils;

import de.blinkt.openvpn.core.VpnStatus;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        addPreferencesFromResource(R.xml.preferences);

        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // Each preference is cast to CheckBoxPreference, so the top-level entries must be
                // checkboxes.
                CheckBoxPreference checkbox = (CheckBoxPreference) preference;

                if (preference.getKey().equals("DEVICE_ID_GENERATE")) {
                    // Clearing the stored uuid makes loadOrCreateUuid produce and store a new one.
                    PrefsStore.putString("uuid", "");
                    PrefsStore.loadOrCreateUuid();
                    checkbox.setChecked(false);
                } else if (preference.getKey().equals("CHECK_USER_SUBSCRIPTIONS")) {
                    PrefsStore.putBoolean("CHECK_USER_SUBSCRIPTIONS", (Boolean) value);
                } else if (preference.getKey().equals("CLEAN_USER_DATA")) {
                    ApiRepository.clearClientCache();
                    checkbox.setChecked(false);
                } else if (preference.getKey().equals("STATUS_CHANGED_FLAG")) {
                    // Written directly to the ApiRepository field rather than through PrefsStore.
                    ApiRepository.hasPendingChange = (Boolean) value;
                } else if (preference.getKey().equals("BATTERY_MODE")) {
                    PrefsStore.putBoolean("BATTERY_MODE", (Boolean) value);

                    // The wake lock is changed only while a VPN is active: turning the mode off
                    // releases it, and turning it on acquires it with the activity.
                    if (VpnStatus.isVPNActive()) {
                        if (!(Boolean) value) {
                            VpnUtils.releaseWakeLock();
                        } else {
                            Activity activity = getActivity();
                            VpnUtils.acquireWakeLock(activity);
                        }
                    }
                }
                // Returning true lets the preference accept and save the new value.
                return true;
            }
        };
        // Only direct children of the screen get the listener; nested preferences do not.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            getPreferenceScreen().getPreference(i).setOnPreferenceChangeListener(listener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg2));
        return view;
    }
}
