/*
 * Shows a contact form, fills in the name and email from the user's profile, and sends the form
 * through a help-contact task. Both tasks run through one AsyncTaskManager created in onCreate,
 * which reports back to onTaskComplete. The profile task starts in onStart, so it runs again each
 * time the activity becomes visible. A task whose result is null counts as success: a profile
 * fills the form and a sent message closes the activity. Any other result is cast to an Exception,
 * and its translated message is shown in a dialog.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.cytalix.fantasy.async.HelpContactTask;
import com.cytalix.fantasy.async.UserPofileTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.api.user.Profile;

public class ContactUsActivity extends BaseActivity implements OnTaskCompleteListener {
    AsyncTaskManager mAsyncTaskManager;
    private View mButtonSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because a window feature can't be
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        setContentView(R.layout.contact_us);

        mName = (EditText)findViewById(R.id.name);
        mSubject = (EditText)findViewById(R.id.subject);
        mMessage = (EditText)findViewById(R.id.message);
        mEmail = (EditText)findViewById(R.id.email);

        mButtonSend = findViewById(R.id.action_bar_btn_send);
        mButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text of all four fields is read at the moment of the tap and passed to the
                // task.
                mAsyncTaskManager.setupTask(new HelpContactTask(ContactUsActivity.this, mName.getText().toString(), mSubject.getText().toString(), mMessage.getText().toString(), mEmail.getText().toString()));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAsyncTaskManager.setupTask(new UserPofileTask(this));
    }

    private void populate() {
        // The profile is null until the profile task has finished.
        if (mProfile == null) return;
        // Joins the first and last name with one space, e.g. "A" and "B" give "A B". Any text the
        // user typed in these fields is overwritten whenever a profile arrives.
        mName.setText(mProfile.getFirstName() + " " + mProfile.getLastName());
        mEmail.setText(mProfile.getEmail());
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> result) {
        if (result == null) return;
        if (result.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }
        
        Object obj = null;
        try {
            obj = result.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null value means the task succeeded, so the branch taken depends on which task
        // finished.
        if (obj == null) {
            if (result instanceof UserPofileTask) {
                mProfile = ((UserPofileTask)result).getProfile();
                populate();
            }
            else if (result instanceof HelpContactTask)
                finish();
        }
        else {
            // A non-null value is always handled as the task's error, and its message text is
            // translated before it is shown.
            Exception e = (Exception)obj;
            
            new AlertDialog.Builder(this)
                .setMessage(mClient.translate(e.getMessage()))
                .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
        }
    }
    
    private EditText mName, mSubject, mMessage, mEmail;
    private Profile mProfile;
}
