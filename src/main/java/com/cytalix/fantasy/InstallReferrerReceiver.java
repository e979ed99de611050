/*
 * Handles the install-referrer broadcast. It saves the raw referrer string in shared preferences,
 * then parses it as an ampersand-separated query; when utm_source is invitation-league, utm_medium
 * is stored under a league-invite key. It then logs the referrer and forwards the same intent to
 * Google Analytics campaign tracking. Each of these three stages has its own try block, so a parse
 * failure does not stop the logging or the forwarding.
 */
package com.cytalix.fantasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cytalix.fantasy.components.PublicSettings;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class InstallReferrerReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.hasExtra("referrer")) {
                String referrer = intent.getStringExtra("referrer");

                // The raw string is stored before parsing, so it is kept even if parsing fails.
                PublicSettings.setSharedPreferenseString("install_referrer", referrer, context.getApplicationContext());

                String[] pairs = referrer.split("&");
                Map<String, String> query_pairs = new HashMap<String, String>();

                for (String pair : pairs) {
                    // A pair without a value is stored as empty, and a missing utm_source fails on
                    // equals, which ends this block silently.
                    String[] sub = pair.split("=");
                    // E.g. "utm_source=invitation-league&utm_medium=x" yields utm_source mapped to
                    // invitation-league and utm_medium mapped to x.
                    query_pairs.put(URLDecoder.decode(sub[0], "UTF-8"), URLDecoder.decode(sub.length > 1 ? sub[1] : "", "UTF-8"));
                }
                if (query_pairs.get("utm_source").equals("invitation-league")) {
                    PublicSettings.setSharedPreferenseString("install_referrer_league_invite", query_pairs.get("utm_medium"), context.getApplicationContext());
                }
            }
        } catch (Exception ex) {

        }

        try {
            String referrer = intent.getExtras().getString("referrer");
            Log.d("GAv4" , "Broadcast received: " + referrer);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Pass the broadcast along to Google Analytics campaign tracking.
        try {
            CampaignTrackingReceiver ctr = new CampaignTrackingReceiver();
            ctr.onReceive(context, intent);
        } catch(Exception e) {}


    }

}
