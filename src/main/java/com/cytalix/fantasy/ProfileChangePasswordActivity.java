/*
 * Lets the user change their password. The submit handler checks the three fields on the device
 * and then queues a UserUpdatePasswordTask. A failed check throws an Exception carrying the error
 * message, and the handler's own catch shows that message in an alert, so all input errors go
 * through one dialog path. When the task completes, a null result closes the screen and an
 * Exception result is shown, translated, in an alert.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.cytalix.fantasy.async.UserUpdatePasswordTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;

public class ProfileChangePasswordActivity extends BaseActivity implements
		OnTaskCompleteListener {
	AsyncTaskManager mAsyncTaskManager;

	private EditText mCurrentPassword;
	private EditText mNewPassword;
	private EditText mRepeatPassword;

	private View mButtonSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mAsyncTaskManager = new AsyncTaskManager(this, this);
		setContentView(R.layout.user_profile_change_password);

		mCurrentPassword = (EditText) findViewById(R.id.current_password);
		mNewPassword = (EditText) findViewById(R.id.new_password);
		mRepeatPassword = (EditText) findViewById(R.id.repeat_password);

		mButtonSubmit = findViewById(R.id.btn_submit);

		mButtonSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					String op = mCurrentPassword.getText().toString();
					String np = mNewPassword.getText().toString();
					String rnp = mRepeatPassword.getText().toString();
					// Checks run in order: blank current password, blank new password, then a
					// mismatch. The first one that fails moves focus to its field. A blank repeat
					// with a filled new password fails the mismatch check.
					if (op.length() == 0) {
						mCurrentPassword.requestFocus();
						throw new Exception(
								getString(R.string.e_blank_field));
					}
					if (np.length() == 0) {
						mNewPassword.requestFocus();
						throw new Exception(
								getString(R.string.e_blank_field));
					}
					if (!np.equals(rnp)) {
						mRepeatPassword.requestFocus();
						throw new Exception(
								getString(R.string.e_pass_match));
					}
					// All three values go to the task, including the repeat password.
					mAsyncTaskManager.setupTask(new UserUpdatePasswordTask(
							ProfileChangePasswordActivity.this,
							op, np, rnp
							));
				} catch (Exception e) {
					// Input errors are shown as the raw resource string, while task errors are
					// passed through mClient.translate.
					new AlertDialog.Builder(ProfileChangePasswordActivity.this)
							.setMessage(e.getMessage())
							.setNeutralButton(
									mClient.translate(getResources().getString(R.string.ok)),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}).create().show();
				}
			}
		});
	}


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
			// If get throws, result stays null and the screen closes as if the update had worked.
			result = task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result == null) {
			if (task instanceof UserUpdatePasswordTask) {
				UserUpdatePasswordTask t = (UserUpdatePasswordTask) task;
				finish();
			}
		} else {
			Exception e = (Exception) result;
			new AlertDialog.Builder(this)
					.setMessage(mClient.translate(e.getMessage()))
					.setNeutralButton(
							mClient.translate(getResources().getString(R.string.ok)),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).create().show();
		}
	}

}
