package com.valtavo.app;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.valtavo.app.activities.MainActivity;
import com.valtavo.app.activities.SplashActivity;
import com.valtavo.app.retrofit.api.TokenStore;
import com.valtavo.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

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
    }

    @After
    public void stopHost() {
        for (ActivityController<?> a : activities) {
            try {
                a.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed
            }
        }
        for (ServiceController<?> s : services) {
            s.destroy();
        }
    }

    static void resetStatics() throws Exception {
        set("com.valtavo.app.retrofit.api.TokenStore", "token", "");
        set("com.valtavo.app.retrofit.api.PrefsStore", "uuid", null);
        set("com.valtavo.app.retrofit.api.PrefsStore", "cachedForceReconnect", null);
        set("com.valtavo.app.retrofit.api.ApiRepository", "cachedClientInfo", null);
        set("com.valtavo.app.retrofit.api.ApiRepository", "cachedPlans", null);
        set("com.valtavo.app.retrofit.api.ApiRepository", "pendingFlag", false);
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
        set("de.blinkt.openvpn.core.f", "instance", null);
        set("de.blinkt.openvpn.core.VpnStatus", "lastState", "NOPROCESS");
        set("de.blinkt.openvpn.core.VpnStatus", "lastLevel", de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        ((List<?>) get("de.blinkt.openvpn.core.VpnStatus", "listeners")).clear();
        set("com.staticads.lib.AdsManager", "enabled", true);
        set("com.staticads.lib.AdsManager", "bannerPlacement", null);
        set("com.staticads.lib.AdsManager", "interstitialRequests", 0);
        set("org.greenrobot.eventbus.EventBus", "defaultInstance", null);
        timber.log.Timber.uprootAll();
    }

    static Field field(String className, String name) throws Exception {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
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
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Lets the given time pass on the main thread. */
    public static void pass(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    public <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller;
    }

    /** Creates the services that the app asked Android to start. */
    @SuppressWarnings("unchecked")
    public void createStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
    }

    /** The launcher's start: SplashActivity, then the MainActivity it opens, and the session. */
    public MainActivity startApp() throws Exception {
        ActivityController<SplashActivity> splash = launch(SplashActivity.class, null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        MainActivity main = launch(MainActivity.class, next).get();
        createStartedServices();
        waitUntil("the session", () -> !TokenStore.isTokenMissing() && com.valtavo.app.retrofit.api.ServerCache.getServers() != null);
        return main;
    }
}
