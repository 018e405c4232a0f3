/*
 * Monitors the tunnel every 5000 ms from a sticky background service and drives reconnects by
 * posting VpnMessage events, which MessengerService's onMessageEvent turns into disconnects or
 * access-and-connect requests. Each tick weighs the screen state, the network state and the
 * reconnect preferences in PrefsStore. When the tunnel stays in a connecting state, hangTime grows
 * on each tick and recoverVpnConnection switches to a server picked by selectNewServer. It prefers
 * untried servers in the first server's country; after maxTries the counters reset and the service
 * stops itself.
 */
package com.valtavo.app.service;

import timber.log.Timber;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.api.PrefsStore;
import com.valtavo.app.retrofit.api.ServerCache;
import com.valtavo.app.retrofit.model.Server;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class VpnMonitorService extends Service {

    static boolean running = false; // this variable is true if the service is running
    Timer watchDogTimer;
    boolean reconnecting = false;
    /**
     * Milliseconds of hang, counted in 5000 ms steps to match the timer period.
     */
    int hangTime = 0;
    int hangTimeout = 10000; //msec
    int tryCounter = 0;
    final int maxTries = 3;
    /**
     * Servers already tried in this recovery round, keyed by IP address; cleared when a round
     * starts and when the tries run out.
     */
    Hashtable<String, Server> triedServers = new Hashtable<String, Server>();
    /**
     * Country of the server selected when the round began; selectNewServer's first pass prefers
     * it.
     */
    String selectedCountry = "";


    public static boolean isRunning() {
        return running;
    }



    @Override
    public void onCreate() {
        super.onCreate();

        Timber.d("onCreate()");
        runWatchDogTimer();
        running = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy()");
        running = false;
        cancelWatchDogTimer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Timber.d("onStartCommand");

        // START_STICKY asks the system to recreate the service after killing it, so monitoring
        // resumes.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void cancelWatchDogTimer() {
        if(watchDogTimer != null){
            watchDogTimer.cancel();
            watchDogTimer = null;
        }
    }


    public boolean isNetworkConnected() {
        ConnectivityManager cm =(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

        // With no active network, as in airplane mode, this is null and the result is false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    void runWatchDogTimer() {
        Timber.d("runWatchDogTimer()");

        watchDogTimer = new Timer();
        watchDogTimer.schedule(new TimerTask() {
            public void run() {
                boolean isScreenOff = false;
                // isScreenOff is true only when battery mode is off, VpnStatus.isVPNActive() is true
                // and the screen is not interactive.
                if (!PrefsStore.isBatteryMode() && VpnStatus.isVPNActive() && !isScreenOn()) {
                    isScreenOff = true;
                }
                // With the screen on, this branch means auto-reconnect is off and no unlocked
                // reconnect is pending. The monitor then only disconnects a tunnel stuck
                // connecting without a network.
                if (isScreenOff || !PrefsStore.isVpnAutoReconnect() && !PrefsStore.isToReconnectUnlocked()) {
                    if ((OpenVPNService.isConnecting() || OpenVPNService.isReconnecting()) && !isNetworkConnected() || isScreenOff) {
                        EventBus.getDefault().post(VpnMessage.MSG_DISCONNECT_VPN);
                        if (isScreenOff) {
                            // Marks a reconnect for later. On a tick with the screen on,
                            // isScreenOff is false and this flag sends the tick to the else
                            // branch, which reconnects and clears the flag.
                            PrefsStore.setToReconnectUnlocked(true);
                        }
                    }
                }else{
                    if (!VpnStatus.isConnected() && isNetworkConnected() && !reconnecting) {
                        reconnecting = true;
                        Timber.d("run()");
                        // Only a stuck connecting state or a pending forced or unlocked reconnect
                        // goes further; a tunnel that is simply down and idle is left alone.
                        if (OpenVPNService.isConnecting() || OpenVPNService.isReconnecting() || PrefsStore.isForceToReconnect() || PrefsStore.isToReconnectUnlocked()) {
                            Timber.d("probably vpn service is hanged in reconnecting state");

                            if(PrefsStore.isToReconnectUnlocked()){
                                // The unlocked reconnect waits for an interactive screen, and
                                // until then each tick passes here without action.
                                if(isScreenOn()) {
                                    PrefsStore.setToReconnectUnlocked(false);
                                    EventBus.getDefault().post(VpnMessage.MSG_GET_ACCESS_AND_CONNECT);
                                }
                            }else if (PrefsStore.isForceToReconnect()) {
                                    PrefsStore.setForceToReconnect(false);
                                    EventBus.getDefault().post(VpnMessage.MSG_GET_ACCESS_AND_CONNECT);
                            } else {
                                // hangTime is reset when tryCounter reaches maxTries or the VPN
                                // is connected again. Hang ticks go like this: tick 1 gives 5000,
                                // no action. Ticks 2, 3 and 4 each recover, and tryCounter goes 1,
                                // 2, 3. Tick 5 resets everything and calls stopSelf.
                                hangTime += 5000;
                                if (tryCounter >= maxTries) {
                                    Timber.d("reset tryCounter");
                                    hangTime = 0;
                                    tryCounter = 0;
                                    triedServers.clear();
                                    stopSelf();
                                } else if (hangTime >= hangTimeout) {
                                    Timber.d("vpn service is hanged!");
                                    // hangTime is not reset here, so each further hang tick tries
                                    // another server until tryCounter reaches maxTries.
                                    recoverVpnConnection();
                                }
                            }
                        }
                        reconnecting = false;
                    } else if (VpnStatus.isConnected()) {
                        // A connected tunnel ends the hang; a later one starts counting afresh.
                        hangTime = 0;
                        tryCounter = 0;
                    }
                }
            }
        }, 0, 5000);
    }

    private boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20 (KITKAT_WATCH); older releases use isScreenOn.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
    }

    private synchronized void recoverVpnConnection() {
        Timber.d("Recover vpn connection");
        // On the first try of a round, the tried set starts with the current server and its
        // country is remembered.
        if (tryCounter == 0) {
            triedServers.clear();
            Server server = ServerCache.getSelectedServer();
            Timber.d("selected server %s %s %s pos = %d", server.country, server.label, server.ip, ServerCache.getSelectedServerIndex());
            selectedCountry = server.country;
            triedServers.put(server.ip, server);
        }

        // This is a post-increment: tries run for counters 0, 1 and 2, which leaves tryCounter at
        // 1, 2 and 3.
        if (tryCounter++ < maxTries) {
            Timber.d("tryCounter = %d ", tryCounter);
            selectNewServer();
            EventBus.getDefault().post(VpnMessage.MSG_GET_ACCESS_AND_CONNECT);
        } else {
            Timber.d("tryCounter = %d stopping", tryCounter);
        }
    }

    /**
     * Picks the first untried server in the cached list, first within selectedCountry and then in
     * any country. Only free servers qualify unless ApiRepository.isActive() is true, and with
     * none left it falls back to index 0. The chosen server is selected in ServerCache, announced
     * with MSG_SELECTED_SERVER_UPDATED and added to triedServers.
     */
    synchronized boolean selectNewServer() {
        List<Server> servers = ServerCache.getServers();
        if (servers != null) {
            Timber.d("first iteration - trying to find a server in the same coutry");
            int serverFound = -1;
            for (Server s : servers) {
                // indexOf gives the position of the first equal element, and
                // ServerCache.selectServer takes that position.
                if (!triedServers.containsKey(s.ip) && s.country.equals(selectedCountry) && (ApiRepository.isActive() || s.isFree)) {
                    serverFound = servers.indexOf(s);
                    break;
                }
            }

            if (serverFound == -1) {
                Timber.d("second iteration - looking for any new server");
                for (Server s : servers) {
                    if (!triedServers.containsKey(s.ip) && (ApiRepository.isActive() || s.isFree)) {
                        serverFound = servers.indexOf(s);
                        break;
                    }
                }
            }

            boolean result = true;
            if(serverFound == -1){
                Timber.d("serverFound = %d reset it to 0", serverFound);
                result = false;

                serverFound = 0;
            }

            Timber.d("serverFound = %d ", serverFound);
            ServerCache.selectServer(serverFound);
            EventBus.getDefault().post(VpnMessage.MSG_SELECTED_SERVER_UPDATED);
            Server server = ServerCache.getSelectedServer();
            if (server != null) {
                Timber.d("server %s %s %s", server.country, server.label, server.ip);
                triedServers.put(server.ip, server);
                return true;
            }else{
                Timber.d("server found = null ");
            }
            return result;
        }

        return false;
    }
}
