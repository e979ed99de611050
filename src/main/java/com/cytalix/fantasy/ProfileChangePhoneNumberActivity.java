/*
 * Lets the user change their phone number in two steps: send a number with a country to get a
 * code, then submit that code. The country spinner's selection sets the prefix shown beside the
 * number and supplies the country id sent with it. Both buttons hand their work to
 * mAsyncTaskManager, which calls back onTaskComplete. A successful request swaps the phone form
 * for the code form and starts a 60-second countdown before another request is allowed, and a
 * successful check closes the activity. Validation and task errors appear as an alert with one OK
 * button.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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

import com.cytalix.fantasy.async.UserCheckPhoneCodeTask;
import com.cytalix.fantasy.async.UserRequestPhoneCodeTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.widgets.countries.Country;

import java.io.InputStream;
import java.util.Date;

public class ProfileChangePhoneNumberActivity extends BaseActivity implements OnTaskCompleteListener {

	private static final int MY_PERMISSIONS_REQUEST_SMS_RECEIVED = 126;
	AsyncTaskManager mAsyncTaskManager;
	/**
	 * Unix time in seconds at which the last code request succeeded; the countdown measures
	 * elapsed time against it.
	 */
	private int mStart = 0;
	private View mEnterPhoneLayout;
	private View mEnterCodeLayout;
	private TextView mPhone;
	private TextView mCode;
	private TextView mPrefix;
	private Spinner mCountryList;
	private View mButtonSubmitCode;
	private View mButtonSubmitPhone;
	private TextView mRegisterCodeInfo;
	private View mButtonRegisterAgain;
	/**
	 * Remaining code requests as reported by the request task; zero keeps the request-again button
	 * hidden and shows the limit message instead.
	 */
	private int mAttemptsLeft;
	/**
	 * Phone number as returned by the finished request task, kept after success.
	 */
	private String mRegisterPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, otherwise Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The manager reports every finished task back to this activity through onTaskComplete, so
		// it must exist before any listener can start a task.
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		setContentView(R.layout.user_profile_change_phone_number);
		
		mEnterPhoneLayout = findViewById(R.id.enter_phone_layout);
		mEnterCodeLayout = findViewById(R.id.enter_code_layout);
		
		mPhone = (TextView)findViewById(R.id.phone);
		mCountryList = (Spinner)findViewById(R.id.country_list);
		mPrefix = (TextView)findViewById(R.id.prefix);
		mCode = (TextView)findViewById(R.id.received_code);
		mButtonSubmitCode = findViewById(R.id.btn_submit_code);
		mButtonSubmitPhone = findViewById(R.id.btn_submit_phone);
		mRegisterCodeInfo = (TextView)findViewById(R.id.text_request_code_info);
		mButtonRegisterAgain = findViewById(R.id.btn_request_code_again);
		// Runs before the listeners are set, so the spinner already has items and a selected
		// country when a request is first made.
		populateCoutryList();
		mButtonSubmitPhone.setOnClickListener(onRequestCodeClick);
		// The first request and a repeated request share one listener, so both read the current
		// phone field and the selected country.
		mButtonRegisterAgain.setOnClickListener(onRequestCodeClick);
		mButtonSubmitCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					
					InputMethodManager inputManager = (InputMethodManager) ProfileChangePhoneNumberActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard so the result dialog or the code form is not covered by
					// it.
					inputManager.hideSoftInputFromWindow( mCode.getWindowToken(), 0);
					
					String code = mCode.getText().toString();
					
					if(code.length() == 0) {
						mCode.requestFocus();
						// Throwing sends a blank code into the catch below, so it shows the same
						// alert as any other error and no task is started.
						throw new Exception(getString(R.string.e_blank_field));
					}
					
					mAsyncTaskManager.setupTask(new UserCheckPhoneCodeTask(ProfileChangePhoneNumberActivity.this, code));
					
				} catch(Exception e) {
					new AlertDialog.Builder(ProfileChangePhoneNumberActivity.this).setMessage(e.getMessage()).setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					}).create().show();
				}
			}
		});
	}

	
	/**
	 * Fills the spinner from the client's country list and preselects the list's active entry;
	 * picking a country updates the prefix text.
	 */
	private void populateCoutryList() {
		mCountryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Country country = (Country)arg0.getSelectedItem();
				// A country prefix of 357, for example, is shown as "+357".
				mPrefix.setText("+" + country.getPrefix());
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		mCountryList.setAdapter(new ArrayAdapter<Country>(this, R.layout.country_list_item, mClient.getCountryList().getItems()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				Country country = getItem(position);

				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.country_list_item, null);
				}

				ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
				// Clears the image first so a recycled row never keeps the previous country's flag
				// when the new asset cannot be loaded.
				flag.setImageDrawable(null);
				// Loads assets/flags/<country id>.png; the stream closes automatically, and a
				// missing file is only logged, leaving the flag blank.
				try (InputStream in = getContext().getResources().getAssets().open("flags/" + country.getId() + ".png")) {
					flag.setImageDrawable(Drawable.createFromStream(in, null));
				} catch(Exception e) {
					e.printStackTrace();
				}
				return convertView;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {

				Country country = getItem(position);

				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.country_list_dropdown_item, null);
				}

				ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
				TextView name = (TextView) convertView.findViewById(R.id.name);
				flag.setImageDrawable(null);
				try (InputStream in = getContext().getResources().getAssets().open("flags/" + country.getId() + ".png")) {
					flag.setImageDrawable(Drawable.createFromStream(in, null));
				} catch(Exception e) {
					e.printStackTrace();
				}
				name.setText(country.getName());

				return convertView;
			}
		});
		// Selects the index whose sort value equals the list's active value; the last match wins,
		// and index 0 is used when none match.
		int active = 0;
		for(int j=0, size = mClient.getCountryList().getItems().size(); j < size; j++) {
			if(mClient.getCountryList().getItems().get(j).getSort() == mClient.getCountryList().getActive()) {
				active = j;
			}
		}
		mCountryList.setSelection(active);
	}

	/**
	 * Shared by the submit-phone and request-again buttons; validates the number, then starts the
	 * code request task.
	 */
	View.OnClickListener onRequestCodeClick = new View.OnClickListener() {
		public void onClick(View view) {
			try {
				
				InputMethodManager inputManager = (InputMethodManager) ProfileChangePhoneNumberActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow( mPhone.getWindowToken(), 0);
				
				String phn = mPhone.getText().toString();
				Country ct = (Country)mCountryList.getSelectedItem();
				
				if(phn.length() == 0) {
					mPhone.requestFocus();
					throw new Exception(getString(R.string.e_blank_field));
				}
				
				// Sends the selected country id together with the number exactly as typed, without
				// the displayed prefix.
				mAsyncTaskManager.setupTask(new UserRequestPhoneCodeTask(ProfileChangePhoneNumberActivity.this, ct.getId(), phn));
				
			} catch(Exception e) {
				new AlertDialog.Builder(ProfileChangePhoneNumberActivity.this).setMessage(e.getMessage()).setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				}).create().show();
			}
		}
	};

	/**
	 * Tasks report success as a null result and failure as the Exception they return; request
	 * success switches to the code form and check success finishes.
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
			// If get itself throws, the error is only logged and result stays null, so the success
			// branch runs.
			result = task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (result == null) {

			if (task instanceof UserRequestPhoneCodeTask) {

				UserRequestPhoneCodeTask finishedTask = (UserRequestPhoneCodeTask) task;

				mAttemptsLeft = finishedTask.getLeft();
				mRegisterPhone = finishedTask.getPhone();
				mEnterPhoneLayout.setVisibility(View.GONE);
				mEnterCodeLayout.setVisibility(View.VISIBLE);
				// Wall-clock seconds are used, so the countdown stays correct even if a tick runs
				// late.
				mStart = (int) (new Date().getTime() / 1000);

				// The button stays hidden until the countdown finishes, and only reappears when
				// attempts remain.
				mButtonRegisterAgain.setVisibility(View.INVISIBLE);
				if(mAttemptsLeft == 0) {
					mRegisterCodeInfo.setText(R.string.confirm_team_request_code_attempts_limit_exceed);
				} else {
					// Counts down 60 seconds before another code may be requested
					new AsyncTask<Object,Object,Object>() {

						@Override
						protected void onPostExecute(Object result) {
							super.onPostExecute(result);
							// Runs on the main thread after the countdown; it replaces the seconds
							// text with the number of attempts left.
							if(mAttemptsLeft > 0) {
								mButtonRegisterAgain.setVisibility(View.VISIBLE);
							}
							mRegisterCodeInfo.setText(CytaLixClient.format(getResources().getString(R.string.confirm_team_request_code_attempts), mAttemptsLeft));
						}

						@Override
						protected Object doInBackground(Object... params) {
							// At most 100 one-second ticks; with mStart 1000 and a current time of
							// 1015, sec is 45, and the loop stops once sec reaches 0, after about
							// 60 ticks.
							for(int j=0; j < 100; j++) {
								final int sec = 60 - ( (int) (new Date().getTime() / 1000) - mStart );
								if(sec <= 0) break;
								// The text view may only be changed on the main thread, so each
								// tick posts its update there.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mRegisterCodeInfo.setText(CytaLixClient.format(getResources().getString(R.string.confirm_team_request_code_seconds), sec));
									}
								});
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

			}

			if (task instanceof UserCheckPhoneCodeTask) {
				
				UserCheckPhoneCodeTask userAuthTask = (UserCheckPhoneCodeTask) task;
				// A null result from the check task means the code was accepted, so the activity
				// closes.
				finish();
			}
		} else {
			// A non-null result is treated as an Exception, and its message is translated through
			// mClient before it is shown.
			Exception e = (Exception) result;

			new AlertDialog.Builder(this).setMessage(mClient.translate(e.getMessage())).setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			}).create().show();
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
