/*
 * Edits a league's general settings: its name, its starting matchweek and a closed toggle.
 * onCreate reads the league id and name from the intent extras and fills the matchweek spinner
 * with 1 to 38. It then shows the name and requests the current values through LeagueSettingsTask.
 * onTaskComplete stores those values in mSettings, and populateSettings copies them into the
 * views. The submit button sends the trimmed name, the selected matchweek and the toggle state in
 * a LeagueSettingsSaveTask; on success LeaguesFragment is flagged for update and the activity
 * finishes.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cytalix.fantasy.async.LeagueSettingsSaveTask;
import com.cytalix.fantasy.async.LeagueSettingsTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.adapters.SpinnerMatchweekAdapter;
import com.cytalix.fantasy.components.api.leagues.Settings;

import java.util.ArrayList;
import java.util.List;

public class LeagueSettingsGeneralActivity extends BaseActivity implements
        OnTaskCompleteListener {
    public static final String EXTRA_LEAGUE_ID = "league_id";
    public static final String EXTRA_LEAGUE_NAME = "league_name";
    public static final String EXTRA_LEAGUE_TYPE = "league_type";

    AsyncTaskManager mAsyncTaskManager;
    /**
     * Stays null until LeagueSettingsTask succeeds, and is null again if that task returns no
     * settings.
     */
    private Settings mSettings;

    private View mButtonSubmit;

    private ToggleButton mToggleCloseNew;
    private EditText mEditTextLeagueName;
    private Spinner mSpinnerMatchweek;

    private int mLeagueId;
    private String mLeagueName;
    private int mLeagueType;

    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        mAsyncTaskManager = new AsyncTaskManager(this, this);

        setContentView(R.layout.league_settings_general);

        mButtonSubmit = findViewById(R.id.btn_submit);
        mToggleCloseNew = (ToggleButton) findViewById(R.id.toggle_close_new);
        mEditTextLeagueName = (EditText) findViewById(R.id.league_name);
        mSpinnerMatchweek = (Spinner) findViewById(R.id.matchweek);

        mLeagueId = getIntent().getExtras().getInt(EXTRA_LEAGUE_ID);
        mLeagueName = getIntent().getExtras().getString(EXTRA_LEAGUE_NAME);
        mLeagueType = getIntent().getExtras().getInt(EXTRA_LEAGUE_TYPE);

        mButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Integer cast holds because the spinner adapter is built only from Integer
                // matchweeks. A tap before the settings load submits whatever the views currently
                // hold.
                mAsyncTaskManager
                        .setupTask(new LeagueSettingsSaveTask(
                                LeagueSettingsGeneralActivity.this, mLeagueId,
                                mEditTextLeagueName.getText().toString().trim(),
                                (Integer) mSpinnerMatchweek.getSelectedItem(),
                                mToggleCloseNew.isChecked()));
            }
        });

        // Initialize matchweek spinner
        List<Integer> gameWeekData = new ArrayList<Integer>();

        // Matchweeks are 1-based, so matchweek n sits at spinner index n - 1.
        for (int i = 1; i <= 38; i++) {
            gameWeekData.add(i);
        }

        SpinnerMatchweekAdapter gameWeekAdapter = new SpinnerMatchweekAdapter(
                this, android.R.layout.simple_spinner_dropdown_item,
                gameWeekData);
        mSpinnerMatchweek.setAdapter(gameWeekAdapter);

        // Populate defaults
        mEditTextLeagueName.setText(mLeagueName);

        // With no settings held, they are fetched and written to the views when the task
        // completes; otherwise they are written immediately.
        if (mSettings == null) {
            // Get league settings
            mAsyncTaskManager.setupTask(new LeagueSettingsTask(this,
                    mLeagueId));
        } else {
            populateSettings();
        }
    }

    /**
     * Copies mSettings into the spinner, the name field and the toggle, replacing the name taken
     * from the intent. It does nothing while mSettings is null.
     */
    private void populateSettings() {
        if (mSettings == null) {
            return;
        }

        try {
            // Converts the matchweek to a spinner index; for example, a start gameweek of 5
            // selects index 4. If this step throws, the current selection is kept and the name and
            // toggle are still set.
            mSpinnerMatchweek.setSelection(mSettings.getStartGameweek() - 1);
        } catch (Exception ex) {
        }

        mEditTextLeagueName.setText(mSettings.getName());
        mToggleCloseNew.setChecked(mSettings.isClosed());
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        if (task == null) {
            return;
        }

        if (task.isCancelled()) {
            Toast.makeText(LeagueSettingsGeneralActivity.this,
                    R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }

        // Check for exceptions
        Exception ex = null;

        try {
            // As elsewhere, a null result means success and a non-null Exception is reported in
            // the dialog below.
            ex = (Exception) task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ex == null) {
            if (task instanceof LeagueSettingsTask) {
                LeagueSettingsTask t = (LeagueSettingsTask) task;
                // A null result here is passed on to populateSettings, which then leaves the views
                // untouched.
                mSettings = t.getSettings();
                populateSettings();
            } else if (task instanceof LeagueSettingsSaveTask) {
                LeaguesFragment.setUpdate(true);
                // After a successful save the screen closes, and the leagues list, flagged just
                // above, picks up the change.
                finish();
            }

            return;
        }

        new AlertDialog.Builder(LeagueSettingsGeneralActivity.this)
                .setMessage(mClient.translate(ex.getMessage()))
                .setNeutralButton(
                        mClient.translate(getResources().getString(R.string.ok)),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }
}
