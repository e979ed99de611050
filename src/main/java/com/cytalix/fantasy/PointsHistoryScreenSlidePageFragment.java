/*
 * Shows one team's fantasy points for a single game week: players laid out by position plus a
 * bench row, the week's score, average, best and rank, and that week's fixtures with expandable
 * match details. Once the view exists, a points task runs through AsyncTaskManager. Its callback
 * onTaskComplete stores mTeamPoints and calls populateTeam, which fills the summary and player
 * rows and starts a fixtures fetch whose result populateFixtures draws. Pull-to-refresh repeats
 * the points load outside the manager. Team id and game week must be set through the setters
 * before the view is created, and they survive recreation through the saved state Bundle.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cytalix.fantasy.async.PointsHistoryTask;
import com.cytalix.fantasy.async.WidgetsGetFixturesTask;
import com.cytalix.fantasy.async.WidgetsMatchDetailsTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.points.TeamPoints;
import com.cytalix.fantasy.components.api.widgets.Fixtures;
import com.cytalix.fantasy.components.api.widgets.MatchDetails;
import com.cytalix.fantasy.components.api.widgets.fixtures.Game;
import com.cytalix.fantasy.components.api.widgets.fixtures.GameWeek;
import com.cytalix.fantasy.components.api.widgets.matchdetails.DetailItem;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.io.IOUtilities;
import com.cytalix.fantasy.widgets.PlayerFieldItemLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Listens for completion of the initial points task and for the swipe-to-refresh gesture.
 */
public class PointsHistoryScreenSlidePageFragment extends Fragment implements OnTaskCompleteListener, SwipeRefreshLayout.OnRefreshListener {

	private ViewGroup mGoalkeepers;
	private ViewGroup mDefenders;
	private ViewGroup mMidfielders;
	private ViewGroup mForwards;
	private ViewGroup mBench;
	private TextView mPoints;
	private TextView mAverage;
	private TextView mBest;
	private TextView mRank;
	private ViewGroup mFixturesLayout;
	private SwipeRefreshLayout mRefreshLayout;
	private AsyncTaskManager mAsyncTaskManager;

	/**
	 * Which team and week to load; set by the setters and written to the saved state so a
	 * recreated fragment requests the same page.
	 */
	private int mTeamId;
	private int mGameWeek;

	/**
	 * Null until the first points load succeeds; populateTeam and populatePlayers draw nothing
	 * while it is null.
	 */
	private TeamPoints mTeamPoints;
	/**
	 * Most recent fixtures fetched; they may belong to a different week than mTeamPoints, which
	 * populateTeam checks before drawing them early.
	 */
	private Fixtures mFixtures;

