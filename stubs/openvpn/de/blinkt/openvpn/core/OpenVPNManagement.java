// Stand-in for the OpenVPN engine's management link (de.blinkt.openvpn, not served).
package de.blinkt.openvpn.core;

import com.blinkvpn.free.app.R;

public class OpenVPNManagement {

    /**
     * Stops the engine.
     */
    public boolean stopVPN(boolean replaceConnection) {
        VpnStatus.updateStateString("DISCONNECTED", "", R.string.state_disconnected, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        return true;
    }
}
