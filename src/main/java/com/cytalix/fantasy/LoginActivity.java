/*
 * Runs the landing screen, where the user picks a language, plays as a guest or signs in through
 * Facebook or Google. If no client configuration is loaded yet, it hands off to SplashScreen and
 * stops. Otherwise onCreate wires the buttons and the language spinner, whose adapter is filled
 * from the configuration's language list. Both social flows come back through onActivityResult and
 * end in a LoginSocialTask queued on mAsyncTaskManager. onTaskComplete then reads that task's
 * validation status and either restarts at SplashScreen or shows an error dialog.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cytalix.fantasy.async.LoginSocialTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.Status;
import com.cytalix.fantasy.settings.components.Language;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.util.Arrays;

public class LoginActivity extends AppCompatActivity implements OnTaskCompleteListener, FacebookCallback<LoginResult> {
    /**
     * Request code that routes the sign-in result in onActivityResult to the Google handler; every
     * other request code goes to the Facebook CallbackManager.
     */
    private static final int GOOGLE_SIGN_IN = 621;
    private ViewGroup mSignIn;
    private ViewGroup mPlayNow;
    private View mLoginSocialMedia;
    private Spinner mLanguage;
    private View mHowToPlay;
    private CallbackManager mCallbackManager;
    private AsyncTaskManager mAsyncTaskManager;
    private FirebaseAnalytics mFirebaseAnalytics;

    CytaLixClient mClient;
    LoginButton mFbLoginButton;
    GoogleSignInClient mGoogleSignInClient;

    /**
     * This is the persistable-state overload, which the framework calls instead of
     * onCreate(Bundle) only for activities declared persistable. It sets up mClient and the Google
     * client the same way the one-argument onCreate does, but none of the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        mClient = CytaLixClient.getInstance(getBaseContext());
        // Requests an ID token for the configured web client ID plus the email scope;
        // updateUIGoogle later passes that token and the account ID to LoginSocialTask.
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_oauth_web_client))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_oauth_web_client))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // This activity implements OnTaskCompleteListener and is passed in here; the outcomes of
        // the LoginSocialTask instances queued below are handled in onTaskComplete.
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        setContentView(R.layout.activity_login);
        // The analytics call is wrapped so that any failure, including the cast of the application
        // context, never stops the landing screen from loading.
        try {
            Bundle bundle = new Bundle();
            CytaLixApplication app = ((CytaLixApplication) getApplicationContext());
            app.analyticsEvent(mFirebaseAnalytics, "landing", bundle, "UX");
        } catch (Exception ignored) {}
        mClient = CytaLixClient.getInstance(getBaseContext());
        // The spinner adapter below reads the language list from the configuration, so without it
        // the screen cannot be built. The user is redirected to SplashScreen with show_pick_team,
        // and the return skips all view wiring.
        if (mClient.getConfiguration() == null) {
            Intent intent = new Intent(this, SplashScreen.class);
            intent.putExtra("show_pick_team", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // finishAffinity, available from API 16, also closes the activities below this one in
            // the task; older versions only finish this one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                finishAffinity();
            } else {
                finish();
            }
            return;
        }
        mLanguage = findViewById(R.id.language);
        mPlayNow = findViewById(R.id.btn_play_now);
        mSignIn = findViewById(R.id.btn_sign_in);
        mLoginSocialMedia = findViewById(R.id.login_social_media);
        mFbLoginButton = findViewById(R.id.fb_login);
        // The LoginManager callback makes onSuccess receive results from the layout's Facebook
        // login button; onLoginFBClick replaces this manager with a new one later.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, this);
        mFbLoginButton.setReadPermissions("public_profile", "email");
        mHowToPlay = findViewById(R.id.btn_how_to_play);
        mHowToPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, HowToPlayActivity.class);
                startActivity(intent);
            }
        });
        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLoginSocialMedia.setVisibility(View.VISIBLE);
            }
        });
        mPlayNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, PickTeamActivity.class);
                startActivity(intent);
            }
        });

        // The adapter's collapsed view and drop-down view bind the same Language item, using
        // different layouts. Rows are recycled, so each call rebinds the name and reloads the
        // flag.
        mLanguage.setAdapter(new ArrayAdapter<Language>(LoginActivity.this, R.layout.language_item, mClient.getConfiguration().getLanguages()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Language item = getItem(position);
                if (convertView == null) {
                    // A layout is inflated only when no recycled view is offered; a recycled row
                    // keeps its old flag until the next line clears it.
                    convertView = getLayoutInflater().inflate(R.layout.language_item, null);
                }
                ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
                TextView name = (TextView) convertView.findViewById(R.id.name);
                name.setText(item.getValue());

                // The flag is cleared first so that a missing asset leaves the row blank instead
                // of showing the flag from a recycled row.
                flag.setImageDrawable(null);
                // Flags are read from assets as flags/<flagId>.png, so a flag ID of gb opens
                // flags/gb.png. A failed open or decode is only printed to the log.
                try (InputStream is = getContext().getResources().getAssets().open("flags/" + item.getFlagId() + ".png")) {
                    flag.setImageDrawable(Drawable.createFromStream(is, null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return convertView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                Language item = getItem(position);
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.language_dropdown_item, null);
                }
                ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
                TextView name = (TextView) convertView.findViewById(R.id.name);
                flag.setImageDrawable(null);
                try (InputStream is = getContext().getResources().getAssets().open("flags/" + item.getFlagId() + ".png")) {
                    flag.setImageDrawable(Drawable.createFromStream(is, null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                name.setText(item.getValue());
                return convertView;
            }
        });
        // Picks the spinner position of the saved language key, defaulting to en. The loop keeps
        // the first matching index, so a key missing from the configuration leaves selection at 0.
        String language = PublicSettings.getSharedPreferenseString("curr_language", "en", LoginActivity.this);
        Log.i("Language", language);
        int selection = 0;
        for (int i = 0, l = mClient.getConfiguration().getLanguages().size(); i < l; i++) {
            if (mClient.getConfiguration().getLanguages().get(i).getKey().equals(language)) {
                selection = i; break;
            }
        }
        mLanguage.setSelection(selection);
        // The spinner also reports its initial selection. The listener compares the selected key
        // with the stored one, so only a real change of language restarts the app.
        mLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Language item = (Language) parent.getSelectedItem();
                if (!PublicSettings.getSharedPreferenseString("curr_language", "en", LoginActivity.this).equals(item.getKey())) {
                    PublicSettings.setSharedPreferenseString("curr_language", item.getKey(), LoginActivity.this);
                    // The stored language version is reset to -1 together with the new key before
                    // SplashScreen is started with get_language.
                    PublicSettings.setSharedPreferenseInt("lang_version", -1, LoginActivity.this);
                    Intent intent = new Intent(LoginActivity.this, SplashScreen.class);
                    intent.putExtra("get_language", true);
                    // NEW_TASK with CLEAR_TASK removes the whole existing task, so the restarted
                    // SplashScreen runs in a fresh task; this activity also finishes itself below.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("language", item.getKey());
                        CytaLixApplication app = ((CytaLixApplication) getApplicationContext());
                        app.analyticsEvent(mFirebaseAnalytics, "landing_language", bundle, "UX");
                    } catch (Exception ignored) {}
                    LoginActivity.this.finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        // A null task is ignored. A cancelled task only gets a toast and shows no result.
        if (task == null) return;
        if (task.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
        } else {
            Object result = null;
            // If get() throws, the result stays null and processing falls through to the
            // validation-status branch.
            try {
                result = task.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result != null) {
                // A non-null result from the task is treated as an Exception; its message is
                // passed through mClient.translate and shown in a dialog.
                Exception exception = (Exception) result;
                new AlertDialog.Builder(this)
                        .setMessage(mClient.translate(exception.getMessage()))
                        .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else {
                // Only a LoginSocialTask is acted on when there is no result; any other task type
                // finishes silently.
                boolean register = (task instanceof LoginSocialTask);
                if (register) {
                    LoginSocialTask lst = (LoginSocialTask) task;
                    Status status = lst.getValidationStatus();
                    // When validation succeeds, SplashScreen is started in a new task without
                    // animation, and the login activities are closed.
                    if ("ok".equals(status.getStatus())) {
                        Intent intent = new Intent(this, SplashScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                        startActivity(intent);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            finishAffinity();
                        } else {
                            finish();
                        }
                    } else if ("error".equals(status.getStatus())) {
                        // The message is the error value under the first key in the errors map's
                        // key-set order. A null map gives "Unknown error", and an empty map gives
                        // an empty message.
                        StringBuilder text = new StringBuilder();
                        if (status.getErrors() != null) {
                            Object[] keys = status.getErrors().keySet().toArray(new String[0]);
                            if (keys.length > 0) {
                                text.append(status.getErrors().get(keys[0]));
                            }
                        } else {
                            text.append("Unknown error");
                        }
                        // register is always true inside this branch, so only isNewUser decides
                        // between the two dialogs. A new user gets a custom dialog whose play-now
                        // button dismisses it, opens PickTeamActivity and finishes this screen.
                        if (register && lst.isNewUser()) {
                            View layout = getLayoutInflater().inflate(R.layout.alert_register_not_found, null);
                            AlertDialog ad = new AlertDialog.Builder(this)
                                    .setView(layout)
                                    .create();
                            layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ad.dismiss();
                                }
                            });
                            ((TextView) layout.findViewById(R.id.text)).setText(text.toString());
                            layout.findViewById(R.id.btn_play_now).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ad.dismiss();
                                    Intent intent = new Intent(LoginActivity.this, PickTeamActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            ad.show();
                        } else {
                            // This dialog shows the server's error text untranslated; only the OK
                            // button is translated.
                            new AlertDialog.Builder(this)
                                    .setMessage(text.toString())
                                    .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a new CallbackManager and stores it in mCallbackManager. onActivityResult forwards
     * to that field, so this newest manager receives the Facebook result. Each click also
     * registers this activity with LoginManager again.
     */
    public void onLoginFBClick(View view) {
        LoginManager loginManager = LoginManager.getInstance();
        mCallbackManager = CallbackManager.Factory.create();
        loginManager.registerCallback(mCallbackManager, this);
        loginManager.logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email"));
    }

    public void onLoginMobileClick(View view) {
        startActivity(new Intent(LoginActivity.this, SigninActivity.class));
    }

    public void onLoginEmailClick(View view) {
        startActivity(new Intent(LoginActivity.this, SigninEmailActivity.class));
    }

    /**
     * Back first closes the social-login panel opened by the sign-in button; only a second press
     * leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (mLoginSocialMedia.getVisibility() == View.VISIBLE) {
            mLoginSocialMedia.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The super call runs first, then the result is dispatched. GOOGLE_SIGN_IN is handled by the
     * Google task API, and every other request code goes to the current Facebook CallbackManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * getResult throws ApiException when Google sign-in failed or was cancelled. The status code
     * is logged, and updateUIGoogle(null) then does nothing, so the user sees no message.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            updateUIGoogle(account);
        } catch (ApiException e) {
            Log.w("LOGIN", "signInResult:failed code=" + e.getStatusCode());
            updateUIGoogle(null);
        }
    }

    private void updateUIGoogle(GoogleSignInAccount user) {
        if (user != null) {
            Log.d("Google", "" + user.getEmail());
            Log.d("Google", "" + user.getId());
            // Builds the social login with provider "google", the account ID, the ID token
            // requested in onCreate and an empty last argument. The task is queued on the shared
            // manager, and onTaskComplete handles its result.
            LoginSocialTask task = new LoginSocialTask(this, "google", user.getId(), user.getIdToken(), "");
            mAsyncTaskManager.setupTask(task);
        }

    }

    @Override
    public void onSuccess(LoginResult result) {
        processAccessToken(result.getAccessToken());
    }

    /**
     * A Facebook cancellation gives no feedback, and the screen stays as it was.
     */
    @Override
    public void onCancel() {

    }

    /**
     * Facebook errors are dropped here as well; only failures while building the login task in
     * processAccessToken are shown to the user.
     */
    @Override
    public void onError(FacebookException exception) {

    }

    /**
     * A null token is skipped. For Facebook, the user ID and the access token string take the
     * place of Google's account ID and ID token. Any exception from building or queuing the task
     * is shown in a dialog with its raw message.
     */
    private void processAccessToken(AccessToken accessToken) {
        if (accessToken != null) {
            Log.d("FB", "" + accessToken.getUserId());
            Log.d("FB", "" + accessToken.getSource());

            try {
                LoginSocialTask task = new LoginSocialTask(this, "facebook", accessToken.getUserId(), accessToken.getToken(), "");
                mAsyncTaskManager.setupTask(task);
            } catch (Exception e) {
                new AlertDialog.Builder(this)
                        .setMessage(e.getMessage())
                        .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        }

    }

    public void onLoginGoogleClick(View view) {
        googleSignIn();
    }

    /**
     * The sign-in intent is launched with GOOGLE_SIGN_IN so that onActivityResult can send its
     * result to handleSignInResult.
     */
    private void googleSignIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
    }

}
