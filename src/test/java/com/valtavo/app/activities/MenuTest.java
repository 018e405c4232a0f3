/*
 * Drives the main screen's menu entries and the dialogs they open, and checks what reaches the
 * snackbar, the static repositories and the harness backend. snackbarText and dialog are public
 * static helpers that PlansTest also uses. Dialog fragments are looked up by their TAG after
 * pending transactions run. The settings test toggles preferences by reflection on
 * Preference.onClick and reads the result back from PrefsStore, ApiRepository and the wake lock.
 */
package com.valtavo.app.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.blinkvpn.free.app.R;
import com.orsdk.offersrings.appwall.AppWallLoadListener;
import com.orsdk.offersrings.core.OffersRing;
import com.valtavo.app.AppHarness;
import com.valtavo.app.dialogs.EmailFragment;
import com.valtavo.app.dialogs.LoginDialogFragment;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.api.PrefsStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppHarness {

    public static String snackbarText(MainActivity main) {
        // Reads the text view inside the activity's current snackbar view, so it shows the last
        // text set even if the snackbar was dismissed.
        return ((TextView) main.snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    public static <T> T dialog(MainActivity main, String tag) {
        // Fragment transactions committed by a menu click run later, so without this flush
        // findFragmentByTag could still return null.
        main.getFragmentManager().executePendingTransactions();
        // The cast is unchecked: a wrong T fails with a ClassCastException at the caller's
        // assignment, not here.
        @SuppressWarnings("unchecked")
        T fragment = (T) main.getFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    /** Opens the login dialog from the menu, fills both fields and taps the button. */
    static LoginDialogFragment logIn(MainActivity main, String email, String password) {
        shadowOf(main).clickMenuItem(R.id.action_login);
        LoginDialogFragment login = dialog(main, LoginDialogFragment.TAG);
        ((EditText) login.getView().findViewById(R.id.input_login)).setText(email);
        ((EditText) login.getView().findViewById(R.id.input_password)).setText(password);
        // Clicks even if the button is disabled; callers pass two non-empty fields, which the
        // first test shows is what enables it.
        login.getView().findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void loginNeedsBothFieldsAndReportsTheServersAnswer() throws Exception {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.action_login);
        LoginDialogFragment login = dialog(main, LoginDialogFragment.TAG);
        Button button = login.getView().findViewById(R.id.login_button);
        // The button stays disabled until both the login and the password field hold text.
        assertFalse(button.isEnabled());
        ((EditText) login.getView().findViewById(R.id.input_login)).setText("demo@example.com");
        assertFalse(button.isEnabled());
        ((EditText) login.getView().findViewById(R.id.input_password)).setText("wrong");
        assertTrue(button.isEnabled());
        button.performClick();
        // A wrong password is expected to leave the server's refusal text in the snackbar.
        waitUntil("refusal", () -> "Wrong e-mail or password".equals(snackbarText(main)));

        // The count of network calls is taken before logging in, so the final wait detects a fresh
        // server-list request caused by the login.
        int networkCalls = backend.calls("network");
        logIn(main, "demo@example.com", "demo-password");
        waitUntil("login", () -> "Login success".equals(snackbarText(main)));
        assertEquals("demo@example.com", ApiRepository.getClientInfo().email);
        assertTrue(ApiRepository.isActive());
        waitUntil("servers requested", () -> backend.calls("network") > networkCalls);
    }

    @Test
    public void loginRefusalAfterTheScreenIsRecreated() throws Exception {
        MainActivity main = startApp();
        LoginDialogFragment login = logIn(main, "demo@example.com", "wrong");
        // The screen is recreated while the validate request may still be running, so the reply
        // arrives at a new activity instance.
        activities.get(1).recreate();
        // Exactly one validate call and nothing in flight means the refusal has been handled, and
        // the old dialog is then expected to be detached.
        waitUntil("refusal", () -> backend.calls("client/validate") == 1 && requestsInFlight() == 0);
        pass(100);
        assertFalse(login.isAdded());
    }

    @Test
    public void emailDialogSendsAValidAddress() throws Exception {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.action_email_update);
        EmailFragment email = dialog(main, EmailFragment.TAG);
        Button send = email.getView().findViewById(R.id.send_button);
        EditText input = email.getView().findViewById(R.id.input_email);
        // An address without a dot in its domain keeps Send disabled, while adding ".com" enables
        // it.
        input.setText("me@example");
        assertFalse(send.isEnabled());
        input.setText("me@example.com");
        assertTrue(send.isEnabled());
        send.performClick();
        waitUntil("sent", () -> "Your credentials have been sent to your e-mail".equals(snackbarText(main)));
        // The address is expected to be stored on the backend's record for this device's UUID.
        assertEquals("me@example.com", backend.device(PrefsStore.getUuid()).client.email);

        // Calling the activity directly skips the button's check, so the activity itself must
        // reject a one-letter top-level domain with an alert.
        main.onEmailEntered("me@example.c");
        waitUntil("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid e-mail address", shadowOf(retry).getTitle().toString());
        // The positive button of the retry alert is expected to reopen the e-mail dialog.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(100);
        assertNotNull(dialog(main, EmailFragment.TAG));
    }

    @Test
    public void emailDialogOpensOnceAfterARegisteredPurchase() throws Exception {
        // The flag is set before start; the activity is expected to show the dialog once and clear
        // the flag so it does not open again.
        PrefsStore.putBoolean("EMAIL_DLG_SHOW", true);
        MainActivity main = startApp();
        assertNotNull(dialog(main, EmailFragment.TAG));
        assertFalse(PrefsStore.getBoolean("EMAIL_DLG_SHOW"));
    }

    @Test
    public void settingsCheckboxesAct() throws Exception {
        MainActivity main = startApp();
        connect(main);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = launch(SettingsActivity.class, intent).get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Preference.onClick is not public, so reflection is used to simulate a tap that toggles
        // the checkbox and fires its listeners.
        Method click = Preference.class.getDeclaredMethod("onClick");
        click.setAccessible(true);

        String uuid = PrefsStore.getString("uuid");
        CheckBoxPreference deviceId = (CheckBoxPreference) fragment.findPreference("DEVICE_ID_GENERATE");
        click.invoke(deviceId);
        // Toggling DEVICE_ID_GENERATE is expected to replace the stored UUID.
        assertNotEquals(uuid, PrefsStore.getString("uuid"));

        click.invoke(fragment.findPreference("CHECK_USER_SUBSCRIPTIONS"));
        assertFalse(PrefsStore.isCheckUserSubscriptions());

        assertNotNull(ApiRepository.getClientInfo());
        // CLEAN_USER_DATA is expected to drop the cached client info, which the assert just before
        // shows was present.
        click.invoke(fragment.findPreference("CLEAN_USER_DATA"));
        assertNull(ApiRepository.getClientInfo());

        click.invoke(fragment.findPreference("STATUS_CHANGED_FLAG"));
        assertTrue(ApiRepository.hasPendingChange);

        // The latest wake lock is held while connected with battery mode on. Turning battery mode
        // off is expected to release it, and turning it back on acquires a new lock, hence the
        // second lookup.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        click.invoke(fragment.findPreference("BATTERY_MODE"));
        assertFalse(PrefsStore.isBatteryMode());
        assertFalse(lock.isHeld());
        click.invoke(fragment.findPreference("BATTERY_MODE"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Both of the last two checkboxes flip from their defaults, so one click each inverts the
        // stored value.
        click.invoke(fragment.findPreference("VPN_AUTO_RECONNECT"));
        assertFalse(PrefsStore.isVpnAutoReconnect());
        click.invoke(fragment.findPreference("RESTART_VPN_ON_BOOT"));
        assertTrue(PrefsStore.isRestartVpnOnBoot());
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = launch(AboutActivity.class, shadowOf(main).getNextStartedActivity()).get();
        // The About screen's name and version texts are compared with fixed strings.
        assertEquals("Valtavo VPN", ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void privacyAndTermsOpenTheBrowser() throws Exception {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.action_privacy);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        // Both entries are expected to start an ACTION_VIEW intent whose data is a fixed
        // legal-page URL.
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://app-legal.example/privacy_policy", privacy.getDataString());
        shadowOf(main).clickMenuItem(R.id.action_terms);
        assertEquals("http://app-legal.example/terms_of_use", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreAppsWithoutAnAppWallShowsTheMessage() throws Exception {
        MainActivity main = startApp();
        // With no app wall loaded, the menu entry is expected to fall back to the error text.
        shadowOf(main).clickMenuItem(R.id.action_more_apps);
        pass(100);
        assertEquals("Something went wrong, sorry. Please, try again later", snackbarText(main));

        // The text is cleared so the second assertion cannot pass on the message left from the
        // first click.
        main.snackbar.setText("");
        // Replaces the private offersRing field with one whose first and second app-wall loads
        // both report an error, which must end in the same message.
        setField(main, "offersRing", new OffersRing("app", main) {
            @Override
            public void loadFirstAppWall(Context context, AppWallLoadListener listener) {
                listener.onError(new Exception());
            }

            @Override
            public void loadSecondAppWall(Context context, AppWallLoadListener listener) {
                listener.onError(new Exception());
            }
        });
        shadowOf(main).clickMenuItem(R.id.action_more_apps);
        pass(100);
        assertEquals("Something went wrong, sorry. Please, try again later", snackbarText(main));
    }
}
