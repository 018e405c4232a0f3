// Stand-in for the OpenVPN engine's launcher (de.blinkt.openvpn, not served). No tunnel is built:
// starting a profile reports the engine's states so the app's screens and services move.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.blinkvpn.free.app.R;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

    /**
     * Starts the engine with the profile; false when the profile cannot start.
     */
    public static boolean startOpenVpn(final VpnProfile profile, final Context context) {
        if (profile.checkProfile() != R.string.no_error_found || profile.mUsername == null || profile.mPassword == null) {
            return false;
        }
        VpnStatus.updateStateString("CONNECTING", "", R.string.state_connecting, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ProfileManager.setConnectedVpnProfile(context, profile);
                VpnStatus.updateStateString("CONNECTED", profile.mConnections[0].mServerName, R.string.state_connected, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
            }
        });
        return true;
    }
}
