/*
 * Covers the connect button, disconnecting and the VPN profile's life cycle on the main screen.
 * The tests check what the button text and the connection state view show, what VpnStatus and
 * ProfileManager report and how many access calls the backend counted. Some tests stop the
 * backend, refuse the VPN permission or simulate a reboot to check the failure paths. VpnStatus
 * and ProfileManager are static, so the harness's resetStatics and cleanup separate one test from
 * the next.
 */
package com.valtavo.app.activities.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.blinkvpn.free.app.R;
import com.valtavo.app.AppHarness;
import com.valtavo.app.OnBootReceiver;
import com.valtavo.app.activities.MainActivity;
import com.valtavo.app.retrofit.api.CredentialsHolder;
import com.valtavo.app.retrofit.api.PrefsStore;
import com.valtavo.app.service.MessengerService;
import com.valtavo.app.service.VpnMonitorService;
import com.valtavo.app.service.VpnMessage;
import com.valtavo.app.view.ConnectionStateView;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.ProfileManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends AppHarness {

    /**
     * Looks the button up again on each call, so a new activity instance can be passed in.
     */
    Button connectButton(Activity main) {
        return main.findViewById(R.id.connect_button);
    }

    int stateView(MainActivity main) {
        // Returns the raw integer state of the connection view; the tests compare it with 2 after
        // connecting and 0 after a failure or disconnect.
        return ((ConnectionStateView) main.findViewById(R.id.connection_state)).getState();
    }

    @Test
    public void connectButtonConnectsWithTheBackendsCredentials() throws Exception {
        MainActivity main = startApp();
        // Both an enabled button and a loaded profile are needed before the click, since
        // connecting uses the profile.
        waitUntil("servers", () -> connectButton(main).isEnabled() && main.vpnProfile != null);
        connectButton(main).performClick();
        // The "Connecting…" text appears right after the click, before any network reply.
        assertEquals("Connecting…", connectButton(main).getText().toString());
        waitUntil("connected", () -> VpnStatus.isConnected());
        pass(100);
        assertEquals("Disconnect", connectButton(main).getText().toString());
        assertEquals(2, stateView(main));
        assertEquals(1, backend.calls("client/access"));
        // Exactly one access call is expected, and the profile's password and server name are
        // taken from the backend's reply.
        assertEquals(backend.device(PrefsStore.getUuid()).client.vpnPassword, main.vpnProfile.mPassword);
        assertEquals("de1.vpn.example", main.vpnProfile.mConnections[0].mServerName);
    }

    @Test
    public void serviceConnectsItselfWithoutAVisibleScreen() throws Exception {
        MainActivity main = startApp();
        waitUntil("profile", () -> main.vpnProfile != null && connectButton(main).isEnabled());
        // Pausing and stopping the second recorded activity leaves no visible screen. The service
        // must then connect on the event alone, using the profile "protectedme".
        activities.get(1).pause().stop();
        assertFalse(MessengerService.isActivityVisible());
        EventBus.getDefault().post(VpnMessage.MSG_GET_ACCESS_AND_CONNECT);
        waitUntil("connected", () -> VpnStatus.isConnected());
        assertEquals("protectedme", ProfileManager.getLastConnectedProfile(app()).mName);
    }

    @Test
    public void accessErrorEndsDisconnected() throws Exception {
        MainActivity main = startApp();
        waitUntil("servers", () -> connectButton(main).isEnabled());
        // The port is kept so the backend restarts on the same address in finally, even when an
        // assertion fails.
        int port = backend.port();
        backend.stop();
        try {
            connectButton(main).performClick();
            waitUntil("access failure", () -> connectButton(main).getText().toString().equals("Connect"));
            assertEquals(0, stateView(main));
            assertFalse(VpnStatus.isVPNActive());
            // After a failed access the button reads Connect again, the state is 0, no VPN is
            // active and the credentials are cleared.
            assertTrue(CredentialsHolder.isMissing());
        } finally {
            backend.start(port);
        }
    }

    @Test
    public void disconnectAsksForConfirmation() throws Exception {
        MainActivity main = startApp();
        connect(main);
        assertTrue(VpnMonitorService.isRunning());

        connectButton(main).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps the connection and the Disconnect text.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pass(100);
        assertTrue(VpnStatus.isConnected());
        assertEquals("Disconnect", connectButton(main).getText().toString());

        connectButton(main).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("disconnected", () -> connectButton(main).getText().toString().equals("Connect"));
        assertFalse(VpnStatus.isVPNActive());
        assertEquals(0, stateView(main));
        // Started services are created once more so that the monitor service's stop is processed
        // before its state is read.
        createStartedServices();
        assertFalse(VpnMonitorService.isRunning());
    }

    @Test
    public void disconnectIntentDisconnects() throws Exception {
        MainActivity main = startApp();
        connect(main);
        // The first screen is destroyed before a new one is launched with the disconnect action,
        // so the new instance handles the intent.
        activities.get(1).pause().stop().destroy();
        Intent intent = new Intent(app(), MainActivity.class).setAction("de.blinkt.openvpn.DISCONNECT_VPN");
        MainActivity second = launch(MainActivity.class, intent).get();
        waitUntil("disconnected", () -> !VpnStatus.isVPNActive());
        pass(200);
        assertEquals("Connect", connectButton(second).getText().toString());
    }

    @Test
    public void bundledProfileIsImportedOnceAndReused() throws Exception {
        MainActivity main = startApp();
        waitUntil("import", () -> main.vpnProfile != null);
        VpnProfile imported = ProfileManager.getInstance(app()).getProfileByName("protectedme");
        // The profile is expected to be the very instance held by ProfileManager, imported from
        // the bundled config with its server name and cipher option, and of exactly the VpnProfile
        // class.
        assertSame(imported, main.vpnProfile);
        assertEquals("vpn.example", imported.mConnections[0].mServerName);
        assertTrue(imported.mCustomConfigOptions.contains("cipher AES-256-CBC"));
        assertEquals(VpnProfile.class, imported.getClass());

        activities.get(1).pause().stop().destroy();
        ActivityController<MainActivity> second = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        waitUntil("reuse", () -> second.get().vpnProfile != null);
        assertSame(imported, second.get().vpnProfile);
        // A second screen reuses the same instance, and the stored profile list holds one entry,
        // so the import did not run twice.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getStringSet("vpnlist", null).size());
    }

    @Test
    public void refusedVpnPermissionShowsDisconnected() throws Exception {
        // A non-null prepare result means the VPN permission must be asked for.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PERMISSION"));
        MainActivity main = startApp();
        waitUntil("servers", () -> connectButton(main).isEnabled() && main.vpnProfile != null);
        connectButton(main).performClick();
        // A one-element array lets the lambda hand the found intent out of the wait.
        Intent[] request = new Intent[1];
        waitUntil("permission asked", () -> {
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            // Only a request started for result with code 70 is taken; any other started activity
            // is skipped.
            request[0] = started != null && started.requestCode == 70 ? started.intent : null;
            return request[0] != null;
        });
        // Cancelling the permission is expected to leave the button at Connect and no VPN active.
        shadowOf(main).receiveResult(request[0], Activity.RESULT_CANCELED, null);
        pass(100);
        assertEquals("Connect", connectButton(main).getText().toString());
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void bootReopensMainScreenThatConnects() throws Exception {
        MainActivity main = startApp();
        connect(main);
        // The flag is set only after connecting, so it applies to the simulated restart.
        PrefsStore.putBoolean("RESTART_VPN_ON_BOOT", true);
        // The device restarts: the app's process ends.
        stopHost();
        // The recorded activities, services and static state are dropped, so nothing from before
        // the restart survives.
        activities.clear();
        services.clear();
        resetStatics();

        new OnBootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertNotNull(started);
        // The boot receiver is expected to start the main screen with "to_connect" set, and that
        // screen connects without a tap.
        assertTrue(started.getBooleanExtra("to_connect", false));
        launch(MainActivity.class, started);
        waitUntil("connected", () -> VpnStatus.isConnected());
    }
}
