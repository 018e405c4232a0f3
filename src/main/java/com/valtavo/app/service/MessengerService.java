/*
 * Runs the API side of the VPN service. It keeps a session token and refreshes client info, the
 * server list, plans and connection credentials through ApiRepository, then reports the results as
 * VpnMessage events on EventBus. A watchdog Timer drives the periodic work, and its period follows
 * the state: the session timeout while the tunnel is up, and 4000 ms while the token is missing.
 * Subclasses do the tunnel work itself through connect, disconnect and revokeVpn, and decide
 * access through hasClientAccess.
 */
package com.valtavo.app.service;

import timber.log.Timber;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Message;

import bolts.Task;

import com.valtavo.app.config.SessionTimeout;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.api.PrefsStore;
import com.valtavo.app.retrofit.api.TokenStore;
import com.valtavo.app.retrofit.callback.BooleanCallback;
import com.valtavo.app.retrofit.callback.CredentialsCallback;
import com.valtavo.app.retrofit.callback.PlansCallback;
import com.valtavo.app.retrofit.callback.StateCallback;
import com.valtavo.app.retrofit.callback.TokenCallback;
import com.valtavo.app.retrofit.model.Credentials;
import com.valtavo.app.retrofit.model.Plan;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base VPN service that keeps the API session alive. Each request has a busy flag that makes a
 * second call return early. A token error leaves the flag set, so the callback in getToken can
 * run that request again after a new token arrives.
 */
public abstract class MessengerService extends VpnService {
    /**
     * Static, so isRunning answers for the class as a whole; onCreate sets it only after the
     * watchdog has been started.
     */
    static boolean running = false; // this variable is true if the service is running
    /**
     * Null whenever no watchdog is scheduled, which makes repeated calls to cancelWatchDogTimer
     * harmless.
     */
    Timer watchDogTimer;
    /**
     * These are busy flags, one per request. Each is set when its request starts and cleared when
     * the request finishes or fails with a non-token error. getToken's callback reads them to pick
     * which requests to run again.
     */
    boolean serversUpdating = false;
    boolean clientInfoUpdating = false;
    boolean tokenFetching = false;
    boolean accessRequesting = false;
    boolean plansFetching = false;
    /**
     * This is the current watchdog period in ms. The timer is rebuilt whenever a tick or
     * handleError changes it, because a java.util.Timer keeps the period it was scheduled with.
     */
    int watchDogInterval = SessionTimeout.getTimeout();
    /**
     * Set by getAccessAndConnect before it disconnects a live tunnel, and consumed once by
     * requestAccessAfterDisconnect.
     */
    boolean connectAfterAccess = false;
    /**
     * Static and set from outside through setRetrying; the watchdog polls servers and plans only
     * while it is true and the tunnel is down.
     */
    static boolean retrying = false;
    static boolean activityVisible = false;


    public static boolean isRunning() {
        return running;
    }

