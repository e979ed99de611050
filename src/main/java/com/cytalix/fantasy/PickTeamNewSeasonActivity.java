/*
 * Lets the user fill a new-season squad slot by slot and shows the current game week's fixtures
 * underneath. onCreate builds one PlayerFieldItemLayout per allowed position slot from the
 * register configuration. Each slot's listener either opens PickPlayerActivity for an empty slot
 * or removes the player from the team object held by the shared CytaLixClient. populatePlayers
 * copies the team's per-position arrays back into the slots after picks, resets and auto-picks,
 * and updateTeamInfo then refreshes the budget, the player count and the complete button. Fixtures
 * come from the client cache or a background task, and tapping a scored game expands its match
 * details, which are fetched once and kept on the Game.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.RegisterGetRandomTeamTask;
import com.cytalix.fantasy.async.WidgetsGetFixturesTask;
import com.cytalix.fantasy.async.WidgetsGetPlayerFilterTask;
import com.cytalix.fantasy.async.WidgetsMatchDetailsTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.widgets.Fixtures;
import com.cytalix.fantasy.components.api.widgets.MatchDetails;
import com.cytalix.fantasy.components.api.widgets.fixtures.Game;
import com.cytalix.fantasy.components.api.widgets.fixtures.GameWeek;
import com.cytalix.fantasy.components.api.widgets.matchdetails.DetailItem;
import com.cytalix.fantasy.io.IOUtilities;
import com.cytalix.fantasy.widgets.PlayerFieldItemLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Implements OnTaskCompleteListener so that the AsyncTaskManager created in onCreate reports the
 * auto-pick task back through onTaskComplete.
 */
