/*
 * Static helpers for the VPN connection lifecycle: starting and stopping the monitoring service,
 * holding one partial wake lock, and connecting or disconnecting. connectVpn may take the wake
 * lock, then after 500 ms runs prepareVpnConnection. That method validates the profile, may run
 * root commands and asks for VPN permission when given an Activity, then calls startVpn, which
 * fills in the credentials and selected server and launches OpenVPN. Failures on this path call
 * callbacks.stopVpn when callbacks are given. disconnectVpn stops the running connection and
 * releases the lock.
 */
package com.valtavo.app.vpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.blinkvpn.free.app.R;
import com.valtavo.app.VpnApplication;
import com.valtavo.app.config.SystemUtils;
import com.valtavo.app.fragments.FragmentCallbacks;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.api.CredentialsHolder;
import com.valtavo.app.retrofit.api.PrefsStore;
import com.valtavo.app.retrofit.api.ServerCache;
import com.valtavo.app.retrofit.model.Credentials;
import com.valtavo.app.retrofit.model.Server;
import com.valtavo.app.service.VpnMonitorService;

import timber.log.Timber;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNManagement;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;

public class VpnUtils {

    /**
     * Shared by all callers; acquireWakeLock releases any earlier lock first, so this field holds
     * at most one.
     */
    static PowerManager.WakeLock wakeLock = null;

    public static void startMonitoringService(final Context context) {
        Timber.d("runMonitoringService");
        Intent intent = new Intent(context, VpnMonitorService.class);
        context.startService(intent);
    }

    public static void stopMonitoringService(final Context context) {
        // Stops the service only when it reports itself running.
        if (VpnMonitorService.isRunning()) {
            Timber.d("stopMonitoringService");
            Intent intent = new Intent(context, VpnMonitorService.class);
            context.stopService(intent);
        }
    }

    public static void releaseWakeLock() {
        Timber.d("releaseWakeLock");
        try {
            if (wakeLock != null) {
                wakeLock.release();
                // Cleared only after a successful release; if release throws, the exception is
                // logged and the field keeps the old lock.
                wakeLock = null;
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public static void acquireWakeLock(Context context) {
        Timber.d("acquireWakeLock");
        releaseWakeLock();
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running while the screen is off; acquire without a
            // timeout holds it until releaseWakeLock.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, VpnUtils.class.getSimpleName());
            wakeLock.acquire();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public static void connectVpn(@Nullable final FragmentCallbacks callbacks, final VpnProfile profile, final Context context){

        if (PrefsStore.isBatteryMode()) {
            acquireWakeLock(context);
        }

        Timber.d("connectVpnService");

        // Start the connection after a short delay
        Handler delayTimer = new Handler();
        // The no-argument Handler uses the calling thread's Looper, so this must be called from a
        // thread that has one, normally the main thread.
        delayTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (prepareVpnConnection(callbacks, profile, context)) {
                    // Cleared only when the connection was actually launched.
                    ApiRepository.initialized = false;
                }
            }
        }, 500);
    }

    static boolean requestVpnPermission(@Nullable FragmentCallbacks callbacks, VpnProfile profile) {
        // Reached once permission is granted or not needed; it posts the waiting-for-input state
        // and then starts the VPN.
        VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
        return startVpn(callbacks, profile);
    }

    /*
    Метод вызывается при попытке старта VPN сервиса.
     */
    static boolean prepareVpnConnection(@Nullable FragmentCallbacks callbacks, VpnProfile profile, Context context) {
        boolean requestVpnPermissionResult = false;

        if (profile == null) {
            /*
            Если профиль не заполнен, останавливаем VPN.
             */
            if (callbacks != null) {
                callbacks.stopVpn();
            }
            Timber.e("Profile is null");
        } else {
            int error = profile.checkProfile();
            /*
            Если ошибок нет, продолжаем; иначе останавливаем VPN.
             */
            if (error == R.string.no_error_found) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Both commands need root. The chown on /dev/tun runs only when useCM9Fix is set
                // and the insmod step did not load the tun module.
                boolean usecm9fix = prefs.getBoolean("useCM9Fix", false);
                boolean loadtunmodule = false;

                if (prefs.getBoolean("loadTunModule", false))
                    loadtunmodule = SystemUtils.runSuCommand("insmod /system/lib/modules/tun.ko");

                if (usecm9fix && !loadtunmodule) {
                    SystemUtils.runSuCommand("chown system /dev/tun");
                }

                // Permission is checked only when context is an Activity; any other context goes
                // straight to starting.
                if (context instanceof Activity) {

                    Intent intent = VpnService.prepare(context);
                    // A non-null intent means VPN permission is not yet granted. The system dialog
                    // is launched with request code 70, and this call returns false.
                    if (intent != null) {
                        VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                                VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                        try {
                            ((Activity) context).startActivityForResult(intent, 70);
                        } catch (ActivityNotFoundException ane) {
                            VpnStatus.logError(R.string.no_vpn_support_image);
                        }
                    } else {
                        requestVpnPermissionResult = true;
                    }
                }
                else {
                    requestVpnPermissionResult = true;
                }

                if (requestVpnPermissionResult) {
                    return requestVpnPermission(callbacks, profile);
                }
            } else {
                if (callbacks != null) {
                    callbacks.stopVpn();
                }
                Timber.e(context.getResources().getString(error));
            }
        }

        // True only when startVpn succeeded. A null profile, a profile error or a pending
        // permission dialog gives false.
        return requestVpnPermissionResult;
    }

    static boolean startVpn(FragmentCallbacks callbacks, VpnProfile profile) {
        Server server = ServerCache.getSelectedServer();
        Credentials credentials = CredentialsHolder.getCredentials();

        boolean isStarted = false;

        if (credentials != null && profile != null && server != null) {
            // The selected server's ip travels through credentials.email into the first
            // connection's server name, so mConnections must have at least one entry.
            credentials.email = server.ip;
            profile.mPassword = credentials.password;
            profile.mUsername = credentials.username;
            profile.mConnections[0].mServerName = credentials.email;
            isStarted = VPNLaunchHelper.startOpenVpn(profile, VpnApplication.getAppContext());
        }

        if (credentials == null || !isStarted || profile == null || server == null) {
            if (credentials == null) {
                Timber.e("credentials = null!!!");
            }
            if (profile == null) {
                Timber.e("vpnProfile = null!!!");
            }
            if (server == null) {
                Timber.e("server = null!!!");
            }
            if (!isStarted) {
                Timber.e("isStarted false");
            }

            // Any missing piece or a failed launch refreshes the session and stops the VPN.
            ApiRepository.refreshSession(null);
            if (callbacks != null) {
                callbacks.stopVpn();
            }

            return false;
        }

        return true;
    }

    /*
    Метод вызывается при попытке отключения VPN сервиса.
     */
    public static void disconnectVpn(OpenVPNService service){
        // The profile is marked disconnected even when service is null, and the wake lock is
        // released in every case.
        ProfileManager.setConnectedVpnProfileDisconnected();
        Timber.d("User initiated vpn disconnecting");
        if (service != null) {
            OpenVPNManagement ovpnManager = service.getManagement();
            if (ovpnManager != null) {
                ovpnManager.stopVPN(false);
            }
        }
        releaseWakeLock();
    }
}
