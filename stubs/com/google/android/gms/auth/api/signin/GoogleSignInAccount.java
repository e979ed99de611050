// Stand-in for Google Sign-In's GoogleSignInAccount: the account the signin.google setting names.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String mId;

    GoogleSignInAccount(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mId + "@example.com";
    }

    public String getIdToken() {
        return "google-token-" + mId;
    }
}
