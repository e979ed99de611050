/*
 * Lets the user either join a league by code or create a new league, switching between two form
 * panels from a two-item menu. Each submit button builds a task from the current form fields and
 * hands it to mAsyncTaskManager, which was given this activity as its OnTaskCompleteListener, so
 * outcomes arrive in onTaskComplete. There a null result means success: a join raises the
 * LeaguesFragment update flag and closes the screen, and a create opens the invite screen for the
 * new league id. A non-null result is shown as an alert. An incoming link can prefill the join
 * code.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.LeagueCreateLeagueTask;
import com.cytalix.fantasy.async.LeagueJoinByCodeTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.adapters.SpinnerMatchweekAdapter;

import java.util.ArrayList;
import java.util.List;

public class LeagueJoinCreateActivity extends BaseActivity implements
		OnTaskCompleteListener {
	/**
	 * Runs the join and create tasks and reports them back to this activity; it is built right
	 * after super.onCreate so it exists before either submit button can be pressed.
	 */
	AsyncTaskManager mAsyncTaskManager;

	private EditText mEditTextLeagueCode;
	private EditText mEditTextLeagueName;
	private View mButtonCreateSubmit;
	private View mButtonJoinSubmit;
	private Spinner mSpinnerMatchweek;
	private View mJoinLayout;
	private View mCreateLayout;
	private TextView mMenuJoin;
	private TextView mMenuCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before setContentView, because Android only accepts
		// window features requested before content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mAsyncTaskManager = new AsyncTaskManager(this, this);

		setContentView(R.layout.league_join_create_league);
		mButtonCreateSubmit = findViewById(R.id.btn_create_submit);
		mButtonJoinSubmit = findViewById(R.id.btn_join_submit);
		mEditTextLeagueName = (EditText) findViewById(R.id.league_name);
		mEditTextLeagueCode = (EditText) findViewById(R.id.league_code);
		mSpinnerMatchweek = (Spinner) findViewById(R.id.matchweek);
		mJoinLayout = findViewById(R.id.join_layout);
		mCreateLayout = findViewById(R.id.create_layout);
		mMenuJoin = (TextView) findViewById(R.id.menu_join);
		mMenuCreate = (TextView) findViewById(R.id.menu_create);

		// The join panel is the starting state, so its menu item starts selected; the two click
		// handlers below keep one item selected with the medium typeface and blue text, and the
		// other unselected with the regular typeface and grey text.
		mMenuJoin.setSelected(true);

		mMenuCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mJoinLayout.setVisibility(View.GONE);
				mCreateLayout.setVisibility(View.VISIBLE);
				mMenuJoin.setSelected(false);
				mMenuJoin.setTypeface(EPLFormat
						.getRobotoRegular(LeagueJoinCreateActivity.this));
				mMenuJoin.setTextColor(getResources().getColor(
						R.color.brownish_grey));
				mMenuCreate.setSelected(true);
				mMenuCreate.setTypeface(EPLFormat
						.getRobotoMedium(LeagueJoinCreateActivity.this));
				mMenuCreate.setTextColor(getResources().getColor(
						R.color.dusty_blue));

			}
		});

		mMenuJoin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCreateLayout.setVisibility(View.GONE);
				mJoinLayout.setVisibility(View.VISIBLE);
				mMenuCreate.setSelected(false);
				mMenuCreate.setTypeface(EPLFormat
						.getRobotoRegular(LeagueJoinCreateActivity.this));
				mMenuCreate.setTextColor(getResources().getColor(
						R.color.brownish_grey));
				mMenuJoin.setSelected(true);
				mMenuJoin.setTypeface(EPLFormat
						.getRobotoMedium(LeagueJoinCreateActivity.this));
				mMenuJoin.setTextColor(getResources().getColor(
						R.color.dusty_blue));

			}
		});

		// Matchweeks 1 to 38 fill spinner positions 0 to 37, so each position holds its own index
		// plus one.
		List<Integer> matchweeks = new ArrayList<Integer>();
		for (int i = 1; i <= 38; i++) {
			matchweeks.add(i);
		}

		SpinnerMatchweekAdapter matchweekAdapter = new SpinnerMatchweekAdapter(
				this, android.R.layout.simple_spinner_dropdown_item, matchweeks);

		mSpinnerMatchweek.setAdapter(matchweekAdapter);

		// Selecting position gameWeek picks the following matchweek: a current game week of 10
		// selects position 10, which holds 11. At 38 there is no later position, so the first item
		// stays selected, and any failure while reading the points also leaves that default.
		try {
			if (mClient.getTeamPoints().getGameWeek() < 38) {
				mSpinnerMatchweek.setSelection(mClient.getTeamPoints()
						.getGameWeek());
			}
		} catch (Exception e) {

		}

		mButtonJoinSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code is read when the button is clicked, so a prefilled link code or typed
				// text is what gets sent.
				LeagueJoinByCodeTask leagueJoinByCodeTask = new LeagueJoinByCodeTask(
						LeagueJoinCreateActivity.this,
						mEditTextLeagueCode.getText().toString());
				mAsyncTaskManager.setupTask(leagueJoinByCodeTask);
			}
		});

		mButtonCreateSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spinner items come from the Integer matchweeks list, so the cast yields the
				// chosen matchweek number itself.
				LeagueCreateLeagueTask leagueCreateLeagueTask = new LeagueCreateLeagueTask(
						LeagueJoinCreateActivity.this, mEditTextLeagueName
								.getText().toString(),
						(Integer) mSpinnerMatchweek.getSelectedItem());
				mAsyncTaskManager.setupTask(leagueCreateLeagueTask);
			}
		});

		// For a link whose host is join-league, the code query parameter is copied into the join
		// field; a link without a host throws inside equals, and the catch leaves the form as it
		// is.
		try {
			Uri uri = getIntent().getData();
			if (uri != null && uri.getHost().equals("join-league")) {
				String code = uri.getQueryParameter("code");
				mEditTextLeagueCode.setText(code);
			}
		} catch (Exception e) {

		}

	}

	@Override
	public void onTaskComplete(TaskBase<?, ?> task) {
		// A cancelled task only produces a toast; no screen change follows.
		if (task == null) {
			return;
		}

		if (task.isCancelled()) {
			Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Tasks signal success by returning null from get() and failure by returning the
		// exception, which is why any non-null result is cast to Exception below.
		Object result = null;
		try {
			result = task.get();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (null == result) {
			if (task instanceof LeagueJoinByCodeTask) {
				@SuppressWarnings("unused")
				LeagueJoinByCodeTask leagueJoinByCodeTask = (LeagueJoinByCodeTask) task;
				LeaguesFragment.setUpdate(true);
				finish();
			}

			if (task instanceof LeagueCreateLeagueTask) {
				LeagueCreateLeagueTask leagueCreateLeagueTask = (LeagueCreateLeagueTask) task;
				LeaguesFragment.setUpdate(true);
				// The new league's id is read from the finished task and passed under league_id;
				// finish removes this form so back does not return to it.
				Intent intent = new Intent(this,
						LeagueSettingsInviteActivity.class);
				intent.putExtra("league_id",
						leagueCreateLeagueTask.getLeagueId());
				startActivity(intent);
				finish();
			}

		} else {
			// Both the exception message and the OK label pass through mClient.translate before
			// display.
			Exception e = (Exception) result;
			new AlertDialog.Builder(this)
					.setMessage(mClient.translate(e.getMessage()))
					.setNeutralButton(
							mClient.translate(getResources().getString(
									R.string.ok)),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
		}

	}

}
