// Stand-in for Firebase Cloud Messaging's RemoteMessage: a data message, as whoever runs the app delivers it.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData;

    public RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = data;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
