// Stand-in for the Facebook SDK's AppEventsLogger: app events go to a service that isn't here, so nothing is sent.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {
    private AppEventsLogger() {}

    public static void activateApp(Application application) {
    }
}
