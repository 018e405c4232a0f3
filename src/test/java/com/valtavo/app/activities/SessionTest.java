/*
 * Covers the session from splash to main screen. It checks how a stale token is discarded, how the
 * token and the client info, plans and servers arrive, how a rejected token is renewed and the
 * request sent again, and how an error reaches the snackbar. State is read from TokenStore,
 * ApiRepository and ServerCache, and calls are counted on the harness backend.
 */
package com.valtavo.app.activities;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blinkvpn.free.app.R;
import com.valtavo.app.AppHarness;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.api.PrefsStore;
import com.valtavo.app.retrofit.api.TokenStore;
import com.valtavo.app.service.MessengerService;
import com.valtavo.app.service.VpnMessage;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends AppHarness {

    @Test
    public void startOpensMainScreenWithProgressUntilTheToken() throws Exception {
        // A stale token is planted; the splash screen is expected to discard it and finish,
        // handing over to MainActivity.
        PrefsStore.putString("TOKEN", "stale");
        ActivityController<SplashActivity> splash = launch(SplashActivity.class, null);
        assertTrue(TokenStore.isTokenMissing());
        assertTrue(splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The main activity is built from the splash intent by hand and added to the harness's
        // list, as startApp is not used here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        activities.add(controller);
        MainActivity main = controller.get();
        // Until the started services are created the progress bar shows and the connect button is
        // visible, with the toolbar menu already inflated.
        assertEquals(View.VISIBLE, main.progressBar.getVisibility());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));
        assertEquals(View.VISIBLE, main.findViewById(R.id.connect_button).getVisibility());

        createStartedServices();
        waitUntil("servers", () -> main.findViewById(R.id.server_select_button).getVisibility() == View.VISIBLE);
        waitUntil("client info", () -> main.progressBar.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.traffic_left_layout).getVisibility());
    }

    @Test
    public void sessionBringsAccountPlansAndServers() throws Exception {
        MainActivity main = startApp();
        waitUntil("client info", () -> ApiRepository.getClientInfo() != null && ApiRepository.getCachedPlans() != null);
        assertEquals(backend.device(PrefsStore.getUuid()).token, TokenStore.getToken());
        // The client info is expected to report 1000000000 total bytes, and the plans cache 3
        // plans.
        assertEquals(1000000000L, (long) ApiRepository.getClientInfo().bytes_total);
        assertEquals(3, ApiRepository.getCachedPlans().plans.size());
        TextView label = main.findViewById(R.id.server_select_label);
        // The first selected server is expected to be labelled "Germany 1", and its flag image is
        // loaded afterwards.
        waitUntil("selected server", () -> "Germany 1".equals(label.getText().toString()));
        ImageView flag = main.findViewById(R.id.country_flag_image_view);
        waitUntil("flag", () -> flag.getDrawable() != null);
    }

    @Test
    public void rejectedTokenIsRenewedAndTheRequestReplayed() throws Exception {
        startApp();
        waitUntil("client info", () -> ApiRepository.getClientInfo() != null);
        String oldToken = TokenStore.getToken();
        // After the reset the backend no longer accepts the old token. The test expects one auth
        // call, a second client/info call that replays the request, and a new token equal to the
        // backend's.
        backend.reset();
        EventBus.getDefault().post(VpnMessage.MSG_UPDATE_CLIENT_INFO);
        waitUntil("replayed client info", () -> backend.calls("client/info") == 2);
        assertEquals(1, backend.calls("auth"));
        assertNotEquals(oldToken, TokenStore.getToken());
        assertEquals(backend.device(PrefsStore.getUuid()).token, TokenStore.getToken());
    }

    @Test
    public void otherErrorsReachTheSnackbarOnce() throws Exception {
        MainActivity main = startApp();
        MessengerService service = (MessengerService) services.get(0).get();
        // Status 500 shows its message once. After the snackbar is dismissed, the same error is
        // expected not to show it again, and the token stays.
        service.handleError(500, "Server is down");
        pass(100);
        TextView text = main.snackbar.getView().findViewById(R.id.snackbar_text);
        assertEquals("Server is down", text.getText().toString());
        assertTrue(main.snackbar.isShownOrQueued());
        main.snackbar.dismiss();
        pass(500);
        service.handleError(500, "Server is down");
        pass(100);
        assertFalse(main.snackbar.isShownOrQueued());
        assertFalse(TokenStore.isTokenMissing());
    }
}
