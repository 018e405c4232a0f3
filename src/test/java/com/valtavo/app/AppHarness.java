package com.valtavo.app;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.blinkvpn.free.app.R;

import com.valtavo.app.activities.MainActivity;
import com.valtavo.app.activities.SplashActivity;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.api.ServerCache;
import com.valtavo.app.retrofit.api.TokenStore;
import com.valtavo.app.service.VpnMessage;
import com.valtavo.backend.BackendServer;

import de.blinkt.openvpn.core.VpnStatus;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the start class and the tests: the backend replacement on 127.0.0.1
 * with the app's "api.url" setting pointed at it, a device ANDROID_ID, the launch of the app's
 * screens and the creation of the services the app starts. The app's static state is reset before
 * each run, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    public static BackendServer backend;
    static int deviceCounter;
    protected final List<ActivityController<?>> activities = new ArrayList<>();
    protected final List<ServiceController<?>> services = new ArrayList<>();

    static {
        // As on a device: Retrofit then delivers its callbacks on the main thread.
        System.setProperty("java.vm.name", "Dalvik");
    }

    @Before
    public void startHost() throws Exception {
        if (backend == null) {
            backend = new BackendServer().start(0);
            System.setProperty("api.url", backend.apiUrl());
        }
        backend.reset();
        resetStatics();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + (++deviceCounter));
        // The user has granted the VPN permission before.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopHost() throws Exception {
        for (ServiceController<?> s : services) {
            s.destroy();
        }
        // Let the app's pending work and the requests still on their way end within this run.
        pass(1100);
        waitUntil("requests", () -> requestsInFlight() == 0);
        for (ActivityController<?> a : activities) {
            try {
                a.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed
            }
        }
        timber.log.Timber.uprootAll();
    }

    /** The app's API requests still on their way. */
    public static int requestsInFlight() throws Exception {
        Object apiClient = get("com.valtavo.app.retrofit.api.ApiRepository", "apiClient");
        retrofit2.Retrofit retrofit = (retrofit2.Retrofit) field("com.valtavo.app.retrofit.RetrofitClient", "retrofit").get(apiClient);
        return ((okhttp3.OkHttpClient) retrofit.callFactory()).dispatcher().runningCallsCount();
    }

    public static void resetStatics() throws Exception {
        set("com.valtavo.app.retrofit.api.TokenStore", "token", "");
        set("com.valtavo.app.retrofit.api.PrefsStore", "uuid", null);
        set("com.valtavo.app.retrofit.api.PrefsStore", "cachedForceReconnect", null);
        set("com.valtavo.app.retrofit.api.ApiRepository", "cachedClientInfo", null);
        set("com.valtavo.app.retrofit.api.ApiRepository", "cachedPlans", null);
        set("com.valtavo.app.retrofit.api.ApiRepository", "subscriptionChecked", false);
        set("com.valtavo.app.retrofit.api.ApiRepository", "initialized", true);
        set("com.valtavo.app.retrofit.api.ApiRepository", "clientInfoChanged", false);
        set("com.valtavo.app.retrofit.api.ApiRepository", "hasPendingChange", false);
        set("com.valtavo.app.retrofit.api.ServerCache", "cachedNetwork", null);
        set("com.valtavo.app.retrofit.api.ServerCache", "servers", null);
        set("com.valtavo.app.retrofit.api.ServerCache", "selectedServer", null);
        set("com.valtavo.app.retrofit.api.CredentialsHolder", "credentials", null);
        set("com.valtavo.app.service.MessengerService", "activityVisible", false);
        set("com.valtavo.app.service.MessengerService", "retrying", false);
        set("com.valtavo.app.vpn.VpnUtils", "wakeLock", null);
        set("de.blinkt.openvpn.core.ProfileManager", "instance", null);
        set("de.blinkt.openvpn.core.VpnStatus", "lastState", "NOPROCESS");
        set("de.blinkt.openvpn.core.VpnStatus", "lastLevel", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        ((List<?>) get("de.blinkt.openvpn.core.VpnStatus", "listeners")).clear();
        set("com.staticads.lib.AdsManager", "enabled", true);
        set("com.staticads.lib.AdsManager", "bannerPlacement", null);
        set("com.staticads.lib.AdsManager", "interstitialRequests", 0);
        set("org.greenrobot.eventbus.EventBus", "defaultInstance", null);
    }

    static Field field(String className, String name) throws Exception {
        Field f = Class.forName(className, true, AppHarness.class.getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Sets a field of an object, as the app's own code would. */
    public static void setField(Object target, String name, Object value) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    public static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets time pass on the main thread until the condition holds (10 s at most). */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, 10, condition);
    }

    public static void waitUntil(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Asks the session for client info, as its timer does, until the condition holds. */
    public static void refreshUntil(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, () -> {
            if (condition.call()) {
                return true;
            }
            EventBus.getDefault().post(VpnMessage.MSG_UPDATE_CLIENT_INFO);
            return false;
        });
    }

    /** Lets the given time pass on the main thread. */
    public static void pass(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    public <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
        activities.add(controller);
        // Android creates the services that the screen started while it is coming up.
        createStartedServices();
        return controller.visible().topActivityResumed(true);
    }

    /** Creates the services that the app asked Android to start and destroys those it stopped. */
    @SuppressWarnings("unchecked")
    public void createStartedServices() throws Exception {
        Intent stopped;
        while ((stopped = shadowOf(app()).getNextStoppedService()) != null) {
            for (ServiceController<?> s : new ArrayList<>(services)) {
                if (s.get().getClass().getName().equals(stopped.getComponent().getClassName())) {
                    s.destroy();
                    services.remove(s);
                }
            }
        }
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
    }

    /** Clicks the connect button and waits for the connected state. */
    public void connect(Activity main) throws Exception {
        Button button = main.findViewById(R.id.connect_button);
        waitUntil("connect enabled", () -> main.findViewById(R.id.server_select_button).getVisibility() == View.VISIBLE);
        button.performClick();
        waitUntil("connected", () -> {
            createStartedServices();
            return VpnStatus.isConnected() && button.getText().toString().equals("Disconnect");
        });
    }

    /** The launcher's start: SplashActivity, then the MainActivity it opens, and the session. */
    public MainActivity startApp() throws Exception {
        ActivityController<SplashActivity> splash = launch(SplashActivity.class, null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        MainActivity main = launch(MainActivity.class, next).get();
        waitUntil("the session", () -> !TokenStore.isTokenMissing() && ServerCache.getServers() != null
                && ApiRepository.getClientInfo() != null && requestsInFlight() == 0);
        return main;
    }
}
