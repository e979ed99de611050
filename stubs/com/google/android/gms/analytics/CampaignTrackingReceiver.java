// Stand-in for Google Analytics v4's CampaignTrackingReceiver: campaign data goes to a service that isn't here, so the broadcast is dropped.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