    /**
     * Whether one of the app's screens is in the foreground.
     */
    public static void setActivityVisible(boolean visible) {
        activityVisible = visible;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any request starts, so onMessageEvent receives requests at once;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        Timber.d("onCreate()");

        // The timer's first tick runs immediately on its own thread and may overlap the requests
        // started below. The busy flags, checked inside synchronized methods, drop the duplicates.
        startWatchDogTimer();
        running = true;
        if (TokenStore.isTokenMissing()) {
            // With no token yet, these requests are marked pending so getToken's callback runs
            // them. Plans are marked only when ApiRepository.isActive() is false, which matches
            // the early return in getPlans.
            serversUpdating = true;
            clientInfoUpdating = true;
            plansFetching = !ApiRepository.isActive();
            getToken();
        } else {
            // With a token already stored, requests go straight out. A stale token is caught by
            // their onError through shouldRetry.
            updateClientInfo();
            getPlans();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy()");
        EventBus.getDefault().unregister(this);
        cancelWatchDogTimer();
        running = false;
    }

    void cancelWatchDogTimer() {
        if(watchDogTimer != null){
            watchDogTimer.cancel();
            watchDogTimer = null;
        }
    }

    void startWatchDogTimer() {
        Timber.d("runWatchDogTimer()");
        // Scheduled with fixed delay: the first run comes immediately, then one every
        // watchDogInterval ms, using the value read at scheduling time.
        watchDogTimer = new Timer();
        watchDogTimer.schedule(new TimerTask() {
            public void run() {
                Timber.d("run()");

                // A value of 0 leaves the period unchanged. For example, with a token stored, the
                // tunnel down and isRetrying() false, nothing runs and the period stays.
                int timeout = 0; // milliseconds

                if (!TokenStore.isTokenMissing()) {
                    if (VpnStatus.isVPNActive()) {
                        updateClientInfo();
                        // Returns to the session period once the tunnel is up, for example after
                        // the 4000 ms token poll has succeeded.
                        timeout = SessionTimeout.getTimeout();
                    } else {
                        if(isRetrying()) {
                            updateServersAndReconnect(false);
                            getPlans();
                            // Slower 15000 ms poll while isRetrying() is true and
                            // VpnStatus.isVPNActive() is false.
                            timeout = 15000;
                        }
                    }
                } else {
                    // With the token missing, the watchdog polls fast and asks for a token on each
                    // tick; getToken's own flag drops repeats while a request is outstanding.
                    timeout = 4000;
                    getToken();
                }

                // Only a real change rebuilds the timer. Example: the period is 4000, a token
                // arrives and the tunnel is up, so timeout becomes SessionTimeout.getTimeout(). If
                // that differs from 4000, this timer is cancelled and a new one starts with the
                // new period.
                if (timeout != 0 && timeout != watchDogInterval) {
                    cancelWatchDogTimer();
                    watchDogInterval = timeout;
                    // The restart is handed to the UI thread instead of running inside this
                    // TimerTask, whose timer was just cancelled.
                    Task.call(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            restartWatchDogTimer();
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
                }
            }
        }, 0, watchDogInterval);
    }


    static public void setRetrying(boolean retry) {
        retrying = retry;
    }

    static protected boolean isRetrying() {
        return retrying;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("onBind " + intent.getAction());
        String action = intent.getAction();
        // For this action the binding is null; any other action goes on to VpnService.onBind.
        if ( action != null && action.equals("de.blinkt.openvpn.START_SERVICE")) { // no binding for the OpenVPN start action
            return null;
        }

        return super.onBind(intent);
    }

    /**
     * Subscribers of VpnMessage receive the constant itself, and this service's own onMessageEvent
     * is one of them.
     */
    void postMessage(VpnMessage msg) {
        Timber.d("sendResponse %s", msg.name());
        EventBus.getDefault().post(msg);
    }

    void postMessageWithArgs(VpnMessage msg, int arg1, int arg2, String obj) {
        Timber.d("sendResponse " + msg.name());
        // The constant travels as Message.what through its ordinal, so receivers map it back by
        // its position in VpnMessage; obj carries the error body.
        Message message = Message.obtain(null, msg.ordinal());
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        EventBus.getDefault().post(message);
    }


    /**
     * Synchronized, so the check and set of serversUpdating happen under the instance lock. A call
     * made while an update runs is dropped, together with its updateServers argument.
     */
    public synchronized void updateServersAndReconnect(final boolean updateServers) {
        if (serversUpdating) {
            return;
        }
        Timber.d("updateServersListAndReconnect() %b", updateServers);
        serversUpdating = true;
        ApiRepository.fetchNetwork(new BooleanCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    EventBus.getDefault().post(VpnMessage.MSG_SERVERS_UPDATED);
                }
                // Reconnects only when asked and while the tunnel is up, so new server data takes
                // effect. getAccessAndConnect then disconnects first, and
                // requestAccessAfterDisconnect asks for access later.
                if (updateServers && VpnStatus.isVPNActive()) {
                    getAccessAndConnect();
                }

                // Reached for both true and false results, so a fetch that returns false still
                // ends the update.
                serversUpdating = false;
            }

            @Override
            public void onError(int code, String body) {
                handleError(code, body);
                // On a token error serversUpdating stays true, so getToken's callback repeats
                // this update.
                if(shouldRetry(code, body)) {
                    getToken();
                } else {
                    serversUpdating = false;
                }
            }
        });
    }


    /**
     * On success it compares the server's data-limit answer with the stored traffic_expired_flag.
     * A newly reached limit or a reported change triggers a server update with reconnect, and
     * MSG_CLIENT_INFO_UPDATED is posted after that.
     */
    private synchronized void updateClientInfo() {

        if (clientInfoUpdating) {
            return;
        }

        clientInfoUpdating = true;
        Timber.d("updateClientInfo()");

        ApiRepository.fetchClientInfo(new StateCallback() {
            @Override
            public void onStateChanged(boolean result) {
                if (result) {
                    boolean clientDataLimitReached = ApiRepository.isDataLimitReached();
                    boolean dataLimitReached = PrefsStore.getBoolean("traffic_expired_flag");
                    // Example: the server reports the limit as reached while the stored flag is
                    // false. The flag is written true, so a later fetch with the same answer no
                    // longer triggers an update. clientInfoChanged is likewise cleared after one
                    // use.
                    if (clientDataLimitReached && !dataLimitReached || ApiRepository.clientInfoChanged || ApiRepository.hasPendingChange) {
                        if(clientDataLimitReached && !dataLimitReached){
                            PrefsStore.putBoolean("traffic_expired_flag", true);
                        }
                        if(ApiRepository.clientInfoChanged){
                            ApiRepository.clientInfoChanged = false;
                        }
                        // Passing true reconnects after the update when

                        // VpnStatus.isVPNActive() is true.
                        updateServersAndReconnect(true);
                    }
                    postMessage(VpnMessage.MSG_CLIENT_INFO_UPDATED);
                }
                // Cleared on both outcomes, so a false result ends this request without posting
                // anything.
                clientInfoUpdating = false;
            }

            @Override
            public void onError(int code, String body) {
                handleError(code, body);
                // As with the other requests, a token error keeps clientInfoUpdating set so that
                // getToken's callback runs this fetch again.
                if(shouldRetry(code, body)) {
                    getToken();
                } else {
                    clientInfoUpdating = false;
                }
            }
        });

    }

    /**
     * MSG_ACCESS_REQUESTING is posted only when a request actually starts; a repeat call returns
     * before it.
     */
    protected void getClientAccess() {
        Timber.d("getClientAccess");

        if (accessRequesting) {
            return;
        }

        accessRequesting = true;
        postMessage(VpnMessage.MSG_ACCESS_REQUESTING);

        ApiRepository.fetchCredentials(new CredentialsCallback() {
            @Override
            public void onCredentials(Credentials credentials) {
                Timber.d("onCredentialsReceived");
                // Cleared before connect so that a later call can request credentials again.
                accessRequesting = false;
                // The subclass's hasClientAccess decides the outcome: true connects, and false
                // only reports MSG_ACCESS_GOTTEN.
                if (hasClientAccess()) {
                    connect();
                } else {
                    postMessage(VpnMessage.MSG_ACCESS_GOTTEN);
                }
            }

            @Override
            public void onError(int code, String body) {
                handleError(code, body);
                // A token error leaves accessRequesting set and posts nothing, so the request is
                // replayed quietly after the new token arrives. Any other error clears the flag
                // and posts MSG_ACCESS_FAILED.
                if(shouldRetry(code, body)) {
                    getToken();
                } else {
                    accessRequesting = false;
                    postMessage(VpnMessage.MSG_ACCESS_FAILED);
                }
            }
        });
    }

    void restartWatchDogTimer() {
        Timber.d("restartTimer watchDogTimerInterval %d", watchDogInterval);
        cancelWatchDogTimer();
        // A destroyed service starts no new timer.
        if (running) {
            startWatchDogTimer();
        }
    }

    //request a new token and run all pending services
    private synchronized void getToken() {

        // Drops the call while a token request is outstanding, so the watchdog's ticks and the
        // error paths never stack requests.
        if (tokenFetching) return;
        tokenFetching = true;

        Timber.d("getToken()");

        ApiRepository.authenticate(new TokenCallback() {
            @Override
            public void onToken(String token) {
                // Each flag is cleared just before its request runs again, because every request
                // method returns early while its own flag is set.
                if (accessRequesting) {
                    accessRequesting = false;
                    getClientAccess();
                }

                if (plansFetching) {
                    plansFetching = false;
                    getPlans();
                }

                if (serversUpdating) {
                    serversUpdating = false;
                    updateServersAndReconnect(false);
                }

                if (clientInfoUpdating) {
                    clientInfoUpdating = false;
                    updateClientInfo();
                }
                // Cleared only after all replays have been started.
                tokenFetching = false;

            }

            @Override
            public void onError(int code, String body) {
                handleError(code, body);
                // On failure the flagged requests stay pending. handleError has already dropped
                // the period to 4000 ms when the token is missing, so the watchdog calls getToken
                // again and the replay happens on the next success.
                tokenFetching = false;
            }
        });
    }

    private synchronized void getPlans() {
        // Plans are skipped whenever ApiRepository.isActive() is true, and while a plans request
        // is pending.
        if (ApiRepository.isActive() || plansFetching) return;
        plansFetching = true;
        ApiRepository.fetchPlans(new PlansCallback() {
            @Override
            public void onPlans(ArrayList<Plan> result) {
                postMessage(VpnMessage.MSG_PLANS_FETCHED);
                plansFetching = false;
            }

            @Override
            public void onError(int code, String body) {
                handleError(code, body);
                // On a token error plansFetching stays true for the replay in getToken.
                if(shouldRetry(code, body)) {
                    getToken();
                } else {
                    plansFetching = false;
                }
            }
        });
    }

    /**
     * && binds tighter than ||, so this is true for a 401 whose body contains the session-token
     * text, and also whenever no token is stored, whatever the code. Example: a 500 with a token
     * stored gives false; a 500 with no token gives true.
     */
    boolean shouldRetry(int code, String body) {
        return code == 401 && body.contains("Incorrect session token") || TokenStore.isTokenMissing();
    }

    /**
     * For retryable errors this clears the token and drops the poll to 4000 ms, so the watchdog
     * calls getToken soon. No message is shown in that case. Other errors post
     * MSG_SHOW_ERROR_MESSAGE with the code in arg1.
     */
    public void handleError(int code, String body) {
        Timber.e(code + " " + body);
        boolean showMessage = true;
        if (shouldRetry(code, body)) {
            TokenStore.clearToken();
            // Restarts only when the period actually changes, so repeated token errors do not keep
            // rebuilding the timer.
            if(watchDogInterval != 4000) {
                watchDogInterval = 4000;
                // Unlike the restart from a watchdog tick, this one runs on the caller's thread.
                restartWatchDogTimer();
            }
            showMessage = false;
        }
        if (showMessage) {
            postMessageWithArgs(VpnMessage.MSG_SHOW_ERROR_MESSAGE, code, 0, body);
        }
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
    }

    /**
     * Pairs with getAccessAndConnect. connectAfterAccess, set there, makes this refresh callback
     * request access once, and the flag is cleared so that later disconnects do not reconnect.
     */
    protected void requestAccessAfterDisconnect() {
        Timber.d("onVpnDisconnected");
        ApiRepository.refreshSession(new ApiRepository.RefreshListener() {
            @Override
            public void onRefreshed() {
                if (connectAfterAccess) {
                    connectAfterAccess = false;
                    getClientAccess();
                }
            }
        });
    }

    /**
     * getClientAccess calls connect; onMessageEvent calls revokeVpn and disconnect.
     */
    protected abstract void connect();

    protected abstract void revokeVpn();

    protected abstract void disconnect();

    public abstract boolean hasClientAccess();

    /**
     * Runs on the main thread. Constants without a case, such as the result messages this service
     * posts itself, fall through the switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VpnMessage msg) {
        Timber.d("onMessageEvent %s", msg.name());
        switch (msg) {
            case MSG_GET_ACCESS_AND_CONNECT:
                getAccessAndConnect();
                break;
            case MSG_REVOKE_VPN:
                revokeVpn();
                break;
            case MSG_DISCONNECT_VPN:
                disconnect();
                break;
            case MSG_UPDATE_SERVERS:
                updateServersAndReconnect(false);
                break;
            case MSG_UPDATE_CLIENT_INFO:
                updateClientInfo();
                break;
            case MSG_GET_TOKEN:
                getToken();
                break;
        }
    }

    /**
     * While VpnStatus.isVPNActive() is true, the service disconnects first and access is requested
     * later in requestAccessAfterDisconnect. Otherwise access is requested now.
     */
    private void getAccessAndConnect() {

        Timber.d("getAccessAndConnect");
        if (VpnStatus.isVPNActive()) {
            connectAfterAccess = true;
            disconnect();
        } else {
            getClientAccess();
        }
    }


}
