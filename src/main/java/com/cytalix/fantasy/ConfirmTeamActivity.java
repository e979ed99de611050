/*
 * Runs a two-step team registration screen. In step 1, ValidateNameTask checks the trimmed team
 * name. An "ok" status switches the screen to step 2, where RegisterCreateTeamTask sends the name,
 * email, password and selected country id together with the client's team ids. Each task is
 * started through AsyncTaskManager, which reports back to onTaskComplete. There a null result
 * means the task's Status decides the outcome, and a non-null result is cast to an Exception and
 * shown in a dialog. After a successful registration the screen opens SplashScreen with
 * "show_pick_team" set and finishes its task affinity.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.io.InputStream;

import com.cytalix.fantasy.async.RegisterCreateTeamTask;
import com.cytalix.fantasy.async.RegisterResendTask;
import com.cytalix.fantasy.async.ValidateNameTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.Status;
import com.cytalix.fantasy.components.api.widgets.countries.Country;

public class ConfirmTeamActivity extends BaseActivity implements OnTaskCompleteListener{
	private static final int MY_PERMISSIONS_REQUEST_SMS_RECEIVED = 126;

	private Button mButtonConfirmName;
	private Button mButtonConfirmEmal;

	private TextView mTeamName;
	private TextView mEmail;
	private TextView mPassword;

	private Spinner mCountryList;

	CytaLixClient mClient;

	private AsyncTaskManager mAsyncTaskManager;

	public static final int STEP_1 = 1;
	public static final int STEP_2 = 2;

	/**
	 * Set to the task's email only once team creation returns "ok"; it is then added to the
	 * analytics parameters.
	 */
	private String mRegisterEmail = "";

	private int mStart = 0;

	/**
	 * Hides the keyboard, then queues name validation with the trimmed text, so " Lions " is
	 * checked as "Lions". Any exception from reading the view or setting up the task is swallowed,
	 * and the screen stays on step 1.
	 */
	OnClickListener onButtonConfirmNameClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mTeamName.getWindowToken(), 0);

			try {
				String name = mTeamName.getText().toString().trim();

				mAsyncTaskManager.setupTask(new ValidateNameTask(ConfirmTeamActivity.this, name));
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Reads the team name from the step 1 field, which keeps its text while hidden. Name and email
	 * are trimmed but the password is sent as typed. A null country selection or team throws
	 * inside the try, and no task is started.
	 */
	OnClickListener onButtonConfirmEmailClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

			try {
				String name = mTeamName.getText().toString().trim();
				String email = mEmail.getText().toString().trim();
				Country c = (Country) mCountryList.getSelectedItem();
				String password = mPassword.getText().toString();

				mAsyncTaskManager.setupTask(new RegisterCreateTeamTask(ConfirmTeamActivity.this, name, email, Integer.toString(c.getId()), password, mClient.getTeam().getIds()));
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

	/**
	 * requestWindowFeature has to run before any content is set, so it comes before super.onCreate
	 * and setContentView. If the activity is already finishing after super.onCreate, setup stops
	 * so no views or listeners are wired.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return;
		}
		setContentView(R.layout.activity_confirm_team);

		// mClient must be assigned before populateCoutryList, which reads its country list, and
		// before either click listener fires.
		mClient = CytaLixClient.getInstance(getBaseContext());
		// Called after setContentView because setStep looks up the step indicator and container
		// views.
		setStep(STEP_1);

		mAsyncTaskManager = new AsyncTaskManager(this, this);

		mButtonConfirmName = (Button) findViewById(R.id.btn_confirm_name);
		mButtonConfirmEmal = (Button) findViewById(R.id.btn_confirm_email);
		mTeamName = (TextView) findViewById(R.id.team_name);
		mEmail = (TextView) findViewById(R.id.email);
		mPassword = (TextView) findViewById(R.id.password);
		mCountryList = (Spinner) findViewById(R.id.country_list);

		TextView t = (TextView) findViewById(R.id.terms_link);
		t.setMovementMethod(LinkMovementMethod.getInstance());

		populateCoutryList();

		mButtonConfirmName.setOnClickListener(onButtonConfirmNameClickListener);
		mButtonConfirmEmal.setOnClickListener(onButtonConfirmEmailClickListener);

		// Treats the keyboard's Next action as a press of the name confirm button. Returning true
		// consumes the action so the default focus move does not happen.
		mTeamName.setOnEditorActionListener(
				new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							mButtonConfirmName.performClick();
							return true;
						}
						return false;
					}
				});

		// The email field's Next action submits the whole registration through the same listener
		// as the email confirm button.
		mEmail.setOnEditorActionListener(
				new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							mButtonConfirmEmal.performClick();
							return true;
						}
						return false;
					}
				});
	}

	/**
	 * Binds the spinner to the client's country list and preselects the active country. Both row
	 * views reuse convertView when one is supplied.
	 */
	private void populateCoutryList() {
		mCountryList.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Country c = (Country) parent.getSelectedItem();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mCountryList.setAdapter(new ArrayAdapter<Country>(this, R.layout.country_list_item_with_name, mClient.getCountryList().getItems()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Country c = getItem(position);

				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.country_list_item_with_name, null);
				}

				ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
				TextView name = (TextView) convertView.findViewById(R.id.name);

				name.setText(c.getName());

				// The flag is cleared before loading, so a recycled row never keeps the previous
				// country's flag when the asset for this one is missing.
				flag.setImageDrawable(null);

				// Flags are loaded from assets by country id, so id 7 reads "flags/7.png". A
				// failed open or decode is only printed and leaves the flag empty.
				try (InputStream in = this.getContext().getResources().getAssets().open("flags/" + c.getId() + ".png")) {
					flag.setImageDrawable(Drawable.createFromStream(in, null));
				} catch (Exception e) {
					e.printStackTrace();
				}

				return convertView;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				Country c = getItem(position);

				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.country_list_dropdown_item, null);
				}
				ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
				TextView name = (TextView) convertView.findViewById(R.id.name);

				flag.setImageDrawable(null);

				try (InputStream in = this.getContext().getResources().getAssets().open("flags/" + c.getId() + ".png")) {
					flag.setImageDrawable(Drawable.createFromStream(in, null));
				} catch (Exception e) {
					e.printStackTrace();
				}
				name.setText(c.getName());

				return convertView;
			}
		});

		// Picks the last index whose sort equals the list's active value. For sorts 1, 2, 3 with
		// active 2 this gives index 1. When nothing matches, the first country stays selected.
		int selected = 0;

		for (int i = 0, l = mClient.getCountryList().getItems().size(); i < l; i++) {
			if (mClient.getCountryList().getItems().get(i).getSort() == mClient.getCountryList().getActive()) {
				selected = i;
			}
		}

		mCountryList.setSelection(selected);
	}

	int mCurrentStep = STEP_1;

	/**
	 * Selects the step indicator circles and recolours their text, then shows the matching
	 * container and hides the other. Step 1 leaves circle 2 and the step 2 link unselected, while
	 * step 2 selects both. Any other value only updates mCurrentStep.
	 */
	private void setStep(int s) {
		mCurrentStep = s;

		switch (s) {
			case STEP_1:
				setTitle(getResources().getString(R.string.confirm_team_team_name_title));
				findViewById(R.id.step_circle_1).setSelected(true);
				((TextView) findViewById(R.id.step_circle_1)).setTextColor(Color.WHITE);
				findViewById(R.id.step_circle_2).setSelected(false);
				((TextView) findViewById(R.id.step_circle_2)).setTextColor(getResources().getColor(R.color.dark_sky_blue));
				findViewById(R.id.step_view_2).setSelected(false);

				findViewById(R.id.step_1).setVisibility(LinearLayout.VISIBLE);
				findViewById(R.id.step_2).setVisibility(LinearLayout.GONE);
				break;
			case STEP_2:
				setTitle(getResources().getString(R.string.confirm_team_get_password_title));
				findViewById(R.id.step_circle_1).setSelected(true);
				((TextView) findViewById(R.id.step_circle_1)).setTextColor(Color.WHITE);
				findViewById(R.id.step_circle_2).setSelected(true);
				((TextView) findViewById(R.id.step_circle_2)).setTextColor(Color.WHITE);
				findViewById(R.id.step_view_2).setSelected(true);

				findViewById(R.id.step_1).setVisibility(LinearLayout.GONE);
				findViewById(R.id.step_2).setVisibility(LinearLayout.VISIBLE);
				break;
		}
	}

	/**
	 * A null or cancelled task ends here before get() is called; a cancelled one shows a toast.
	 */
	@Override
	public void onTaskComplete(TaskBase<?, ?> task) {
		if(task == null) {
			return;
		}

		if(task.isCancelled()) {
			Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
			return;
		}

		Object result = null;
		try {
			// An exception thrown by get() is printed and leaves result null, so handling falls
			// through to the Status branch below.
			result = task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (result == null) {
			if (task instanceof ValidateNameTask) {
				ValidateNameTask v = ((ValidateNameTask) task);
				Status s = v.getValidationStatus();
				// Only an "ok" validation moves to step 2 and logs the step 1 analytics event. An
				// analytics failure is ignored so it cannot undo the step change.
				if ("ok".equals(s.getStatus())) {
					setStep(STEP_2);

					try {
						Bundle params = new Bundle();
						params.putString("name", v.getName());
						((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "newTeam_step1_success", params, "UX");
					} catch(Exception e) {
					}
				} else if ("error".equals(s.getStatus())) {
					if (s.getErrors() != null) {
						String[] l;
						l = s.getErrors().keySet().toArray(new String[0]);
						if (l.length > 0) {
							String errorMessage = s.getErrors().get(l[0]);
						}
					}
				}
			} else if (task instanceof RegisterCreateTeamTask) {
				RegisterCreateTeamTask v = ((RegisterCreateTeamTask) task);
				Status s = v.getValidationStatus();
				if ("ok".equals(s.getStatus())) {
						// Opens SplashScreen with FLAG_ACTIVITY_CLEAR_TOP, so an existing
						// SplashScreen instance is brought forward and the activities above it are
						// cleared.
						mRegisterEmail = v.getEmail();
						Intent intent = new Intent(this, SplashScreen.class);
						intent.putExtra("show_pick_team", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);

						try {
							Bundle params = new Bundle();
							params.putString("name", v.getName());
							params.putString("email", mRegisterEmail);
							((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "newTeam_step2_success", params, "UX");
						} catch(Exception e) {
						}

						// On API 16 and later, finishAffinity closes this activity and the
						// same-affinity activities below it in the task; older versions only
						// finish this one.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							finishAffinity();
						} else {
							finish();
						}
				} else if ("error".equals(s.getStatus())) {
					if (s.getErrors() != null) {
						String[] l;
						l = s.getErrors().keySet().toArray(new String[0]);
						if (l.length > 0) {
							String errorMessage = s.getErrors().get(l[0]);
						}
					}
				}
			} else if (task instanceof RegisterResendTask) {
				RegisterResendTask v = ((RegisterResendTask) task);
				Status s = v.getValidationStatus();
				// An "ok" resend closes the screen the same way as a finished registration,
				// without opening another activity.
				if ("ok".equals(s.getStatus())) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						finishAffinity();
					} else {
						finish();
					}
				} else if ("error".equals(s.getStatus())) {
					if (s.getErrors() != null) {
						String[] l;
						l = s.getErrors().keySet().toArray(new String[0]);
						if (l.length > 0) {
							String errorMessage = s.getErrors().get(l[0]);
						}
					}
				}
			}
		} else {
			// Any non-null result is treated as an Exception. Its message and the OK label both go
			// through the client's translate before the dialog is shown.
			Exception e = (Exception) result;
			AlertDialog alertDialog = new AlertDialog.Builder(
					this).setMessage(mClient.translate(e.getMessage())).setNeutralButton(mClient.translate(getResources().getString(R.string.ok)),

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();

			alertDialog.show();
		}
	}
}
