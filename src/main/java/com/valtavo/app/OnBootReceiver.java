/*
 * Relaunches the main screen after the device boots and asks it to connect. This happens only when
 * restart-on-boot is enabled and a last-connected profile name is stored.
 */
package com.valtavo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valtavo.app.activities.MainActivity;
import com.valtavo.app.retrofit.api.PrefsStore;

import timber.log.Timber;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PrefsStore.isRestartVpnOnBoot() && !TextUtils.isEmpty(PrefsStore.getString("lastConnectedProfile"))) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Timber.i("broadcast received");
                Intent vpnIntent = new Intent(context, MainActivity.class);
                vpnIntent.putExtra("to_connect", true);
                // A receiver context has no activity task of its own, so NEW_TASK is required to
                // start an activity from here.
                vpnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(vpnIntent);
            }
        }
    }
}
