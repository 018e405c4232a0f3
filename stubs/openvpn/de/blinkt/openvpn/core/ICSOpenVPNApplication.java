// Stand-in for the OpenVPN engine's application base class (de.blinkt.openvpn, not served).
package de.blinkt.openvpn.core;

import android.app.Application;

public class ICSOpenVPNApplication extends Application {
    private static ICSOpenVPNApplication running;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    /**
     * The running application.
     */
    public static ICSOpenVPNApplication getInstance() {
        return running;
    }
}
