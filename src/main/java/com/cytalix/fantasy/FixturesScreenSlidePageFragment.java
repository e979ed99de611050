/*
 * Shows one game week's fixtures in a pager page and lets the user expand a played game to see its
 * match details. onViewCreated creates the task manager and starts a fixtures fetch for mGameWeek
 * when nothing is cached. onTaskComplete stores the result in mFixtures and calls
 * populateFixtures, which rebuilds the list as a date header, then the games of that day with 1 dp
 * separators between them. Tapping a game that has a home score loads its details once, caches
 * them on the Game, and reuses them later. Fetch errors come back as the task's result and are
 * shown in a dialog.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import com.cytalix.fantasy.async.WidgetsGetFixturesTask;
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

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Task callbacks arrive through onTaskComplete because the fragment is the listener passed to its
 * AsyncTaskManager.
 */
public class FixturesScreenSlidePageFragment extends Fragment implements OnTaskCompleteListener {

    /**
     * Container that populateFixtures clears and refills; it is looked up again each time the view
     * is created.
     */
    private ViewGroup mFixturesLayout;

    /**
     * Stays on the fragment instance across view recreation, so a rebuilt view reuses it instead
     * of fetching again.
     */
    private Fixtures mFixtures;

    /**
     * Must be set through setGameWeek before the view is created, because onViewCreated passes it
     * to getTeam. A restored page keeps it through its saved state.
     */
    private int mGameWeek;

    /**
     * Recreated in every onViewCreated, so getTeam only works after the view exists.
     */
    private AsyncTaskManager mAsyncTaskManager;

    public void setGameWeek(int gameWeek) {
        mGameWeek = gameWeek;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Falls back to the value already set through setGameWeek when the bundle has no
            // "game_week" key.
            mGameWeek = savedInstanceState.getInt("game_week", mGameWeek);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("game_week", mGameWeek);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fixtures_matches_screen_slide_page, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The manager must exist before getTeam runs on the next lines, because getTeam hands its
        // task to it.
        mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);

