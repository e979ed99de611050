/*
 * Runs a two-step password reset: step 1 sends the typed email in a ForgotRequestTask, and step 2
 * sends a received code plus a new password in a ForgotCodeTask. Both tasks go through
 * AsyncTaskManager and report back to onTaskComplete. There, a null result counts as success and
 * any other result is shown as a translated error dialog. A successful first step stores the email
 * and attempts count from the task and switches to step 2, which the second task relies on. Step 2
 * also runs a background countdown that hides the "request again" button for about 60 seconds.
 */
package com.cytalix.fantasy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.ForgotCodeTask;
import com.cytalix.fantasy.async.ForgotRequestTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;

import java.util.Date;

public class ForgotPasswordEmailActivity extends BaseActivity implements
        OnTaskCompleteListener {

    private static final int MY_PERMISSIONS_REQUEST_SMS_RECEIVED = 126;
    CytaLixClient mClient;
    /**
     * Starting step; onCreate sets it again explicitly before showing the layout.
     */
    int mCurrentStep = STEP_1;
    public static final int STEP_1 = 1;
    public static final int STEP_2 = 2;

    private Button mButtonChangePassword;
    private Button mButtonGetCode;

    private TextView mEmail;
    private TextView mReceivedCode;
    private TextView mNewPassword;
    private TextView mRepeatPassword;

    private TextView mRegisterCodeInfo;
    private View mButtonRegisterAgain;

    private AsyncTaskManager mAsyncTaskManager;

    /**
     * Code requests left, copied from ForgotRequestTask.getLeft(); 0 shows the limit message and
     * skips the countdown.
     */
    private int mAttemptsLeft;

    /**
     * The email returned by the successful first task; step 2 sends this value, not whatever the
     * email field holds at that moment.
     */
    private String mRegisterEmail = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password_email);
        mClient = CytaLixClient.getInstance(getBaseContext());
        mCurrentStep = STEP_1;
        // This runs before the views below are looked up, which works because the STEP_1 branch
        // only touches the step containers it finds by id.
        setStep(mCurrentStep);

        // Passing this activity as listener routes every finished task to onTaskComplete.
        mAsyncTaskManager = new AsyncTaskManager(this, this);

        mButtonChangePassword = (Button) findViewById(R.id.btn_change_password);
        mButtonGetCode = (Button) findViewById(R.id.btn_get_code);

        mEmail = (TextView) findViewById(R.id.email);
        mReceivedCode = (TextView) findViewById(R.id.received_code);
        mNewPassword = (TextView) findViewById(R.id.new_password);
        mRepeatPassword = (TextView) findViewById(R.id.repeat_password);

        mRegisterCodeInfo = (TextView) findViewById(R.id.text_request_code_info);
        mButtonRegisterAgain = findViewById(R.id.btn_request_code_again);
        // Both buttons share one listener, so "request again" repeats step 1 with the email
        // field's current text.
        mButtonRegisterAgain.setOnClickListener(onButtonGetCodeClickListener);
        mButtonGetCode.setOnClickListener(onButtonGetCodeClickListener);
        mButtonChangePassword.setOnClickListener(onButtonChangePasswordClickListener);

        // The keyboard's "Next" action submits the password change
        mReceivedCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mButtonChangePassword.performClick();
                    return true;
                }
                return false;
            }
        });

        // The keyboard's "Next" action requests the code
        mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mButtonGetCode.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Epoch second at which step 2 was entered; the countdown measures elapsed time against it.
     */
    private int mStart = 0;

    private void setStep(int step) {
        mCurrentStep = step;
        if (step == STEP_1) {
            setTitle(getResources().getString(R.string.forgot_password_forgot_password));
            findViewById(R.id.step_1).setVisibility(View.VISIBLE);
            findViewById(R.id.step_2).setVisibility(View.GONE);
        } else if (step == STEP_2) {
            // Seconds since the epoch, truncated to int, so the countdown can subtract whole
            // seconds.
            mStart = (int) (new Date().getTime() / 1000);

            setTitle(getResources().getString(R.string.forgot_password_change_password));
            findViewById(R.id.step_1).setVisibility(View.GONE);
            findViewById(R.id.step_2).setVisibility(View.VISIBLE);

            // INVISIBLE rather than GONE keeps the button's layout space while the countdown runs.
            mButtonRegisterAgain.setVisibility(View.INVISIBLE);

            // With no attempts left, no countdown starts and the button stays invisible.
            if (mAttemptsLeft == 0) {
                mRegisterCodeInfo.setText(R.string.confirm_team_request_code_attempts_limit_exceed);
            } else {

                // Count down 60 seconds before the code can be requested again
                new AsyncTask<Object, Object, Object>() {

                    @Override
                    protected void onPostExecute(Object result) {
                        super.onPostExecute(result);
                        // Runs on the UI thread once the loop ends, showing the button and the
                        // attempts-left text.
                        mButtonRegisterAgain.setVisibility(View.VISIBLE);
                        mRegisterCodeInfo.setText(CytaLixClient.format(
                                getResources().getString(R.string.confirm_team_request_code_attempts),
                                mAttemptsLeft));
                    }

                    @Override
                    protected Object doInBackground(Object... params) {

                        // The loop is capped at 100 passes of about one second, and it normally
                        // breaks after about 60.
                        for (int i = 0; i < 100; i++) {

                            // Remaining seconds are 60 minus the time elapsed; e.g. mStart 1000
                            // and a current time of 1042 give 18.
                            final int sec = 60 - ((int) (new Date().getTime() / 1000) - mStart);

                            if (sec <= 0) {
                                break;
                            }

                            // The loop runs on a worker thread, so text updates are posted to the
                            // UI thread.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mRegisterCodeInfo.setText(CytaLixClient.format(
                                            getResources().getString(
                                                    R.string.confirm_team_request_code_seconds), sec));
                                }
                            });

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {

        if (task == null) {
            return;
        }

        // A cancelled task only shows a toast; its result is not inspected.
        if (task.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Object result = null;

        try {
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null result means the task succeeded; otherwise the result holds the Exception the
        // task returned.
        if (result == null) {

            if (task instanceof ForgotRequestTask) {
                ForgotRequestTask sendingTask = (ForgotRequestTask) task;
                // These values from the task feed step 2: the email sent with the code, and the
                // attempts count behind the countdown text.
                mRegisterEmail = sendingTask.getEmail();
                mAttemptsLeft = sendingTask.getLeft();
                setStep(STEP_2);
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("email",mRegisterEmail);
                    ((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "forgotPassword_email", bundle, "UX");
                } catch (Exception e) {}
            } else if (task instanceof ForgotCodeTask) {
                ForgotCodeTask submitTask = (ForgotCodeTask) task;
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("email",mRegisterEmail);
                    bundle.putString("code",mReceivedCode.getText().toString());
                    ((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "forgotPassword_success", bundle, "UX");
                } catch (Exception e) {}
                // A successful code submission ends the reset flow by closing this screen.
                finish();
            }
        } else {
            // The task returned an exception
            Exception e = ((Exception) result);
            // The error message and the button label both go through mClient.translate before they
            // are shown.
            new AlertDialog.Builder(this).setMessage(mClient.translate(e.getMessage()))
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



    View.OnClickListener onButtonGetCodeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            // Hides the keyboard before the request starts.
            imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

            try {

                // The email is trimmed; the password fields in step 2 are sent untrimmed.
                String email = mEmail.getText().toString().trim();

                ForgotRequestTask sendEmailTask = new ForgotRequestTask(
                        ForgotPasswordEmailActivity.this,
                        0, "", email);

                // The result of this task arrives later in onTaskComplete, which branches on its
                // type.
                mAsyncTaskManager.setupTask(sendEmailTask);

            } catch (Exception e) {
            }
        }
    };

    View.OnClickListener onButtonChangePasswordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            // Any view in the window supplies the same window token, so the email field's token
            // also hides the keyboard here.
            imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

            try {

                String password = mNewPassword.getText().toString();
                String repeatPassword = mRepeatPassword.getText().toString();
                String code = mReceivedCode.getText().toString();

                // The new password and its repeat are both passed exactly as typed, together with
                // the email stored from step 1.
                ForgotCodeTask forgotTask = new ForgotCodeTask(
                        ForgotPasswordEmailActivity.this,
                        "", mRegisterEmail,  password, repeatPassword, code);

                mAsyncTaskManager.setupTask(forgotTask);

            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
