/*
 * Shows one game week of a fantasy team: the players laid out by position with a bench, four
 * summary figures (score, average, best and rank), and that week's fixture list, where finished
 * games expand to show match details. onViewCreated binds the views and calls refresh, which runs
 * a PointsTask for mGameWeek; its result goes into mTeamPoints, and populateTeam fills the
 * summary, calls populatePlayers and starts a WidgetsGetFixturesTask whose result in mFixtures
 * drives populateFixtures. mGameWeek must be set through setGameWeek before the view is created,
 * and it is kept in the saved state bundle across recreation. A swipe to refresh repeats the same
 * load, while getTeamPoints takes a second path through AsyncTaskManager that ends in
 * onTaskComplete.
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

import com.cytalix.fantasy.async.PointsTask;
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
 * Acts as the completion listener for tasks run by its AsyncTaskManager and as the swipe listener
 * for its SwipeRefreshLayout, so both onTaskComplete and onRefresh are called on this instance.
 */
public class LatestPointsScreenSlidePageFragment extends Fragment implements OnTaskCompleteListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created in onViewCreated with this fragment as its listener; only getTeamPoints hands it
     * work, and that work ends in onTaskComplete.
     */
    private AsyncTaskManager mAsyncTaskManager;

    private ViewGroup mGoalkeepers;
    private ViewGroup mDefenders;
    private ViewGroup mMidfielders;
    private ViewGroup mForwards;
    private ViewGroup mBench;
    private SwipeRefreshLayout mRefreshLayout;

    private TextView mPoints;
    private TextView mAverage;
    private TextView mBest;
    private TextView mRank;
    /**
     * The game week that refresh requests; it stays 0 unless setGameWeek is called or a saved
     * bundle restores it.
     */
    private int mGameWeek;

    private ViewGroup mFixturesLayout;

    /**
     * The latest fixtures result, kept so populateTeam can redraw it at once when it matches the
     * points' week.
     */
    private Fixtures mFixtures;

    /**
     * The latest points result; populateTeam and populatePlayers do nothing while it is null.
     */
    private TeamPoints mTeamPoints;

    public LatestPointsScreenSlidePageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Passing the current value as the default keeps any week set by setGameWeek when the
            // bundle has no "game_week" key.
            mGameWeek = savedInstanceState.getInt("game_week", mGameWeek);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads, so a recreated fragment loads the same
        // week.
        outState.putInt("game_week", mGameWeek);
    }

    /**
     * Only stored; the value is read when refresh runs, so it must be set before the view is
     * created or before the next swipe refresh.
     */
    public void setGameWeek(int gameWeek) {
        this.mGameWeek = gameWeek;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.latest_points_field_layout_screen_slide_page, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must exist before getTeamPoints is called, because that method passes its task straight
        // to this manager.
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
        // These four colors cycle in the refresh spinner.
        mRefreshLayout.setColorSchemeResources(R.color.dark_sky_blue, R.color.green,
                R.color.macaroni_and_cheese, R.color.faded_red);

        // Starts the points load at once; the spinner and the team views fill in when the task
        // completes.
        if (getActivity() != null) {
            refresh();
        }

        // Returns at once on a first load because mTeamPoints is still null; when the view is
        // recreated and the field still holds data, it redraws that cached data while refresh
        // fetches fresh data.
        populateTeam();
    }

    /**
     * Rebuilds the whole fixtures list from mFixtures on every call: a week header, then for each
     * date group a date header followed by its games, with a thin line between games. It is called
     * from populateTeam and from the fixtures task callback.
     */
    private synchronized void populateFixtures() {
        if (null == mFixtures || getActivity() == null) {
            return;
        }
        mFixturesLayout.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View header = inflater.inflate(R.layout.game_week_header, null);
        TextView textView = (TextView) header.findViewById(R.id.text);
        textView.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_matchweek), Integer.valueOf(mFixtures.getGameWeek())));
        mFixturesLayout.addView(header);
        for (GameWeek gameWeek : mFixtures.getGames()) {
            View fixtureHeader = inflater.inflate(R.layout.fixture_header, null);
            TextView fixtureHeaderText = (TextView) fixtureHeader.findViewById(R.id.text);
            String fixtureHeaderDate = gameWeek.getDate();
            // A date that contains a slash keeps only the trimmed text after the first slash; for
            // example "A / B" shows as "B", and any text after a second slash is dropped.
            if (fixtureHeaderDate.contains("/")) {
                fixtureHeaderDate = fixtureHeaderDate.split("/")[1].trim();
            }
            fixtureHeaderText.setText(fixtureHeaderDate);
            mFixturesLayout.addView(fixtureHeader);
            // The flag skips the line before the first game of each date group, so a group of
            // three games gets two lines.
            boolean avoidSeparator = true;
            for (final Game game : gameWeek.getGames()) {
                if (avoidSeparator) {
                    avoidSeparator = false;
                } else {
                    LinearLayout line = new LinearLayout(getActivity());
                    // The line is 1dp tall, turned into pixels for the current screen density.
                    line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()))));
                    line.setBackgroundColor(Color.rgb(202, 228, 244));
                    mFixturesLayout.addView(line);
                }
                final View gameView = inflater.inflate(R.layout.game_item, null);
                final TextView homeTeam = (TextView) gameView.findViewById(R.id.home_name);
                final TextView awayTeam = (TextView) gameView.findViewById(R.id.away_name);
                final ImageView homeShirt = (ImageView) gameView.findViewById(R.id.home_shirt);
                final ImageView awayShirt = (ImageView) gameView.findViewById(R.id.away_shirt);
                final TextView time = (TextView) gameView.findViewById(R.id.time);
                final View matchDetails = gameView.findViewById(R.id.match_details);
                // Only games with a non-empty home score get a click handler; other games have no
                // details to show and cannot be tapped.
                if (!TextUtils.isEmpty(game.getHomeScore())) {
                    gameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A second tap on an open game closes its details.
                            if (matchDetails.getVisibility() == View.VISIBLE) {
                                matchDetails.setVisibility(View.GONE);
                            } else {
                                // Before opening, closes every open details panel among the list's
                                // children; only LinearLayout children are checked, and children
                                // without a match_details view, such as the lines, are skipped.
                                ViewGroup content_data = (ViewGroup) gameView.getParent();
                                for (int i = 0; i < content_data.getChildCount(); i++) {
                                    View view = content_data.getChildAt(i);
                                    if (view instanceof LinearLayout) {
                                        View matchDetails = view.findViewById(R.id.match_details);
                                        if (matchDetails != null) {
                                            matchDetails.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                // Details are fetched once per Game and cached on it with
                                // setMatchDetails, so later taps draw from the cache without a
                                // network call.
                                if (null == game.getMatchDetails()) {
                                    new WidgetsMatchDetailsTask(getActivity(), game.getId()) {
                                        @Override
                                        protected void onPostExecute(Exception result) {
                                            super.onPostExecute(result);
                                            if (result == null) {
                                                MatchDetails matchDetails = getMatchDetails();
                                                game.setMatchDetails(matchDetails);
                                                // The task can finish after the fragment is
                                                // detached; the result is still cached on the game,
                                                // but views are built only while the fragment is
                                                // added.
                                                if (LatestPointsScreenSlidePageFragment.this.isAdded()) {
                                                    populateMatchDetails(gameView, game.getMatchDetails());
                                                }
                                            }
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    populateMatchDetails(gameView, game.getMatchDetails());
                                }
                            }
                        }
                    });
                }
                homeTeam.setText(game.getHome());
                awayTeam.setText(game.getAway());
                // Hours and minutes in 24-hour form, with a fixed US locale so the digits do not
                // change with the device locale.
                DateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
                // "Postponed" shows a red label and "PreMatch" shows the kickoff time; any other
                // period shows the score, so a home score of "2" and an away score of "1" show as
                // "2:1".
                if ("Postponed".equals(game.getPeriod())) {
                    time.setTextColor(getResources().getColor(R.color.faded_red));
                    time.setText(R.string.period_postponed);
                } else if ("PreMatch".equals(game.getPeriod())) {
                    time.setText(format.format(game.getMatchDate()));
                } else {
                    time.setText(CytaLixClient.format("%s:%s", game.getHomeScore(), game.getAwayScore()));
                    time.setTypeface(EPLFormat.getRobotoMedium(getActivity()));
                }
                // Each shirt image is loaded from a remote path built from the team alias.
                IOUtilities.setDrawableToImageView(getActivity(), homeShirt, "https://static.shirts-host.example/static/design/shirts/android/" + game.getHomeAlias() + "@2x.png");
                IOUtilities.setDrawableToImageView(getActivity(), awayShirt, "https://static.shirts-host.example/static/design/shirts/android/" + game.getAwayAlias() + "@2x.png");
                mFixturesLayout.addView(gameView);
            }
        }
    }

    /**
     * Fills the home and away columns of one game's details panel: each DetailItem adds a title
     * line in a light black font with 8dp of top padding, followed by one regular turquoise line
     * for each player. It then opens the panel and scrolls it into view.
     */
    private void populateMatchDetails(final View view, MatchDetails matchDetailsItem) {
        final View matchDetails = view.findViewById(R.id.match_details);
        ViewGroup homeDetails = (ViewGroup) view.findViewById(R.id.home_details);
        ViewGroup awayDetails = (ViewGroup) view.findViewById(R.id.away_details);
        Typeface light = EPLFormat.getRobotoLight(getActivity());
        Typeface regular = EPLFormat.getRobotoRegular(getActivity());
        // Both columns are cleared first, so reopening a game does not add its lines twice.
        homeDetails.removeAllViews();
        awayDetails.removeAllViews();
        int smallMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        int largeMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        // Space above each title, which separates one detail group from the one above it.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        for (DetailItem item : matchDetailsItem.getHome()) {
            TextView textView = new TextView(getActivity());
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setTextColor(getResources().getColor(R.color.black));
            textView.setTypeface(light);
            textView.setText(item.getTitle());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            homeDetails.addView(textView);
            textView.setPadding(0, padding, 0, 0);
            for (String player : item.getPlayers()) {
                textView = new TextView(getActivity());
                textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setTextColor(getResources().getColor(R.color.turquoise_blue));
                textView.setTypeface(regular);
                textView.setText(player);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                textView.setPadding(0, 0, 0, 0);
                homeDetails.addView(textView);
            }
        }
        for (DetailItem item : matchDetailsItem.getAway()) {
            TextView textView = new TextView(getActivity());
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setTextColor(getResources().getColor(R.color.black));
            textView.setTypeface(light);
            textView.setText(item.getTitle());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            awayDetails.addView(textView);
            textView.setPadding(0, padding, 0, 0);
            for (String player : item.getPlayers()) {
                textView = new TextView(getActivity());
                textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setTextColor(getResources().getColor(R.color.turquoise_blue));
                textView.setTypeface(regular);
                textView.setText(player);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                textView.setPadding(0, 0, 0, 0);
                awayDetails.addView(textView);
            }
        }
        // The panel is made visible before the post, so the next layout pass measures it and the
        // posted code can read its real height.
        matchDetails.setVisibility(View.VISIBLE);
        // Posted so that it runs after layout, when the panel's height and screen position are
        // known.
        matchDetails.post(new Runnable() {
            @Override
            public void run() {
                Rect mRectangle = new Rect();
                // The scroll view is looked up by id in the fragment's root view when the code
                // runs.
                final ScrollView mScrollView = (ScrollView) getView().findViewById(R.id.scroll);
                // getGlobalVisibleRect returns false when no part of the panel is on screen, and
                // then the list scrolls down by the panel's full height.
                if (matchDetails.getGlobalVisibleRect(mRectangle)) {
                    float maxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, getResources().getDisplayMetrics());
                    // If less than 88dp of the panel shows, for example only 40dp at the bottom
                    // edge, the list scrolls down by the panel's height to bring it into view.
                    if (mRectangle.height() < maxHeight) {
                        mScrollView.scrollBy(0, matchDetails.getHeight());
                    }
                } else {
                    mScrollView.scrollBy(0, matchDetails.getHeight());
                }
            }
        });

    }

    /**
     * Loads points for the given week through the task manager instead of refresh; the result
     * arrives in onTaskComplete and does not touch the refresh spinner.
     */
    public void getTeamPoints(Integer gameweek) {
        PointsTask task = new PointsTask(getActivity(), gameweek);
        mAsyncTaskManager.setupTask(task, false);
    }

    /**
     * Draws everything that depends on mTeamPoints: any cached fixtures for the same week, a new
     * fixtures fetch, the four summary figures and the players.
     */
    private void populateTeam() {
        if (getActivity() == null) {
            return;
        }
        if (mTeamPoints == null) {
            return;
        }
        // Cached fixtures are drawn at once only when their week matches the points' week, so an
        // older week's list is not shown while the new one loads.
        if (mFixtures != null && mFixtures.getGameWeek() == mTeamPoints.getGameWeek()) {
            populateFixtures();
        }
        if (getActivity() != null) {
            // The fixtures are fetched again on every call, even when cached ones were just drawn,
            // and the list is redrawn when the fetch succeeds.
            new WidgetsGetFixturesTask(getActivity(), mTeamPoints.getGameWeek()) {
                @Override
                protected void onPostExecute(Exception result) {
                    super.onPostExecute(result);
                    if (result == null) {
                        mFixtures = getFixtures();
                        populateFixtures();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Each summary string resource is a format pattern filled with one integer from the points
        // data.
        mPoints.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_points), Integer.valueOf(mTeamPoints.getPoints().getScore())));
        mAverage.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_avg), Integer.valueOf(mTeamPoints.getPoints().getAverage())));
        mBest.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_best), Integer.valueOf(mTeamPoints.getPoints().getBest())));
        mRank.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_rank), Integer.valueOf(mTeamPoints.getPoints().getGwRank())));
        populatePlayers();
    }

    /**
     * Clears the four position rows and the bench, then adds one view per player; field players
     * come from getField by position and bench players from getBench.
     */
    private void populatePlayers() {
        if (null == mTeamPoints) {
            return;
        }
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

    private PlayerFieldItemLayout getPlayerView(Player player) {
        // Width 0 with weight 1 makes players in one row share the width equally; four defenders
        // each take a quarter.
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        PlayerFieldItemLayout layout = (PlayerFieldItemLayout) getActivity().getLayoutInflater().inflate(R.layout.player_field_item, null);
        layout.setLayoutParams(lllp);
        // Sets the item to show points, since this screen shows the week's scores.
        layout.setMode(PlayerFieldItemLayout.MODE_SHOW_POINTS);
        layout.setPlayer(player);
        layout.setOnClickListener(onPlayerClick);
        return layout;
    }

    /**
     * One listener shared by every player view; it opens PlayerInfoActivity with the player's id
     * in the "player_id" extra.
     */
    View.OnClickListener onPlayerClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast holds because getPlayerView is the only place this listener is attached,
            // and it attaches it to PlayerFieldItemLayout views only.
            PlayerFieldItemLayout layout = (PlayerFieldItemLayout) view;
            Intent intent = new Intent(getActivity(), PlayerInfoActivity.class);
            intent.putExtra("player_id", layout.getPlayer().getId());
            startActivity(intent);
        }
    };

    /**
     * Handles tasks started through mAsyncTaskManager: a cancelled task shows a toast, a failed
     * task shows a dialog, and a successful PointsTask stores and draws its result just as refresh
     * does.
     */
    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        if (null == task) {
            return;
        }
        if (task.isCancelled()) {
            Toast.makeText(getActivity(), R.string.task_cancelled, Toast.LENGTH_LONG).show();
        } else {
            Exception exception = null;
            try {
                // The task's result is the Exception it ended with, and null means success.
                exception = (Exception) task.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (exception == null) {
                // Only PointsTask results are handled here; a successful task of any other type is
                // ignored.
                if (task instanceof PointsTask) {
                    PointsTask pointsTask = (PointsTask) task;
                    mTeamPoints = pointsTask.getTeamPoints();
                    populateTeam();
                    // The popup is shown through the host activity cast to GameActivity; if the
                    // cast or showPopup throws, the exception is swallowed and the screen stays as
                    // drawn.
                    if (null != pointsTask.getTeamPoints().getPopup()) {
                        try {
                            ((GameActivity) getActivity()).showPopup(pointsTask.getTeamPoints().getPopup());
                        } catch (Exception ignored) {
                            // the popup is optional
                        }
                    }
                }
            } else {
                // The error text and the button label both pass through the client's translate
                // before they are shown.
                new AlertDialog.Builder(getActivity())
                        .setMessage(CytaLixClient.getInstance(getActivity()).translate(exception.getMessage()))
                        .setNeutralButton(CytaLixClient.getInstance(getActivity()).translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }
    }

    /**
     * Loads points for mGameWeek directly, not through the task manager, and shows the spinner
     * while the task runs.
     */
    private void refresh() {
        // Posting defers the change until the refresh layout is attached, which is needed when
        // refresh runs from onViewCreated.
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(true);
            }
        });

        // The week is read now, so a setGameWeek call made later only affects the next refresh.
        new PointsTask(getActivity(), mGameWeek) {
            @Override
            protected void onPostExecute(Exception result) {
                super.onPostExecute(result);
                // The spinner is stopped for both success and failure.
                mRefreshLayout.setRefreshing(false);
                if (result == null) {
                    mTeamPoints = getTeamPoints();
                    populateTeam();
                    if (null != getTeamPoints().getPopup()) {
                        try {
                            ((GameActivity) getActivity()).showPopup(getTeamPoints().getPopup());
                        } catch (Exception ignored) {
                            // the popup is optional
                        }
                    }
                } else if (getActivity() != null) {
                    // The dialog is built only while an activity is attached, since the task may
                    // finish after the fragment has left it.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(CytaLixClient.getInstance(getActivity()).translate(result.getMessage()))
                            .setNeutralButton(CytaLixClient.getInstance(getActivity()).translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called by the SwipeRefreshLayout on a pull gesture; it reloads the same week through
     * refresh.
     */
    @Override
    public void onRefresh() {
        refresh();
    }
}
