// Stand-in for the Facebook SDK's AccessToken: the token of the account the Facebook sign-in stand-in signed in as.
package com.facebook;

public final class AccessToken {
    private static final String KEY_USER_ID = "user_id";

    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    /** The signed-in user's token, or null when nobody is signed in (or after logOut). */
    public static AccessToken getCurrentAccessToken() {
        String userId = FacebookSdk.getPreferences().getString(KEY_USER_ID, null);
        return userId == null ? null : new AccessToken("fb-token-" + userId, userId);
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        if (accessToken == null) {
            FacebookSdk.getPreferences().edit().remove(KEY_USER_ID).apply();
        } else {
            FacebookSdk.getPreferences().edit().putString(KEY_USER_ID, accessToken.getUserId()).apply();
        }
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    /** Where the token came from: a test user named by the signin.facebook setting. */
    public String getSource() {
        return "TEST_USER";
    }
}
