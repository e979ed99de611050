/*
 * Runs a two-step password reset. In step 1 the user picks a country and enters a phone number,
 * and a request task asks for a code. When it succeeds, the phone returned by the task and the
 * attempts left are stored and step 2 is shown, with a 60-second countdown before another code may
 * be requested. In step 2 the code and the new password, entered twice, go to a code task; success
 * logs an analytics event and finishes the activity. Both tasks report through onTaskComplete,
 * where a non-null result is an error shown in a dialog.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.ForgotCodeTask;
import com.cytalix.fantasy.async.ForgotRequestTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.widgets.countries.Country;

import java.io.InputStream;
import java.util.Date;

public class ForgotPasswordActivity extends BaseActivity implements OnTaskCompleteListener {
    public static final int STEP_1 = 1;
    public static final int STEP_2 = 2;

    private static final int MY_PERMISSIONS_REQUEST_SMS_RECEIVED = 126;
    private AsyncTaskManager mAsyncTaskManager;
    private Button mButtonChangePassword;
    private Button mButtonGetCode;
    private TextView mPhone;

    private Spinner mCountryList;
    private TextView mPrefix;
    /**
     * Holds the phone as returned by the request task, not as typed, and is what the code task
     * sends in step 2.
     */
    private String mRegisterPhone = "";
    private TextView mReceivedCode;
    private TextView mNewPassword;
    private TextView mRepeatPassword;
    private TextView mRegisterCodeInfo;
    /**
     * Comes from the request task; 0 shows the limit message and skips the countdown.
     */
    private int mAttemptsLeft;
    private View mButtonRegisterAgain;

    /**
     * Also wired to the "request again" button, so a repeat request goes through the same path.
     * Any exception, such as a null selected country, is dropped and no task starts.
     */
    View.OnClickListener onButtonGetCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mPhone.getWindowToken(), 0);
            try {
                // Only the phone is trimmed; the country goes through as its id, not as the shown
                // prefix.
                String phone = mPhone.getText().toString().trim();
                Country country = (Country) mCountryList.getSelectedItem();
                mAsyncTaskManager.setupTask(new ForgotRequestTask(ForgotPasswordActivity.this, country.getId(), phone, ""));
            } catch (Exception e) {
            }
        }
    };

    View.OnClickListener onButtonChangePasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mPhone.getWindowToken(), 0);
            try {
                // The passwords and code are sent as typed, without trimming; any checks on them
                // happen in the task or the server.
                String password = mNewPassword.getText().toString();
                String rpassword = mRepeatPassword.getText().toString();
                String code = mReceivedCode.getText().toString();
                mAsyncTaskManager.setupTask(new ForgotCodeTask(ForgotPasswordActivity.this, mRegisterPhone, "", password, rpassword, code));
            } catch (Exception e) {
            }
        }
    };

    int mCurrentStep = STEP_1;
    CytaLixClient mClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        mClient = CytaLixClient.getInstance(getBaseContext());
        // This runs before the view fields below are assigned, which works only because the STEP_1
        // branch looks its views up directly and touches no field.
        setStep(STEP_1);
        mAsyncTaskManager = new AsyncTaskManager(this, this);

        mButtonChangePassword = (Button) findViewById(R.id.btn_change_password);
        mButtonGetCode = (Button) findViewById(R.id.btn_get_code);
        mPhone = (TextView) findViewById(R.id.phone);
        mCountryList = (Spinner) findViewById(R.id.country_list);
        mPrefix= (TextView) findViewById(R.id.prefix);
        mReceivedCode = (TextView) findViewById(R.id.received_code);
        mNewPassword = (TextView) findViewById(R.id.new_password);
        mRepeatPassword = (TextView) findViewById(R.id.repeat_password);
        mRegisterCodeInfo = (TextView) findViewById(R.id.text_request_code_info);
        mButtonRegisterAgain = findViewById(R.id.btn_request_code_again);
        mButtonRegisterAgain.setOnClickListener(onButtonGetCodeClickListener);

        populateCoutryList();

        mButtonGetCode.setOnClickListener(onButtonGetCodeClickListener);
        mButtonChangePassword.setOnClickListener(onButtonChangePasswordClickListener);
        // The NEXT action on the code field submits step 2, as the phone field below does for step
        // 1.
        mReceivedCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mButtonChangePassword.performClick();
                    return true;
                }
                return false;
            }
        });
        mPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mButtonGetCode.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Sets up the country spinner. The listener is attached before the adapter and selection are
     * set, so the initial setSelection already fills the prefix.
     */
    private void populateCoutryList() {
        mCountryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Country country = (Country) parent.getSelectedItem();
                // The prefix label shows "+" followed by the country's prefix, e.g. prefix 357
                // shows "+357".
                mPrefix.setText("+" + country.getPrefix());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mCountryList.setAdapter(new ArrayAdapter<Country>(this, R.layout.country_list_item, mClient.getCountryList().getItems()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Country item = getItem(position);
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.country_list_item, null);
                }
                ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
                // Clearing first stops a recycled row from keeping the previous country's flag
                // when this country's asset fails to load.
                flag.setImageDrawable(null);
                // Flags load from assets/flags/<country id>.png. A missing file is only logged,
                // and the row shows no flag.
                try (InputStream flagStream = getContext().getResources().getAssets().open("flags/" + item.getId() + ".png")) {
                    Drawable flagDrawable = Drawable.createFromStream(flagStream, null);
                    flag.setImageDrawable(flagDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return convertView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                Country item = getItem(position);
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.country_list_dropdown_item, null);
                }
                ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
                TextView name = (TextView) convertView.findViewById(R.id.name);
                flag.setImageDrawable(null);
                try (InputStream flagStream = getContext().getResources().getAssets().open("flags/" + item.getId() + ".png")) {
                    Drawable flagDrawable = Drawable.createFromStream(flagStream, null);
                    flag.setImageDrawable(flagDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                name.setText(item.getName());
                return convertView;
            }
        });
        int default_country = 0;
        int cnt = mClient.getCountryList().getItems().size();
        // The loop does not break, so if several countries have a sort equal to the active value
        // the last one wins. With no match, the first country stays selected.
        for (int i = 0; i < cnt; i++) {
            Country country = mClient.getCountryList().getItems().get(i);
            if (country.getSort() == mClient.getCountryList().getActive()) {
                default_country = i;
            }
        }
        mCountryList.setSelection(default_country);
    }

    /**
     * Seconds since the epoch at the moment step 2 was shown; the countdown thread measures
     * elapsed time from it.
     */
    private int mStart = 0;

    /**
     * Switches the visible panel and title. Entering step 2 also hides the "request again" button
     * and either shows the limit message or starts the countdown.
     */
    private void setStep(int step) {
        mCurrentStep = step;
        switch (step) {
            case STEP_1:
                setTitle(getResources().getString(R.string.forgot_password_forgot_password));
                findViewById(R.id.step_1).setVisibility(View.VISIBLE);
                findViewById(R.id.step_2).setVisibility(View.GONE);
                break;
            case STEP_2:
                mStart = (int) (new Date().getTime()/1000);
                setTitle(getResources().getString(R.string.forgot_password_change_password));
                findViewById(R.id.step_1).setVisibility(View.GONE);
                findViewById(R.id.step_2).setVisibility(View.VISIBLE);
                mButtonRegisterAgain.setVisibility(View.INVISIBLE);

                if (mAttemptsLeft == 0) {
                    mRegisterCodeInfo.setText(R.string.confirm_team_request_code_attempts_limit_exceed);
                } else {
                    // Count down 60 seconds before a new code may be requested
                    new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            // Runs on the UI thread after the loop ends, bringing back the
                            // "request again" button and showing how many attempts are left.
                            mButtonRegisterAgain.setVisibility(View.VISIBLE);
                            mRegisterCodeInfo.setText(CytaLixClient.format(getResources().getString(R.string.confirm_team_request_code_attempts), mAttemptsLeft));
                        }

                        @Override
                        protected Object doInBackground(Object... params) {
                            // Ticks once a second for at most 100 rounds. Each round the remaining
                            // time is 60 minus the seconds since mStart, e.g. 15 seconds in shows
                            // 45. The loop stops once that reaches 0 or below.
                            for (int i = 0; i < 100; i++) {
                                long now = (int) (new Date().getTime()/1000);
                                final int sec = 60 - ((int) now - mStart);
                                if (sec > 0) {
                                    // Text views may only be changed on the UI thread, so each
                                    // tick is posted there from the background thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mRegisterCodeInfo.setText(CytaLixClient.format(getResources().getString(R.string.confirm_team_request_code_seconds), sec));
                                        }
                                    });
                                } else {
                                    break;
                                }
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
                break;
        }
    }

    /**
     * Handles the results of both reset tasks. A null result from get() counts as success;
     * otherwise the result is an Exception whose message is translated and shown.
     */
    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        if (task == null) {
            return;
        }
        if (task.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Object result = null;
        try {
            // An exception thrown by get() is only printed; result stays null and the success
            // branch runs.
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result == null) {
            if (task instanceof ForgotRequestTask) {
                ForgotRequestTask requestTask = (ForgotRequestTask) task;
                // The phone is saved before setStep so the step-2 code task sends the value the
                // server returned.
                mRegisterPhone = requestTask.getPhone();
                mAttemptsLeft = requestTask.getLeft();
                setStep(STEP_2);
                // Analytics failures are swallowed so they cannot stop the step change already
                // made above.
                try {
                    Bundle phoneBundle = new Bundle();
                    phoneBundle.putString("phone", mRegisterPhone);
                    ((CytaLixApplication) getApplicationContext())
                            .analyticsEvent(mFirebaseAnalytics, "forgotPassword_phone", phoneBundle, "UX");
                } catch (Exception e) {}
            } else if (task instanceof ForgotCodeTask) {
                ForgotCodeTask authCodeTask = (ForgotCodeTask) task;
                try {
                    Bundle codeBundle = new Bundle();
                    codeBundle.putString("phone", mRegisterPhone);
                    codeBundle.putString("code", mReceivedCode.getText().toString());
                    ((CytaLixApplication) getApplicationContext())
                            .analyticsEvent(mFirebaseAnalytics, "forgotPassword_success", codeBundle, "UX");
                } catch (Exception e) {}
                // Finishing happens after the analytics attempt, whether or not logging succeeded.
                finish();
            }
        } else {
            final Exception e = (Exception) result;
                AlertDialog dialog = new AlertDialog.Builder(ForgotPasswordActivity.this)
                        .setMessage(mClient.translate(e.getMessage()))
                        .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
        }
    }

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
