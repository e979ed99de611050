package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.LoginEmailTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.api.Status;

/**
 * Signs in with e-mail and password. On success the app restarts from the splash screen, as
 * LoginActivity does after a social sign-in. A forgotten password is reset through
 * ForgotPasswordEmailActivity.
 */
public class SigninEmailActivity extends BaseActivity implements OnTaskCompleteListener {
    private AsyncTaskManager mAsyncTaskManager;
    private TextView mEmail;
    private TextView mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Setup is skipped when the base class has already sent the user back to the splash screen.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.signin_email);
        mAsyncTaskManager = new AsyncTaskManager(this, this);

        mEmail = (TextView) findViewById(R.id.email);
        mPassword = (TextView) findViewById(R.id.password);

        findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
                mAsyncTaskManager.setupTask(new LoginEmailTask(SigninEmailActivity.this, mEmail.getText().toString().trim(), mPassword.getText().toString()));
            }
        });
        findViewById(R.id.btn_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SigninEmailActivity.this, ForgotPasswordEmailActivity.class));
            }
        });
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        if (task == null) return;
        if (task.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }
        Object result = null;
        try {
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null) {
            Exception exception = (Exception) result;
            showMessage(mClient.translate(exception.getMessage()));
        } else if (task instanceof LoginEmailTask) {
            LoginEmailTask loginTask = (LoginEmailTask) task;
            Status status = loginTask.getValidationStatus();
            // LoginEmailTask has stored the access token. As after a social sign-in, the app
            // restarts from the splash screen in a fresh task and this task is cleared.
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
                // Only the message under the first error key is shown, or "Unknown error" when
                // there is no error map.
                StringBuilder text = new StringBuilder();
                if (status.getErrors() != null) {
                    Object[] keys = status.getErrors().keySet().toArray(new String[0]);
                    if (keys.length > 0) {
                        text.append(status.getErrors().get(keys[0]));
                    }
                } else {
                    text.append("Unknown error");
                }
                if (loginTask.isNewUser()) {
                    showRegisterNotFound(text.toString());
                } else {
                    showMessage(text.toString());
                }
            }
        }
    }

    private void showMessage(CharSequence message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * The account the server does not know gets LoginActivity's dialog, which offers to pick a team
     * and play instead.
     */
    private void showRegisterNotFound(String text) {
        View layout = getLayoutInflater().inflate(R.layout.alert_register_not_found, null);
        final AlertDialog ad = new AlertDialog.Builder(this)
                .setView(layout)
                .create();
        layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });
        ((TextView) layout.findViewById(R.id.text)).setText(text);
        layout.findViewById(R.id.btn_play_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
                startActivity(new Intent(SigninEmailActivity.this, PickTeamActivity.class));
                finish();
            }
        });
        ad.show();
    }
}
