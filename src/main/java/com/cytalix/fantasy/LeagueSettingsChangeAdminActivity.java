/*
 * Lets the user pick a league member and submit them, through LeagueChangeAdminTask, as the
 * league's new admin. On creation it reads the league id from the intent extras and starts a
 * LeagueMembersTask. When onTaskComplete receives the members, they are copied into mMembers, and
 * applyFilter rebuilds mFilteredMembers, the list the adapter displays. Typing in the search field
 * reruns the filter, and so does a spoken phrase that the speech recognizer writes into that
 * field. Tapping a row asks for confirmation and then starts the admin change; on success the
 * leagues list is flagged for refresh and GameActivity is brought back to the front.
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

import com.cytalix.fantasy.async.LeagueChangeAdminTask;
import com.cytalix.fantasy.async.LeagueMembersTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.adapters.LeagueMembersAdapter;
import com.cytalix.fantasy.components.api.leagues.Member;

import java.util.ArrayList;
import java.util.List;

public class LeagueSettingsChangeAdminActivity extends BaseActivity implements OnTaskCompleteListener {

	public static final String EXTRA_LEAGUE_ID = "league_id";
	public static final String EXTRA_LEAGUE_NAME = "league_name";
	public static final String EXTRA_LEAGUE_TYPE = "league_type";

	/**
	 * Created in onCreate with this activity as both context and listener, so results of the tasks
	 * set up through it are handled in onTaskComplete below.
	 */
	AsyncTaskManager mAsyncTaskManager;
	/**
	 * Full member list from the last successful LeagueMembersTask. It is only the source that
	 * applyFilter reads and is never handed to the adapter.
	 */
	private List<Member> mMembers = new ArrayList<>();
	/**
	 * Subset of mMembers that matches the search text. The adapter holds this exact list object,
	 * so it is always cleared and refilled in place, never reassigned.
	 */
	private List<Member> mFilteredMembers = new ArrayList<>();
	private LeagueMembersAdapter mAdapter;

	private int mLeagueId;
	private String mLeagueName;
	private int mLeagueType;

	private EditText mSearch;
	private ImageButton mVoiceButton;
	private ListView mList;

	private SpeechRecognizer mSpeechRecognizer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mAsyncTaskManager = new AsyncTaskManager(this, this);

		setContentView(R.layout.league_settings_change_admin);

		mSearch = (EditText) findViewById(R.id.search);
		mVoiceButton = (ImageButton) findViewById(R.id.voice_button);

		mList = (ListView) findViewById(R.id.list);
		// The adapter starts on an empty list and shows rows only after the members task fills
		// mMembers and applyFilter copies them across.
		mAdapter = new LeagueMembersAdapter(LeagueSettingsChangeAdminActivity.this, R.layout.league_member_item, mFilteredMembers);
		mList.setAdapter(mAdapter);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the parent adapter, so position indexes the filtered list
				// rather than mMembers.
				final Member member = (Member) parent.getItemAtPosition(position);

				// The confirmation names the chosen member, and only the positive button starts
				// LeagueChangeAdminTask, built from mLeagueId and that member's id.
				new AlertDialog.Builder(LeagueSettingsChangeAdminActivity.this)
						.setMessage(CytaLixClient.format(getResources().getString(R.string.lca_alert_text), member.getName()))
						.setTitle(R.string.lca_alert_title)
						.setPositiveButton(mClient.translate(getResources().getString(R.string.change)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								mAsyncTaskManager.setupTask(new LeagueChangeAdminTask(LeagueSettingsChangeAdminActivity.this, mLeagueId, member.getId()));
							}
						})
						.setNegativeButton(mClient.translate(getResources().getString(R.string.cancel)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
						.create()
						.show();
			}
		});

		mSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Refilters on every text change, including the one caused by setText when a
				// speech result arrives.
				applyFilter();
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		//
		// Speech-to-text -------------------------------------------------------------------------
		// ----------------------------------------------------------------------------------------
		mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
		mSpeechRecognizer.setRecognitionListener(new RecognitionListener() {

			// The voice button stays highlighted from here until onError or onResults restores the
			// transparent background.
			public void onReadyForSpeech(Bundle params) {
				// begin speech translation
				mVoiceButton.setBackgroundResource(R.color.dusty_blue);
			}

			public void onBeginningOfSpeech() {
			}

			public void onRmsChanged(float rmsdB) {
			}

			public void onBufferReceived(byte[] buffer) {
			}

			public void onEndOfSpeech() {
			}

			public void onError(int error) {
				// finish speech recognition
				mVoiceButton.setBackgroundResource(R.color.transparent);
			}

			public void onResults(Bundle results) {
				// finish speech translation
				mVoiceButton.setBackgroundResource(R.color.transparent);
				String str = new String();
				// Only one result is requested through EXTRA_MAX_RESULTS, so only the first entry
				// is used. An empty list leaves str empty, which clears the search field and shows
				// every member again.
				ArrayList data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				if (data.size() > 0) {
					Log.d("Speech", "result " + data.get(0));
					str += data.get(0);
				}
				mSearch.setText(str);
				// Places the cursor after the inserted text; for example, after the result "smith"
				// the caret sits at index 5.
				mSearch.setSelection(mSearch.getText().length());
			}

			public void onPartialResults(Bundle partialResults) {
			}

			@Override
			public void onEvent(int i, Bundle bundle) {
			}
		});

		// Each tap starts a new listening session on the single recognizer created above, and its
		// outcome arrives in that listener.
		mVoiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
				intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "voice.recognition.test");
				intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
				mSpeechRecognizer.startListening(intent);
			}
		});
		// ----------------------------------------------------------------------------------------
		// End speech-to-text ---------------------------------------------------------------------
		//

		// Defaults from intent
		mLeagueId = getIntent().getExtras().getInt(EXTRA_LEAGUE_ID);
		mLeagueName = getIntent().getExtras().getString(EXTRA_LEAGUE_NAME);
		mLeagueType = getIntent().getExtras().getInt(EXTRA_LEAGUE_TYPE);

		// Runs after mLeagueId has been read, because the members request is built from it.
		mAsyncTaskManager.setupTask(new LeagueMembersTask(this, mLeagueId));
	}

	@Override
	protected void onDestroy() {
		// Releases the recognizer created in onCreate and drops the reference; the null check
		// skips this when the reference is already null.
		if (mSpeechRecognizer != null) {
			mSpeechRecognizer.destroy();
			mSpeechRecognizer = null;
		}
		super.onDestroy();
	}

	/**
	 * Rebuilds the visible list from mMembers. The search text is upper-cased and trimmed, and
	 * each name is upper-cased before a substring test. For example, " ann " becomes "ANN", which
	 * matches "Joanna" because "JOANNA" contains "ANN".
	 */
	private void applyFilter() {
		mFilteredMembers.clear();

		String search = mSearch.getText().toString().toUpperCase().trim();

		// An empty or blank search shows every member.
		if (TextUtils.isEmpty(search)) {
			mFilteredMembers.addAll(mMembers);
		} else {
			for (Member m : mMembers) {
				if (m.getName().toUpperCase().contains(search)) {
					mFilteredMembers.add(m);
				}
			}
		}

		// Needed because the list was changed in place; without it the ListView would keep drawing
		// stale rows.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onTaskComplete(TaskBase<?, ?> task) {

		if (task == null) {
			return;
		}

		// A cancelled task only shows a toast, and its result is not read.
		if (task.isCancelled()) {
			Toast.makeText(LeagueSettingsChangeAdminActivity.this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
			return;
		}

		// Check for exceptions --------------------------------------------------------------------
		Exception ex = null;

		try {
			// A task returns its error as its result, where null means success and any Exception
			// is shown in the dialog below. If get itself throws, the trace is printed, ex stays
			// null and the success branch runs.
			ex = (Exception) task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (ex == null) {
			if (task instanceof LeagueMembersTask) {
				LeagueMembersTask t = (LeagueMembersTask) task;

				// A null member list leaves the previous list and the view unchanged.
				if (t.getMembers() != null) {
					mMembers.clear();
					mMembers.addAll(t.getMembers());
					applyFilter();
				}
			} else if (task instanceof LeagueChangeAdminTask) {

				// Set up League's fragment to refresh, and redirect back to game hub
				LeaguesFragment.setUpdate(true);
				Intent dashboardIntent = new Intent(getBaseContext(), GameActivity.class);
				// If GameActivity is already in the back stack, CLEAR_TOP finishes the activities
				// above it, including this one.
				dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(dashboardIntent);
			}

			return;
		}

		// The exception's message goes through mClient.translate before it is shown, and the
		// dialog's only button dismisses it.
		new AlertDialog.Builder(LeagueSettingsChangeAdminActivity.this).setMessage(mClient.translate(ex.getMessage()))
				.setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).create().show();
	}
}
