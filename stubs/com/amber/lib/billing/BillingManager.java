// Stand-in for the Amber billing library (com.amber.lib.billing.BillingManager; the real library
// and Google Play cannot be had), on the real billingclient types. Price queries answer the known
// subscriptions; a purchase flow always answers unpaid. The only way to hold a purchase is a
// test's own recordPurchase call; purchases are kept in the app's SharedPreferences
// "billing_standin" (context from GlobalConfig, which the app sets at start).
package com.amber.lib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amber.lib.billing.callback.IPurchaseResponseListener;
import com.amber.lib.config.GlobalConfig;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingManager {
    private static final BillingManager INSTANCE = new BillingManager();

    /** The subscriptions on offer, by SKU. */
    private static final Map<String, Offer> SUBSCRIPTIONS = new LinkedHashMap<>();

    static {
        SUBSCRIPTIONS.put("sub_1_year_s", new Offer(29_990_000L, "P1Y", "Pro yearly"));
        SUBSCRIPTIONS.put("sub_1_month_s", new Offer(4_990_000L, "P1M", "Pro monthly"));
    }

    private static class Offer {
        final long priceMicros;
        final String period;
        final String title;

        Offer(long priceMicros, String period, String title) {
            this.priceMicros = priceMicros;
            this.period = period;
            this.title = title;
        }
    }

    private static final String PREFS = "billing_standin";
    private static final String KEY_PURCHASES = "purchases";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingManager() {
    }

    public static BillingManager getInstance() {
        return INSTANCE;
    }

    /** Answers on the main thread with the details of the asked SKUs that exist; others are left out. */
    public void querySkuDetailsAsync(String skuType, List<String> skus, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        int code = BillingClient.BillingResponseCode.OK;
        if (BillingClient.SkuType.SUBS.equals(skuType) && skus != null) {
            try {
                for (String sku : skus) {
                    Offer offer = SUBSCRIPTIONS.get(sku);
                    if (offer != null) {
                        details.add(new SkuDetails(skuJson(sku, skuType, offer).toString()));
                    }
                }
            } catch (JSONException e) {
                details.clear();
                code = BillingClient.BillingResponseCode.ERROR;
            }
        }
        BillingResult result = BillingResult.newBuilder().setResponseCode(code).build();
        mainHandler.post(() -> listener.onSkuDetailsResponse(result, details));
    }

    /** No store is reachable, so no purchase can be paid: answers onFailure on the main thread. */
    public void initiatePurchaseFlow(Activity activity, String sku, IPurchaseResponseListener listener) {
        int code = SUBSCRIPTIONS.containsKey(sku)
                ? BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                : BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
        mainHandler.post(() -> listener.onFailure(code));
    }

    /**
     * The purchases recorded so far, read from the app's storage (a fresh list). Like the store's
     * own records, they belong to the app's data: a new install (or test) starts with none.
     */
    public List<Purchase> getPurchases() {
        List<Purchase> list = new ArrayList<>();
        synchronized (this) {
            try {
                JSONArray stored = new JSONArray(prefs().getString(KEY_PURCHASES, "[]"));
                for (int i = 0; i < stored.length(); i++) {
                    JSONObject entry = stored.getJSONObject(i);
                    list.add(new Purchase(entry.getString("json"), entry.getString("signature")));
                }
            } catch (JSONException e) {
                list.clear();
            }
        }
        return list;
    }

    /** Test hook: records a purchase as if the store had reported it. The app never calls this. */
    public void recordPurchase(Purchase purchase) {
        synchronized (this) {
            try {
                SharedPreferences prefs = prefs();
                JSONArray stored = new JSONArray(prefs.getString(KEY_PURCHASES, "[]"));
                stored.put(new JSONObject()
                        .put("json", purchase.getOriginalJson())
                        .put("signature", purchase.getSignature()));
                prefs.edit().putString(KEY_PURCHASES, stored.toString()).commit();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    private static SharedPreferences prefs() {
        return GlobalConfig.getInstance().getGlobalContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject skuJson(String sku, String type, Offer offer) throws JSONException {
        return new JSONObject()
                .put("productId", sku)
                .put("type", type)
                .put("price", String.format(Locale.US, "$%.2f", offer.priceMicros / 1_000_000.0))
                .put("price_amount_micros", offer.priceMicros)
                .put("price_currency_code", "USD")
                .put("subscriptionPeriod", offer.period)
                .put("title", offer.title)
                .put("description", offer.title);
    }
}
