/*
 * Connects the game to Play Store in-app billing v3 and reports every result back to it. Init
 * binds the billing service, and the connection callback fills the shared service field later, on
 * its own schedule. Until that happens, and again after a disconnect or Destroy, LoadProductList
 * and MakePurchase report code 3 and ConsumePurchase does nothing. MakePurchase only launches the
 * store's buy screen; the activity must pass that screen's result to DealActiveResult. Any
 * purchase the game receives first passes verify against base64EncodedPublicKey, and tell sends
 * the game its JSON.
 */
package com.lorlerix.Googlepay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.lorlerix.WebViewActivity;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play 内购 (in-app billing v3). Every outcome reaches the game through
 * WebViewActivity.PayCallEgret as one JSON: code, purchase data and its signature.
 */
public class GooglePayAg {
    /**
     * verify decodes this on every call, so it must hold the base64 X.509 RSA public key before
     * purchases arrive. If it does not decode to a key, verify returns false and the game gets
     * -1003.
     */
    public static String base64EncodedPublicKey = "";

    /* 结果码 */
    public static final int RESULT_OK = 0;
    /**
     * Codes from the service are passed on unchanged, so these share its numbering; -1003 is
     * produced only by deliver.
     */
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_VERIFY_FAILED = -1003;

    /**
     * Passed as the API version on every service call.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "★★GooglePay★★";

    private WebViewActivity activity;
    private boolean debug;
    private boolean bound;
    private IInAppBillingService service;

    /**
     * onServiceConnected runs some time after Init returns, so a call made right after Init can
     * still find service null.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInAppBillingService.Stub.asInterface(binder);
            log("billing service connected: " + (service != null));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * Keeps whether the bind succeeded in bound, so Destroy unbinds only a connection that exists.
     */
    public void Init(WebViewActivity activity, boolean debug) {
        this.activity = activity;
        this.debug = debug;
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /** 未消耗的已购商品 */
    public void LoadProductList() {
        if (service == null) {
            tell(RESULT_BILLING_UNAVAILABLE, null, null);
            return;
        }
        try {
            // Lists the owned, unconsumed "inapp" items: two index-aligned lists, each purchase
            // JSON paired with its signature.
            Bundle owned = service.getPurchases(API_VERSION, activity.getPackageName(), "inapp", null);
            int code = owned.getInt("RESPONSE_CODE");
            if (code != RESULT_OK) {
                tell(code, null, null);
                return;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Each owned item is verified and told to the game separately; an empty list tells the
            // game nothing at all.
            for (int i = 0; i < data.size(); i++) {
                deliver(data.get(i), signatures.get(i));
            }
        } catch (Exception e) {
            Log.e(TAG, "LoadProductList", e);
            tell(RESULT_ERROR, null, null);
        }
    }

    public void MakePurchase(String orderId, String productId) {
        if (service == null) {
            tell(RESULT_BILLING_UNAVAILABLE, null, null);
            return;
        }
        try {
            // orderId travels as the developer payload and comes back inside the purchase JSON.
            Bundle buy = service.getBuyIntent(API_VERSION, activity.getPackageName(), productId, "inapp", orderId);
            int code = buy.getInt("RESPONSE_CODE");
            if (code != RESULT_OK) {
                tell(code, null, null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // The result returns through the activity's onActivityResult under
            // REQUEST_CODE_GOOGLE_PAY.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    WebViewActivity.REQUEST_CODE_GOOGLE_PAY, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            Log.e(TAG, "MakePurchase", e);
            tell(RESULT_ERROR, null, null);
        }
    }

    public void DealActiveResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the activity can forward every result here.
        if (requestCode != WebViewActivity.REQUEST_CODE_GOOGLE_PAY) {
            return;
        }
        if (data == null) {
            tell(RESULT_ERROR, null, null);
            return;
        }
        // A missing RESPONSE_CODE counts as 0.
        int code = data.getIntExtra("RESPONSE_CODE", RESULT_OK);
        log("purchase result " + resultCode + ", response " + code);
        if (resultCode == Activity.RESULT_OK && code == RESULT_OK) {
            deliver(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } else {
            // The user backs out: resultCode is RESULT_CANCELED and RESPONSE_CODE is absent, so
            // code is 0 and the game gets 1. A nonzero store code is passed on as it is.
            tell(code == RESULT_OK ? RESULT_USER_CANCELED : code, null, null);
        }
    }

    /** 消耗: purchaseData is the purchase JSON the game got */
    public void ConsumePurchase(String purchaseData) {
        if (service == null) {
            return;
        }
        try {
            // Reads the token from the purchase JSON. On any failure, whether bad JSON or a
            // service error, the problem is only logged and the game is not told.
            String token = new JSONObject(purchaseData).getString("purchaseToken");
            int code = service.consumePurchase(API_VERSION, activity.getPackageName(), token);
            log("consume " + token + ": " + code);
        } catch (Exception e) {
            Log.e(TAG, "ConsumePurchase", e);
        }
    }

    public void Destroy() {
        if (bound) {
            activity.unbindService(connection);
            bound = false;
        }
        // Cleared even when nothing was bound, so later calls report code 3.
        service = null;
    }

    private void deliver(String purchaseData, String signature) {
        if (verify(purchaseData, signature)) {
            tell(RESULT_OK, purchaseData, signature);
        } else {
            tell(RESULT_VERIFY_FAILED, null, null);
        }
    }

    /** SHA1withRSA over the purchase data, against the game's X.509 key in base64 */
    private static boolean verify(String purchaseData, String signature) {
        // Missing data or signature fails verification without touching the key.
        if (purchaseData == null || signature == null) {
            return false;
        }
        try {
            // The key is rebuilt from the static field on every call, so a key set after Init
            // still applies.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64EncodedPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "verify", e);
            return false;
        }
    }

    /**
     * Sends JSON such as {"code":0,"data":…,"signature":…}; data and signature appear only
     * together, and only when there is data.
     */
    private void tell(int code, String purchaseData, String signature) {
        try {
            JSONObject result = new JSONObject().put("code", code);
            if (purchaseData != null) {
                result.put("data", purchaseData).put("signature", signature);
            }
            log("tell game " + result);
            activity.PayCallEgret(result.toString());
        } catch (Exception e) {
            Log.e(TAG, "tell", e);
        }
    }

    /**
     * Debug messages are written only when Init was given debug true.
     */
    private void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }
}
