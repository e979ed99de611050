/*
 * Replaces SigninActivity's form with e-mail and password fields. The parent's onCreate calls this
 * setupForm, and the LoginEmailTask it starts is handled by the parent's onTaskComplete, which
 * restarts the app or shows the error.
 */
package com.cytalix.fantasy;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cytalix.fantasy.async.LoginEmailTask;

/**
 * Signs in with e-mail and password; SigninActivity handles the outcome. A forgotten password is
 * reset through ForgotPasswordEmailActivity.
 */
public class SigninEmailActivity extends SigninActivity {
    /**
     * These are separate from SigninActivity's private views; its phone, password and country
     * views stay unset here.
     */
    private TextView mEmail;
    private TextView mPassword;

    /** The form of this sign-in: e-mail and password. */
    @Override
    protected void setupForm() {
        setContentView(R.layout.signin_email);
        mEmail = (TextView) findViewById(R.id.email);
        mPassword = (TextView) findViewById(R.id.password);

        findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
                // The e-mail is trimmed, but the password is sent exactly as typed.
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
}
