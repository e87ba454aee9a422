// Stand-in for the Play Store's billing service (stubs/, see README): a store in this process that
// answers unpaid. Nothing is owned and every buy comes back cancelled, unless a test's own call
// pays: then purchases are made, owned until consumed, and signed with the key that test gave.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStore extends IInAppBillingService.Stub {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_NOT_OWNED = 8;
    private final Context context;
    /** purchase token → product, purchase data, signature */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private Intent lastBuy;
    private PrivateKey payingKey;

    public BillingStore(Context context) {
        this.context = context;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            items.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        lastBuy = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, lastBuy, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    /** A test's own call: from now on the user pays, and purchases are signed with key. */
    public synchronized void pay(PrivateKey key) {
        payingKey = key;
    }

    /** The result the buy screen hands back for the last buy intent. */
    public synchronized Instrumentation.ActivityResult answerBuy() throws Exception {
        Intent result = new Intent();
        if (payingKey == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, result.putExtra("RESPONSE_CODE", USER_CANCELED));
        }
        String token = "token-" + (owned.size() + 1) + "-" + System.nanoTime();
        String sku = lastBuy.getStringExtra("sku");
        String data = new JSONObject()
                .put("orderId", "GPA." + token)
                .put("packageName", lastBuy.getStringExtra("packageName"))
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", lastBuy.getStringExtra("developerPayload"))
                .put("purchaseToken", token)
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(payingKey);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(token, new String[]{sku, data, signature});
        result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, result);
    }
}