        mFixturesLayout = (ViewGroup) getView().findViewById(R.id.fixtures);
        // Fetches only when no fixtures are held yet; a view rebuilt on the same instance skips
        // the network call.
        if (mFixtures == null) {
            getTeam(mGameWeek);
        }
        // On a first load mFixtures is still null here, so this returns early and the list is
        // drawn later from onTaskComplete.
        populateFixtures();
    }

    private synchronized void populateFixtures() {
        // Both the fetch callback and onViewCreated call this, and either can run before the other
        // data exists; returning early leaves the layout unchanged.
        if (mFixtures == null || getActivity() == null) {
            return;
        }
        // Clearing first keeps a second call from duplicating every header and game row.
        mFixturesLayout.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (GameWeek day: mFixtures.getGames()) {
            View header = inflater.inflate(R.layout.fixture_header, null);
            TextView headerText = (TextView) header.findViewById(R.id.text);
            String date = day.getDate();
            // Keeps only the second slash-separated part, trimmed: "A / B" shows "B", and "A/B/C"
            // also shows "B". A date with no slash is shown as it is.
            if (date.contains("/")) {
                date = date.split("/")[1].trim();
            }
            headerText.setText(date);
            mFixturesLayout.addView(header);
            // The flag skips the separator before the first game of each day, so lines appear only
            // between games.
            boolean first = true;
            for (final Game game: day.getGames()) {
                if (first) {
                    first = false;
                } else {
                    View separator = new View(getContext());
                    separator.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    1, getResources().getDisplayMetrics())
                            )));
                    separator.setBackgroundColor(getResources().getColor(R.color.duck_egg_blue));
                    mFixturesLayout.addView(separator);
                }
                final View gameView = inflater.inflate(R.layout.game_item, null);
                TextView home = (TextView) gameView.findViewById(R.id.home_name);
                TextView away = (TextView) gameView.findViewById(R.id.away_name);
                final ImageView homeShirt = (ImageView) gameView.findViewById(R.id.home_shirt);
                final ImageView awayShirt = (ImageView) gameView.findViewById(R.id.away_shirt);
                final TextView time = (TextView) gameView.findViewById(R.id.time);
                final View matchDetails = gameView.findViewById(R.id.match_details);
                // Only games with a home score are clickable; games with no score get no listener
                // and cannot expand.
                if (!TextUtils.isEmpty(game.getHomeScore())) {
                    gameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (matchDetails.getVisibility() == View.VISIBLE) {
                                matchDetails.setVisibility(View.GONE);
                            } else {
                                // Collapse any other expanded match details first
                                ViewGroup parent = (ViewGroup) gameView.getParent();
                                // Walks the sibling rows in the shared container; headers and
                                // separators are skipped by the LinearLayout check or by having no
                                // details view.
                                for (int i = 0; i < parent.getChildCount(); i++) {
                                    View child = parent.getChildAt(i);
                                    if (child instanceof LinearLayout) {
                                        View additionalContent = child.findViewById(R.id.match_details);
                                        if (additionalContent != null) {
                                            additionalContent.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                if (game.getMatchDetails() != null) {
                                    populateMatchDetails(gameView, game.getMatchDetails());
                                } else {
                                    // Details are fetched once per game and stored on the Game, so
                                    // later taps render from the cache without a network call.
                                    new WidgetsMatchDetailsTask(getContext(), game.getId()) {
                                        @Override
                                        protected void onPostExecute(Exception e) {
                                            super.onPostExecute(e);
                                            if (e == null) {
                                                game.setMatchDetails(getMatchDetails());
                                                // The fetch can finish after the fragment has been
                                                // detached, and rendering then would need resources
                                                // and a view that are gone; the details are still
                                                // cached for next time.
                                                if (FixturesScreenSlidePageFragment.this.isAdded()) {
                                                    populateMatchDetails(gameView, game.getMatchDetails());
                                                }
                                            }
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }

                            }
                        }
                    });
                }
                home.setText(game.getHome());
                away.setText(game.getAway());

                // The fixed locale keeps the 24-hour HH:mm digits in the same form whatever the
                // device language.
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
                if ("Postponed".equals(game.getPeriod())) {
                    time.setTextColor(getResources().getColor(R.color.faded_red));
                    time.setText(R.string.period_postponed);
                } else if ("PreMatch".equals(game.getPeriod())) {
                    time.setText(dateFormat.format(game.getMatchDate()));
                } else {
                    // Any period other than Postponed or PreMatch shows the score, e.g. home "2"
                    // and away "1" give "2:1".
                    time.setText(CytaLixClient.format("%s:%s", game.getHomeScore(), game.getAwayScore()));
                    time.setTypeface(EPLFormat.getRobotoMedium(getContext()));
                }
                // Each shirt image is loaded from a URL built from the team alias followed by
                // "@2x.png".
                IOUtilities.setDrawableToImageView(getContext(), homeShirt,
                        "https://static.shirt-host.example/static/design/shirts/android/"+game.getHomeAlias()+"@2x.png");
                IOUtilities.setDrawableToImageView(getContext(), awayShirt,
                        "https://static.shirt-host.example/static/design/shirts/android/"+game.getAwayAlias()+"@2x.png");

                mFixturesLayout.addView(gameView);
            }
        }
    }

    /**
     * Fills the expanded panel of one game row from matchDetails, then makes the panel visible and
     * scrolls it into view if needed. Each side gets one title line per DetailItem, followed by
     * one line per player.
     */
    private void populateMatchDetails(final View gameView, MatchDetails matchDetails) {
        final View matchDetailsView = gameView.findViewById(R.id.match_details);
        ViewGroup home = (ViewGroup) gameView.findViewById(R.id.home_details);
        ViewGroup away = (ViewGroup) gameView.findViewById(R.id.away_details);
        Typeface light = EPLFormat.getRobotoLight(getContext());
        Typeface regular = EPLFormat.getRobotoRegular(getContext());
        // Both columns are cleared first, so opening the same game again does not stack a second
        // copy of its details.
        home.removeAllViews();
        away.removeAllViews();
        int dp2px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        int dp4px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        // dp6px is 8 dp converted to pixels and is used as the top padding above every title.
        int dp6px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        for (DetailItem detail: matchDetails.getHome()) {
            TextView title = new TextView(getContext());
            title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            title.setTextColor(getResources().getColor(R.color.black));
            title.setTypeface(light);
            title.setText(detail.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            home.addView(title);
            title.setPadding(0, dp6px, 0, 0);
            for (String player: detail.getPlayers()) {
                TextView playerView = new TextView(getContext());
                playerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                playerView.setTextColor(getResources().getColor(R.color.turquoise_blue));
                playerView.setTypeface(regular);
                playerView.setText(player);
                playerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                playerView.setPadding(0, 0, 0, 0);
                home.addView(playerView);
            }
        }
        for (DetailItem detail: matchDetails.getAway()) {
            TextView title = new TextView(getContext());
            title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            title.setTextColor(getResources().getColor(R.color.black));
            title.setTypeface(light);
            title.setText(detail.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            away.addView(title);
            title.setPadding(0, dp6px, 0, 0);
            for (String player: detail.getPlayers()) {
                TextView playerView = new TextView(getContext());
                playerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                playerView.setTextColor(getResources().getColor(R.color.turquoise_blue));
                playerView.setTypeface(regular);
                playerView.setText(player);
                playerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                playerView.setPadding(0, 0, 0, 0);
                away.addView(playerView);
            }
        }
        matchDetailsView.setVisibility(View.VISIBLE);
        // Posting waits until the new rows have been laid out, so the visible rectangle and height
        // checked below match the expanded panel.
        matchDetailsView.post(new Runnable() {
            @Override
            public void run() {
                // Scroll down when the expanded details are hidden or barely visible
                Rect r = new Rect();
                ScrollView scroll = (ScrollView) getView().findViewById(R.id.fixturescroll);
                // When the panel is partly on screen, it scrolls only if less than 88 dp shows.
                // When the panel is fully off screen, getGlobalVisibleRect returns false and it
                // always scrolls by the panel's full height.
                if (matchDetailsView.getGlobalVisibleRect(r)) {
                    if (r.height() < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, getResources().getDisplayMetrics())) {
                        scroll.scrollBy(0, matchDetailsView.getHeight());
                    }
                } else {
                    scroll.scrollBy(0, matchDetailsView.getHeight());
                }
            }
        });
    }

    /**
     * Starts the fixtures fetch through the manager, which later reports back through
     * onTaskComplete.
     */
    public void getTeam(final Integer gameWeek) {
        WidgetsGetFixturesTask task = new WidgetsGetFixturesTask(getContext(), gameWeek);
        mAsyncTaskManager.setupTask(task);
    }

    /**
     * Handles every task this fragment starts through the manager. A null result from get() counts
     * as success, and a non-null result is the Exception to report.
     */
    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        if (task == null) {
            return;
        }
        // A cancelled task shows a toast and never reaches get().
        if (task.isCancelled()) {
            Toast.makeText(getActivity(), R.string.task_cancelled, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Object result = null;
        try {
            // If get() throws, the exception is only printed and result stays null, so the code
            // then takes the success branch.
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result == null) {
            if (task instanceof WidgetsGetFixturesTask) {
                // The fixtures are read from the task itself, because the result slot only carries
                // the error.
                mFixtures = ((WidgetsGetFixturesTask) task).getFixtures();
                populateFixtures();
            }
        } else if (getActivity() != null) {
            final Exception e = (Exception) result;
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(CytaLixClient.getInstance(getActivity()).translate(e.getMessage()))
                        .setNeutralButton(CytaLixClient.getInstance(getActivity()).translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
        }
    }

}
