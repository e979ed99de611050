/*
 * Shows the user's push notification settings and saves the ones that are switched off.
 * UserPushSettingsTask loads the items, and populateSettings builds a row for each with its toggle
 * set. Submit collects the types whose toggle is off and sends them with UserPushSettingsSaveTask.
 * Both tasks report to onTaskComplete: a finished save closes the screen, and any returned
 * exception is shown translated in a dialog.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cytalix.fantasy.async.UserPushSettingsSaveTask;
import com.cytalix.fantasy.async.UserPushSettingsTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.api.user.PushSettingsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the push notification types with a toggle each, on when the type is enabled. Saving sends
 * the types that are switched off and closes the screen.
 */
public class SettingsNotificationsActivity extends BaseActivity implements OnTaskCompleteListener {
    /**
     * Created before either task starts, with this activity as the listener for both.
     */
    AsyncTaskManager mAsyncTaskManager;
    /**
     * Holds one row per PushSettingsItem, in list order, each tagged with its item.
     */
    private ViewGroup mNotifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        mAsyncTaskManager = new AsyncTaskManager(this, this);

        setContentView(R.layout.settings_notifications);
        mNotifications = (ViewGroup) findViewById(R.id.notifications);

        // Pressed before the load has finished, the container is empty, so an empty list is sent.
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row carries its PushSettingsItem as a tag, set in populateSettings.
                List<String> disabled = new ArrayList<>();
                for (int i = 0; i < mNotifications.getChildCount(); i++) {
                    View child = mNotifications.getChildAt(i);
                    PushSettingsItem item = (PushSettingsItem) child.getTag();
                    ToggleButton toggle = (ToggleButton) child.findViewById(R.id.toggle);
                    if (!toggle.isChecked()) {
                        // For example, three rows with only the second toggled off send a list
                        // holding just the second item's type.
                        disabled.add(item.getType());
                    }
                }
                mAsyncTaskManager.setupTask(new UserPushSettingsSaveTask(SettingsNotificationsActivity.this, disabled));
            }
        });

        // Loading starts after the submit button is wired; its result fills mNotifications.
        mAsyncTaskManager.setupTask(new UserPushSettingsTask(this));
    }

    private void populateSettings(List<PushSettingsItem> settings) {
        // Old rows are cleared so that a second load does not duplicate them.
        mNotifications.removeAllViews();

        LayoutInflater layoutInflater = getLayoutInflater();
        for (PushSettingsItem s : settings) {
            View item = layoutInflater.inflate(R.layout.settings_notification_item, mNotifications, false);
            TextView name = (TextView) item.findViewById(R.id.name);
            TextView description = (TextView) item.findViewById(R.id.description);
            ToggleButton toggle = (ToggleButton) item.findViewById(R.id.toggle);

            // Submit reads this tag to get the item's type.
            item.setTag(s);

            name.setText(s.getName());
            description.setText(s.getDescription());
            // A checked toggle means the type is enabled, so it shows the inverse of isDisabled.
            toggle.setChecked(!s.isDisabled());

            mNotifications.addView(item);
        }
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        // Stays null when the task returned no error.
        Exception e = null;

        if (task == null) return;
        if (task.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // A task's result is null on success, or else the exception it met.
            e = (Exception) task.get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (e == null) {
            if (task instanceof UserPushSettingsTask) {
                // The list stays null when the reply was a status object rather than an array.
                List<PushSettingsItem> settings = ((UserPushSettingsTask) task).getSettings();
                if (settings != null) {
                    populateSettings(settings);
                }
            } else if (task instanceof UserPushSettingsSaveTask) {
                // The screen closes only after a successful save; on error it stays open behind
                // the dialog.
                finish();
            }
        } else {
            new AlertDialog.Builder(this).setMessage(mClient.translate(e.getMessage()))
                    .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }
}
