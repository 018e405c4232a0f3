/*
 * Drives the main screen against the harness's fake backend to check the traffic meter, ad
 * behaviour, status listener cleanup and the rate dialog. Traffic is simulated by writing
 * BYTES_USED to PrefsStore and posting the bytes-spent message on the default EventBus, then
 * giving the screen time to redraw. Rate dialog tests seed the default shared preferences with a
 * launch count and a first-launch time, relaunch MainActivity and read the newest dialog from
 * ShadowAlertDialog.
 */
package com.valtavo.app.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.blinkvpn.free.app.R;
import com.staticads.lib.AdsManager;
import com.valtavo.app.AppHarness;
import com.valtavo.app.activities.MainActivity;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.api.PrefsStore;
import com.valtavo.app.service.VpnMessage;
import com.valtavo.backend.BackendServer;

import de.blinkt.openvpn.core.VpnStatus;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppHarness {

    int meterColor(MainActivity main) {
        // The screen sets the indicator background as a ColorDrawable, so its colour can be read
        // back directly.
        return ((ColorDrawable) main.findViewById(R.id.traffic_left_indicator).getBackground()).getColor();
    }

    int color(int res) {
        return ContextCompat.getColor(app(), res);
    }

    /**
     * pass(50) lets the posted message reach the screen before the caller reads the views.
     */
    void used(long bytes) throws Exception {
        PrefsStore.putLong("BYTES_USED", bytes);
        EventBus.getDefault().post(VpnMessage.MSG_BYTES_SPENT_UPDATED);
        pass(50);
    }

    @Test
    public void freeUsersSeeTheTrafficLeft() throws Exception {
        MainActivity main = startApp();
        // Usage is changed on the server first and refreshed until the app's client info shows it,
        // so the local figure set below matches the server's.
        BackendServer.Client client = backend.device(PrefsStore.getUuid()).client;
        client.bytesUsed = 300000000L;
        refreshUntil("usage", () -> ApiRepository.getClientInfo() != null && ApiRepository.getClientInfo().bytes_used == 300000000L);
        pass(100);
        used(300000000L);
        // 300 MB used stays in the green band, below the thresholds labelled 500Mb and 1Gb.
        assertEquals(color(R.color.black_traffic_left_green), meterColor(main));
        assertEquals("500Mb", ((TextView) main.findViewById(R.id.threshold_middle)).getText().toString());
        assertEquals("1Gb", ((TextView) main.findViewById(R.id.threshold_high)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.consider_plans_text_view).getVisibility());
    }

    @Test
    public void trafficThresholdsColourTheMeter() throws Exception {
        MainActivity main = startApp();
        waitUntil("client info", () -> ApiRepository.getClientInfo() != null);
        pass(100);
        // Reaching 500 MB turns the meter yellow and 750 MB turns it red.
        used(500000000L);
        assertEquals(color(R.color.black_traffic_left_yellow), meterColor(main));
        used(750000000L);
        assertEquals(color(R.color.black_traffic_left_red), meterColor(main));
        int width = main.findViewById(R.id.traffic_left_indicator).getLayoutParams().width;
        // The indicator width must come to a quarter of the screen width, allowing one pixel for
        // rounding.
        assertEquals(app().getResources().getDisplayMetrics().widthPixels / 4, width, 1);
        used(1000000000L);
        // At 1 GB the meter is hidden and the prompt to consider plans is shown instead.
        assertEquals(View.VISIBLE, main.findViewById(R.id.consider_plans_text_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.traffic_left_indicator).getVisibility());
    }

    @Test
    public void adsForFreeUsersAndNoneForSubscribers() throws Exception {
        MainActivity main = startApp();
        assertEquals("MainScreenBottomBanner", AdsManager.getBannerPlacement());
        connect(main);
        pass(100);
        // Connecting as a free user requests exactly one interstitial and leaves ads enabled.
        assertEquals(1, AdsManager.getInterstitialRequests());
        assertTrue(AdsManager.isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.traffic_left_layout).getVisibility());

        // Premium is granted on the fake backend, then client info is refreshed until the app
        // counts as active and ads are off, which also hides the traffic layout.
        backend.device(PrefsStore.getUuid()).client.premium = true;
        refreshUntil("subscriber", () -> ApiRepository.isActive() && !AdsManager.isEnabled());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.traffic_left_layout).getVisibility());
        int interstitials = AdsManager.getInterstitialRequests();
        // A further connected state must not request another interstitial for a subscriber.
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        pass(100);
        assertEquals(interstitials, AdsManager.getInterstitialRequests());
    }

    @Test
    public void aRecreatedScreenLeavesNoStatusListenerBehind() throws Exception {
        startApp();
        // Reads VpnStatus's static listener list by reflection; recreating the screen must leave
        // its size unchanged, so the old instance removes what the new one adds.
        List<?> listeners = (List<?>) get("de.blinkt.openvpn.core.VpnStatus", "listeners");
        int before = listeners.size();
        activities.get(1).recreate();
        assertEquals(before, listeners.size());
    }

    /**
     * Clears earlier dialogs, launches MainActivity once more and returns the dialog that launch
     * showed, or null if none appeared; each call counts as a launch.
     */
    AlertDialog launchCounting() throws Exception {
        ShadowAlertDialog.reset();
        launch(MainActivity.class, new Intent(app(), MainActivity.class));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rateDialogFromTheFourthLaunchThreeDaysAfterTheFirst() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Three earlier launches and a first launch four days back meet both conditions, so this
        // start is the fourth launch and shows the dialog.
        prefs.edit().putLong("launch_count", 3).putLong("date_of_launch", System.currentTimeMillis() - 4L * 24 * 3600 * 1000).commit();
        MainActivity main = startApp();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) rate.findViewById(R.id.rate_dialog_text)).getText().toString().contains("Valtavo VPN"));
        // Yes opens the store page and switches the dialog off for good, so the next launch shows
        // nothing.
        rate.findViewById(R.id.yesButton).performClick();
        assertEquals("market://details?id=com.blinkvpn.free.app", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(prefs.getBoolean("show_rate_dialog", true));
        assertNull(launchCounting());
    }

    @Test
    public void rateDialogConditionsAndLaterAndNo() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // With fresh preferences three launches show nothing and bring the count to 3, and a
        // fourth still shows nothing because the first launch is too recent.
        assertNull(launchCounting());
        assertNull(launchCounting());
        assertNull(launchCounting());
        assertEquals(3, prefs.getLong("launch_count", 0));
        assertNull(launchCounting());
        // Moving the first launch just past three days back makes the next launch show the dialog.
        prefs.edit().putLong("date_of_launch", System.currentTimeMillis() - 3L * 24 * 3600 * 1000 - 1000).commit();
        AlertDialog rate = launchCounting();
        // Later resets the launch count to zero.
        rate.findViewById(R.id.laterButton).performClick();
        assertEquals(0, prefs.getLong("launch_count", -1));
        // A count of 5 with the old first-launch time shows the dialog again; No switches it off,
        // so the next launch shows nothing.
        prefs.edit().putLong("launch_count", 5).commit();
        launchCounting().findViewById(R.id.noButton).performClick();
        assertFalse(prefs.getBoolean("show_rate_dialog", true));
        assertNull(launchCounting());
    }
}
