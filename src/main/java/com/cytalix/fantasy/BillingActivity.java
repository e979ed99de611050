/*
 * Binds to the store's in-app billing service once created and, when connected, queries details
 * for five coin products and logs every key of the reply. On disconnect mService is cleared, and
 * onDestroy unbinds only while mService is set.
 */
package com.cytalix.fantasy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class BillingActivity extends BaseActivity {
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    IInAppBillingService mService;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            try {
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add("coins100");
                skuList.add("coins200");
                skuList.add("coins300");
                skuList.add("coins500");
                skuList.add("coins1000");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                // Runs on the connection callback using billing API version 3 and product type
                // inapp. A RemoteException only prints its stack trace, so the product details are
                // never logged.
                Bundle skuDetails = mService.getSkuDetails(3,
                        getPackageName(), "inapp", querySkus);
                for (String key : skuDetails.keySet()) {
                    Log.i("pp", key + ": " + skuDetails.get(key));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have redirected to the splash screen; returning here skips
        // the layout and the service binding for an activity that is closing.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_main);
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

}
