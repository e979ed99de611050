/*
 * Shows the user's profile in an editable form and sends edits back through AsyncTaskManager. Each
 * onStart queues a UserPofileTask, and when it completes without an exception, onTaskComplete
 * stores its Profile and populate copies it into the fields. The birth date is shown as
 * "dd/MMMM/yyyy" text, chosen through a date dialog that is seeded from myYear/myMonth/myDay, and
 * converted to and from the "yyyy-MM-dd" text that the Profile and the update task use. Submitting
 * queues a UserPofileUpdateTask. A null result from that task sets RESULT_OK and closes the
 * screen, and an Exception result is shown, translated, in an alert.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.UserPofileTask;
import com.cytalix.fantasy.async.UserPofileUpdateTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.adapters.FavClubsAdapter;
import com.cytalix.fantasy.components.api.user.Profile;
import com.cytalix.fantasy.components.api.widgets.players.FilterItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProfileActivity extends com.cytalix.fantasy.BaseActivity implements
		OnTaskCompleteListener {
	public static final String EXTRA_GET_RESULT = "get_result";
	AsyncTaskManager mAsyncTaskManager;

	private Profile mProfile;

	private EditText mFirstName;
	private EditText mLastName;
	private RadioButton mRadioMale;
	private RadioButton mRadioFemale;
	private EditText mEmail;

	private TextView mDateOfBirth;
	private TextView mPhone;
	private Spinner mFavoriteClub;
	private View mButtonSubmit;
	private View mButtonChangePassword;
	private View mButtonChangePhoneNumber;

	/**
	 * Dialog id that the date field's click handler passes to showDialog and that onCreateDialog
	 * checks.
	 */
	int DIALOG_DATE = 1;
	/**
	 * The picker's starting date, with a zero-based month as in Calendar. onCreate overwrites
	 * these defaults with today before any dialog can open, and populate overwrites them with the
	 * stored birth date.
	 */
	int myYear = 2011;
	int myMonth = 2;
	int myDay = 3;
	/**
	 * Saves the picked date and writes it with the same pattern that the submit handler parses, so
	 * the two patterns must stay equal. For example, year 2011, month 2, day 3 is shown as
	 * "03/March/2011" under an English default locale.
	 */
	DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker picker, int year, int month, int day) {
			myYear = year;
			myMonth = month;
			myDay = day;
			Calendar c = Calendar.getInstance();
			c.set(myYear, myMonth, myDay);
			DateFormat df = new SimpleDateFormat("dd/MMMM/yyyy");
			mDateOfBirth.setText(df.format(c.getTime()));
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_DATE) {
			return new DatePickerDialog(this, myCallBack, myYear, myMonth,
					myDay);
		}
		return (super.onCreateDialog(id));
		
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because the window feature cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// The activity is both the context and the completion listener, so every task result comes
		// back through onTaskComplete.
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		setContentView(R.layout.user_profile);

		mFirstName = (EditText) findViewById(R.id.first_name);
		mLastName = (EditText) findViewById(R.id.last_name);
		mRadioMale = (RadioButton) findViewById(R.id.radio_male);
		mRadioFemale = (RadioButton) findViewById(R.id.radio_female);
		
		
		mEmail = (EditText) findViewById(R.id.email);
		
		
		mDateOfBirth = (TextView) findViewById(R.id.date_of_birth);
		mPhone = (TextView) findViewById(R.id.phone);
		mFavoriteClub = (Spinner) findViewById(R.id.fav_club);

		
		mButtonSubmit = findViewById(R.id.btn_submit);
		mButtonChangePassword = findViewById(R.id.btn_change_password);
		mButtonChangePhoneNumber = findViewById(R.id.btn_change_phone);

		mButtonChangePassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ProfileActivity.this, ProfileChangePasswordActivity.class);
				startActivity(intent);
			}
		});
		
		mButtonChangePhoneNumber.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ProfileActivity.this, ProfileChangePhoneNumberActivity.class);
				startActivity(intent);
			}
		});
		
		
		mDateOfBirth.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				showDialog(DIALOG_DATE);
			}
		});
		
		
		  // Starts the picker on today's date until populate replaces it with the profile's birth
		  // date.
		  Calendar c = Calendar.getInstance(); 
		  myYear = c.get(Calendar.YEAR);
		  myMonth = c.get(Calendar.MONTH);
		  myDay = c.get(Calendar.DAY_OF_MONTH);
		  // A placeholder with an empty id goes at position 0, so leaving it selected sends "" as
		  // the club id. A profile whose club id is "" also matches it in populate.
		  List<FilterItem> items = new ArrayList<FilterItem>();
        FilterItem item0 = new FilterItem();
        item0.setName(getString(R.string.select_club));
        item0.setId("");
        items.add(item0);
        items.addAll(mClient.getClubs());
		  FavClubsAdapter adapter = new FavClubsAdapter(this,
	        		android.R.layout.simple_spinner_dropdown_item, items);
		    mFavoriteClub.setAdapter(adapter);
		  
		mButtonSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty or unparsable date text leaves outDate as "". The display text is
				// parsed in the default locale and formatted with Locale.US, so "03/March/2011"
				// becomes "2011-03-03".
				String str = mDateOfBirth.getText().toString();
				String outDate="";
				// Convert the displayed date to the yyyy-MM-dd format sent to the server
				if(!TextUtils.isEmpty(str)){
				final DateFormat inputParser = new SimpleDateFormat(
	                    "dd/MMMM/yyyy");
	            final DateFormat outputFormatter = new SimpleDateFormat(
	                    "yyyy-MM-dd", Locale.US);
	            
	            Date d;
				try {
					d = inputParser.parse(str);
					 outDate = outputFormatter.format(d);
				} catch (ParseException e) {
					e.printStackTrace();
					outDate="";
				}
				}
				mAsyncTaskManager.setupTask(new UserPofileUpdateTask(ProfileActivity.this,
						mEmail.getText().toString().trim(),
						mFirstName.getText().toString().trim(),
						mLastName.getText().toString().trim(),
						mRadioMale.isChecked() ? "male" : mRadioFemale.isChecked() ? "female"
								: (mProfile != null ? mProfile.getSex() : ""),
						((FilterItem)mFavoriteClub.getSelectedItem()).getId(),
						outDate				
						));
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the foreground, including coming back from the password or phone
		// screens. The refetch then overwrites the form with server values, so unsaved edits are
		// lost.
		mAsyncTaskManager.setupTask(new UserPofileTask(this));
	}

	private void populate() {
		Profile profile = mProfile;
		// mProfile stays null until a UserPofileTask has completed, so calls before then do
		// nothing.
		if (profile == null) {
			return;
		}
		mFirstName.setText(mProfile.getFirstName());
		mLastName.setText(mProfile.getLastName());
		// The stored phone is shown with a "+" added in front.
		mPhone.setText("+"+mProfile.getPhone());
		mEmail.setText(mProfile.getEmail());
		
		// Both buttons are set, so a sex value other than "male" or "female" leaves neither
		// checked.
		mRadioMale.setChecked("male".equals(mProfile.getSex()));
		mRadioFemale.setChecked("female".equals(mProfile.getSex()));
		
		// Turns the stored "yyyy-MM-dd" date into display text and moves the picker to it. If
		// parsing fails, the date field and the picker keep their earlier values.
		if(!TextUtils.isEmpty(mProfile.getBirthDate())){
			final DateFormat inputParser = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.US);
			Date d;
			try {
				d = inputParser.parse(mProfile.getBirthDate());
				 final DateFormat outputFormatter = new SimpleDateFormat(
		                    "dd/MMMM/yyyy");
				 mDateOfBirth.setText(outputFormatter.format(d));
				 Calendar cal = Calendar.getInstance();
				 cal.setTime(d);
				 myYear = cal.get(Calendar.YEAR);
				 myMonth = cal.get(Calendar.MONTH);
				 myDay = cal.get(Calendar.DAY_OF_MONTH);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
           
			
		}
		
		// Linear search for the item whose id equals the profile's club id. If nothing matches,
		// the current selection stays.
		int count = mFavoriteClub.getCount();
		for(int i=0;i<count;i++){
			if(TextUtils.equals(((FilterItem) mFavoriteClub.getItemAtPosition(i)).getId(), mProfile.getClubId())){
				mFavoriteClub.setSelection(i);
				break;
			}
		}
	}

	@Override
	public void onTaskComplete(TaskBase<?, ?> task) {
		if (task == null) {
			return;
		}
		// A cancelled task only shows a toast, so neither the form nor the screen changes.
		if (task.isCancelled()) {
			Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG)
					.show();
			return;
		}
		Object result = null;
		// A null result means success, and any other result is the task's Exception. If get itself
		// throws, the failure is only logged and result stays null, so it takes the success
		// branch.
		try {
			result = task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result == null) {
			if (task instanceof UserPofileTask) {
				mProfile = ((UserPofileTask) task).getProfile();
				populate();
			} else if (task instanceof UserPofileUpdateTask) {
				setResult(RESULT_OK);
				finish();
			}
		} else {
			// Assumes any non-null result is an Exception. The server message is passed through
			// mClient.translate before it is shown.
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
