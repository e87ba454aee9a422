/*
 * Tests Google Play billing end to end through the game's calls. BillingStore is bound in place of
 * the Play billing service. Each test makes a fresh RSA pair, gives the public half to
 * googlepay_init and lets the store sign with a chosen private key. buy runs checkout, answers the
 * launched buy screen with the store's reply, and returns the game's CheckoutPurchaseCallback
 * JSON. Other tests cover binding, owned-item listing, a missing service and consumption.
 */
package com.lorlerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    /**
     * The checkout request the game sends; order_id "order-9" is expected back as the developer
     * payload.
     */
    private static final String BUY = "{\"siteMid\":\"1\",\"mid\":\"2\",\"price\":10,\"payConfid\":\"gem100\",\"order_id\":\"order-9\"}";
    private BillingStore store;
    private KeyPair gameKey;
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity game;
    private EgretNativeAndroid engine;

    @Before
    public void setUp() throws Exception {
        Harness.server();
        store = new BillingStore(RuntimeEnvironment.getApplication());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding the intent that GooglePayAg uses now connects to the store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), store);
        gameKey = keyPair();
        controller = Harness.gameScreen();
        game = controller.get();
        engine = Harness.engine();
        // X.509-encoded public key in base64, the form verify decodes.
        engine.callFromGame("googlepay_init", Base64.getEncoder().encodeToString(gameKey.getPublic().getEncoded()));
        // Lets the service connection callback run, so the service is set before any test calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A new pair per test, so signatures made with any other key fail verification.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** Buys gem100 through the game's call and hands back the store's answer; returns what the game was told. */
    private JSONObject buy() throws Exception {
        engine.callFromGame("googlepay_PayCheckout", BUY);
        // Confirms the buy screen was launched with the code DealActiveResult accepts.
        assertEquals(WebViewActivity.REQUEST_CODE_GOOGLE_PAY, shadowOf(game).getLastIntentSenderRequest().requestCode);
        Instrumentation.ActivityResult result = store.answerBuy();
        // Delivers the store's answer the way the system would, through the activity result.
        shadowOf(game).callOnActivityResult(WebViewActivity.REQUEST_CODE_GOOGLE_PAY, result.getResultCode(), result.getResultData());
        return new JSONObject(engine.lastSent("CheckoutPurchaseCallback"));
    }

    @Test
    public void initBindsTheBillingServiceAndDestroyUnbindsIt() {
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        // Destroying the screen must unbind the one connection made at init.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void productListTellsTheGameEachOwnedPurchase() throws Exception {
        engine.callFromGame("googlepay_getproductlist", "");
        // With nothing owned, the game is told nothing.
        assertNull(engine.lastSent("CheckoutPurchaseCallback"));
        store.pay(gameKey.getPrivate());
        store.getBuyIntent(3, game.getPackageName(), "gem500", "inapp", "order-1");
        // Makes an owned, signed gem500 purchase directly in the store, without the app's
        // checkout.
        store.answerBuy();
        engine.callFromGame("googlepay_getproductlist", "");
        JSONObject told = new JSONObject(engine.lastSent("CheckoutPurchaseCallback"));
        assertEquals(0, told.getInt("code"));
        assertEquals("gem500", new JSONObject(told.getString("data")).getString("productId"));
    }

    @Test
    public void buyIsCancelledUnlessPaidAndNeedsTheGamesKey() throws Exception {
        // No pay() beforehand, so the store answers as cancelled: code 1 and no data.
        JSONObject cancelled = buy();
        assertEquals(1, cancelled.getInt("code"));
        assertFalse(cancelled.has("data"));

        store.pay(gameKey.getPrivate());
        JSONObject paid = buy();
        assertEquals(0, paid.getInt("code"));
        assertEquals("order-9", new JSONObject(paid.getString("data")).getString("developerPayload"));
        assertTrue(paid.getString("signature").length() > 0);

        // Signed with an unrelated key, so verify fails and the game gets -1003 without the data.
        store.pay(keyPair().getPrivate());
        JSONObject forged = buy();
        assertEquals(-1003, forged.getInt("code"));
        assertFalse(forged.has("data"));
    }

    @Test
    public void withoutTheServicePaymentIsUnavailable() throws Exception {
        controller = Harness.gameScreen();
        engine = Harness.engine();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), null, null);
        engine.callFromGame("googlepay_init", "key");
        shadowOf(Looper.getMainLooper()).idle();
        engine.callFromGame("googlepay_PayCheckout", BUY);
        // Checkout without a service reports 3, unavailable.
        assertEquals(3, new JSONObject(engine.lastSent("CheckoutPurchaseCallback")).getInt("code"));
    }

    @Test
    public void consumedPurchaseIsNoLongerOwned() throws Exception {
        store.pay(gameKey.getPrivate());
        String data = buy().getString("data");
        // The game hands back the purchase JSON; ConsumePurchase reads its token and consumes it.
        engine.callFromGame("googlepay_CheckoutPurchase", data);
        assertTrue(store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }
}
