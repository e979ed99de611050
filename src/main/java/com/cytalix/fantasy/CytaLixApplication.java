/*
 * Sets up the app process at start-up: it starts the Facebook SDK and app event logging, sets the
 * Google Analytics log level, forces the US locale, and applies the debug and payment test
 * settings. It also passes fragment requests from anywhere in the app to one registered listener,
 * and forwards analytics events to Firebase.
 */
package com.cytalix.fantasy;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.ads.AdSettings;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mol.payment.MOLPayment;

import java.util.Locale;

public class CytaLixApplication extends MultiDexApplication {

    public void analyticsEvent(FirebaseAnalytics firebaseAnalytics, String event, Bundle bundle, String categoryTag) {
        try {

            StringBuilder log = new StringBuilder();
            // The key:value text built here only feeds the local string. A null bundle throws at
            // keySet, and the catch below swallows it, so the event is then never logged.
            for (String key : bundle.keySet()) {
                Object val = bundle.get(key);
                log.append(key + ":" + val + "; ");
            }

            firebaseAnalytics.logEvent(event, bundle);

        } catch (Exception e) {
        }
    }

    /**
     * Drives both the Google Analytics log level (VERBOSE rather than ERROR) and the ad
     * integration crash mode in onCreate.
     */
    public static final boolean DEBUG = true;

    static long mPopupTime;

    public interface OnFragmentRequestListener {
        void onFragmentRequest(final BaseFragment fragment);
    }

    /**
     * Only one listener is held, so each call replaces the last one. Passing null turns
     * requestFragment into a no-op.
     */
    public void setOnFragmentRequestListener(OnFragmentRequestListener onFragmentRequestListener) {
        mOnFragmentRequestListener = onFragmentRequestListener;
    }

    /**
     * The request is dropped without notice when no listener is registered.
     */
    public void requestFragment(BaseFragment fragment) {
        if (mOnFragmentRequestListener != null) {
            mOnFragmentRequestListener.onFragmentRequest(fragment);
        }
    }

    private OnFragmentRequestListener mOnFragmentRequestListener;

    @Override
    public void onCreate() {
        super.onCreate();

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(DEBUG ? Logger.LogLevel.VERBOSE : Logger.LogLevel.ERROR);

        // Both the JVM default locale and the base context's resource configuration are set, so
        // formatting and resource lookups use US settings whatever the device language is.
        Locale locale = Locale.US;
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        if(DEBUG)
            AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CRASH_DEBUG_MODE);

        // The payment SDK is put into test mode on every launch, whatever the value of DEBUG.
        MOLPayment.setTestMode(true);
    }

}
