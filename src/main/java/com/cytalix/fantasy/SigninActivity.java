package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import com.cytalix.fantasy.async.LoginEmailTask;
import com.cytalix.fantasy.async.LoginTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.api.Status;
import com.cytalix.fantasy.components.api.widgets.countries.Country;

/**
 * Signs in with a country, phone number and password. On success the app restarts from the splash
 * screen, as LoginActivity does after a social sign-in. A forgotten password is reset through
 * ForgotPasswordActivity. SigninEmailActivity shares the outcome of the sign-in.
 */
public class SigninActivity extends BaseActivity implements OnTaskCompleteListener {
    protected AsyncTaskManager mAsyncTaskManager;
    private Spinner mCountryList;
    private TextView mPrefix;
    private TextView mPhone;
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
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        setupForm();
    }

    /** The form of this sign-in: country, phone and password. */
    protected void setupForm() {
        setContentView(R.layout.signin);
        mCountryList = (Spinner) findViewById(R.id.country_list);
        mPrefix = (TextView) findViewById(R.id.prefix);
        mPhone = (TextView) findViewById(R.id.phone);
        mPassword = (TextView) findViewById(R.id.password);

        populateCoutryList();

        findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mPhone.getWindowToken(), 0);
                Country country = (Country) mCountryList.getSelectedItem();
                mAsyncTaskManager.setupTask(new LoginTask(SigninActivity.this, country.getId(), mPhone.getText().toString().trim(), mPassword.getText().toString()));
            }
        });
        findViewById(R.id.btn_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SigninActivity.this, ForgotPasswordActivity.class));
            }
        });
    }

    /**
     * The same country spinner as ForgotPasswordActivity: flags only when closed, flag and name
     * when open, with the prefix label following the selection. For example, prefix 44 shows "+44".
     */
    private void populateCoutryList() {
        mCountryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Country country = (Country) parent.getSelectedItem();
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
                // Cleared first so a recycled row never keeps the previous country's flag.
                flag.setImageDrawable(null);
                try (InputStream in = getContext().getResources().getAssets().open("flags/" + item.getId() + ".png")) {
                    flag.setImageDrawable(Drawable.createFromStream(in, null));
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
                try (InputStream in = getContext().getResources().getAssets().open("flags/" + item.getId() + ".png")) {
                    flag.setImageDrawable(Drawable.createFromStream(in, null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                name.setText(item.getName());
                return convertView;
            }
        });
        // Selects the last country whose sort value equals the list's active value, else index 0.
        int default_country = 0;
        for (int i = 0, l = mClient.getCountryList().getItems().size(); i < l; i++) {
            if (mClient.getCountryList().getItems().get(i).getSort() == mClient.getCountryList().getActive()) {
                default_country = i;
            }
        }
        mCountryList.setSelection(default_country);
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
        } else if (task instanceof LoginTask || task instanceof LoginEmailTask) {
            Status status = task instanceof LoginTask ? ((LoginTask) task).getValidationStatus() : ((LoginEmailTask) task).getValidationStatus();
            // The task has stored the access token. As after a social sign-in, the app restarts
            // from the splash screen in a fresh task and this task is cleared.
            if ("ok".equals(status.getStatus())) {
                Intent intent = new Intent(this, SplashScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(intent);
                finishAffinity();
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
                if (task instanceof LoginTask ? ((LoginTask) task).isNewUser() : ((LoginEmailTask) task).isNewUser()) {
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
                startActivity(new Intent(SigninActivity.this, PickTeamActivity.class));
                finish();
            }
        });
        ad.show();
    }
}
