/*
 * Exercises the in-app billing helper at three levels: the text of results and response codes,
 * signature checks of purchase data against an RSA public key, and the helper's lifecycle against
 * the stubbed store service. The lifecycle test runs setup, shows that a flagged operation blocks
 * a second one until flagEndAsync, then queries inventory, launches a purchase and disposes the
 * helper. The stubbed store keeps owned purchases in static lists, so the test empties them by
 * reflection in a finally block, keeping later tests independent of this one.
 */
package com.valtavo.app.billing.util;

import android.app.Activity;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.valtavo.app.AppHarness;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class IabHelperTest extends AppHarness {

    @Test
    public void resultsDescribeTheirResponseCodes() {
        assertTrue(new IabResult(0, null).isSuccess());
        // A blank message is replaced by the bare code description, while a real message gets the
        // description appended in parentheses, as the next assert shows.
        assertEquals("0:OK", new IabResult(0, " ").getMessage());
        assertTrue(new IabResult(1, "Unable to buy item").isFailure());
        assertEquals("Unable to buy item (response: 1:User Canceled)", new IabResult(1, "Unable to buy item").getMessage());
        assertEquals("-1003:Purchase signature verification failed", IabHelper.getResponseDescription(-1003));
        assertEquals("-1010:Invalid consumption attempt", IabHelper.getResponseDescription(-1010));
        assertEquals("-2000:Unknown IAB Helper Error", IabHelper.getResponseDescription(-2000));
        // A code with no known text still comes out as code, colon, text, falling back to Unknown.
        assertEquals("42:Unknown", IabHelper.getResponseDescription(42));
    }

    @Test
    public void purchasesNeedAValidSignatureUnderTheKey() throws Exception {
        String data = "{\"productId\":\"premium\",\"purchaseToken\":\"t\"}";
        // An empty key must make verification return false rather than throw.
        assertFalse(IabHelper.verifyPurchase("", data, "c2ln"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh key pair is generated on each run, so no key material is stored; the signature
        // is SHA1withRSA over the UTF-8 bytes of the exact data string.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        assertTrue(IabHelper.verifyPurchase(key, data, signature));
        // Changing one field of the signed JSON must break the match even though the signature
        // stays the same.
        assertFalse(IabHelper.verifyPurchase(key, data.replace("premium", "gold_premium"), signature));
    }

    @Test
    public void oneOperationAtATimeAndUnsignedPurchasesAreLeftOut() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IabHelper helper = new IabHelper(activity, "");
        IabResult[] setup = new IabResult[1];
        // Setup reports through a callback, so the one-slot array carries the result out of the
        // lambda and waitUntil polls until it is filled.
        helper.startSetup(result -> setup[0] = result);
        waitUntil("setup", () -> setup[0] != null);
        assertTrue(setup[0].isSuccess());

        // This purchase's signature cannot verify under the empty key given to the helper, so the
        // inventory should leave it out.
        IInAppBillingService.PlayStore.addOwnedPurchase("{\"productId\":\"premium\",\"purchaseToken\":\"t\"}", "c2ln");
        Inventory[] loaded = new Inventory[1];
        try {
            // Marks an operation as running directly, so the query that follows must be refused
            // with IabAsyncInProgressException.
            helper.flagStartAsync("launchPurchaseFlow");
            try {
                helper.queryInventoryAsync((result, inventory) -> { });
                fail("a second operation started");
            } catch (IabHelper.IabAsyncInProgressException expected) {
                // one at a time
            }
            helper.flagEndAsync();
            helper.queryInventoryAsync((result, inventory) -> loaded[0] = inventory);
            waitUntil("inventory", () -> loaded[0] != null);
        } finally {
            Field owned = IInAppBillingService.PlayStore.class.getDeclaredField("ownedData");
            owned.setAccessible(true);
            ((List<?>) owned.get(get("com.android.vending.billing.IInAppBillingService$PlayStore", "INSTANCE"))).clear();
            Field signatures = IInAppBillingService.PlayStore.class.getDeclaredField("ownedSignatures");
            signatures.setAccessible(true);
            ((List<?>) signatures.get(get("com.android.vending.billing.IInAppBillingService$PlayStore", "INSTANCE"))).clear();
        }
        // Checked after the finally block so the store is emptied even when the wait above times
        // out.
        assertNull(loaded[0].getPurchase("premium"));

        IabResult[] bought = new IabResult[1];
        // With the stubbed store the flow finishes during the call with response 1, so the result
        // can be read straight away.
        helper.launchPurchaseFlow(activity, "premium", "subs", null, 10001, (result, purchase) -> bought[0] = result, "");
        assertEquals("Unable to buy item (response: 1:User Canceled)", bought[0].getMessage());
        // No purchase flow is pending after that failure, so an activity result for the same
        // request code is not claimed.
        assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK, null));
        helper.queryInventoryAsync((result, inventory) -> { });
        // A query is started and the helper disposed without waiting; afterwards it reports setup
        // as not done.
        helper.dispose();
        assertFalse(helper.isSetupDone());
    }
}
