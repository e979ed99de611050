// Stand-in for the Facebook Audience Network's AdSettings: the stand-in ads raise no integration errors, so the mode changes nothing.
package com.facebook.ads;

public final class AdSettings {
    private AdSettings() {}

    public enum IntegrationErrorMode {
        INTEGRATION_ERROR_CRASH_DEBUG_MODE
    }

    public static void setIntegrationErrorMode(IntegrationErrorMode integrationErrorMode) {
    }
}
