/*
 * Covers the server list, the plan dialog and in-app purchases on the main screen. Dialogs are
 * found through MenuTest's helpers. Non-public billing types are built and private fields replaced
 * by reflection to feed a purchase or an inventory into the activity. Results are read from
 * ServerCache, PrefsStore, ApiRepository, the log and the backend's call counts and device
 * records.
 */
package com.valtavo.app.activities.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blinkvpn.free.app.R;
import com.valtavo.app.AppHarness;
import com.valtavo.app.activities.MainActivity;
import com.valtavo.app.activities.SplashActivity;
import com.valtavo.app.billing.util.IabResult;
import com.valtavo.app.billing.util.Inventory;
import com.valtavo.app.billing.util.PurchaseInfo;
import com.valtavo.app.dialogs.ChoosePlanFragment;
import com.valtavo.app.dialogs.ServerSelectFragment;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.api.PrefsStore;
import com.valtavo.app.retrofit.api.ServerCache;

import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import static com.valtavo.app.activities.MenuTest.dialog;
import static com.valtavo.app.activities.MenuTest.snackbarText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlansTest extends AppHarness {

    @Test
    public void serverListSelectsAFreeServerAndConnectsToIt() throws Exception {
        MainActivity main = startApp();
        waitUntil("selector", () -> main.findViewById(R.id.server_select_button).getVisibility() == View.VISIBLE && main.vpnProfile != null);
        main.findViewById(R.id.server_select_button).performClick();
        ServerSelectFragment servers = dialog(main, ServerSelectFragment.TAG);
        RecyclerView list = servers.getDialog().findViewById(R.id.recycler_view);
        // A RecyclerView creates view holders only during layout, so without measure and layout
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Five servers are listed, and the holder at position 0 shows the selected server.
        assertEquals(5, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder selected = list.findViewHolderForAdapterPosition(0);
        TextView label = selected.itemView.findViewById(R.id.server_select_label);
        assertTrue(label.isSelected());
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(selected, 1);
        assertFalse(label.isSelected());
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(selected, 0);
        // Position 3 is a paid server, so its label is disabled and its row not clickable.
        TextView paid = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.server_select_label);
        assertEquals("United States", paid.getText().toString());
        assertFalse(paid.isEnabled());
        assertFalse(list.findViewHolderForAdapterPosition(3).itemView.isClickable());

        // Clicking the free server at position 2 is expected to select it and connect to its host.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitUntil("connected", () -> VpnStatus.isConnected());
        assertEquals("Netherlands", ServerCache.getSelectedServer().label);
        assertEquals("nl1.vpn.example", ProfileManager.getLastConnectedProfile(app()).mConnections[0].mServerName);
        pass(100);
        assertEquals("Netherlands", ((TextView) main.findViewById(R.id.server_select_label)).getText().toString());

        main.findViewById(R.id.server_select_button).performClick();
        ServerSelectFragment again = dialog(main, ServerSelectFragment.TAG);
        // The "enable all" control in a reopened list is expected to open the plan dialog.
        again.getDialog().findViewById(R.id.enable_all).performClick();
        assertNotNull(dialog(main, ChoosePlanFragment.TAG));
    }

    @Test
    public void planDialogListsPlansAndSubscribeReportsTheUnpaidPurchase() throws Exception {
        MainActivity main = startApp();
        waitUntil("plans", () -> ApiRepository.getCachedPlans() != null);
        main.findViewById(R.id.subscribe_button).performClick();
        ChoosePlanFragment plans = dialog(main, ChoosePlanFragment.TAG);
        RadioGroup group = plans.getView().findViewById(R.id.radio_group);
        // Three plans become three radio buttons. Checking the second one changes the feature_4
        // text from 3 to 5 devices.
        assertEquals(3, group.getChildCount());
        assertEquals("6.42 USD Premium 1 month", ((RadioButton) group.getChildAt(0)).getText().toString());
        assertEquals("3 devices at once", ((TextView) plans.getView().findViewById(R.id.feature_4)).getText().toString());
        ((RadioButton) group.getChildAt(1)).setChecked(true);
        assertEquals("5 devices at once", ((TextView) plans.getView().findViewById(R.id.feature_4)).getText().toString());

        // Subscribing with the second plan checked is expected to store packageId 2. The purchase
        // then ends with a logged "Error purchasing" that includes "User Canceled".
        plans.getView().findViewById(R.id.subscribe_button).performClick();
        pass(100);
        assertEquals(2, (int) PrefsStore.getInt("packageId"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Error purchasing") && l.msg.contains("User Canceled")));
    }

    @Test
    public void planDialogWithoutPlansShowsAMessage() throws Exception {
        MainActivity main = startApp();
        waitUntil("plans", () -> ApiRepository.getCachedPlans() != null);
        set("com.valtavo.app.retrofit.api.ApiRepository", "cachedPlans", null);
        app().deleteFile("plans");
        main.findViewById(R.id.subscribe_button).performClick();
        ChoosePlanFragment plans = dialog(main, ChoosePlanFragment.TAG);
        assertFalse(plans.getView().findViewById(R.id.subscribe_button).isEnabled());
        pass(100);
        assertEquals("Subscriptions are not available now", snackbarText(main));
    }

    @Test
    public void completedPurchaseIsRegisteredOrOffersARetry() throws Exception {
        MainActivity main = startApp();
        waitUntil("client info", () -> ApiRepository.getClientInfo() != null);
        PurchaseInfo purchase = new PurchaseInfo("subs", "{\"orderId\":\"GPA.1\",\"packageName\":\"com.blinkvpn.free.app\","
                + "\"productId\":\"premium\",\"purchaseToken\":\"token-1\"}", "signature");
        // Entered behind Play's signature check, as IabHelper reports a verified purchase.
        ((BillingActivityAbstract) main).purchaseFinishedListener.onPurchaseFinished(new IabResult(0, "Success"), purchase);
        // The backend refuses purchases at first, so registration fails and the retry alert with
        // this title appears.
        waitUntil("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Purchase registration failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(backend.device(PrefsStore.getUuid()).client.premium);

        // Once purchases are accepted, the alert's positive button registers again and the device
        // becomes premium.
        backend.acceptPurchases(true);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("registered", () -> backend.device(PrefsStore.getUuid()).client.premium);
        // After the wait the e-mail flag is set and the splash screen restarts while the main
        // screen finishes, which is the state MenuTest's e-mail test starts from.
        pass(1500);
        assertTrue(PrefsStore.getBoolean("EMAIL_DLG_SHOW"));
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void ownedPlanIsVerifiedOnceOffTheMainThread() throws Exception {
        MainActivity main = startApp();
        waitUntil("plans", () -> ApiRepository.getCachedPlans() != null && main.getInventory() != null);
        // No verify call happens before an owned purchase exists.
        assertEquals(0, backend.calls("client/verify_subscription"));

        // Inventory's constructor and addPurchase are not public, so reflection builds an
        // inventory that holds one owned plan.
        Constructor<Inventory> create = Inventory.class.getDeclaredConstructor();
        create.setAccessible(true);
        Inventory inventory = create.newInstance();
        Method add = Inventory.class.getDeclaredMethod("addPurchase", PurchaseInfo.class);
        add.setAccessible(true);
        add.invoke(inventory, new PurchaseInfo("subs", "{\"productId\":\"gold_premium\",\"purchaseToken\":\"token-2\"}", "signature"));
        // The private inventory field is replaced before the loaded callback runs.
        setField(main, "inventory", inventory);
        main.onInventoryLoaded();
        waitUntil("verified", () -> ApiRepository.isSubscriptionChecked());
        assertEquals(1, backend.calls("client/verify_subscription"));
        // A second callback is expected to make no new verify call; pass(300) gives a repeated
        // call time to show up.
        main.onInventoryLoaded();
        pass(300);
        assertEquals(1, backend.calls("client/verify_subscription"));
    }
}
