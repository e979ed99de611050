// Stand-in for Google Sign-In's GoogleSignInClient: the sign-in request the app starts, and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {
    /** The action of the sign-in request; whoever runs the app answers it with any result. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {}

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Nobody stays signed in here: each sign-in answers from the setting, so there is nothing to clear. */
    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
