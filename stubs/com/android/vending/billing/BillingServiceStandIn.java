// Stand-in for the Play Store's in-app billing service (bound by action com.android.vending.billing.InAppBillingService.BIND): answers as the store would for a user who never pays.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The store's catalogue: a product id holding a number N (coins_100) is N coins for N cents less one (USD 0.99);
 * other ids are not products. The purchase request (BUY_INTENT) starts an activity with action
 * {@link #ACTION_PURCHASE}; for this user it never ends in a purchase, so nothing is ever owned.
 * Tests may subclass the service and override {@link #createBinder()} to answer otherwise.
 */
public class BillingServiceStandIn extends Service {
    /** The action of the purchase request's intent; its extras are packageName, sku, type and developerPayload. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final Pattern COINS = Pattern.compile("\\d+");

    /** What the user owns, by purchase token: {product id, purchase JSON, signature}. */
    protected final Map<String, String[]> mOwned = new LinkedHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return createBinder();
    }

    protected IInAppBillingService.Stub createBinder() {
        return new Billing();
    }

    /** The number of coins the product id names, or -1 when the id is no product. */
    static int coins(String sku) {
        Matcher matcher = COINS.matcher(sku);
        return matcher.find() ? Integer.parseInt(matcher.group()) : -1;
    }

    public class Billing extends IInAppBillingService.Stub {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                int coins = coins(sku);
                if (coins < 0) {
                    continue;
                }
                long micros = coins * 10000L - 10000L;
                try {
                    details.add(new JSONObject()
                            .put("productId", sku)
                            .put("type", type)
                            .put("price", String.format(Locale.US, "$%.2f", micros / 1000000.0))
                            .put("price_amount_micros", micros)
                            .put("price_currency_code", "USD")
                            .put("title", coins + " coins")
                            .put("description", coins + " coins")
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            if (coins(sku) < 0) {
                bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
                return bundle;
            }
            synchronized (mOwned) {
                for (String[] purchase : mOwned.values()) {
                    if (purchase[0].equals(sku)) {
                        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                        return bundle;
                    }
                }
            }
            Intent intent = new Intent(ACTION_PURCHASE)
                    .putExtra("packageName", packageName)
                    .putExtra("sku", sku)
                    .putExtra("type", type)
                    .putExtra("developerPayload", developerPayload);
            bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (mOwned) {
                for (String[] purchase : mOwned.values()) {
                    items.add(purchase[0]);
                    data.add(purchase[1]);
                    signatures.add(purchase[2]);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (mOwned) {
                return mOwned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
            }
        }
    }
}
