// Stand-in for the OpenVPN engine's remote server entry (de.blinkt.openvpn, not served).
package de.blinkt.openvpn.core;

import java.io.Serializable;

public class Connection implements Serializable {
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
}
