// Stand-in for Firebase Instance ID: an id made once per process, and the messaging token that goes with it.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;

    private final String mId = UUID.randomUUID().toString();

    private FirebaseInstanceId() {}

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public String getId() {
        return mId;
    }

    public String getToken() {
        return "fcm-token-" + mId;
    }
}