	/**
	 * Shared by every player view; the clicked view is cast back to PlayerFieldItemLayout to read
	 * its player and open PlayerInfoActivity with that player's id.
	 */
	View.OnClickListener onPlayerClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PlayerFieldItemLayout layout = (PlayerFieldItemLayout) v;
			Intent intent = new Intent(getActivity(), PlayerInfoActivity.class);
			intent.putExtra("player_id", layout.getPlayer().getId());
			startActivity(intent);
		}
	};

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them, which is
	 * why the ids arrive through setters rather than constructor arguments.
	 */
	public PointsHistoryScreenSlidePageFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The current field value is the fallback, so a Bundle without a key leaves whatever a
		// setter stored.
		if (savedInstanceState != null) {
			mTeamId = savedInstanceState.getInt("team_id", mTeamId);
			mGameWeek = savedInstanceState.getInt("game_week", mGameWeek);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("team_id", mTeamId);
		outState.putInt("game_week", mGameWeek);
	}

	/**
	 * Must be called before the view is created, since onViewCreated reads the id to start the
	 * load.
	 */
	public void setTeamId(int teamId) {
		mTeamId = teamId;
	}

	public void setGameWeek(int gameWeek) {
		mGameWeek = gameWeek;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup mRootView = (ViewGroup) inflater.inflate(R.layout.points_history_field_layout_screen_slide_page, container, false);

		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Registers this fragment as the listener, so the task passed to getTeamPoints reports
		// back through onTaskComplete.
		mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);

		mGoalkeepers = (ViewGroup) getView().findViewById(R.id.goalkeepers);
		mDefenders = (ViewGroup) getView().findViewById(R.id.defenders);
		mMidfielders = (ViewGroup) getView().findViewById(R.id.midfielders);
		mForwards = (ViewGroup) getView().findViewById(R.id.forwards);
		mBench = (ViewGroup) getView().findViewById(R.id.bench);
		mPoints = (TextView) getView().findViewById(R.id.points);
		mAverage = (TextView) getView().findViewById(R.id.average);
		mBest = (TextView) getView().findViewById(R.id.best);
		mRank = (TextView) getView().findViewById(R.id.rank);
		mFixturesLayout = (ViewGroup) getView().findViewById(R.id.fixtures);

		mRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh);
		mRefreshLayout.setOnRefreshListener(this);

		mRefreshLayout.setColorSchemeResources(R.color.dark_sky_blue, R.color.green, R.color.macaroni_and_cheese, R.color.faded_red);

		// The points arrive later on the main thread in onTaskComplete, which then draws them.
		getTeamPoints(mTeamId, mGameWeek);

		populateTeam();
	}

	/**
	 * Rebuilds the fixtures list from scratch: a week header, then for each date group a date
	 * header followed by its games. Returns without drawing when no fixtures are held or the
	 * fragment is detached, so results arriving after detach are dropped.
	 */
	synchronized private void populateFixtures() {
		if (mFixtures == null || getActivity() == null) return;
		mFixturesLayout.removeAllViews();

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View gameWeekHeader = inflater.inflate(R.layout.game_week_header, null);
		final TextView gameWeek = (TextView) gameWeekHeader.findViewById(R.id.text);
		gameWeek.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_matchweek), mFixtures.getGameWeek()));
		mFixturesLayout.addView(gameWeekHeader);

		for (GameWeek gw : mFixtures.getGames()) {
			View fixtureHeader = inflater.inflate(R.layout.fixture_header, null);
			final TextView fixture = (TextView) fixtureHeader.findViewById(R.id.text);
			String s = gw.getDate();
			// Keep only the part after the first "/" when present
			if (s.contains("/")) {
				// For "x / y" the split gives "x " and " y", and trim leaves "y".
				s = s.split("/")[1].trim();
			}
			fixture.setText(s);
			mFixturesLayout.addView(fixtureHeader);

			boolean first = true;
			for (final Game game : gw.getGames()) {
				// A 1dp divider goes between games of the same date, never above the first one.
				if (first) {
					first = false;
				} else {
					LinearLayout separator = new LinearLayout(getActivity());
					separator.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()))));
					separator.setBackgroundColor(Color.rgb(202, 228, 244));
					mFixturesLayout.addView(separator);
				}
				final View gameView = inflater.inflate(R.layout.game_item, null);

				final TextView homeName = (TextView) gameView.findViewById(R.id.home_name);
				final TextView awayName = (TextView) gameView.findViewById(R.id.away_name);

				final ImageView homeShirt = (ImageView) gameView.findViewById(R.id.home_shirt);
				final ImageView awayShirt = (ImageView) gameView.findViewById(R.id.away_shirt);

				final TextView time = (TextView) gameView.findViewById(R.id.time);

				final View matchDetails = gameView.findViewById(R.id.match_details);

				// Only games with a home score get a click handler, so matches without a score yet
				// cannot be expanded.
				if (!TextUtils.isEmpty(game.getHomeScore())) {
					gameView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping an open game closes it.
							if (matchDetails.getVisibility() == View.VISIBLE) {
								matchDetails.setVisibility(View.GONE);
							} else {
								// Otherwise the match_details panel in each LinearLayout child of
								// the list is hidden first, leaving only the tapped game to open.
								ViewGroup parent = (ViewGroup) gameView.getParent();
								for (int i = 0; i < parent.getChildCount(); i++) {
									View view = parent.getChildAt(i);
									if (view instanceof LinearLayout) {
										View viewExpanded = view.findViewById(R.id.match_details);
										if (viewExpanded != null) {
											viewExpanded.setVisibility(View.GONE);
										}
									}
								}
								// Details fetched once are cached on the Game, so later expansions
								// skip the network call.
								if (game.getMatchDetails() != null) {
									populateMatchDetails(gameView, game.getMatchDetails());
								} else {
									new WidgetsMatchDetailsTask(getActivity(), game.getId()) {
										@Override
										protected void onPostExecute(Exception error) {
											super.onPostExecute(error);
											if (error == null) {
												game.setMatchDetails(getMatchDetails());
												// The fragment may have been detached while the
												// request ran; drawing is then skipped, though the
												// cache is still filled.
												if (PointsHistoryScreenSlidePageFragment.this.getActivity() != null) {
													PointsHistoryScreenSlidePageFragment.this.populateMatchDetails(gameView, game.getMatchDetails());
												}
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

				// Kick-off times use 24-hour HH:mm with a fixed US locale, so the digits do not
				// vary with device settings.
				final DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
				// There are three display cases by period. Postponed shows a red label, and
				// PreMatch shows the kick-off time. Anything else shows the score as home:away in
				// a medium typeface, so scores 2 and 1 give "2:1".
				if ("Postponed".equals(game.getPeriod())) {
					time.setTextColor(getResources().getColor(R.color.faded_red));
					time.setText(R.string.period_postponed);
				} else if ("PreMatch".equals(game.getPeriod())) {
					time.setText(dateFormat.format(game.getMatchDate()));
				} else {
					time.setText(CytaLixClient.format("%s:%s", game.getHomeScore(), game.getAwayScore()));
					time.setTypeface(EPLFormat.getRobotoMedium(getActivity()));
				}

				// Shirt images are loaded by each team's alias.
				IOUtilities.setDrawableToImageView(getActivity(), homeShirt, "https://static.shirts-cdn.example/static/design/shirts/android/" + game.getHomeAlias() + "@2x.png");
				IOUtilities.setDrawableToImageView(getActivity(), awayShirt, "https://static.shirts-cdn.example/static/design/shirts/android/" + game.getAwayAlias() + "@2x.png");

				mFixturesLayout.addView(gameView);
			}
		}
	}

	/**
	 * Fills the home and away columns of an expanded game, shows the panel, then scrolls so it
	 * comes into view. Both columns are cleared first so reopening a game does not stack a second
	 * copy of its details.
	 */
	private void populateMatchDetails(View gameView, MatchDetails details) {
		final View matchDetails = gameView.findViewById(R.id.match_details);
		ViewGroup homeDetails = (ViewGroup) gameView.findViewById(R.id.home_details);
		ViewGroup awayDetails = (ViewGroup) gameView.findViewById(R.id.away_details);

		Typeface light = EPLFormat.getRobotoLight(getActivity());
		Typeface regular = EPLFormat.getRobotoRegular(getActivity());

		homeDetails.removeAllViews();
		awayDetails.removeAllViews();

		int tinyGap = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
		int smallGap = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
		int notSoSmallGap = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));

		// Each detail item becomes a black 13sp title with 8dp top padding, followed by one
		// turquoise line per player name; the away loop below does the same for the other column.
		for (DetailItem item : details.getHome()) {
			//Header Item
			TextView header = new TextView(getActivity());
			header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			header.setTextColor(getResources().getColor(R.color.black));
			header.setTypeface(light);
			header.setText(item.getTitle());
			header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			homeDetails.addView(header);
			header.setPadding(0, notSoSmallGap, 0, 0);

			//Name Item
			for (String name : item.getPlayers()) {
				TextView nameItem = new TextView(getActivity());
				nameItem.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				nameItem.setTextColor(getResources().getColor(R.color.turquoise_blue));
				nameItem.setTypeface(regular);
				nameItem.setText(name);
				nameItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				nameItem.setPadding(0, 0, 0, 0);
				homeDetails.addView(nameItem);
			}
		}

		for (DetailItem item : details.getAway()) {
			//Header Item
			TextView header = new TextView(getActivity());
			header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			header.setTextColor(getResources().getColor(R.color.black));
			header.setTypeface(light);
			header.setText(item.getTitle());
			header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			awayDetails.addView(header);
			header.setPadding(0, notSoSmallGap, 0, 0);

			//Name Item
			for (String name : item.getPlayers()) {
				TextView nameItem = new TextView(getActivity());
				nameItem.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				nameItem.setTextColor(getResources().getColor(R.color.turquoise_blue));
				nameItem.setTypeface(regular);
				nameItem.setText(name);
				nameItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				nameItem.setPadding(0, 0, 0, 0);
				awayDetails.addView(nameItem);
			}
		}

		matchDetails.setVisibility(View.VISIBLE);
		// Posted so it runs after layout, when the panel's height and on-screen rectangle are
		// known.
		matchDetails.post(new Runnable() {
			@Override
			public void run() {
				Rect r = new Rect();
				ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scroll);
				// If less than 88dp of the panel shows, or none of it, the scroll view moves down
				// by the full panel height; at density 2.0 that threshold is 176px.
				if (matchDetails.getGlobalVisibleRect(r)) {
					if (r.height() < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, getResources().getDisplayMetrics())) {
						scrollView.scrollBy(0, matchDetails.getHeight());
					}
				} else {
					scrollView.scrollBy(0, matchDetails.getHeight());
				}
			}
		});
	}

	/**
	 * Hands a new points task to the manager; the result comes back through onTaskComplete rather
	 * than being returned here.
	 */
	@SuppressWarnings("unchecked")
	public void getTeamPoints(int id, Integer gameWeek) {
		PointsHistoryTask mTask = new PointsHistoryTask(getActivity(), id, gameWeek);
		mAsyncTaskManager.setupTask(mTask);
	}

	private void populateTeam() {
		// Nothing is drawn until points are loaded, nor while detached; the first call from
		// onViewCreated returns here unless mTeamPoints was kept from an earlier view.
		if (mTeamPoints == null || getActivity() == null) return;
		// Fixtures already held for this same week are drawn straight away, and they are still
		// refetched below so the list gets refreshed.
		if (mFixtures != null && mFixtures.getGameWeek() == mTeamPoints.getGameWeek()) {
			populateFixtures();
		}
		// The fetched fixtures replace mFixtures and are redrawn on the main thread; a failed
		// fetch leaves the previous list in place.
		new WidgetsGetFixturesTask(getActivity(), mTeamPoints.getGameWeek()) {

			@Override
			protected void onPostExecute(Exception error) {
				super.onPostExecute(error);
				if (error == null) {
					PointsHistoryScreenSlidePageFragment.this.mFixtures = getFixtures();
					PointsHistoryScreenSlidePageFragment.this.populateFixtures();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Score, average, best and week rank are inserted into localized format strings.
		mPoints.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_points), mTeamPoints.getPoints()
				.getScore()));

		mAverage.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_avg), mTeamPoints.getPoints()
				.getAverage()));

		mBest.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_best), mTeamPoints.getPoints()
				.getBest()));

		mRank.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_rank), mTeamPoints.getPoints()
				.getGwRank()));

		populatePlayers();
	}

	/**
	 * Clears all five rows before adding, so a refresh replaces the players instead of appending
	 * to them.
	 */
	private void populatePlayers() {
		if (mTeamPoints == null) return;

		mGoalkeepers.removeAllViews();
		mDefenders.removeAllViews();
		mMidfielders.removeAllViews();
		mForwards.removeAllViews();
		mBench.removeAllViews();

		for (Player player : mTeamPoints.getPlayers().getField().getGoalkeepers()) {
			PlayerFieldItemLayout view = getPlayerView(player);
			mGoalkeepers.addView(view);
		}

		for (Player player : mTeamPoints.getPlayers().getField().getDefenders()) {
			PlayerFieldItemLayout view = getPlayerView(player);
			mDefenders.addView(view);
		}

		for (Player player : mTeamPoints.getPlayers().getField().getMidfielders()) {
			PlayerFieldItemLayout view = getPlayerView(player);
			mMidfielders.addView(view);
		}

		for (Player player : mTeamPoints.getPlayers().getField().getForwards()) {
			PlayerFieldItemLayout view = getPlayerView(player);
			mForwards.addView(view);
		}

		for (Player player : mTeamPoints.getPlayers().getBench()) {
			PlayerFieldItemLayout view = getPlayerView(player);
			mBench.addView(view);
		}
	}

	/**
	 * Width 0 with weight 1 makes the players in one row share its width equally; four defenders
	 * each get a quarter. Inflating with a null parent leaves the view without layout params, so
	 * they are set here.
	 */
	private PlayerFieldItemLayout getPlayerView(Player player) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);

		PlayerFieldItemLayout view = (PlayerFieldItemLayout) getActivity().getLayoutInflater().inflate(R.layout.player_field_item, null);

		view.setLayoutParams(params);

		view.setMode(PlayerFieldItemLayout.MODE_SHOW_POINTS);
		view.setPlayer(player);
		view.setOnClickListener(onPlayerClick);

		return view;
	}

	/**
	 * Receives the task run through mAsyncTaskManager. A null result means the task finished
	 * without error, so its points are stored and drawn. A non-null result is the Exception it
	 * produced, whose translated message is shown in a dialog.
	 */
	@Override
	public void onTaskComplete(TaskBase<?, ?> task) {
		if (task == null) return;
		
		// A cancelled task only shows a toast; nothing is redrawn.
		if (task.isCancelled()) {
			Toast.makeText(getActivity(), R.string.task_cancelled, Toast.LENGTH_LONG).show();
		} else {
			Object result = null;
			try {
				result = task.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result == null) {
				if (task instanceof PointsHistoryTask) {
					mTeamPoints = ((PointsHistoryTask) task).getTeamPoints();
					populateTeam();
				}
			} else {
				Exception error = (Exception) result;

				AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(CytaLixClient.getInstance(getActivity()).translate(
						error.getMessage())).setNeutralButton(
						CytaLixClient.getInstance(getActivity()).translate(getResources().getString(R.string.ok)),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();

				dialog.show();
			}
		}
	}

	/**
	 * Reloads points directly rather than through the manager, so onTaskComplete is not called for
	 * this load. The spinner is switched off whatever the outcome, and the error dialog is shown
	 * only while the fragment is attached.
	 */
	@Override
	public void onRefresh() {
		mRefreshLayout.setRefreshing(true);
		new PointsHistoryTask(getActivity(), mTeamId, mGameWeek) {
			@Override
			protected void onPostExecute(Exception error) {
				super.onPostExecute(error);
				PointsHistoryScreenSlidePageFragment.this.mRefreshLayout.setRefreshing(false);
				if (error == null) {
					PointsHistoryScreenSlidePageFragment.this.mTeamPoints = getTeamPoints();
					PointsHistoryScreenSlidePageFragment.this.populateTeam();
				} else if (PointsHistoryScreenSlidePageFragment.this.getActivity() != null) {
					AlertDialog dialog = new AlertDialog.Builder(PointsHistoryScreenSlidePageFragment.this.getActivity()).setMessage(CytaLixClient.getInstance(PointsHistoryScreenSlidePageFragment.this.getActivity())
							.translate(error.getMessage())).setNeutralButton(
							CytaLixClient.getInstance(PointsHistoryScreenSlidePageFragment.this.getActivity()).translate(PointsHistoryScreenSlidePageFragment.this.getResources().getString(R.string.ok)),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();

					dialog.show();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
