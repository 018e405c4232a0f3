// Stand-in for the OpenVPN engine's status board (de.blinkt.openvpn, not served): holds the last
// reported state and tells the listeners of every new one.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String msg, int resId, ConnectionStatus level);
    }

    private static final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();
    static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId = 0;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        lastState = state;
        lastMessage = msg;
        lastResId = resId;
        lastLevel = level;
        for (StateListener listener : listeners) {
            listener.updateState(state, msg, resId, level);
        }
    }

    /**
     * Adds a listener and tells it the current state at once.
     */
    public static void addStateListener(StateListener listener) {
        listeners.add(listener);
        listener.updateState(lastState, lastMessage, lastResId, lastLevel);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void logError(int resId) {
        Log.e("VpnStatus", "error " + resId);
    }

    /**
     * The VPN is connecting or connected.
     */
    public static boolean isVPNActive() {
        return lastLevel == ConnectionStatus.LEVEL_CONNECTED || lastLevel == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
    }

    public static boolean isConnected() {
        return lastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    public static void logException(String context, Exception e) {
        Log.e("VpnStatus", context, e);
    }
}
