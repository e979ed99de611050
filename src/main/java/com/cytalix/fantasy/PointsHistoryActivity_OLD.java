/*
 * Shows one fantasy team's points for a single gameweek: the starting players grouped by position,
 * the bench, summary figures, and that week's fixtures with match details that open when a game is
 * tapped. getTeamPoints queues a PointsHistoryTask through mAsyncTaskManager, and onTaskComplete
 * stores the result in mTeamPoints and calls populateTeam. populateTeam fills the header, shows or
 * hides the arrows and builds the player rows. It also starts a fixtures fetch whose result is
 * kept only if the displayed week has not changed in the meantime. The arrow buttons request
 * neighbouring weeks within the available range, and pull-to-refresh reloads with a null gameweek.
 * mTeamPoints and mFixtures are the shared state that every populate method reads.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Receives results of tasks queued through mAsyncTaskManager via onTaskComplete, and handles
 * pull-to-refresh via onRefresh.
 */
public class PointsHistoryActivity_OLD extends BaseActivity implements OnTaskCompleteListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Intent extra keys: the team id is read as an int in onCreate, and the team name becomes the
     * screen title.
     */
    public static final String EXTRA_TEAM_ID = "team_id";
    public static final String EXTRA_TEAM_NAME = "team_name";

    private SwipeRefreshLayout mRefreshLayout;

    AsyncTaskManager mAsyncTaskManager;

    /**
     * Read from the intent extras in onCreate and passed to every points request, including the
     * arrow buttons and refresh.
     */
    private int mTeamId;

    private TextView mDeadLine;
    private ViewGroup mGoalkeepers;
    private ViewGroup mDefenders;
    private ViewGroup mMidfielders;
    private ViewGroup mForwards;
    private ViewGroup mBench;
    /**
     * Last team points received; null until the first successful load, and its gameweek drives
     * arrow navigation and fixture matching.
     */
    private TeamPoints mTeamPoints;
    private TextView mPoints;
    private TextView mAverage;
    private TextView mBest;
    private TextView mRank;
    private View mButtonNext;
    private View mButtonPrevious;
    /**
     * Fixtures for one gameweek; populateTeam reuses them only when their week equals mTeamPoints'
     * week.
     */
    private Fixtures mFixtures;
    private ViewGroup mFixturesLayout;

    /**
     * Listeners registered with addOnOnDataLoadedListener are notified through onTeamLoaded when
     * updateTeam runs.
     */
    public interface OnDataLoadedListener {
        void onTeamLoaded();
        void onFixturesLoaded();
    }

    /**
     * Kept in registration order with duplicates allowed, so a listener added twice is notified
     * twice.
     */
    private List<OnDataLoadedListener> mOnDataLoadedListeners = new ArrayList<OnDataLoadedListener>();

    public void addOnOnDataLoadedListener(OnDataLoadedListener listener) {
        this.mOnDataLoadedListeners.add(listener);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.points_history_field_layout);

        // The activity is both context and completion listener, so every task passed to setupTask
        // reports back through onTaskComplete.
        this.mAsyncTaskManager = new AsyncTaskManager(this, this);

        this.mDeadLine = (TextView) this.findViewById(R.id.deadline);

        this.mGoalkeepers = (ViewGroup) this.findViewById(R.id.goalkeepers);
        this.mDefenders = (ViewGroup) this.findViewById(R.id.defenders);
        this.mMidfielders = (ViewGroup) this.findViewById(R.id.midfielders);
        this.mForwards = (ViewGroup) this.findViewById(R.id.forwards);
        this.mBench = (ViewGroup) this.findViewById(R.id.bench);

        this.mPoints = (TextView) this.findViewById(R.id.points);
        this.mAverage = (TextView) this.findViewById(R.id.average);
        this.mBest = (TextView) this.findViewById(R.id.best);
        this.mRank = (TextView) this.findViewById(R.id.rank);

        this.mButtonNext = this.findViewById(R.id.btn_next);
        this.mButtonPrevious = this.findViewById(R.id.btn_previous);

        this.mFixturesLayout = (ViewGroup) this.findViewById(R.id.fixtures);

        this.mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        // A swipe gesture calls onRefresh on this activity.
        this.mRefreshLayout.setOnRefreshListener(this);

        try {
            // When the intent carries no extras, getExtras() is null, the call throws, and
            // finish() is requested; onCreate still runs to the end. If the bundle exists but
            // lacks the key, getInt returns 0.
            this.mTeamId = this.getIntent().getExtras().getInt(EXTRA_TEAM_ID);
        } catch (Exception e) {
            this.finish();
        }

        try {
            // A missing name extra is ignored and the default title stays.
            this.setTitle(this.getIntent().getExtras().getString(EXTRA_TEAM_NAME));
        } catch (Exception e) {}

        this.mRefreshLayout.setColorSchemeResources(R.color.dark_sky_blue, R.color.green,
                R.color.macaroni_and_cheese, R.color.faded_red);

        this.mButtonNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Until the first points arrive, either arrow only retries the default load with a
                // null gameweek.
                if (PointsHistoryActivity_OLD.this.mTeamPoints != null) {
                    // Moves forward only while below the available maximum: with a max of 5, week
                    // 4 requests week 5 and week 5 does nothing.
                    if (PointsHistoryActivity_OLD.this.mTeamPoints.getGameWeek() < PointsHistoryActivity_OLD.this.mTeamPoints.getAvailable().getMax()) {
                        PointsHistoryActivity_OLD.this.getTeamPoints(PointsHistoryActivity_OLD.this.mTeamId, PointsHistoryActivity_OLD.this.mTeamPoints.getGameWeek() + 1);
                    }
                } else {
                    PointsHistoryActivity_OLD.this.getTeamPoints(PointsHistoryActivity_OLD.this.mTeamId, null);
                }
            }
        });

        this.mButtonPrevious.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PointsHistoryActivity_OLD.this.mTeamPoints != null) {
                    // Mirror of the next button: week 3 with a minimum of 1 requests week 2, and
                    // week 1 does nothing.
                    if (PointsHistoryActivity_OLD.this.mTeamPoints.getGameWeek() > PointsHistoryActivity_OLD.this.mTeamPoints.getAvailable().getMin()) {
                        PointsHistoryActivity_OLD.this.getTeamPoints(PointsHistoryActivity_OLD.this.mTeamId, PointsHistoryActivity_OLD.this.mTeamPoints.getGameWeek() - 1);
                    }
                } else {
                    PointsHistoryActivity_OLD.this.getTeamPoints(PointsHistoryActivity_OLD.this.mTeamId, null);
                }
            }
        });

        // The first request passes a null gameweek so the task picks the week. populateTeam
        // returns at once here because mTeamPoints is still null; the screen is really filled in
        // onTaskComplete.
        this.getTeamPoints(this.mTeamId, null);
        this.populateTeam();
    }

    /**
     * Rebuilds the fixtures list from mFixtures: a week title, then for each GameWeek a date
     * header followed by its game rows, with a divider between games. It is synchronized on the
     * activity, so two rebuilds cannot interleave.
     */
    private synchronized void populateFixtures() {
        if (this.mFixtures == null) {
            return;
        }

        // Clearing first keeps repeated calls from stacking a second copy of the list below the
        // first.
        this.mFixturesLayout.removeAllViews();
        LayoutInflater inflater = this.getLayoutInflater();
        View header = inflater.inflate(R.layout.game_week_header, null);
        TextView title = (TextView) header.findViewById(R.id.text);
        title.setText(CytaLixClient.format(this.getResources().getString(R.string.latest_points_matchweek), this.mFixtures.getGameWeek()));
        this.mFixturesLayout.addView(header);

        for (final GameWeek week : this.mFixtures.getGames()) {
            View fixtureHeader = inflater.inflate(R.layout.fixture_header, null);
            TextView fixtureHeaderTitle = (TextView) fixtureHeader.findViewById(R.id.text);

            String date = week.getDate();
            // Only the part after the first slash is kept and trimmed: "Sat / 12 Aug" shows "12
            // Aug", and "a/b/c" shows "b".
            if (date.contains("/")) {
                date = date.split("/")[1].trim();
            }

            fixtureHeaderTitle.setText(date);
            this.mFixturesLayout.addView(fixtureHeader);

            // The first game of each date gets no divider and every later game is preceded by one,
            // so n games produce n-1 dividers.
            boolean first = true;

            for (final Game game : week.getGames()) {
                if (first) {
                    first = false;
                } else {
                    LinearLayout divisor = new LinearLayout(this);
                    // The divider height is 1dp converted to pixels for the screen density: a
                    // density of 2.0 gives 2 px, and 1.5 rounds to 2 px.
                    divisor.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics()))));
                    divisor.setBackgroundColor(Color.rgb(202, 228, 244));
                    this.mFixturesLayout.addView(divisor);
                }

                final View gameView = inflater.inflate(R.layout.game_item, null);

                TextView name_home = (TextView) gameView.findViewById(R.id.home_name);
                TextView name_away = (TextView) gameView.findViewById(R.id.away_name);

                final ImageView shirt_home = (ImageView) gameView.findViewById(R.id.home_shirt);
                final ImageView shirt_away = (ImageView) gameView.findViewById(R.id.away_shirt);

                TextView time = (TextView) gameView.findViewById(R.id.time);

                final View match_details = gameView.findViewById(R.id.match_details);

                // Only games that have a home score get a tap handler; games with an empty score
                // cannot be expanded.
                if (!TextUtils.isEmpty(game.getHomeScore())) {
                    gameView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A tap on an open row closes it; otherwise every other row is closed
                            // first, so at most one details panel stays visible.
                            if (match_details.getVisibility() == View.VISIBLE) {
                                match_details.setVisibility(View.GONE);
                            } else {
                                // Hide all other match details
                                ViewGroup fixturesLayout = (ViewGroup) gameView.getParent();

                                // Checks every LinearLayout sibling in the fixtures layout and
                                // hides any match_details it contains; date headers and dividers
                                // without that id are skipped by the null check.
                                for (int i = 0; i < fixturesLayout.getChildCount(); i++) {
                                    View child = fixturesLayout.getChildAt(i);
                                    if (child instanceof LinearLayout) {
                                        View childDetails = child.findViewById(R.id.match_details);

                                        if (childDetails != null) {
                                            childDetails.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                // Showing the details view from current item
                                if (game.getMatchDetails() != null) {
                                    // Details already fetched are reused. Otherwise they are
                                    // fetched once and stored on the Game, so later taps skip the
                                    // request.
                                    PointsHistoryActivity_OLD.this.populateMatchDetails(gameView, game.getMatchDetails());
                                } else {
                                    new WidgetsMatchDetailsTask(PointsHistoryActivity_OLD.this, game.getId()) {

                                        @Override
                                        protected void onPostExecute(Exception error) {
                                            super.onPostExecute(error);
                                            // On failure nothing is shown or cached, so the next
                                            // tap fetches again.
                                            if (error == null) {
                                                game.setMatchDetails(this.getMatchDetails());
                                                PointsHistoryActivity_OLD.this.populateMatchDetails(gameView, game.getMatchDetails());
                                            }
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                    });
                }

                name_home.setText(game.getHome());
                name_away.setText(game.getAway());

                // A fixed 24-hour pattern in the US locale, so a kickoff is shown as "15:00"
                // whatever the device settings.
                DateFormat hours_format = new SimpleDateFormat("HH:mm", Locale.US);

                // The period picks the centre text: "Postponed" shows a red label, "PreMatch"
                // shows the kickoff time, and any other period shows the score as "home:away", for
                // example "2:1", in the medium font.
                if ("Postponed".equals(game.getPeriod())) {
                    time.setTextColor(this.getResources().getColor(R.color.faded_red));
                    time.setText(R.string.period_postponed);
                } else if ("PreMatch".equals(game.getPeriod())) {
                    time.setText(hours_format.format(game.getMatchDate()));
                } else {
                    time.setText(CytaLixClient.format("%s:%s", game.getHomeScore(), game.getAwayScore()));
                    time.setTypeface(EPLFormat.getRobotoMedium(this));
                }

                // Each shirt image URL is built from the team alias with a fixed prefix and
                // "@2x.png" suffix, and loaded into the ImageView by IOUtilities.
                IOUtilities.setDrawableToImageView(this, shirt_home, "https://static.shirts-host.example/static/design/shirts/android/" + game.getHomeAlias() + "@2x.png");
                IOUtilities.setDrawableToImageView(this, shirt_away, "https://static.shirts-host.example/static/design/shirts/android/" + game.getAwayAlias() + "@2x.png");

                this.mFixturesLayout.addView(gameView);
            }
        }
    }

    /**
     * Fills the home and away columns of one game row from details: each DetailItem becomes a
     * title line followed by one line per player. The panel is then made visible, and a posted
     * step scrolls it into view when needed.
     */
    private void populateMatchDetails(View gameView, MatchDetails details) {
        final View match_details = gameView.findViewById(R.id.match_details);
        ViewGroup home = (ViewGroup) gameView.findViewById(R.id.home_details);
        ViewGroup away = (ViewGroup) gameView.findViewById(R.id.away_details);

        Typeface lightfont = EPLFormat.getRobotoLight(this);
        Typeface regularfont = EPLFormat.getRobotoRegular(this);

        // -----------------------------------------------
        // Removing all views
        // -----------------------------------------------

        home.removeAllViews();
        // Both columns are emptied first, so reopening a row rebuilds its lines instead of
        // appending duplicates.
        away.removeAllViews();

        // -----------------------------------------------
        // Setting up utility for dimensions
        // -----------------------------------------------

        int bottompadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources().getDisplayMetrics()));
        int teampadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics()));
        // parentpadding (8dp) is used as top padding on each title, spacing the detail groups
        // apart.
        int parentpadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics()));

        // -----------------------------------------------
        // Setting up views for home team details
        // -----------------------------------------------

        for (DetailItem item : details.getHome()) {
            // Creating and populating the title for each detail
            TextView title = new TextView(this);
            title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            title.setTextColor(this.getResources().getColor(R.color.black));
            title.setTypeface(lightfont);
            title.setText(item.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            home.addView(title);
            // Padding set after addView still applies, because the view is laid out later.
            title.setPadding(0, parentpadding, 0, 0);

            // Creating and adding one view for each item
            for (String player : item.getPlayers()) {
                // Player lines get no padding, so they sit directly under their title in turquoise
                // text.
                TextView text = new TextView(this);
                text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                text.setTextColor(this.getResources().getColor(R.color.turquoise_blue));
                text.setTypeface(regularfont);
                text.setText(player);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                text.setPadding(0, 0, 0, 0);

                home.addView(text);
            }
        }

        // -----------------------------------------------
        // Setting up views for away team details
        // -----------------------------------------------

        for (DetailItem item : details.getAway()) {
            // Creating and populating the title for each detail
            TextView title = new TextView(this);
            // Same construction as the home loop, but the views go into the away column.
            title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            title.setTextColor(this.getResources().getColor(R.color.black));
            title.setTypeface(lightfont);
            title.setText(item.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            away.addView(title);
            title.setPadding(0, parentpadding, 0, 0);

            // Creating and adding one view for each item
            for (String player : item.getPlayers()) {
                TextView text = new TextView(this);
                text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                text.setTextColor(this.getResources().getColor(R.color.turquoise_blue));
                text.setTypeface(regularfont);
                text.setText(player);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                text.setPadding(0, 0, 0, 0);

                away.addView(text);
            }
        }


        // Shows the view
        match_details.setVisibility(View.VISIBLE);

        // -----------------------------------------------
        // Scrolling if necessary
        // -----------------------------------------------

        match_details.post(new Runnable() {

            @Override
            public void run() {
                // Posting makes this run after the now-visible panel is laid out, so getHeight and
                // the visible rect reflect the expanded size.
                Rect scrollBounds = new Rect();

                final ScrollView scrollView = (ScrollView) PointsHistoryActivity_OLD.this.findViewById(R.id.scroll);

                // If less than 88dp of the panel is on screen, or none of it, the scroll view
                // moves down by the panel's full height. At density 3, 88dp is 264 px, so a 200 px
                // visible strip causes a scroll.
                if (match_details.getGlobalVisibleRect(scrollBounds)) {
                    if (scrollBounds.height() < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, PointsHistoryActivity_OLD.this.getResources().getDisplayMetrics())) {
                        scrollView.scrollBy(0, match_details.getHeight());
                    }
                } else {
                    scrollView.scrollBy(0, match_details.getHeight());
                }
            }
        });
    }

    /**
     * Each listener is called in turn, and an exception from one is printed and does not stop the
     * others.
     */
    public void updateTeam() {
        for (OnDataLoadedListener listener : this.mOnDataLoadedListeners) {
            try {
                listener.onTeamLoaded();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null gameweek lets the task choose the week; the result arrives in onTaskComplete.
     */
    public void getTeamPoints(int team_id, Integer gameweek) {
        PointsHistoryTask task = new PointsHistoryTask(this, team_id, gameweek);

        this.mAsyncTaskManager.setupTask(task);
    }

    /**
     * Does nothing before points exist. Fixtures already held for the same week are drawn right
     * away, and a fresh fetch for that week always starts as well.
     */
    private void populateTeam() {
        if (this.mTeamPoints == null) {
            return;
        }

        if (this.mFixtures != null && this.mFixtures.getGameWeek() == this.mTeamPoints.getGameWeek()) {
            this.populateFixtures();
        }

        // The requested week is captured so a late reply can be recognised: if week 7 returns
        // after the user has moved to week 8, the reply is discarded and mFixtures keeps its old
        // value.
        final int week = this.mTeamPoints.getGameWeek();
        new WidgetsGetFixturesTask(this, this.mTeamPoints.getGameWeek()) {
            @Override
            protected void onPostExecute(Exception error) {
                super.onPostExecute(error);
                if (error == null && PointsHistoryActivity_OLD.this.mTeamPoints != null
                        && week == PointsHistoryActivity_OLD.this.mTeamPoints.getGameWeek()) {
                    PointsHistoryActivity_OLD.this.mFixtures = this.getFixtures();
                    PointsHistoryActivity_OLD.this.populateFixtures();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The header combines the gameweek from mTeamPoints with the deadline taken from mClient's
        // team status.
        this.mDeadLine.setText(CytaLixClient.format(this.getResources().getString(R.string.matchweek_n), this.mTeamPoints.getGameWeek(), this.mClient.getTeamStatus().getDeadline()));

        this.mPoints.setText(CytaLixClient.format(this.getResources().getString(R.string.latest_points_points), this.mTeamPoints.getPoints().getScore()));
        this.mAverage.setText(CytaLixClient.format(this.getResources().getString(R.string.latest_points_avg), this.mTeamPoints.getPoints().getAverage()));
        this.mBest.setText(CytaLixClient.format(this.getResources().getString(R.string.latest_points_best), this.mTeamPoints.getPoints().getBest()));
        this.mRank.setText(CytaLixClient.format(this.getResources().getString(R.string.latest_points_rank), this.mTeamPoints.getPoints().getGwRank()));

        // The arrows are shown only when their click handlers would act, using the same min and
        // max bounds.
        if (this.mTeamPoints.getGameWeek() < this.mTeamPoints.getAvailable().getMax()) {
            this.mButtonNext.setVisibility(View.VISIBLE);
        } else {
            this.mButtonNext.setVisibility(View.GONE);
        }

        if (this.mTeamPoints.getGameWeek() > this.mTeamPoints.getAvailable().getMin()) {
            this.mButtonPrevious.setVisibility(View.VISIBLE);
        } else {
            this.mButtonPrevious.setVisibility(View.GONE);
        }

        this.populatePlayers();

        // When mClient.isFbShowed() is false, showPointsAfterSignin is called on the team status
        // after each fill.
        if (!this.mClient.isFbShowed()) {
            this.mClient.getTeamStatus().showPointsAfterSignin();
        }
    }

    /**
     * Clears the five rows and adds one view per player: starters by position from the field
     * lists, then the bench.
     */
    private void populatePlayers() {
        if (this.mTeamPoints == null) {
            return;
        }

        this.mGoalkeepers.removeAllViews();
        this.mDefenders.removeAllViews();
        this.mMidfielders.removeAllViews();
        this.mForwards.removeAllViews();
        this.mBench.removeAllViews();

        for (Player player : this.mTeamPoints.getPlayers().getField().getGoalkeepers()) {
            PlayerFieldItemLayout view = this.getPlayerView(player);
            this.mGoalkeepers.addView(view);
        }

        for (Player player : this.mTeamPoints.getPlayers().getField().getDefenders()) {
            PlayerFieldItemLayout view = this.getPlayerView(player);
            this.mDefenders.addView(view);
        }

        for (Player player : this.mTeamPoints.getPlayers().getField().getMidfielders()) {
            PlayerFieldItemLayout view = this.getPlayerView(player);
            this.mMidfielders.addView(view);
        }

        for (Player player : this.mTeamPoints.getPlayers().getField().getForwards()) {
            PlayerFieldItemLayout view = this.getPlayerView(player);
            this.mForwards.addView(view);
        }

        for (Player player : this.mTeamPoints.getPlayers().getBench()) {
            PlayerFieldItemLayout view = this.getPlayerView(player);
            this.mBench.addView(view);
        }
    }

    private PlayerFieldItemLayout getPlayerView(Player player) {
        // Width 0 with weight 1 gives every player in a row an equal share, so four defenders each
        // take a quarter of the row.
        LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        PlayerFieldItemLayout view = (PlayerFieldItemLayout) this.getLayoutInflater().inflate(R.layout.player_field_item, null);
        view.setLayoutParams(playerParams);
        // Points mode, with the player's click going to the shared onPlayerClick listener.
        view.setMode(PlayerFieldItemLayout.MODE_SHOW_POINTS);
        view.setPlayer(player);
        view.setOnClickListener(this.onPlayerClick);

        return view;
    }

    /**
     * Shared by all player views: it reads the player id from the tapped PlayerFieldItemLayout and
     * opens PlayerInfoActivity with it as the "player_id" extra.
     */
    View.OnClickListener onPlayerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlayerFieldItemLayout item = (PlayerFieldItemLayout) v;

            Intent intent = new Intent(PointsHistoryActivity_OLD.this, PlayerInfoActivity.class);
            intent.putExtra("player_id", item.getPlayer().getId());
            PointsHistoryActivity_OLD.this.startActivity(intent);
        }
    };

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        // A null task is ignored; a cancelled task shows a toast instead of touching the screen.
        if (task == null) {
            return;
        }

        if (task.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
        } else {
            // The task's result is treated as an error value: null means success, and anything
            // else is cast to Exception. If get() itself throws, object stays null and the success
            // branch runs.
            Object object = null;

            try {
                object = task.get();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (object == null) {
                // Only PointsHistoryTask results are applied; any other task that succeeds is
                // ignored here.
                if (task instanceof PointsHistoryTask) {
                    this.mTeamPoints = ((PointsHistoryTask) task).getTeamPoints();
                    this.populateTeam();
                }
            } else {
                Exception error = (Exception) object;
                // The error message and the button label both go through mClient.translate before
                // being shown in a single-button dialog.
                new AlertDialog.Builder(this).setMessage(this.mClient.translate(error.getMessage()))
                        .setNeutralButton(this.mClient.translate(this.getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }
    }

    @Override
    public void onRefresh() {
        this.mRefreshLayout.setRefreshing(true);

        // Runs its own PointsHistoryTask directly rather than through mAsyncTaskManager, with a
        // null gameweek like the first load instead of the week on screen.
        new PointsHistoryTask(this, this.mTeamId, null) {
            @Override
            protected void onPostExecute(Exception error) {
                super.onPostExecute(error);

                // The spinner is stopped on both success and failure, before the result is
                // handled.
                PointsHistoryActivity_OLD.this.mRefreshLayout.setRefreshing(false);

                if (error == null) {
                    PointsHistoryActivity_OLD.this.mTeamPoints = this.getTeamPoints();
                    PointsHistoryActivity_OLD.this.populateTeam();
                } else {
                    new AlertDialog.Builder(PointsHistoryActivity_OLD.this).setMessage(PointsHistoryActivity_OLD.this.mClient.translate(error.getMessage()))
                            .setNeutralButton(PointsHistoryActivity_OLD.this.mClient.translate(PointsHistoryActivity_OLD.this.getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
