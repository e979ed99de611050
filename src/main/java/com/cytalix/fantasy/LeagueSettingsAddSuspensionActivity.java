/*
 * Lets the user choose league members to suspend. onCreate loads the league's members with
 * LeagueMembersTask; onTaskComplete copies them into mMembers, and applyFilter rebuilds
 * mFilteredMembers, the list the adapter displays, from the search text. Tapping a member asks for
 * confirmation and runs LeagueSuspendTask, whose success removes that member locally and
 * refilters. The search text can be typed or dictated, and recognized speech is written into the
 * search field, which triggers the same filter.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.cytalix.fantasy.async.LeagueMembersTask;
import com.cytalix.fantasy.async.LeagueSuspendTask;
import com.cytalix.fantasy.async.LeagueTableTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.adapters.LeagueMembersAdapter;
import com.cytalix.fantasy.components.api.leagues.Member;

import java.util.ArrayList;
import java.util.List;

public class LeagueSettingsAddSuspensionActivity extends BaseActivity
		implements OnTaskCompleteListener {
	public static final String EXTRA_LEAGUE_ID = "league_id";
	public static final String EXTRA_LEAGUE_NAME = "league_name";
	public static final String EXTRA_LEAGUE_TYPE = "league_type";

	AsyncTaskManager mAsyncTaskManager;

	/**
	 * The adapter is built over mFilteredMembers itself, so applyFilter must change that list in
	 * place and never replace it.
	 */
	private LeagueMembersAdapter mAdapter;
	/**
	 * mMembers keeps every loaded member; mFilteredMembers is the visible subset and stays empty
	 * until the first load completes.
	 */
	private List<Member> mFilteredMembers;
	private List<Member> mMembers = new ArrayList<Member>();

	private EditText mSearch;
	private ImageButton mVoiceButton;
	private ListView mList;
	private int mLeagueId;
	/**
	 * Exactly one of these two views is made visible after loading, chosen by whether the league
	 * returned any members.
	 */
	private View mNoSuspensions;
	private View mHasSuspensions;
	private SpeechRecognizer mSpeechRecognizer;
	@SuppressWarnings("unused")
	private int mLeagueType;
	private String mLeagueName;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mAsyncTaskManager = new AsyncTaskManager(this, this);

		setContentView(R.layout.league_settings_add_suspension);
		mSearch = (EditText) findViewById(R.id.search);
		mVoiceButton = (ImageButton) findViewById(R.id.voice_button);
		mList = (ListView) findViewById(R.id.list);
		mHasSuspensions = findViewById(R.id.has_suspensions);
		mNoSuspensions = findViewById(R.id.no_suspensions);
		mFilteredMembers = new ArrayList<Member>();
		mAdapter = new LeagueMembersAdapter(this,
				R.layout.league_member_item, mFilteredMembers);
		mList.setAdapter(mAdapter);

		mList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// member is final so the dialog's button handler can still use it after this
				// method returns; the task receives both the league id and that member's id.
				final Member member = (Member) parent
						.getItemAtPosition(position);
				new AlertDialog.Builder(LeagueSettingsAddSuspensionActivity.this)
						.setMessage(
								CytaLixClient.format(
										getResources().getString(
												R.string.las_alert_text),
										member.getName()))
						.setTitle(R.string.las_alert_title)
						.setPositiveButton(
								mClient.translate(getResources().getString(
										R.string.suspend)),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.dismiss();
										mAsyncTaskManager
												.setupTask(new LeagueSuspendTask(
														LeagueSettingsAddSuspensionActivity.this,
														mLeagueId, member
																.getId()));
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

		// Every text change refilters at once; the before and after callbacks are left empty
		// because only the new text matters.
		mSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				applyFilter();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Voice recognition
		mSpeechRecognizer = SpeechRecognizer
				.createSpeechRecognizer(LeagueSettingsAddSuspensionActivity.this);
		// The voice button turns blue while the recognizer is ready for speech and returns to
		// transparent on results or on error.
		mSpeechRecognizer.setRecognitionListener(new RecognitionListener() {
			@Override
			public void onReadyForSpeech(Bundle params) {
				mVoiceButton.setBackgroundResource(R.color.dusty_blue);
			}

			@Override
			public void onResults(Bundle results) {
				// Only the first recognized phrase is used, and with no phrases the search becomes
				// empty. Setting the text fires the TextWatcher, so the list is filtered by what
				// was said, and the cursor is then moved to the end of the text.
				mVoiceButton.setBackgroundResource(R.color.transparent);
				String text = new String();
				ArrayList<String> resultsarray = results
						.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				if (resultsarray.size() > 0) {
					Log.d("Speech", "result " + resultsarray.get(0));
					text += resultsarray.get(0);
				}
				mSearch.setText(text);
				mSearch.setSelection(mSearch.getText().length());
			}

			@Override
			public void onError(int error) {
				mVoiceButton.setBackgroundResource(R.color.transparent);
			}

			@Override
			public void onBeginningOfSpeech() {
			}

			@Override
			public void onRmsChanged(float rmsdB) {
			}

			@Override
			public void onPartialResults(Bundle partialResults) {
			}

			@Override
			public void onEvent(int eventType, Bundle params) {

			}

			@Override
			public void onBufferReceived(byte[] buffer) {

			}

			@Override
			public void onEndOfSpeech() {

			}
		});

		mVoiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for free-form recognition with at most one result, matching the single
				// result read in onResults.
				Intent recogniserIntent = new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				recogniserIntent.putExtra(
						RecognizerIntent.EXTRA_LANGUAGE_MODEL,
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				recogniserIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
						"voice.recognition.test");
				recogniserIntent.putExtra(
						RecognizerIntent.EXTRA_MAX_RESULTS, 1);
				mSpeechRecognizer.startListening(recogniserIntent);
			}
		});

		// getExtras() is dereferenced directly, so the launching intent must carry extras; a
		// missing league id reads as 0.
		mLeagueId = getIntent().getExtras().getInt(EXTRA_LEAGUE_ID);
		mLeagueName = getIntent().getExtras().getString(EXTRA_LEAGUE_NAME);
		mLeagueType = getIntent().getExtras().getInt(EXTRA_LEAGUE_TYPE);

		// The members load starts only after mLeagueId has been read, since the task needs it.
		mAsyncTaskManager.setupTask(new LeagueMembersTask(this, mLeagueId));

	}

	/**
	 * Matching is a case-insensitive substring test: both sides are upper-cased and the filter
	 * trimmed, so " jo" finds both John and Jonas. An empty or blank filter shows every member,
	 * and clearing first means repeated calls never duplicate entries.
	 */
	private void applyFilter() {
		mFilteredMembers.clear();
		String filterText = mSearch.getText().toString().toUpperCase().trim();
		if (TextUtils.isEmpty(filterText)) {
			mFilteredMembers.addAll(mMembers);
		} else {
			for (Member member : mMembers) {
				if (member.getName().toUpperCase().contains(filterText)) {
					mFilteredMembers.add(member);
				}
			}
		}
		mAdapter.notifyDataSetChanged();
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

		// A null result from get() means the task succeeded; anything else is the exception it
		// failed with.
		Object result = null;
		try {
			result = task.get();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (null == result) {
			if (task instanceof LeagueMembersTask) {
				LeagueMembersTask leagueMembersTask = (LeagueMembersTask) task;
				// A null member list changes nothing on screen; an empty one shows the
				// no-suspensions view instead of the list.
				if (leagueMembersTask.getMembers() != null) {
					mMembers.clear();
					mMembers.addAll(leagueMembersTask.getMembers());
					if (mMembers.size() == 0) {
						mNoSuspensions.setVisibility(View.VISIBLE);
						mHasSuspensions.setVisibility(View.GONE);
					} else {
						mNoSuspensions.setVisibility(View.GONE);
						mHasSuspensions.setVisibility(View.VISIBLE);
						applyFilter();
					}
				}
			} else if (task instanceof LeagueSuspendTask) {
				LeagueSuspendTask leagueSuspendTask = (LeagueSuspendTask) task;
				// Only the first member with the suspended id is removed; the break matters
				// because continuing a for-each over mMembers after removing from it can throw
				// ConcurrentModificationException.
				for (Member member : mMembers) {
					if (member.getId() == leagueSuspendTask.getTeamId()) {
						mMembers.remove(member);
						break;
					}
				}
				// Refiltering keeps the current search text while dropping the suspended member
				// from the visible list.
				applyFilter();
			}
		} else {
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

	@Override
	protected void onDestroy() {
		// Releases the recognizer created in onCreate and clears the field before the activity is
		// torn down.
		if (mSpeechRecognizer != null) {
			mSpeechRecognizer.destroy();
			mSpeechRecognizer = null;
		}
		super.onDestroy();
	}

	/**
	 * Queues a LeagueTableTask for this league and the given team; its completion is delivered to
	 * onTaskComplete like the other tasks.
	 */
	protected void getList(int team) {
		LeagueTableTask task = new LeagueTableTask(this, mLeagueId, team);
		mAsyncTaskManager.setupTask(task);
	}
}