public class PickTeamNewSeasonActivity extends BaseActivity
		implements OnTaskCompleteListener {

	/**
	 * Shared by all four position listeners. onActivityResult checks only this code and not the
	 * result code, so the slots are redrawn even when the picker returns without a choice.
	 */
	private static final int REQUEST_CODE_PICK_PLAYERS = 100;

	/**
	 * Its team object is the shared state: the slot listeners, reset and auto-pick change it, and
	 * populatePlayers and updateTeamInfo read it.
	 */
	CytaLixClient mClient;

	AsyncTaskManager mAsyncTaskManager;
	private View mTeamInfoLayout;
	private View mAutoPick;
	private View mReset;
	private View mButtonTeamComplete;
	private ViewGroup mGoalkeepers;
	private ViewGroup mDefenders;
	private ViewGroup mMidfielders;
	private ViewGroup mForwards;
	private ViewGroup mFixturesLayout;

	/**
	 * For an empty goalkeeper slot, opens the picker with a position filter and the slot's index.
	 * For a filled slot, it removes that player from the team, clears the slot and refreshes the
	 * totals. The defender, midfielder and forward listeners below follow the same pattern for
	 * their own rows.
	 */
	private OnClickListener onGoalkeeperClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final PlayerFieldItemLayout p = (PlayerFieldItemLayout) v;
			if (p.getPlayer() == null) {
				Intent intent = new Intent(PickTeamNewSeasonActivity.this, PickPlayerActivity.class);
				intent.putExtra("filter", "Goalkeeper");
				// The child index within the row is the same index populatePlayers uses into
				// getGoalkeepersArr, so the picker can tell which array entry to fill.
				intent.putExtra("player_index", mGoalkeepers.indexOfChild(p));
				PickTeamNewSeasonActivity.this.startActivityForResult(intent, REQUEST_CODE_PICK_PLAYERS);
			} else {
				// The team is changed before the view is cleared so that updateTeamInfo reads the
				// new price and count.
				mClient.getTeam().removeGoalkeeper(p.getPlayer());
				((PlayerFieldItemLayout) v).setPlayer(null);
				updateTeamInfo();
			}
		}
	};

	/**
	 * Defender version of the slot listener. It works on the mDefenders row and the defender list
	 * in the team.
	 */
	private OnClickListener onDefenderClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final PlayerFieldItemLayout p = (PlayerFieldItemLayout) v;
			if (p.getPlayer() == null) {
				Intent intent = new Intent(PickTeamNewSeasonActivity.this, PickPlayerActivity.class);
				intent.putExtra("filter", "Defender");
				intent.putExtra("player_index", mDefenders.indexOfChild(p));
				PickTeamNewSeasonActivity.this.startActivityForResult(intent, REQUEST_CODE_PICK_PLAYERS);
			} else {
				mClient.getTeam().removeDefender(p.getPlayer());
				((PlayerFieldItemLayout) v).setPlayer(null);
				updateTeamInfo();
			}
		}
	};

	/**
	 * Midfielder version of the slot listener. It works on the mMidfielders row and the midfielder
	 * list in the team.
	 */
	private OnClickListener onMidFielderClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final PlayerFieldItemLayout p = (PlayerFieldItemLayout) v;
			if (p.getPlayer() == null) {
				Intent intent = new Intent(PickTeamNewSeasonActivity.this, PickPlayerActivity.class);
				intent.putExtra("filter", "Midfielder");
				intent.putExtra("player_index", mMidfielders.indexOfChild(p));
				PickTeamNewSeasonActivity.this.startActivityForResult(intent, REQUEST_CODE_PICK_PLAYERS);
			} else {
				mClient.getTeam().removeMidfielder(p.getPlayer());
				((PlayerFieldItemLayout) v).setPlayer(null);
				updateTeamInfo();
			}
		}
	};

	/**
	 * Forward version of the slot listener. It works on the mForwards row and the forward list in
	 * the team.
	 */
	private OnClickListener onForwardClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final PlayerFieldItemLayout p = (PlayerFieldItemLayout) v;
			if (p.getPlayer() == null) {
				Intent intent = new Intent(PickTeamNewSeasonActivity.this, PickPlayerActivity.class);
				intent.putExtra("filter", "Forward");
				intent.putExtra("player_index", mForwards.indexOfChild(p));
				PickTeamNewSeasonActivity.this.startActivityForResult(intent, REQUEST_CODE_PICK_PLAYERS);
			} else {
				mClient.getTeam().removeForward(p.getPlayer());
				((PlayerFieldItemLayout) v).setPlayer(null);
				updateTeamInfo();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PICK_PLAYERS) {
			// Rereads the whole team rather than one slot, so any change the picker made to the
			// shared team shows up.
			populatePlayers();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mClient = CytaLixClient.getInstance(getBaseContext());
		// Must run before populatePlayers at the end of onCreate, which reads the team arrays.
		mClient.getTeam().init(getBaseContext());

		mAsyncTaskManager = new AsyncTaskManager(this, this);

		// The layout must contain every id looked up below, or the casts and listener calls fail.
		setContentView(R.layout.pick_team_layout_9);

		mGoalkeepers = (ViewGroup) findViewById(R.id.goalkeepers);
		mDefenders = (ViewGroup) findViewById(R.id.defenders);
		mMidfielders = (ViewGroup) findViewById(R.id.midfielders);
		mForwards = (ViewGroup) findViewById(R.id.forwards);
		mFixturesLayout = (ViewGroup) findViewById(R.id.fixtures);


		mAutoPick = findViewById(R.id.btn_autopick);
		mButtonTeamComplete = findViewById(R.id.btn_team_complete);
		// This button is shown only when updateTeamInfo finds the team complete.
		mButtonTeamComplete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PickTeamNewSeasonActivity.this, ConfirmTeamNewSeasonActivity.class);
				startActivity(intent);
			}
		});
		mTeamInfoLayout = findViewById(R.id.team_info_layout);

		mReset = findViewById(R.id.btn_reset);
		TextView mInfo = (TextView) findViewById(R.id.pick_info);

		// Fills the hint with the configured maximum number of players from one club, formatted
		// with Locale.US.
		mInfo.setText(CytaLixClient.format(Locale.US,
				getResources().getString(R.string.pick_team_max_limit),
				mClient.getConfiguration().getRegisterConfig().getMaxFromOneTeam()));

		mReset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The team is reset first, then populatePlayers redraws every slot from the
				// cleared arrays.
				mClient.getTeam().reset();
				populatePlayers();
			}
		});

		mAutoPick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the ids of the current team to the auto-pick task. Its result is merged
				// into the team in onTaskComplete, not here.
				RegisterGetRandomTeamTask t = new RegisterGetRandomTeamTask(PickTeamNewSeasonActivity.this, mClient.getTeam().getIds());
				mAsyncTaskManager.setupTask(t);
			}
		});

		LayoutInflater li = getLayoutInflater();
		// One shared params object with width 0 and weight 1, so the slots in a row split its
		// width equally. For example, four defender slots each get a quarter of the row.
		ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		// The slot count per row comes from the configured maximum per position. populatePlayers
		// assumes each row has at least as many children as the matching team array has entries.
		for (int i = 0; i < mClient.getConfiguration().getRegisterConfig().getMaxPositions().getGoalkeeper(); i++) {
			// Inflated without a parent, so the root's XML layout params are not applied and lp
			// supplies them instead.
			final PlayerFieldItemLayout p = (PlayerFieldItemLayout) li.inflate(R.layout.player_field_item, null);

			p.setLayoutParams(lp);
			p.setOnClickListener(onGoalkeeperClick);
			mGoalkeepers.addView(p);
		}

		for (int i = 0; i < mClient.getConfiguration().getRegisterConfig().getMaxPositions().getDefender(); i++) {
			final View p = li.inflate(R.layout.player_field_item, null);
			p.setLayoutParams(lp);
			p.setOnClickListener(onDefenderClick);
			mDefenders.addView(p);
		}

		for (int i = 0; i < mClient.getConfiguration().getRegisterConfig().getMaxPositions().getMidfielder(); i++) {
			final View p = li.inflate(R.layout.player_field_item, null);
			p.setLayoutParams(lp);
			p.setOnClickListener(onMidFielderClick);
			mMidfielders.addView(p);
		}

		for (int i = 0; i < mClient.getConfiguration().getRegisterConfig().getMaxPositions().getForward(); i++) {
			final View p = li.inflate(R.layout.player_field_item, null);
			p.setLayoutParams(lp);
			p.setOnClickListener(onForwardClick);
			mForwards.addView(p);
		}
		// Runs only after all four rows exist, because it addresses slots by child index.
		populatePlayers();

		// Cached fixtures are drawn at once. Otherwise they are fetched, and on success they are
		// both drawn and stored on the client so later screens skip the fetch. On failure nothing
		// is drawn.
		if (mClient.getFixtures() != null) {
			populateFixtures(mClient.getFixtures());
		} else {
			new WidgetsGetFixturesTask(this, null) {
				@Override
				protected void onPostExecute(Exception e) {
					if (e == null) {
						populateFixtures(getFixtures());
						mClient.setFixtures(getFixtures());
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Starts a background load of the player filter only when the client has none cached yet.
		if (mClient.getPlayerFilter() == null) {
			new WidgetsGetPlayerFilterTask(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		showHelp();
	}

	/**
	 * Array entry i goes to child i of the matching row. A null entry clears the slot, which is
	 * how removals and resets show up.
	 */
	private void populatePlayers() {
		for (int i = 0; i < mClient.getTeam().getGoalkeepersArr().length; i++) {
			((PlayerFieldItemLayout) mGoalkeepers.getChildAt(i)).setPlayer(mClient.getTeam().getGoalkeepersArr()[i]);
		}

		for (int i = 0; i < mClient.getTeam().getDefendersArr().length; i++) {
			((PlayerFieldItemLayout) mDefenders.getChildAt(i)).setPlayer(mClient.getTeam().getDefendersArr()[i]);
		}

		for (int i = 0; i < mClient.getTeam().getMidfieldersArr().length; i++) {
			((PlayerFieldItemLayout) mMidfielders.getChildAt(i)).setPlayer(mClient.getTeam().getMidfieldersArr()[i]);
		}

		for (int i = 0; i < mClient.getTeam().getForwardsArr().length; i++) {
			((PlayerFieldItemLayout) mForwards.getChildAt(i)).setPlayer(mClient.getTeam().getForwardsArr()[i]);
		}

		updateTeamInfo();
	}

	/**
	 * Rebuilds the fixtures list from scratch: a game-week header, then for each day a date header
	 * followed by its games. A null argument leaves the current views untouched.
	 */
	private void populateFixtures(Fixtures fixtures) {
		if (fixtures == null) return;

		// Clears the old views first so that a repeated call does not duplicate the list.
		mFixturesLayout.removeAllViews();
		LayoutInflater li = getLayoutInflater();

		View gameWeekHeader = li.inflate(R.layout.game_week_header, null);
		TextView gameWeekText = (TextView) gameWeekHeader.findViewById(R.id.text);
		gameWeekText.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_matchweek), fixtures.getGameWeek()));
		mFixturesLayout.addView(gameWeekHeader);

		for (final GameWeek gw : fixtures.getGames()) {

			View gameHeader = li.inflate(R.layout.fixture_header, null);
			TextView gameHeaderText = (TextView) gameHeader.findViewById(R.id.text);
			String date = gw.getDate();

			// Keeps only the trimmed text after the first slash. For example, "A / B" is shown as
			// "B".
			if (date.contains("/")) {
				date = date.split("/")[1].trim();
			}

			gameHeaderText.setText(date);
			mFixturesLayout.addView(gameHeader);

			// Makes sure a separator goes only between games, never before the first game of a
			// day.
			boolean firstGame = true;

			for (final Game game : gw.getGames()) {

				// separator line between consecutive games of the same day
				if (firstGame) {
					firstGame = false;
				} else {
					LinearLayout ll = new LinearLayout(this);
					// The separator is 1dp high, converted to pixels for the current screen
					// density.
					ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics()))));
					ll.setBackgroundColor(Color.rgb(202, 228, 244));
					mFixturesLayout.addView(ll);
				}

				final View gameView = li.inflate(R.layout.game_item, null);
				TextView homeName = (TextView) gameView.findViewById(R.id.home_name);
				TextView awayName = (TextView) gameView.findViewById(R.id.away_name);
				ImageView homeShirt = (ImageView) gameView.findViewById(R.id.home_shirt);
				ImageView awayShirt = (ImageView) gameView.findViewById(R.id.away_shirt);
				TextView time = (TextView) gameView.findViewById(R.id.time);


				final View matchDetailsView = gameView.findViewById(R.id.match_details);

				// Only games with a non-empty home score become expandable. Other games get no
				// click handler.
				if (!TextUtils.isEmpty(game.getHomeScore())) {
					gameView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// Tapping an open game collapses it. Tapping a closed game first hides
							// the match_details view in every LinearLayout child of the fixtures
							// container, so any other open game collapses. The separators have no
							// such view, which is why the result is null-checked.
							if (matchDetailsView.getVisibility() == View.VISIBLE) {
								matchDetailsView.setVisibility(View.GONE);
							} else {
								ViewGroup vgf = (ViewGroup) gameView.getParent();

								for (int i = 0; i < vgf.getChildCount(); i++) {
									View child = vgf.getChildAt(i);
									if (child instanceof LinearLayout) {
										child = child.findViewById(R.id.match_details);

										if (child != null) {
											child.setVisibility(View.GONE);
										}
									}
								}
								// Details already stored on the Game are reused. Otherwise they
								// are fetched once and stored on the Game for the next tap. If the
								// fetch fails, the panel stays hidden.
								if (game.getMatchDetails() != null) {
									populateMatchDetails(gameView, game.getMatchDetails());
								} else {
									new WidgetsMatchDetailsTask(PickTeamNewSeasonActivity.this, game.getId()) {
										@Override
										protected void onPostExecute(Exception e) {
											super.onPostExecute(e);
											if (e == null) {
												game.setMatchDetails(getMatchDetails());
												populateMatchDetails(gameView, game.getMatchDetails());
											}
										}
									}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}
						}
					});
				}

				homeName.setText(game.getHome());
				awayName.setText(game.getAway());

				DateFormat dataFormat = new SimpleDateFormat("HH:mm", Locale.US);

				// The period decides the time text. Postponed shows a red label, PreMatch shows
				// the kick-off time as HH:mm, and any other period shows the score as "home:away",
				// for example "2:1".
				if ("Postponed".equals(game.getPeriod())) {
					time.setTextColor(getResources().getColor(R.color.faded_red));
					time.setText(R.string.period_postponed);
				} else if ("PreMatch".equals(game.getPeriod())) {
					time.setText(dataFormat.format(game.getMatchDate()));
				} else {
					time.setText(CytaLixClient.format("%s:%s", game.getHomeScore(), game.getAwayScore()));
					time.setTypeface(EPLFormat.getRobotoMedium(this));
				}

				// Each shirt image is loaded by the club alias into its ImageView through
				// IOUtilities.
				IOUtilities.setDrawableToImageView(this, homeShirt, "https://static.shirts-host.example/static/design/shirts/android/" + game.getHomeAlias() + "@2x.png");
				IOUtilities.setDrawableToImageView(this, awayShirt, "https://static.shirts-host.example/static/design/shirts/android/" + game.getAwayAlias() + "@2x.png");

				mFixturesLayout.addView(gameView);

			}
		}
	}

	/**
	 * Clears and refills the home and away columns of one game view. Each detail item adds a black
	 * title followed by its player names, and the panel is then made visible. Once laid out, the
	 * screen may scroll to bring the panel into view.
	 */
	private void populateMatchDetails(final View v, MatchDetails matchDetails) {
		final View matchDetailsView = v.findViewById(R.id.match_details);

		ViewGroup homeDetails = (ViewGroup) v.findViewById(R.id.home_details);
		ViewGroup awayDetails = (ViewGroup) v.findViewById(R.id.away_details);

		Typeface productSans = EPLFormat.getRobotoLight(this);
		Typeface robotoRegular = EPLFormat.getRobotoRegular(this);

		homeDetails.removeAllViews();
		awayDetails.removeAllViews();

		int titleMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
		int homeAwayMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
		// The 8dp top padding on each title separates one detail group from the one above it.
		int homeAwayPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));

		for (DetailItem item : matchDetails.getHome()) {
			TextView t = new TextView(this);
			t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			t.setTextColor(getResources().getColor(R.color.black));
			t.setTypeface(productSans);
			t.setText(item.getTitle());
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			homeDetails.addView(t);

			t.setPadding(0, homeAwayPadding, 0, 0);

			for (String itemPlayer : item.getPlayers()) {
				TextView t2 = new TextView(this);
				t2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				t2.setTextColor(getResources().getColor(R.color.turquoise_blue));
				t2.setTypeface(robotoRegular);
				t2.setText(itemPlayer);
				t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				homeDetails.addView(t2);

				t2.setPadding(0, 0, 0, 0);
			}
		}

		for (DetailItem item : matchDetails.getAway()) {
			TextView t = new TextView(this);
			t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			t.setTextColor(getResources().getColor(R.color.black));
			t.setTypeface(productSans);
			t.setText(item.getTitle());
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			awayDetails.addView(t);

			t.setPadding(0, homeAwayPadding, 0, 0);

			for (String itemPlayer : item.getPlayers()) {
				TextView t2 = new TextView(this);
				t2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				t2.setTextColor(getResources().getColor(R.color.turquoise_blue));
				t2.setTypeface(robotoRegular);
				t2.setText(itemPlayer);
				t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				awayDetails.addView(t2);

				t2.setPadding(0, 0, 0, 0);
			}
		}

		matchDetailsView.setVisibility(View.VISIBLE);


		// scroll down when the expanded details are hidden or barely visible
		matchDetailsView.post(new Runnable() {
			@Override
			public void run() {
				final Rect scrollBounds = new Rect();
				final ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
				// Runs after layout, so the heights are real. If the panel is entirely off screen,
				// getGlobalVisibleRect returns false and the view scrolls by the panel's full
				// height. If the visible part is under 88dp, it scrolls the same way. For example,
				// at density 2 the limit is 176px, so a panel showing 100px triggers a scroll.
				if (matchDetailsView.getGlobalVisibleRect(scrollBounds)) {
					if (scrollBounds.height()
							< TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, getResources().getDisplayMetrics())) {
						scroll.scrollBy(0, matchDetailsView.getHeight());
					}
				} else {
					scroll.scrollBy(0, matchDetailsView.getHeight());
				}
			}
		});
	}

	/**
	 * Shows the complete button in place of the info block once the team reports itself complete.
	 * It also sets the text for budget, players picked and the maximum squad size.
	 */
	protected void updateTeamInfo() {

		if (mClient.getTeam().isCompleted(getBaseContext())) {
			mButtonTeamComplete.setVisibility(View.VISIBLE);
			mTeamInfoLayout.setVisibility(View.GONE);
		} else {
			mButtonTeamComplete.setVisibility(View.GONE);
			mTeamInfoLayout.setVisibility(View.VISIBLE);
		}

		// The budget is the start bank minus the team's total price, rounded to one decimal. For
		// example, 100 minus 87.34 gives 12.66, which times 10 rounds to 127 and becomes 12.7.
		TextView mTeamInfo = (TextView) findViewById(R.id.team_info);

		// remaining budget rounded to one decimal place
		mTeamInfo.setText(CytaLixClient.format(Locale.US, getResources().getString(R.string.pick_team_budjet),
				Math.round(10d * (mClient.getConfiguration().getRegisterConfig().getStartBank() - mClient.getTeam().getTotalPrice())) / 10d,
				mClient.getTeam().getCount(),
				mClient.getConfiguration().getRegisterConfig().getMaxPositions().getCount()));

	}

	@Override
	public void onTaskComplete(TaskBase<?, ?> task) {
		if (task == null) return;
		if (task.isCancelled()) {
			Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
			return;
		}
		Object result = null;
		try {
			result = task.get();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (result == null) {
			// Only the auto-pick task is handled on success. Its team is added to the shared team
			// and every slot is redrawn, which also refreshes the totals.
			if (task instanceof RegisterGetRandomTeamTask) {
				RegisterGetRandomTeamTask t = (RegisterGetRandomTeamTask) task;

				mClient.getTeam().addTeam(t.getTeam());
				populatePlayers();
			}
		} else {
			Exception e = (Exception) result;
			new AlertDialog.Builder(this).setMessage(mClient.translate(e.getMessage())).
					setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialogInterface, int i) {

							dialogInterface.dismiss();
						}
					}).
					create().show();
		}

	}
}
