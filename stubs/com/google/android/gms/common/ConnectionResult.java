// Stand-in for Play services' ConnectionResult: the status code for Play services being available.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {}
}
