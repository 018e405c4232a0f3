/*
 * Runs the VPN monitor and messenger services under the harness to check their timers and recovery
 * logic. Some tests drive the real flow by changing the screen state or posting connection states
 * to VpnStatus and waiting; others call members directly, such as the recovery method by
 * reflection, with the monitor's own timer cancelled so it cannot interfere. Call counters on the
 * fake backend show when refreshes, token requests and server list loads have happened.
 */
package com.valtavo.app.service;

import android.content.Context;
import android.os.PowerManager;

import com.valtavo.app.AppHarness;
import com.valtavo.app.activities.MainActivity;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.api.PrefsStore;
import com.valtavo.app.retrofit.api.ServerCache;
import com.valtavo.app.retrofit.api.TokenStore;
import com.valtavo.backend.BackendServer;

import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WatchdogTest extends AppHarness {

    VpnMonitorService monitor() {
        // Picks the running VpnMonitorService from the harness's started services; the final get
        // throws if none is running.
        return (VpnMonitorService) services.stream().filter(s -> s.get() instanceof VpnMonitorService).findFirst().get().get();
    }

    @Test
    public void screenOffDisconnectsAndUnlockReconnects() throws Exception {
        MainActivity main = startApp();
        connect(main);
        assertTrue(VpnMonitorService.isRunning());
        // Battery mode is off, the activity stops and the screen goes non-interactive, so the
        // monitor should disconnect and mark a reconnect for unlock.
        PrefsStore.putBoolean("BATTERY_MODE", false);
        activities.get(1).pause().stop();
        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        waitUntil("screen-off disconnect", () -> !VpnStatus.isVPNActive() && PrefsStore.isToReconnectUnlocked());
        // Starts the services requested meanwhile; the monitor must still be running.
        createStartedServices();
        assertTrue(VpnMonitorService.isRunning());

        // Becoming interactive again reconnects and clears the reconnect mark.
        shadowOf(power).setIsInteractive(true);
        waitUntil("reconnect on unlock", () -> VpnStatus.isConnected());
        assertFalse(PrefsStore.isToReconnectUnlocked());
    }

    @Test
    public void hangPicksAnotherServerOfTheSameCountry() throws Exception {
        MainActivity main = startApp();
        connect(main);
        // A no-reply connecting state simulates a hang; recovery must move to the other server of
        // the same country, and this wait gets a longer limit.
        VpnStatus.updateStateString("RECONNECTING", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        waitUntil("recovery", 20, () -> "Germany 2".equals(ServerCache.getSelectedServer().label) && VpnStatus.isConnected());
        assertTrue(VpnMonitorService.isRunning());

        // Both counters must be back to zero before the second hang, so recovery starts over and
        // moves back to the first server of that country.
        waitUntil("hang over", () -> monitor().tryCounter == 0 && monitor().hangTime == 0);
        VpnStatus.updateStateString("RECONNECTING", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        waitUntil("second recovery", 20, () -> "Germany 1".equals(ServerCache.getSelectedServer().label) && VpnStatus.isConnected());
    }

    @Test
    public void recoveryTriesThreeServersFreeFirstInTheSameCountry() throws Exception {
        startApp();
        VpnMonitorService monitor = Robolectric.buildService(VpnMonitorService.class).create().get();
        // The timer is stopped so only the reflective calls below change the selection.
        monitor.cancelWatchDogTimer();
        Method recover = VpnMonitorService.class.getDeclaredMethod("recoverVpnConnection");
        recover.setAccessible(true);
        recover.invoke(monitor);
        // A free client moves to the other server of the same country, then to the one labelled
        // Netherlands, then back to the first; a fourth call keeps that server and only raises
        // tryCounter to 4.
        assertEquals("Germany 2", ServerCache.getSelectedServer().label);
        recover.invoke(monitor);
        assertEquals("Netherlands", ServerCache.getSelectedServer().label);
        recover.invoke(monitor);
        assertEquals("Germany 1", ServerCache.getSelectedServer().label);
        recover.invoke(monitor);
        assertEquals("Germany 1", ServerCache.getSelectedServer().label);
        assertEquals(4, monitor.tryCounter);

        BackendServer.Device device = backend.device(PrefsStore.getUuid());
        device.client.premium = true;
        refreshUntil("premium", () -> ApiRepository.isActive());
        // For a premium client the first three servers are marked as tried and the country is set,
        // so selectNewServer must pick an untried server, here the one labelled United States.
        monitor.triedServers.clear();
        monitor.triedServers.put("de1.vpn.example", ServerCache.getServerByPosition(0));
        monitor.triedServers.put("de2.vpn.example", ServerCache.getServerByPosition(1));
        monitor.triedServers.put("nl1.vpn.example", ServerCache.getServerByPosition(2));
        monitor.selectedCountry = "de";
        assertTrue(monitor.selectNewServer());
        assertEquals("United States", ServerCache.getSelectedServer().label);
        // This service was built directly rather than through the harness list, so it is destroyed
        // by hand.
        monitor.onDestroy();
    }

    @Test
    public void sessionTimerRefreshesWhileConnectedAndPollsForAToken() throws Exception {
        MainActivity main = startApp();
        connect(main);
        MessengerService service = (MessengerService) services.get(0).get();
        // Counting client info calls shows that a timer tick with a token present triggers a
        // refresh.
        int infoCalls = backend.calls("client/info");
        service.restartWatchDogTimer();
        waitUntil("refresh", () -> backend.calls("client/info") > infoCalls);

        // Without a token the timer drops to a 4000 ms interval and polls auth until a token is
        // stored.
        TokenStore.clearToken();
        int authCalls = backend.calls("auth");
        service.restartWatchDogTimer();
        waitUntil("4 s poll", () -> service.watchDogInterval == 4000);
        waitUntil("new token", () -> !TokenStore.isTokenMissing() && backend.calls("auth") > authCalls);
    }

    @Test
    public void aTokenErrorAfterTheServiceEndsStartsNoTimer() throws Exception {
        MainActivity main = startApp();
        connect(main);
        MessengerService service = (MessengerService) services.get(0).get();
        service.restartWatchDogTimer();
        // With a token the interval is 30000 ms and a timer exists; once the service is destroyed,
        // a 401 must not start a new one.
        waitUntil("session poll", () -> service.watchDogInterval == 30000 && service.watchDogTimer != null);
        services.remove(0).destroy();
        service.handleError(401, "Incorrect session token");
        assertNull(service.watchDogTimer);
    }

    @Test
    public void newlyReachedDataLimitRefreshesServersAndReconnects() throws Exception {
        MainActivity main = startApp();
        connect(main);
        BackendServer.Client client = backend.device(PrefsStore.getUuid()).client;
        // Setting usage to the limit on the server makes the refresh set the expired flag; the app
        // then reconnects, with the access endpoint called twice in total, and loads the server
        // list again.
        client.bytesUsed = client.bytesTotal;
        int networkCalls = backend.calls("network");
        refreshUntil("data limit", () -> PrefsStore.getBoolean("traffic_expired_flag"));
        waitUntil("reconnected", () -> backend.calls("client/access") == 2 && VpnStatus.isConnected());
        assertTrue(backend.calls("network") > networkCalls);
    }
}
