/*
 * Asks for a new team name for a new season in a single step, then creates the team through a
 * background task. onCreate sets step one, which sets the title and shows the step_1 panel, and
 * wires the name field and confirm button. A click sends the trimmed name and the client's current
 * team ids in a TeamNewTeamTask via the AsyncTaskManager. onTaskComplete handles errors with a
 * dialog, then branches on the task type: ValidateNameTask, TeamNewTeamTask or RegisterCodeTask.
 * For the last two, an "ok" status reopens SplashScreen in team-picking mode and closes the
 * activity stack.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.RegisterCodeTask;
import com.cytalix.fantasy.async.TeamNewTeamTask;
import com.cytalix.fantasy.async.ValidateNameTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.Status;

public class ConfirmTeamNewSeasonActivity extends BaseActivity implements OnTaskCompleteListener {

    /**
     * Receives the phone value returned by a successful TeamNewTeamTask and starts empty.
     */
    private String mRegisterPhone = "";

    /**
     * The only step value setStep acts on.
     */
    public static final int STEP_1 = 1;

    private AsyncTaskManager mAsyncTaskManager;

    private Button mButtonConfirmName;
    private TextView mTeamName;

    CytaLixClient mClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        if (isFinishing()) return;

        setContentView(R.layout.activity_confirm_team_new_season);
        mClient = CytaLixClient.getInstance(getBaseContext());

        // Called before the views are looked up. It only touches the title and the step_1
        // container, both of which exist once the layout is set.
        setStep(STEP_1);

        mAsyncTaskManager = new AsyncTaskManager(this, this);

        mButtonConfirmName = (Button) findViewById(R.id.btn_confirm_name);
        mTeamName = (TextView) findViewById(R.id.team_name);

        mButtonConfirmName.setOnClickListener(onButtonConfirmNameClickListener);
        // Unlike the button, the Next action has no length gate, so any text, even empty, triggers
        // a creation request.
        mTeamName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mButtonConfirmName.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Records the step in mCurrentStep. Only STEP_1 changes the title and visibility, and any
     * other value is just stored.
     */
    private void setStep(int step) {
        mCurrentStep = step;

        if (step == STEP_1) {
            setTitle(getResources().getString(R.string.confirm_team_team_name_title));
            findViewById(R.id.step_1).setVisibility(View.VISIBLE);
        }
    }

    View.OnClickListener onButtonConfirmNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTeamName.getWindowToken(), 0);

            try {
                // The name is trimmed before sending, and the team ids come from the client's
                // current team so the server can tie the new season's team to them.
                String name = mTeamName.getText().toString().trim();
                mAsyncTaskManager.setupTask(new TeamNewTeamTask(ConfirmTeamNewSeasonActivity.this, name, mClient.getTeam().getIds()));
            } catch (Exception e) {
            }
        }
    };

    /**
     * Field initializers run when the activity object is built, before onCreate, so this is
     * already STEP_1 even though it is declared below the listener.
     */
    int mCurrentStep = STEP_1;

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
            // A failure inside get leaves result null, so the status branches below still run.
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result != null) {
            // A non-null result is always read as an Exception and its translated message is shown
            // in a dismiss-only dialog.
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

        if (task instanceof ValidateNameTask) {
            Status status = ((ValidateNameTask) task).getValidationStatus();
            // An "ok" name validation takes no action on this screen.
            if ("ok".equals(status.getStatus())) {
            } else if ("error".equals(status.getStatus())) {
                if (status.getErrors() != null) {
                    String[] keys = status.getErrors().keySet().toArray(new String[0]);
                    if (keys.length > 0) {
                        String key = keys[0];
                        String error = status.getErrors().get(key);
                    }
                }
            }
        } else if (task instanceof TeamNewTeamTask) {
            Status status = ((TeamNewTeamTask) task).getValidationStatus();
            if ("ok".equals(status.getStatus())) {
                // Keeps the phone from the finished task before this screen navigates away.
                mRegisterPhone = ((TeamNewTeamTask) task).getPhone();

                // CLEAR_TOP with the show_pick_team extra sends the user back to SplashScreen,
                // which then offers team selection.
                Intent intent = new Intent(this, SplashScreen.class);
                intent.putExtra("show_pick_team", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                // On API 16 or higher finishAffinity also closes the earlier screens of this flow;
                // below that only this activity finishes.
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
        } else if (task instanceof RegisterCodeTask) {
            Status status = ((RegisterCodeTask) task).getValidationStatus();
            // A RegisterCodeTask with status "ok" leads to the same SplashScreen navigation as
            // team creation.
            if ("ok".equals(status.getStatus())) {
                Intent intent = new Intent(this, SplashScreen.class);
                intent.putExtra("show_pick_team", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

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
