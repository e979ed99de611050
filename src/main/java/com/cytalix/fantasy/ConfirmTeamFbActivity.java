/*
 * Registers a team after a social login. The user enters a team name and picks a country.
 * RegisterCreateTeamSocialTask receives the trimmed name, the country id, the provider string
 * "facebook", the current access token's user id and token, and the client's team ids. The confirm
 * button is enabled or disabled on every text change depending on the name's length. The
 * keyboard's Next action only clicks it while it is enabled. Task results arrive in onTaskComplete
 * through AsyncTaskManager: an "ok" status opens SplashScreen and finishes the task affinity, and
 * an exception result is shown in a dialog.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.cytalix.fantasy.async.RegisterCreateTeamSocialTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.Status;
import com.cytalix.fantasy.components.api.widgets.countries.Country;
import com.facebook.AccessToken;

import java.io.InputStream;

public class ConfirmTeamFbActivity extends BaseActivity implements OnTaskCompleteListener {
	private Button mButtonConfirmTeam;

	private TextView mTeamName;

	private Spinner mCountryList;

	CytaLixClient mClient;

	private AsyncTaskManager mAsyncTaskManager;

	/**
	 * Hides the keyboard before queuing the task. The current access token is read twice, once for
	 * the user id and once for the token. If there is no current token, or no country is selected,
	 * the exception is swallowed and nothing is sent.
	 */
	OnClickListener onButtonConfirmTeamClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mTeamName.getWindowToken(), 0);

			try {
				String name = mTeamName.getText().toString().trim();
				Country c = (Country) mCountryList.getSelectedItem();

				mAsyncTaskManager.setupTask(new RegisterCreateTeamSocialTask(ConfirmTeamFbActivity.this, name, Integer.toString(c.getId()), "facebook", AccessToken.getCurrentAccessToken().getUserId(), AccessToken.getCurrentAccessToken().getToken(), mClient.getTeam().getIds()));
			} catch (Exception e) {
			}
		}
	};

	/**
	 * The window feature is requested before super.onCreate and setContentView, as the platform
	 * requires. If the activity is already finishing, setup stops before any views are bound.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return;
		}

		setContentView(R.layout.activity_sign_up_fb);

		// Must be set before populateCoutryList, which reads the client's country list.
		mClient = CytaLixClient.getInstance(getBaseContext());

		mAsyncTaskManager = new AsyncTaskManager(this, this);

		mButtonConfirmTeam = (Button) findViewById(R.id.btn_confirm_team);
		mTeamName = (TextView) findViewById(R.id.team_name);
		mCountryList = (Spinner) findViewById(R.id.country_list);

		TextView t = (TextView) findViewById(R.id.terms_link);
		t.setMovementMethod(LinkMovementMethod.getInstance());

		populateCoutryList();

		mButtonConfirmTeam.setOnClickListener(onButtonConfirmTeamClickListener);

		// Next is consumed even while the button is disabled, so a short name neither submits nor
		// moves focus.
		mTeamName.setOnEditorActionListener(
				new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							if (mButtonConfirmTeam.isEnabled()) {
								mButtonConfirmTeam.performClick();
							}
							return true;
						}
						return false;
					}
				});
		mTeamName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The length is counted before trimming, while the click listener trims. So "  a"
				// enables the button but sends "a".
				if (mTeamName.getText().toString().length() >= 3) {
					mButtonConfirmTeam.setEnabled(true);
				} else {
					mButtonConfirmTeam.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Fills the spinner with countries and flags exactly as the two-step screen does. Each row
	 * reuses convertView, and the flag is cleared before loading "flags/<id>.png" so recycled rows
	 * never show a stale image.
	 */
	private void populateCoutryList() {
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

				flag.setImageDrawable(null);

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

		// Preselects the last country whose sort equals the list's active value; with no match,
		// index 0 remains selected.
		int selected = 0;

		for (int i = 0, l = mClient.getCountryList().getItems().size(); i < l; i++) {
			if (mClient.getCountryList().getItems().get(i).getSort() == mClient.getCountryList().getActive()) {
				selected = i;
			}
		}

		mCountryList.setSelection(selected);
	}

	/**
	 * Null and cancelled tasks return early, and a cancelled one shows a toast. An exception from
	 * get() is printed and leaves result null, so the Status branch runs.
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
			result = task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (result == null) {
			if (task instanceof RegisterCreateTeamSocialTask) {
				RegisterCreateTeamSocialTask v = ((RegisterCreateTeamSocialTask) task);
				Status s = v.getValidationStatus();
				// On success this opens SplashScreen with "show_pick_team" and CLEAR_TOP, then
				// logs the social success event. Analytics errors are ignored.
				if ("ok".equals(s.getStatus())) {
					Intent intent = new Intent(this, SplashScreen.class);
					intent.putExtra("show_pick_team", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					try {
						Bundle params = new Bundle();
						params.putString("name", v.getName());
						((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "newTeam_social_success", params, "UX");
					} catch(Exception e) {
					}

					// finishAffinity on API 16 and later also closes the same-affinity activities
					// below this one; older versions only finish this screen.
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
			}
		} else {
			// A non-null result is cast to Exception. Its translated message is shown with a
			// translated OK button that just dismisses the dialog.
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
