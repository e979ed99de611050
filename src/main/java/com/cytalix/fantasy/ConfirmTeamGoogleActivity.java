/*
 * Lets a user who signed in with Google choose a team name and a country, then registers the team
 * through one background task. onCreate wires the views and fills the country spinner from the
 * shared client's country list. It also enables the confirm button only while the name field holds
 * at least three characters. A click reads the Google account id and access token from the
 * launching intent and hands a RegisterCreateTeamSocialTask to the AsyncTaskManager. The manager
 * reports back through onTaskComplete, which shows a dialog on failure. On success it reopens
 * SplashScreen in team-picking mode and closes this screen.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.RegisterCreateTeamSocialTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.Status;
import com.cytalix.fantasy.components.api.widgets.countries.Country;

import java.io.InputStream;

public class ConfirmTeamGoogleActivity extends BaseActivity implements OnTaskCompleteListener {

    /**
     * Built with this activity as both context and completion listener, so every task it runs ends
     * in onTaskComplete below.
     */
    private AsyncTaskManager mAsyncTaskManager;

    private Button mButtonConfirmTeam;
    private TextView mTeamName;
    private Spinner mCountryList;

    /**
     * Shared client that supplies the country list, the team ids sent with registration and the
     * translation of messages.
     */
    CytaLixClient mClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes ahead of
        // both super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // If the base class already decided to close the activity during super.onCreate, skip all
        // view setup.
        if (isFinishing()) return;

        setContentView(R.layout.activity_sign_up_fb);
        mClient = CytaLixClient.getInstance(getBaseContext());

        mAsyncTaskManager = new AsyncTaskManager(this, this);

        mButtonConfirmTeam = (Button) findViewById(R.id.btn_confirm_team);
        mTeamName = (TextView) findViewById(R.id.team_name);
        mCountryList = (Spinner) findViewById(R.id.country_list);

        TextView lnkTerms = (TextView) findViewById(R.id.terms_link);
        lnkTerms.setMovementMethod(LinkMovementMethod.getInstance());

        populateCoutryList();

        mButtonConfirmTeam.setOnClickListener(onButtonConfirmTeamClickListener);
        // The keyboard's Next action stands in for the confirm button, but only fires it when
        // enabled. It returns true even when disabled, so the action is consumed and focus does
        // not move on.
        mTeamName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (mButtonConfirmTeam.isEnabled()) {
                        mButtonConfirmTeam.performClick();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        mTeamName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Length is counted before trimming, so "ab " (3 characters) enables the button
                // even though the click handler later trims it to "ab".
                if (mTeamName.getText().toString().length() >= 3) {
                    mButtonConfirmTeam.setEnabled(true);
                } else {
                    mButtonConfirmTeam.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            }
        });
    }

    /**
     * Builds an adapter over the client's countries. getView draws the closed spinner and
     * getDropDownView draws each open row, each with its own layout. Both show the country name
     * and a flag loaded from the asset path flags/<id>.png.
     */
    private void populateCoutryList() {
        mCountryList.setAdapter(new ArrayAdapter<Country>(this, R.layout.country_list_item_with_name, mClient.getCountryList().getItems()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final Country item = getItem(position);

                // Reuses the recycled row when the spinner offers one and inflates a new row only
                // when it does not.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.country_list_item_with_name, null);
                }

                ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
                TextView name = (TextView) convertView.findViewById(R.id.name);

                name.setText(item.getName());

                // Clears the flag first so a recycled row cannot keep the previous country's flag
                // if this country's asset fails to load.
                flag.setImageDrawable(null);
                // A missing or unreadable flag asset throws here and is caught, leaving the row
                // with a name and no flag.
                try {
                    InputStream ims = getContext().getResources().getAssets()
                            .open("flags/" + item.getId() + ".png");
                    Drawable d = Drawable.createFromStream(ims, null);
                    ims.close();
                    flag.setImageDrawable(d);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return convertView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                final Country item = getItem(position);

                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.country_list_dropdown_item, null);
                }

                ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
                TextView name = (TextView) convertView.findViewById(R.id.name);

                flag.setImageDrawable(null);
                try {
                    InputStream ims = getContext().getResources().getAssets()
                            .open("flags/" + item.getId() + ".png");
                    Drawable d = Drawable.createFromStream(ims, null);
                    ims.close();
                    flag.setImageDrawable(d);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                name.setText(item.getName());

                return convertView;
            }
        });

        // Picks the country whose sort value equals the list's active value. The loop does not
        // break, so the last match wins, and with no match index 0 is kept. Example: sorts 1, 2, 3
        // with active 2 select index 1.
        int selectedId = 0;
        for (int i = 0, l = mClient.getCountryList().getItems().size(); i < l; i++) {
            if (mClient.getCountryList().getItems().get(i).getSort() == mClient.getCountryList().getActive()) {
                selectedId = i;
            }
        }
        mCountryList.setSelection(selectedId);
    }

    View.OnClickListener onButtonConfirmTeamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the soft keyboard before the task starts so it does not cover any progress or
            // error dialog.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTeamName.getWindowToken(), 0);

            try {

                String name = mTeamName.getText().toString().trim();

                Country country = (Country) mCountryList.getSelectedItem();
                String provider = "google";
                // Both values come from extras of the intent that opened this screen and are null
                // if the caller did not put them.
                String social_id = getIntent().getStringExtra("account_id");
                String access_token = getIntent().getStringExtra("access_token");
                String email = getIntent().getStringExtra("email");

                // The country travels as its numeric id converted to a string, with "google" as
                // the provider, and the result arrives in onTaskComplete.
                mAsyncTaskManager.setupTask(new RegisterCreateTeamSocialTask(ConfirmTeamGoogleActivity.this, name, Integer.toString(country.getId()), provider, social_id, access_token, mClient.getTeam().getIds()));
            } catch (Exception e) {
            }
        }
    };

    /**
     * Checks run in a fixed order: no task, then cancelled (toast), then an exception result
     * (dialog), and only then the task's server status.
     */
    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        if (task == null) {
            return;
        }

        if (task.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }

        Object result = null;
        try {
            // If get itself throws, result stays null and handling falls through to the status
            // checks as if no error occurred.
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result != null) {
            // Any non-null result is treated as an Exception, and its message is passed through
            // the client's translation before being shown.
            Exception exception = (Exception) result;
            new AlertDialog.Builder(this)
                    .setMessage(mClient.translate(exception.getMessage()))
                    .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();

            return;
        }

        if (task instanceof RegisterCreateTeamSocialTask) {
            RegisterCreateTeamSocialTask obj = (RegisterCreateTeamSocialTask) task;
            Status status = obj.getValidationStatus();
            // On "ok", SplashScreen is started with the flag that opens team picking. CLEAR_TOP
            // removes activities above an existing SplashScreen instance.
            if ("ok".equals(status.getStatus())) {
                Intent intent = new Intent(this, SplashScreen.class);
                intent.putExtra("show_pick_team", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                // The analytics event carries the new team's name. Any failure is swallowed so
                // that closing the screen still happens.
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("name", obj.getName());
                    ((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "newTeam_social_success", bundle, "UX");

                } catch (Exception e) {
                }

                // finishAffinity needs API 16 or higher and closes this and the activities below
                // it in the same task affinity. Older devices only close this one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                } else {
                    finish();
                }
            } else if ("error".equals(status.getStatus())) {
                if (status.getErrors() != null) {
                    String[] keys = status.getErrors().keySet().toArray(new String[0]);
                    if (keys.length > 0) {
                        String key = keys[0];
                        String error = status.getErrors().get(key);
                    }
                }
            }
        }
    }
}
