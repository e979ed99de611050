// Stand-in for the Facebook SDK's CallbackManager: hands an activity result to what was registered for its request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManager {
    private final Map<Integer, Callback> mCallbacks = new HashMap<>();

    private CallbackManager() {}

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** What takes the result for one request code (LoginManager registers one for login). */
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public void registerCallback(int requestCode, Callback callback) {
        mCallbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = mCallbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
