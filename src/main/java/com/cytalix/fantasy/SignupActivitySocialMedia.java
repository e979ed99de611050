package com.cytalix.fantasy;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

/**
 * Opened by PickTeamActivity once the squad is complete; the squad stays in the client's team.
 * The user chooses how to register it: by e-mail (ConfirmTeamActivity), with Facebook
 * (ConfirmTeamFbActivity, which reads the current Facebook access token) or with Google
 * (ConfirmTeamGoogleActivity, given the account id, ID token and e-mail as extras).
 */
public class SignupActivitySocialMedia extends BaseActivity implements FacebookCallback<LoginResult> {
    /**
     * Every result with any other request code is forwarded to the Facebook callback manager, as
     * in LoginActivity.
     */
    private static final int GOOGLE_SIGN_IN = 621;
    private CallbackManager mCallbackManager;
    private GoogleSignInClient mGoogleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_social_media);

        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_oauth_web_client))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, this);

        findViewById(R.id.btn_register_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SignupActivitySocialMedia.this, ConfirmTeamActivity.class));
            }
        });
        findViewById(R.id.btn_register_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginManager.getInstance().logInWithReadPermissions(SignupActivitySocialMedia.this, Arrays.asList("public_profile", "email"));
            }
        });
        findViewById(R.id.btn_register_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(mGoogleSignInClient.getSignInIntent(), GOOGLE_SIGN_IN);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in fails or is cancelled. The failure
                // is only logged and the user stays on this screen.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                Intent intent = new Intent(this, ConfirmTeamGoogleActivity.class);
                intent.putExtra("account_id", account.getId());
                intent.putExtra("access_token", account.getIdToken());
                intent.putExtra("email", account.getEmail());
                startActivity(intent);
            } catch (ApiException e) {
                Log.w("SIGNUP", "signInResult:failed code=" + e.getStatusCode());
            }
        } else {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The Facebook SDK has made the new token current, which is what ConfirmTeamFbActivity reads.
     */
    @Override
    public void onSuccess(LoginResult result) {
        startActivity(new Intent(this, ConfirmTeamFbActivity.class));
    }

    /**
     * A cancelled Facebook login leaves the screen unchanged and shows no message.
     */
    @Override
    public void onCancel() {

    }

    /**
     * A Facebook login error is likewise not reported to the user.
     */
    @Override
    public void onError(FacebookException exception) {

    }
}
