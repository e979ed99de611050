/*
 * Acts as the entry screen for one league's administration: it reads the league id, name and type
 * from the launching intent and forwards them to separate screens for general settings, adding
 * suspensions, removing suspensions, inviting and changing the admin. Deleting goes through a
 * confirmation dialog and then a LeagueDeleteLeagueTask run by mAsyncTaskManager, whose outcome
 * comes back to onTaskComplete. A null result counts as success and returns to GameActivity; any
 * other result is an exception shown in an alert.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.cytalix.fantasy.async.LeagueDeleteLeagueTask;
import com.cytalix.fantasy.async.LeagueTableTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;

public class LeagueSettingsActivity extends BaseActivity implements
		OnTaskCompleteListener {
	/**
	 * Keys read from the launching intent in onCreate; the forwarding intents below use the same
	 * string values written out literally.
	 */
	public static final String EXTRA_LEAGUE_ID = "league_id";
	public static final String EXTRA_LEAGUE_NAME = "league_name";
	public static final String EXTRA_LEAGUE_TYPE = "league_type";

	AsyncTaskManager mAsyncTaskManager;

	/**
	 * These are assigned at the end of onCreate, after the listeners are attached; that order
	 * works because the listeners read the fields only when clicked, once onCreate has returned.
	 */
	private int mLeagueId;
	private String mLeagueName;
	private int mLeagueType;

	private View mButtonGeneralSettings;
	private View mButtonAddSuspensions;
	private View mButtonRemoveSuspensions;
	private View mButtonInvite;
	private View mButtonChangeAdmin;
	private View mButtonDelete;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mAsyncTaskManager = new AsyncTaskManager(this, this);

		setContentView(R.layout.league_settings);
		mButtonAddSuspensions = findViewById(R.id.btn_add_suspensions);
		mButtonChangeAdmin = findViewById(R.id.btn_change_admin);
		mButtonDelete = findViewById(R.id.btn_delete);
		mButtonGeneralSettings = findViewById(R.id.btn_general_settings);
		mButtonInvite = findViewById(R.id.btn_invite);
		mButtonRemoveSuspensions = findViewById(R.id.btn_remove_suspensions);

		mButtonGeneralSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each settings screen gets the same id, type and name this screen received, under
				// the same keys.
				Intent intent = new Intent(LeagueSettingsActivity.this,
						LeagueSettingsGeneralActivity.class);
				intent.putExtra("league_id", mLeagueId);
				intent.putExtra("league_type", mLeagueType);
				intent.putExtra("league_name", mLeagueName);
				startActivity(intent);
			}
		});

		mButtonAddSuspensions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LeagueSettingsActivity.this,
						LeagueSettingsAddSuspensionActivity.class);
				intent.putExtra("league_id", mLeagueId);
				intent.putExtra("league_type", mLeagueType);
				intent.putExtra("league_name", mLeagueName);
				startActivity(intent);
			}
		});

		mButtonRemoveSuspensions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LeagueSettingsActivity.this,
						LeagueSettingsRemoveSuspensionActivity.class);
				intent.putExtra("league_id", mLeagueId);
				intent.putExtra("league_type", mLeagueType);
				intent.putExtra("league_name", mLeagueName);
				startActivity(intent);
			}
		});

		mButtonInvite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The invite screen is given only the league id, the same single extra the create
				// flow passes to it.
				Intent intent = new Intent(LeagueSettingsActivity.this,
						LeagueSettingsInviteActivity.class);
				intent.putExtra("league_id", mLeagueId);
				startActivity(intent);
			}
		});

		mButtonChangeAdmin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LeagueSettingsActivity.this,
						LeagueSettingsChangeAdminActivity.class);
				intent.putExtra("league_id", mLeagueId);
				intent.putExtra("league_type", mLeagueType);
				intent.putExtra("league_name", mLeagueName);
				startActivity(intent);
			}
		});

		mButtonDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletion waits for confirmation: only the positive button starts the task, and
				// the negative button just closes the dialog.
				new AlertDialog.Builder(LeagueSettingsActivity.this)
						.setMessage(R.string.ls_delete_alert_text)
						.setTitle(R.string.ls_delete_alert_title)
						.setPositiveButton(
								mClient.translate(getResources().getString(
										R.string.delete)),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.dismiss();
										// The dialog is dismissed before the task is queued, so
										// the result is handled with no confirmation dialog still
										// open.
										mAsyncTaskManager
												.setupTask(new LeagueDeleteLeagueTask(
														LeagueSettingsActivity.this,
														mLeagueId));
									}
								})
						.setNegativeButton(
								mClient.translate(getResources().getString(
										R.string.cancel)),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.dismiss();
									}
								}).create().show();
			}
		});

		// getExtras() is dereferenced directly, so this activity must be started with an intent
		// carrying extras; a missing int key reads as 0 and a missing name as null.
		mLeagueId = getIntent().getExtras().getInt(EXTRA_LEAGUE_ID);
		mLeagueName = getIntent().getExtras().getString(EXTRA_LEAGUE_NAME);
		mLeagueType = getIntent().getExtras().getInt(EXTRA_LEAGUE_TYPE);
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

		// As elsewhere, null from get() means success and any other value is the exception that
		// made the task fail.
		Object result = null;
		try {
			result = task.get();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (null == result) {

			if (task instanceof LeagueDeleteLeagueTask) {
				@SuppressWarnings("unused")
				LeagueDeleteLeagueTask leagueDeleteLeagueTask = (LeagueDeleteLeagueTask) task;
				// The update flag is raised before navigating away so the leagues list can reflect
				// the deletion.
				LeaguesFragment.setUpdate(true);
				Intent displayIntent = new Intent(getBaseContext(),
						GameActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP reuses a GameActivity already in the task and finishes
				// every activity above it, including this one, so back cannot reach the deleted
				// league's screens.
				displayIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(displayIntent);
			}

		} else {
			// The failure message and OK label are passed through mClient.translate before the
			// alert is shown.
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

	/**
	 * Queues a LeagueTableTask for this league and the given team; like the delete task, its
	 * completion is delivered to onTaskComplete.
	 */
	protected void getList(int team) {
		LeagueTableTask task = new LeagueTableTask(this, mLeagueId, team);
		mAsyncTaskManager.setupTask(task);
	}
}
