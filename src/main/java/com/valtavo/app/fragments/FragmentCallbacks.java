/*
 * Host-activity callbacks that fragments use to report a connection, start or stop the VPN,
 * disconnect and show errors.
 */
package com.valtavo.app.fragments;

/**
 * Callback for host activity
 */
public interface FragmentCallbacks {

    void onVpnConnected();

    void startVpn();

    void stopVpn();

    void requestDisconnect(boolean withConfirmation);

    void showErrorMessage(String message);
}
