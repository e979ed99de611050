// Stand-in for the Facebook SDK's LoginManager: signs in, with no screen, as the user the signin.facebook setting names.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public final class LoginManager {
    /** The action of the login request the app starts; whoever runs the app answers it with any result. */
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    /** The request code the Facebook SDK uses for login (0xface). */
    public static final int REQUEST_CODE_LOGIN = 0xface;

    private static LoginManager sInstance;

    private LoginManager() {}

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** The result reaches the callback when the activity forwards its onActivityResult to the manager. */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE_LOGIN, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return onLoginResult(callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE_LOGIN);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** Whatever the login request answered, the setting decides: its user signs in, or the login is cancelled. */
    private boolean onLoginResult(FacebookCallback<LoginResult> callback) {
        String userId = System.getProperty("signin.facebook");
        if (userId == null || userId.isEmpty()) {
            callback.onCancel();
            return true;
        }
        AccessToken accessToken = new AccessToken("fb-token-" + userId, userId);
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
