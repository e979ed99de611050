/*
 * Runs the screen where a user fills a pitch of player slots and browses the current game week's
 * fixtures. onCreate builds one slot per allowed position from the register config and wires the
 * reset, auto-pick and continue buttons. populatePlayers then copies the shared team model held by
 * the client into those slots, and updateTeamInfo refreshes the budget line and the continue
 * button. Tapping an empty slot opens a picker activity for a result, and on return the slots are
 * re-read from the shared team. Fixtures come from the client cache or a background fetch, and a
 * game with a score can expand to show its match details.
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

public class PickTeamActivity extends BaseActivity implements OnTaskCompleteListener {

    CytaLixClient mClient;
    AsyncTaskManager mAsyncTaskManager;
    /**
     * Request code for the player picker. onActivityResult matches only on this value and ignores
     * the result code.
     */
    private static final int REQUEST_CODE_PICK_PLAYERS = 100;
    private ViewGroup mGoalkeepers;
    private ViewGroup mDefenders;
    private ViewGroup mMidfielders;
    private ViewGroup mForwards;
    private View mTeamInfoLayout;
    private View mButtonTeamComplete;
    private View mAutoPick;
    private View mReset;
    private ViewGroup mFixturesLayout;

    /**
     * Refreshes the slots whether the picker finished or was cancelled, because the team is
     * re-read from the shared model and not from the returned Intent.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PICK_PLAYERS: {
                populatePlayers();
                break;
            }
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics errors are swallowed so that a failed event never stops the screen from
        // opening; the same pattern guards every analyticsEvent call below.
        try {

        Bundle analytic_bundle = new Bundle();
        ((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "newTeam", analytic_bundle, "UX");

        } catch(Exception e) {

        }
        mClient = CytaLixClient.getInstance(getBaseContext());
        // Initialises the team before populatePlayers and updateTeamInfo read its arrays, count
        // and price.
        mClient.getTeam().init(getBaseContext());
        // Tasks given to this manager report back through onTaskComplete on this activity.
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.pick_team_layout_9);
        mGoalkeepers = findViewById(R.id.goalkeepers);
        mDefenders = findViewById(R.id.defenders);
        mMidfielders = findViewById(R.id.midfielders);
        mForwards = findViewById(R.id.forwards);
        mFixturesLayout = findViewById(R.id.fixtures);
        mAutoPick = findViewById(R.id.btn_autopick);
        mButtonTeamComplete = findViewById(R.id.btn_team_complete);
        mButtonTeamComplete.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                Intent intent = new Intent(PickTeamActivity.this, SignupActivitySocialMedia.class);
                startActivity(intent);
                try {

                Bundle analytic_bundle = new Bundle();
                ((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "newTeam_toSteps", analytic_bundle, "UX");

                } catch(Exception e) {

                }

            }
        });
        mTeamInfoLayout = findViewById(R.id.team_info_layout);
        mReset = findViewById(R.id.btn_reset);
        ((TextView) findViewById(R.id.pick_info)).setText(CytaLixClient.format(Locale.US, getResources().getString(R.string.pick_team_max_limit), mClient.getConfiguration().getRegisterConfig().getMaxFromOneTeam()));
        // Reset empties the shared team, then redraws every slot and the budget line from the now
        // empty model.
        mReset.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                mClient.getTeam().reset();
                populatePlayers();
            }
        });
        mAutoPick.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                // The random-team task is given the ids already in the team, and its result is
                // merged in onTaskComplete.
                RegisterGetRandomTeamTask task = new RegisterGetRandomTeamTask(PickTeamActivity.this, mClient.getTeam().getIds());
                try {

                Bundle analytic_bundle = new Bundle();
                ((CytaLixApplication) getApplicationContext()).analyticsEvent(mFirebaseAnalytics, "newTeam_autoPick", analytic_bundle, "UX");

                } catch(Exception e) {

                }
                // The manager runs the task; nothing is applied here, and the result is handled in
                // onTaskComplete.
                mAsyncTaskManager.setupTask(task);
            }
        });
        LayoutInflater inflater = getLayoutInflater();
        // Zero width with weight 1 makes every slot in a row share its width equally, so four
        // defender slots each get a quarter of the row. The same params object is reused for all
        // slots.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // The slot count per position comes from maxPositions. populatePlayers maps array index i
        // to child i, so child order must match the team arrays.
        for (int i = 0; i < mClient.getConfiguration().getRegisterConfig().getMaxPositions().getGoalkeeper(); i++) {
            // Inflated without a parent, so the layout params are set explicitly on the next line.
            PlayerFieldItemLayout layout = (PlayerFieldItemLayout) inflater.inflate(R.layout.player_field_item, null);
            layout.setLayoutParams(lp);
            layout.setOnClickListener(onGoalkeeperClick);
            mGoalkeepers.addView(layout);
        }
        for (int i = 0; i < mClient.getConfiguration().getRegisterConfig().getMaxPositions().getDefender(); i++) {
            View view = inflater.inflate(R.layout.player_field_item, null);
            view.setLayoutParams(lp);
            view.setOnClickListener(onDefenderClick);
            mDefenders.addView(view);
        }
        for (int i = 0; i < mClient.getConfiguration().getRegisterConfig().getMaxPositions().getMidfielder(); i++) {
            View view = inflater.inflate(R.layout.player_field_item, null);
            view.setLayoutParams(lp);
            view.setOnClickListener(onMidFielderClick);
            mMidfielders.addView(view);
        }
        for (int i = 0; i < mClient.getConfiguration().getRegisterConfig().getMaxPositions().getForward(); i++) {
            View view = inflater.inflate(R.layout.player_field_item, null);
            view.setLayoutParams(lp);
            view.setOnClickListener(onForwardClick);
            mForwards.addView(view);
        }
        // Runs only after all four rows hold their slots, because populatePlayers indexes into
        // those children.
        populatePlayers();

        // Cached fixtures are reused. Otherwise they are fetched once and cached in the client, so
        // later visits skip the network.
        if(mClient.getFixtures() != null) {
            populateFixtures(mClient.getFixtures());
        } else {
            WidgetsGetFixturesTask getWidgetData = new WidgetsGetFixturesTask(this, null) {

                // On failure nothing is drawn and nothing is cached, so the next creation of this
                // screen tries again.
                @Override protected void onPostExecute(final Exception exception) {
                    if (exception == null) {
                        populateFixtures(getFixtures());
                        mClient.setFixtures(getFixtures());
                    }
                }
            };

            getWidgetData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Fetches the player filter in the background only when the client has none; its result is
        // not read on this screen.
        if(mClient.getPlayerFilter() == null) {
            WidgetsGetPlayerFilterTask task =  new WidgetsGetPlayerFilterTask(this, true);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        showHelp();
    }

    /**
     * Handles every goalkeeper slot. An empty slot opens the picker filtered to goalkeepers; a
     * filled slot removes that player from the team and clears the slot without opening anything.
     */
    private View.OnClickListener onGoalkeeperClick = new View.OnClickListener() {

        @Override public void onClick(View v) {
            PlayerFieldItemLayout layout = (PlayerFieldItemLayout) v;
            if (layout.getPlayer() == null) {
                Intent intent = new Intent(PickTeamActivity.this, PickPlayerActivity.class);
                intent.putExtra("filter", "Goalkeeper");
                // The slot's position within its row tells the picker which array index it is
                // filling.
                intent.putExtra("player_index", mGoalkeepers.indexOfChild(layout));
                startActivityForResult(intent, REQUEST_CODE_PICK_PLAYERS);
            } else {
                mClient.getTeam().removeGoalkeeper(layout.getPlayer());
                layout.setPlayer(null);
                // Only the info line is refreshed here; the other slots are unchanged, so a full
                // populatePlayers is not needed.
                updateTeamInfo();
            }
        }
    };
    /**
     * Same flow as the goalkeeper listener, applied to the defenders row and the Defender filter.
     */
    private View.OnClickListener onDefenderClick = new View.OnClickListener() {

        @Override public void onClick(View v) {
            PlayerFieldItemLayout layout = (PlayerFieldItemLayout) v;
            if (layout.getPlayer() == null) {
                Intent intent = new Intent(PickTeamActivity.this, PickPlayerActivity.class);
                intent.putExtra("filter", "Defender");
                intent.putExtra("player_index", mDefenders.indexOfChild(layout));
                startActivityForResult(intent, REQUEST_CODE_PICK_PLAYERS);
            } else {
                mClient.getTeam().removeDefender(layout.getPlayer());
                layout.setPlayer(null);
                updateTeamInfo();
            }
        }
    };
    /**
     * Same flow as the goalkeeper listener, applied to the midfielders row and the Midfielder
     * filter.
     */
    private View.OnClickListener onMidFielderClick = new View.OnClickListener() {

        @Override public void onClick(View v) {
            PlayerFieldItemLayout layout = (PlayerFieldItemLayout) v;
            if (layout.getPlayer() == null) {
                Intent intent = new Intent(PickTeamActivity.this, PickPlayerActivity.class);
                intent.putExtra("filter", "Midfielder");
                intent.putExtra("player_index", mMidfielders.indexOfChild(layout));
                startActivityForResult(intent, REQUEST_CODE_PICK_PLAYERS);
            } else {
                mClient.getTeam().removeMidfielder(layout.getPlayer());
                layout.setPlayer(null);
                updateTeamInfo();
            }
        }
    };
    /**
     * Same flow as the goalkeeper listener, applied to the forwards row and the Forward filter.
     */
    private View.OnClickListener onForwardClick = new View.OnClickListener() {

        @Override public void onClick(View v) {
            PlayerFieldItemLayout layout = (PlayerFieldItemLayout) v;
            if (layout.getPlayer() == null) {
                Intent intent = new Intent(PickTeamActivity.this, PickPlayerActivity.class);
                intent.putExtra("filter", "Forward");
                intent.putExtra("player_index", mForwards.indexOfChild(layout));
                startActivityForResult(intent, REQUEST_CODE_PICK_PLAYERS);
            } else {
                mClient.getTeam().removeForward(layout.getPlayer());
                layout.setPlayer(null);
                updateTeamInfo();
            }
        }
    };

    /**
     * Copies each position array into the slot with the same index; a null entry clears that slot.
     * Each array must be no longer than its row's child count, because getChildAt returns null
     * past the last child.
     */
    private void populatePlayers() {
        for (int i = 0; i < mClient.getTeam().getGoalkeepersArr().length; i++) {
            PlayerFieldItemLayout item = (PlayerFieldItemLayout) mGoalkeepers.getChildAt(i);
            item.setPlayer(mClient.getTeam().getGoalkeepersArr()[i]);
        }
        for (int i = 0; i < mClient.getTeam().getDefendersArr().length; i++) {
            PlayerFieldItemLayout item = (PlayerFieldItemLayout) mDefenders.getChildAt(i);
            item.setPlayer(mClient.getTeam().getDefendersArr()[i]);
        }
        for (int i = 0; i < mClient.getTeam().getMidfieldersArr().length; i++) {
            PlayerFieldItemLayout item = (PlayerFieldItemLayout) mMidfielders.getChildAt(i);
            item.setPlayer(mClient.getTeam().getMidfieldersArr()[i]);
        }
        for (int i = 0; i < mClient.getTeam().getForwardsArr().length; i++) {
            PlayerFieldItemLayout item = (PlayerFieldItemLayout) mForwards.getChildAt(i);
            item.setPlayer(mClient.getTeam().getForwardsArr()[i]);
        }
        // Budget, count and the continue button always follow a full redraw.
        updateTeamInfo();
    }

    /**
     * Rebuilds the fixtures list: a game-week header, then for each date a date header followed by
     * its games with thin separators between them. A null argument leaves the current list
     * untouched.
     */
    private void populateFixtures(Fixtures fixtures) {
        if(fixtures==null) {
            return;
        }
        // Clearing first keeps a second call from appending a duplicate list.
        mFixturesLayout.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();

        View header = inflater.inflate(R.layout.game_week_header, null);
        ((TextView) header.findViewById(R.id.text)).setText(CytaLixClient.format(getResources().getString(R.string.latest_points_matchweek), fixtures.getGameWeek()));
        mFixturesLayout.addView(header);
        for (final GameWeek game_week : fixtures.getGames()) {
            View date_header = inflater.inflate(R.layout.fixture_header, null);
            TextView date_text_view = date_header.findViewById(R.id.text);
            String data = game_week.getDate();

            // When the date text holds a slash, only the trimmed part after the first slash is
            // shown, so "A / B" becomes "B".
            if (data.contains("/")) {
                String[] data_arr = data.split("/");
                data = data_arr[1].trim();
            }
            date_text_view.setText(data);
            mFixturesLayout.addView(date_header);

            // Separators go only between games, never before the first game under a date header.
            boolean first = true;
            for (final Game game : game_week.getGames()) {
                if(first) {
                    first = false;
                } else {
                    // thin separator line between games
                    LinearLayout view = new LinearLayout(this);
                    // One dp converted to pixels and rounded, so the line keeps the same physical
                    // thickness at any screen density.
                    view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()))));
                    view.setBackgroundColor(Color.rgb(202,228,244));
                    mFixturesLayout.addView(view);
                }
                final View game_view = inflater.inflate(R.layout.game_item, null);
                TextView home_name = game_view.findViewById(R.id.home_name);
                TextView away_name = game_view.findViewById(R.id.away_name);
                ImageView home_shirt = game_view.findViewById(R.id.home_shirt);
                ImageView away_shirt = game_view.findViewById(R.id.away_shirt);
                TextView time = game_view.findViewById(R.id.time);
                final View match_details = game_view.findViewById(R.id.match_details);
                // Only games that have a home score can be tapped to expand; pre-match games get
                // no listener.
                if(!TextUtils.isEmpty(game.getHomeScore())) {
                    game_view.setOnClickListener(new View.OnClickListener() {

                        @Override public void onClick(View v) {
                            // A second tap on an open game collapses its details.
                            if(match_details.getVisibility()==View.VISIBLE) {
                                match_details.setVisibility(View.GONE);
                            } else {
                                // This local shadows the field and is the list that holds this
                                // game view. The loop hides the details panel in each LinearLayout
                                // child, so opening one game closes any other that is open.
                                ViewGroup mFixturesLayout = (ViewGroup) game_view.getParent();
                                for(int i=0; i<mFixturesLayout.getChildCount(); i++) {
                                    View view = mFixturesLayout.getChildAt(i);
                                    if(view instanceof LinearLayout) {
                                        View details = view.findViewById(R.id.match_details);
                                        if(details!= null) {
                                            details.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                // Details are stored on the Game after the first fetch, so
                                // reopening the same game does not fetch again.
                                if(game.getMatchDetails()!=null) {
                                    populateMatchDetails(game_view, game.getMatchDetails());
                                } else {
                                    new WidgetsMatchDetailsTask(PickTeamActivity.this, game.getId()) {

                                        // On failure the panel stays hidden and nothing is stored,
                                        // so the next tap fetches again.
                                        @Override protected void onPostExecute(final Exception exception) {
                                            super.onPostExecute(exception);
                                            if (exception == null) {
                                                game.setMatchDetails(getMatchDetails());
                                                populateMatchDetails(game_view, game.getMatchDetails());
                                            }
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                    });
                }
                home_name.setText(game.getHome());
                away_name.setText(game.getAway());
                // Kick-off time is shown as 24-hour hours and minutes, formatted with the US
                // locale.
                DateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
                // The period picks the label: Postponed shows a red postponed text, PreMatch shows
                // the kick-off time, and any other period shows the score, such as 2:1, in a
                // medium typeface.
                if("Postponed".equals(game.getPeriod())) {
                    time.setTextColor(getResources().getColor(R.color.faded_red));
                    time.setText(R.string.period_postponed);
                } else if("PreMatch".equals(game.getPeriod())) {
                    time.setText(format.format(game.getMatchDate()));
                } else {
                    time.setText(CytaLixClient.format("%s:%s", game.getHomeScore(), game.getAwayScore()));
                    time.setTypeface(EPLFormat.getRobotoMedium(this));
                }
                // Each shirt image URL is built from the team alias, so the alias must match an
                // existing asset name.
                IOUtilities.setDrawableToImageView(this, home_shirt, "https://assets.example/static/design/shirts/android/" + game.getHomeAlias() + "@2x.png");
                IOUtilities.setDrawableToImageView(this, away_shirt, "https://assets.example/static/design/shirts/android/" + game.getAwayAlias() + "@2x.png");
                mFixturesLayout.addView(game_view);
            }
        }
    }
    /**
     * Fills the home and away columns of one game view with each detail item's title followed by
     * its player names, shows the panel, then scrolls so it is in view.
     */
    private void populateMatchDetails(View view, MatchDetails details) {
        final View match_details = view.findViewById(R.id.match_details);
        ViewGroup home_details_layout = (ViewGroup) view.findViewById(R.id.home_details);
        ViewGroup away_details_layout = (ViewGroup) view.findViewById(R.id.away_details);
        Typeface tf_light = EPLFormat.getRobotoLight(this);
        Typeface tf_regular = EPLFormat.getRobotoRegular(this);
        // Old rows are cleared so that reopening a game does not stack a second copy of its
        // details.
        home_details_layout.removeAllViews();
        away_details_layout.removeAllViews();

        int strokeWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        int cornerRadius = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        // Eight dp of top padding on each title separates one detail group from the one above it.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        for(final DetailItem item : details.getHome()) {
            TextView title = new TextView(this);
            title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            title.setTextColor(getResources().getColor(R.color.black));
            title.setTypeface(tf_light);
            title.setText(item.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            home_details_layout.addView(title);
            title.setPadding(0, padding, 0, 0);
            for(String player : item.getPlayers()) {
                TextView player_view = new TextView(this);
                player_view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                player_view.setTextColor(getResources().getColor(R.color.turquoise_blue));
                player_view.setTypeface(tf_regular);
                player_view.setText(player);
                player_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                player_view.setPadding(0, 0, 0, 0);
                home_details_layout.addView(player_view);
            }
        }
        // Same row building as the home loop, written into the away column.
        for(final DetailItem item : details.getAway()) {
            TextView title = new TextView(this);
            title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            title.setTextColor(getResources().getColor(R.color.black));
            title.setTypeface(tf_light);
            title.setText(item.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            away_details_layout.addView(title);
            title.setPadding(0, padding, 0, 0);
            for(String player : item.getPlayers()) {
                TextView player_view = new TextView(this);
                player_view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                player_view.setTextColor(getResources().getColor(R.color.turquoise_blue));
                player_view.setTypeface(tf_regular);
                player_view.setText(player);
                player_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                player_view.setPadding(0, 0, 0, 0);
                away_details_layout.addView(player_view);
            }
        }
        match_details.setVisibility(View.VISIBLE);
        // scroll so the expanded details become visible
        match_details.post(new Runnable() {

            @Override public void run() {
                Rect r = new Rect();
                ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
                // Scrolls down by the panel's full height when the panel is offscreen or less than
                // 88 dp of it is visible. For example, with 40 dp showing it scrolls; with 100 dp
                // showing it does not.
                if(match_details.getGlobalVisibleRect(r)) {
                    if(r.height()<TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, getResources().getDisplayMetrics())) {
                        scroll.scrollBy(0, match_details.getHeight());
                    }
                } else {
                    scroll.scrollBy(0, match_details.getHeight());
                }
            }
        });
    }

    /**
     * A complete team shows the continue button and hides the info block; otherwise the reverse.
     * The text line is updated in both cases.
     */
    protected void updateTeamInfo() {
        if (mClient.getTeam().isCompleted(getBaseContext())) {
            mButtonTeamComplete.setVisibility(View.VISIBLE);
            mTeamInfoLayout.setVisibility(View.GONE);
        } else {
            mButtonTeamComplete.setVisibility(View.GONE);
            mTeamInfoLayout.setVisibility(View.VISIBLE);
        }
        TextView list_heading = (TextView) findViewById(R.id.team_info);
        // Remaining budget is start bank minus total price, rounded to one decimal. With a bank of
        // 100 and a price of 87.34, the value is 12.66, times 10 gives 126.6, which rounds to 127,
        // so 12.7 is shown, followed by the picked count and the maximum count.
        list_heading.setText(CytaLixClient.format(Locale.US, getResources().getString(R.string.pick_team_budjet), (double) Math.round((mClient.getConfiguration().getRegisterConfig().getStartBank() - mClient.getTeam().getTotalPrice()) * 10) / 10d, mClient.getTeam().getCount(), mClient
                .getConfiguration().getRegisterConfig().getMaxPositions().getCount()));
    }

    /**
     * Handles results from the task manager. A null task is ignored and a cancelled task shows a
     * toast. A null result means success; any other result is taken as an Exception and shown in a
     * dialog.
     */
    @Override public void onTaskComplete(TaskBase<?, ?> task) {
        if (task == null) return;
        if (task.isCancelled()) {
            Toast.makeText(PickTeamActivity.this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }
        Object result = null;
        try {
            // If get throws, the error is printed, result stays null, and the success branch below
            // runs.
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result == null) {
            // Only the random-team task acts on success: its team is merged into the shared model
            // and every slot is redrawn.
            if (task instanceof RegisterGetRandomTeamTask) {
                RegisterGetRandomTeamTask register_task = (RegisterGetRandomTeamTask) task;
                mClient.getTeam().addTeam(register_task.getTeam());
                populatePlayers();
            }
        } else {
            // The cast assumes that every non-null task result is an Exception.
            Exception exception = (Exception) result;
            // Both the message and the button label go through the client's translate before they
            // are shown.
            new AlertDialog.Builder(PickTeamActivity.this).setMessage(mClient.translate(exception.getMessage())).setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {

                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }
}
