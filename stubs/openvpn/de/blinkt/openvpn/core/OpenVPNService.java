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

public class OpenVPNService extends MessengerService implements VpnStatus.b {
    private final OpenVPNManagement management = new OpenVPNManagement();

    @Override
    public void onCreate() {
        super.onCreate();
        VpnStatus.a(this);
    }

    @Override
    public void onDestroy() {
        VpnStatus.remove(this);
        super.onDestroy();
    }

    @Override
    public void a(String state, String msg, int resId, VpnStatus.ConnectionStatus level) {
        if ("CONNECTED".equals(state)) {
            VpnUtils.startMonitoringService(this);
        }
    }

    public static boolean a() {
        return isRunning();
    }

    /**
     * Reconnects with new access.
     */
    public static void p() {
        EventBus.getDefault().post(VpnMessage.MSG_GET_ACCESS_AND_CONNECT);
    }

    public static boolean q() {
        String state = VpnStatus.lastState;
        return "CONNECTING".equals(state) || "WAIT".equals(state) || "AUTH".equals(state) || "GET_CONFIG".equals(state)
                || "ASSIGN_IP".equals(state) || "ADD_ROUTES".equals(state) || "RESOLVE".equals(state) || "TCP_CONNECT".equals(state);
    }

    public static boolean r() {
        return "RECONNECTING".equals(VpnStatus.lastState);
    }

    public OpenVPNManagement t() {
        return management;
    }

    @Override
    protected void connect() {
        VpnProfile profile = f.b(this);
        VpnUtils.connectVpn(null, profile != null ? profile : f.a(this).a("protectedme"), this);
    }

    @Override
    protected void revokeVpn() {
        VpnUtils.stopMonitoringService(this);
        VpnUtils.disconnectVpn(this);
    }

    @Override
    protected void disconnect() {
        if (isActivityVisible() && !q() && !r()) {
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
