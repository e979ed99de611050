// Stand-in for the Facebook SDK's FacebookSdk: holds the application context the other Facebook stand-ins need.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class FacebookSdk {
    private static Context sContext;

    private FacebookSdk() {}

    public static void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
    }

    /** Where the current access token is kept, so that it outlives the process like the real SDK's. */
    static SharedPreferences getPreferences() {
        return sContext.getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", Context.MODE_PRIVATE);
    }
}
