/*
 * Shows the invitation for one league and lets the user share or copy it. onCreate wires three
 * click handlers, reads the league id from the intent and starts a LeagueInvitationTask.
 * onTaskComplete stores the resulting Invitation in mInvitation, and populate writes its code and
 * URL into two text views. Each handler returns at once while mInvitation is null, so taps before
 * the load finishes do nothing. The share button sends the invitation's short content through a
 * system chooser, and tapping the code or the link copies it and updates the matching hint.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.LeagueInvitationTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.api.leagues.Invitation;

public class LeagueSettingsInviteActivity extends BaseActivity implements OnTaskCompleteListener {

	public static final String EXTRA_LEAGUE_ID = "league_id";

	AsyncTaskManager mAsyncTaskManager;
	/**
	 * Set only by a successful LeagueInvitationTask; every click handler and populate check it for
	 * null first.
	 */
	private Invitation mInvitation;

	private View mButtonShare;
	private TextView mCode;
	private TextView mLink;
	private TextView mTapHint;
	private TextView mTapLinkHint;

	private int mLeagueId;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mAsyncTaskManager = new AsyncTaskManager(this, this);

		setContentView(R.layout.league_settings_invite_to_league);

		mCode = (TextView) findViewById(R.id.code);
		mLink = (TextView) findViewById(R.id.link);
		mTapHint = (TextView) findViewById(R.id.tap_hint);
		mTapLinkHint = (TextView) findViewById(R.id.tap_link_hint);

		mButtonShare = findViewById(R.id.btn_share);

		mButtonShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInvitation == null) {
					return;
				}

				// A plain-text ACTION_SEND carries a localized subject with the invitation's short
				// content as its body, and the chooser lets the user pick the target app.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");

				String shareBody = mInvitation.getShortContent();
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources()
						.getString(R.string.invite_league));
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

				startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
			}
		});

		mCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInvitation == null) {
					return;
				}

				// Copies the invitation code under the clip label "code" and replaces the tap hint
				// with a copied message so the user sees the copy happened.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("code", mInvitation.getCode());
				clipboard.setPrimaryClip(clip);

				mTapHint.setText(R.string.invite_code_copied);
			}
		});
		
		mLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInvitation == null) {
					return;
				}

				ClipboardManager clipboard = (ClipboardManager) 
						getSystemService(Context.CLIPBOARD_SERVICE); 
				// Same pattern for the URL, under the label "link", with its own hint view.
				ClipData clip = ClipData.newPlainText("link", mInvitation.getUrl()); 
				clipboard.setPrimaryClip(clip); 
				mTapLinkHint.setText(R.string.li_the_invitation_link_copied);
			}
		});

		// Defaults from intent
		mLeagueId = getIntent().getExtras().getInt(EXTRA_LEAGUE_ID);

		// Get league invitation from server
		mAsyncTaskManager.setupTask(new LeagueInvitationTask(this, mLeagueId));
	}

	/**
	 * Fills the code and link views from mInvitation, and returns early when the task produced no
	 * invitation.
	 */
	private void populate() {
		if (mInvitation == null) {
			return;
		}

		mCode.setText(mInvitation.getCode());
		mLink.setText(mInvitation.getUrl());
	}

	@Override
	public void onTaskComplete(TaskBase<?, ?> task) {
		if (task == null) {
			return;
		}

		if (task.isCancelled()) {
			Toast.makeText(LeagueSettingsInviteActivity.this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
			return;
		}

		// Check for exceptions --------------------------------------------------------------------
		Exception ex = null;

		try {
			// A null result means success; any Exception returned by the task is shown in the
			// dialog below.
			ex = (Exception) task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (ex == null) {
			if (task instanceof LeagueInvitationTask) {
				LeagueInvitationTask t = (LeagueInvitationTask) task;
				// Replaces any earlier invitation; populate skips the views if this is null.
				mInvitation = t.getInvitation();
				populate();
			}

			return;
		}

		new AlertDialog.Builder(LeagueSettingsInviteActivity.this).setMessage(mClient.translate(ex.getMessage()))
				.setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).create().show();
	}
}
