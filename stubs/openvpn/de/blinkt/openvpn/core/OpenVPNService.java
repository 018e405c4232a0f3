// Stand-in for the OpenVPN engine's service (de.blinkt.openvpn, not served). It is the app's
// MessengerService and implements its abstract methods with the app's own code; the connection
// watchdog runs from CONNECTED until the user disconnects from a screen (its own screen-off
// disconnects and the disconnects of a reconnect keep it running).
package de.blinkt.openvpn.core;

import com.blinkvpn.free.app.R;
import com.valtavo.app.service.MessengerService;
import com.valtavo.app.service.VpnMessage;
import com.valtavo.app.vpn.VpnUtils;

import de.blinkt.openvpn.VpnProfile;

import org.greenrobot.eventbus.EventBus;

public class OpenVPNService extends MessengerService implements VpnStatus.StateListener {
    private final OpenVPNManagement management = new OpenVPNManagement();

    @Override
    public void onCreate() {
        super.onCreate();
        VpnStatus.addStateListener(this);
    }

    @Override
    public void onDestroy() {
        VpnStatus.removeStateListener(this);
        super.onDestroy();
    }

    @Override
    public void updateState(String state, String msg, int resId, VpnStatus.ConnectionStatus level) {
        if ("CONNECTED".equals(state)) {
            VpnUtils.startMonitoringService(this);
        }
    }

    /**
     * Reconnects with new access.
     */
    public static void reconnect() {
        EventBus.getDefault().post(VpnMessage.MSG_GET_ACCESS_AND_CONNECT);
    }

    public static boolean isConnecting() {
        String state = VpnStatus.lastState;
        return "CONNECTING".equals(state) || "WAIT".equals(state) || "AUTH".equals(state) || "GET_CONFIG".equals(state)
                || "ASSIGN_IP".equals(state) || "ADD_ROUTES".equals(state) || "RESOLVE".equals(state) || "TCP_CONNECT".equals(state);
    }

    public static boolean isReconnecting() {
        return "RECONNECTING".equals(VpnStatus.lastState);
    }

    public OpenVPNManagement getManagement() {
        return management;
    }

    @Override
    protected void connect() {
        VpnProfile profile = ProfileManager.getLastConnectedProfile(this);
        VpnUtils.connectVpn(null, profile != null ? profile : ProfileManager.getInstance(this).getProfileByName("protectedme"), this);
    }

    @Override
    protected void revokeVpn() {
        VpnUtils.stopMonitoringService(this);
        VpnUtils.disconnectVpn(this);
    }

    @Override
    protected void disconnect() {
        if (isActivityVisible() && !isConnecting() && !isReconnecting()) {
            VpnUtils.stopMonitoringService(this);
        }
        VpnUtils.disconnectVpn(this);
        requestAccessAfterDisconnect();
    }

    @Override
    public boolean hasClientAccess() {
        return !isActivityVisible();
    }
}
