/*
 * Runs the transfers screen of a fantasy game. It lists the user's squad by position, lets players
 * be marked for sale, and keeps a local tally of budget, free and extra transfers and edge costs
 * until the user submits or cancels. onCreateView binds the header views. onViewCreated starts the
 * team and fixture loads, and onStart resets the pending state through populatePlayers. Team loads
 * come back through onTaskComplete, which rebuilds the squad. Tapping a player copies its view
 * into an overlay (mPopupScreen) with a PopupWindow menu; deleting there moves the player between
 * the team's deleted list and the budget and transfer counters.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnAttachStateChangeListener;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.TeamPickTeamTask;
import com.cytalix.fantasy.async.WidgetsGetFixturesTask;
import com.cytalix.fantasy.async.WidgetsMatchDetailsTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.team.Team;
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

public class TransferActivityFragment extends BaseFragment implements OnTaskCompleteListener,
        GameActivity.OnPopuMustBeRemovedListener {
    
    /**
     * Callback pair for hosts that want to hear when the team or the fixtures have loaded.
     */
    public interface OnDataLoadedListener {
        void onTeamLoaded();
        void onFixturesLoaded();
    }
    
    /**
     * Created in onCreateView with this fragment as its completion listener; every
     * TeamPickTeamTask is run through it so that its result arrives in onTaskComplete.
     */
    AsyncTaskManager mAsyncTaskManager;

    /**
     * Kept from onCreateView so that later click handlers and populate methods can inflate item
     * layouts without a context argument.
     */
    LayoutInflater mInflater;

    /**
     * Overlay that holds temporary copies of tapped player views; it is VISIBLE only while a
     * player popup is shown, and tapping it clears the overlay.
     */
    private ViewGroup mPopupScreen;
    
    private TextView mMatchweek;
    private TextView mFT;
    private TextView mTL;
    private TextView mBudget;
    private TextView mET;
    private TextView mCoins;
    private View mPlusTL;
    private View mButtonUnlimTransfers;
    
    private ViewGroup mGoalkeepers;
    private ViewGroup mDefenders;
    private ViewGroup mMidfielders;
    private ViewGroup mForwards;
    
    private ViewGroup mFixturesLayout;
    
    /**
     * Pending coin cost of this editing session: the team limit edge price plus one transfer price
     * per extra transfer. It is reset to 0 by populatePlayers.
     */
    private double mPrice = 0;

    /**
     * Local budget that starts from the team status and rises by a player's price when he is
     * marked deleted and falls again when he is restored.
     */
    private double mTeamBudget = 0;

    /**
     * Number of paid transfers confirmed in this session, beyond the free ones.
     */
    private int mExtraTransfers = 0;

    /**
     * Set when the user buys the team limit edge in this session; passed on to the confirm and
     * pick activities. Cleared in populatePlayers.
     */
    private boolean mTeamLimitEdgeUsed = false;
    /**
     * Only ever reset to false in this code, but still sent along as the team_budget_used extra.
     */
    private boolean mTeamBudgetEdgeUsed = false;

    /**
     * Shows "-" instead of 0 so an empty count reads as a dash, e.g. 2 shows "2" and 0 shows "-".
     */
    public void setExtraTransfers(int value) {
        mExtraTransfers = value;
        
        String text = value != 0 ? Integer.toString(value) : "-";
        mET.setText(text);
    }
    
    /**
     * A count of exactly 15 is displayed with the R.string.infin text and is never decremented
     * elsewhere; any other value is shown as a plain number, so callers may pass a computed
     * remainder.
     */
    public void setFreeTransfers(int value) {
        if (value == 15)
            mFT.setText(R.string.infin);
        else
            mFT.setText(Integer.toString(value));
    }

    /**
     * Limit per club equals the configured maximum plus one when the edge is active either on the
     * server or in this session, e.g. a configured 3 shows 4 after purchase.
     */
    public void updateTeamLimit() {
        int maxPerTeam = mClient.getConfiguration().getRegisterConfig().getMaxFromOneTeam();
        int max = maxPerTeam + ((mClient.getTeamStatus().isTeamLimitEdgeUsed() || mTeamLimitEdgeUsed) ? 1 : 0);
        mTL.setText(EPLFormat.formatDecimal(max));
    }

    /**
     * The plus button for the team limit edge is offered only while the edge has been bought
     * neither before nor in this session.
     */
    private void updateEdgeButtons() {
        if (!mTeamLimitEdgeUsed && !mClient.getTeamStatus().isTeamLimitEdgeUsed())
            mPlusTL.setVisibility(View.VISIBLE);
        else
            mPlusTL.setVisibility(View.GONE);
    }

    /**
     * A positive cost is shown with a leading minus sign before EPLFormat's decimal text, e.g. 2.5
     * becomes "-" plus the formatted 2.5; zero or negative values are shown as formatted.
     */
    private void setPrice(double price) {
        mPrice = price;
        if (mPrice > 0.0)
            mCoins.setText("-" + EPLFormat.formatDecimal(mPrice));
        else
            mCoins.setText(EPLFormat.formatDecimal(price));
    }

    /**
     * Stores and displays the budget together so the field and the label never disagree.
     */
    public void setTeamBudget(double budget) {
        mTeamBudget = budget;
        mBudget.setText(EPLFormat.formatPrice(mTeamBudget));
    }
    
    @Override
    protected String getTitle() {
        return getContext().getString(R.string.transfers_title);
    }

    /**
     * Called by GameActivity when it needs the overlay gone; the click is routed through
     * onPopupScreenClick so removal follows the same path as a user tap.
     */
    @Override
    public void onPopupRemove() {
        mPopupScreen.performClick();
    }

    private OnClickListener onPopupScreenClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            removePopupScreen();
        }
    };

    /**
     * While changes are pending the unlimited-transfers button is disabled, and the activity is
     * told so it can reflect unsaved state.
     */
    public void setNeedUpdate(boolean value) {
        mButtonUnlimTransfers.setEnabled(!value);
        ((BaseActivity)getActivity()).setNeedUpdate(value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the returned tree is attached by the fragment framework
        // and layout params from the XML root are not applied against a parent here.
        mInflater = inflater;
        
        View view = inflater.inflate(R.layout.transfer_layout_fragment, null);
        
        mAsyncTaskManager = new AsyncTaskManager(getContext(), this);
        
        mMatchweek = (TextView) view.findViewById(R.id.matchweek);
        mFT = (TextView) view.findViewById(R.id.ft);
        mTL = (TextView) view.findViewById(R.id.tl);
        mBudget = (TextView) view.findViewById(R.id.budget);
        mET = (TextView) view.findViewById(R.id.et);
        mCoins = (TextView) view.findViewById(R.id.coins);
        mPlusTL = view.findViewById(R.id.plus_tl);
        mButtonUnlimTransfers = view.findViewById(R.id.btn_unlim_transfers);
        // The button stays clickable when activated but does nothing; only the inactive state
        // opens the confirmation activity.
        mButtonUnlimTransfers.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mButtonUnlimTransfers.isActivated())
                    return;
                Intent intent = new Intent(getContext(), ConfirmUnlimTransfersActivity.class);
                startActivity(intent);
            }
        });
        // Buying the team limit edge only changes local state: the price is added to the pending
        // cost and the flag is set, and nothing is sent until the user submits.
        mPlusTL.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Show club limit increase dialog
                final View content = mInflater.inflate(R.layout.alert_budjet_increase, null);
                final AlertDialog alert = new AlertDialog.Builder(getContext())
                .setView(content)
                .create();

                final TextView title = (TextView) content.findViewById(R.id.title);
                final TextView text1 = (TextView) content.findViewById(R.id.text1);
                final TextView text2 = (TextView) content.findViewById(R.id.text2);
                final View cancel = content.findViewById(R.id.btn_cancel);
                final View confirm = content.findViewById(R.id.btn_confirm);

                title.setText(R.string.club_limit_increase_title);
                // Message shows the limit the user would get, i.e. the configured maximum plus
                // one.
                text1.setText(CytaLixClient.format(getString(R.string.club_limit_increase_message), mClient.getConfiguration().getRegisterConfig().getMaxFromOneTeam() + 1));
                text2.setText(CytaLixClient.format(getString(R.string.this_will_cost_you), mClient.getTeamStatus().getEdgePrices().getTeamLimitPrice()));

                cancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
                confirm.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alert.dismiss();

                        // Accumulates instead of overwriting so extra transfer charges already in
                        // mPrice are kept.
                        mPrice += mClient.getTeamStatus().getEdgePrices().getTeamLimitPrice();
                        setPrice(mPrice);
                        mTeamLimitEdgeUsed = true;
                        updateTeamLimit();
                        updateEdgeButtons();

                        // Marks the session as having unsaved edits, which also disables the
                        // unlimited-transfers button.
                        setNeedUpdate(true);
                    }
                });

                alert.show();
            }
        });
        
        mGoalkeepers = (ViewGroup) view.findViewById(R.id.goalkeepers);
        mDefenders = (ViewGroup) view.findViewById(R.id.defenders);
        mMidfielders = (ViewGroup) view.findViewById(R.id.midfielders);
        mForwards = (ViewGroup) view.findViewById(R.id.forwards);
        
        mFixturesLayout = (ViewGroup) view.findViewById(R.id.fixtures);
        
        mPopupScreen = (ViewGroup) view.findViewById(R.id.popup_screen);
        // Any tap on the overlay outside the copied player removes it and restores the hidden
        // original views.
        mPopupScreen.setOnClickListener(onPopupScreenClick);

        // Initial header values come straight from the team status; populatePlayers later repeats
        // this through the setters once onStart runs.
        mTeamBudget = mClient.getTeamStatus().getTeamBudget();
        mBudget.setText(EPLFormat.formatPrice(mTeamBudget));
        // Same 15 check as setFreeTransfers, duplicated because the field has not been bound
        // through the setter yet.
        if (mClient.getTeamStatus().getFreeTransfers() == 15)
            mFT.setText(R.string.infin);
        else
            mFT.setText(CytaLixClient.format("%d", mClient.getTeamStatus().getFreeTransfers()));
        mTL.setText(CytaLixClient.format("%d", mClient.getConfiguration().getRegisterConfig().getMaxFromOneTeam()
                + ((mClient.getTeamStatus().isTeamLimitEdgeUsed()) ? 1 : 0)));
        mCoins.setText(EPLFormat.formatDecimal(mPrice));
        
        // An empty deadline is taken as the season having ended: the bar shows the season-over
        // text on a faded red background instead of the next game week and deadline.
        if (TextUtils.isEmpty(mClient.getTeamStatus().getDeadline())) {
            mMatchweek.setText(mClient.translate(getResources().getString(R.string.season_over)));
            mMatchweek.setBackgroundResource(R.color.faded_red);
        } else {
            mMatchweek.setText(CytaLixClient.format(getResources().getString(R.string.matchweek_confirm_by),
                    mClient.getTeamStatus().getNextGameWeek(), mClient.getTeamStatus().getDeadline()));
        }
        
        ((GameActivity)getActivity()).setOnPopuMustBeRemovedListener(this);
        
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Team is requested as soon as the view exists; the result is rendered by onTaskComplete.
        getTeam();

        // Cached fixtures are drawn at once so the list is not empty while the fresh request runs.
        if (mClient.getFixtures() != null)
            populateFixtures();

        // Runs on the thread pool so it does not queue behind other AsyncTasks on the serial
        // executor. On success the client cache is replaced and the list redrawn; on failure the
        // cached list, if any, stays.
        new WidgetsGetFixturesTask(getContext(), null) {
            
            protected void onPostExecute(Exception ex) {
                super.onPostExecute(ex);
                if (ex == null) {
                    mClient.setFixtures(getFixtures());
                    populateFixtures();
                }
            };
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        ((BaseActivity)getActivity()).setOnActionBarActionCancelClickListener(onActionBarActionCancelClickListener);
        ((BaseActivity)getActivity()).setOnActionBarActionSubmitClickListener(onActionBarActionSubmitClickListener);
    }

    /**
     * Every child of the overlay is added by addTempPlayerToPopupScreen, so each can be cast back
     * and its hidden original made visible before the copies are dropped.
     */
    private void removePopupScreen() {
        for (int i = 0; i < mPopupScreen.getChildCount(); i++) {
            PlayerFieldItemLayout layout = (PlayerFieldItemLayout) mPopupScreen.getChildAt(i);
            layout.getRelatedView().setVisibility(View.VISIBLE);
        }
        mPopupScreen.removeAllViews();
        mPopupScreen.setVisibility(View.GONE);
    }
    
    /**
     * Synchronized because both the cached draw in onViewCreated and the network callback call it;
     * it fully rebuilds the list each time, so a second call replaces the first result.
     */
    private synchronized void populateFixtures() {
        Fixtures fixtures = mClient.getFixtures();
        
        if (fixtures == null)
            return;
        
        // The network callback can arrive after the fragment is detached, when getResources and
        // inflation would fail.
        if (getContext() == null)
            return;
        
        mFixturesLayout.removeAllViews();
        View headerLayout = mInflater.inflate(R.layout.game_week_header, null);
        TextView headerText = (TextView) headerLayout.findViewById(R.id.text);
        
        headerText.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_matchweek), fixtures.getGameWeek()));
        
        mFixturesLayout.addView(headerLayout);
        
        for (GameWeek week : fixtures.getGames()) {
            View fixtureLayout = mInflater.inflate(R.layout.fixture_header, null);
            TextView fixtureText = (TextView) fixtureLayout.findViewById(R.id.text);
            // Only the part after the first slash is shown, e.g. "Sat / 12 Aug" becomes "12 Aug";
            // a date without a slash is shown whole.
            String date = week.getDate();
            if (date.contains("/"))
                date = date.split("/")[1].trim();
            fixtureText.setText(date);
            mFixturesLayout.addView(fixtureLayout);
            
            // Acts as a first-item flag so dividers go only between games: three games in a week
            // get two dividers.
            int i = 1;

            for (final Game game : week.getGames()) {
                if (i == 1)
                    i = 0;
                else {
                    LinearLayout divider = new LinearLayout(getContext());
                    
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics())));
                    divider.setLayoutParams(dividerParams);
                    divider.setBackgroundColor(Color.rgb(202, 228, 244));
                    
                    mFixturesLayout.addView(divider);
                }
                final View game_view = mInflater.inflate(R.layout.game_item, null);
                
                TextView home_name = (TextView) game_view.findViewById(R.id.home_name);
                TextView away_name = (TextView) game_view.findViewById(R.id.away_name);
                ImageView home_shirt = (ImageView) game_view.findViewById(R.id.home_shirt);
                ImageView away_shirt = (ImageView) game_view.findViewById(R.id.away_shirt);
                TextView time = (TextView) game_view.findViewById(R.id.time);
                final View match_details = game_view.findViewById(R.id.match_details);
                
                // Only games with a home score, i.e. started or played ones, get a tap handler for
                // match details.
                if (!TextUtils.isEmpty(game.getHomeScore())) {
                    game_view.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A tap on a game whose details are already open does nothing, so the
                            // panel is not rebuilt or refetched.
                            if(match_details.getVisibility() == View.VISIBLE)
                                return;
                            
                            // The parent is mFixturesLayout; all open detail panels are closed
                            // first so at most one is expanded at a time.
                            ViewGroup game_layout = (ViewGroup) game_view.getParent();

                            for (int i = 0; i < game_layout.getChildCount(); i++) {
                                if (game_layout.getChildAt(i) instanceof LinearLayout) {
                                    View details = game_layout.getChildAt(i).findViewById(R.id.match_details);
                                    // Divider rows are also LinearLayouts but contain no
                                    // match_details view, so the lookup returns null for them.
                                    if (details != null)
                                        details.setVisibility(View.GONE);
                                }
                            }

                            // Details are cached on the Game object after the first fetch, so
                            // later taps render without a network call.
                            if(game.getMatchDetails() != null)
                                populateMatchDetails(game_view, game.getMatchDetails());
                            else {
                                new WidgetsMatchDetailsTask(getContext(), game.getId()) {

                                    protected void onPostExecute(Exception ex) {
                                        super.onPostExecute(ex);
                                        if (ex == null){
                                            game.setMatchDetails(getMatchDetails());
                                            // The fetched details are still stored on the game,
                                            // but drawing is skipped if the fragment's view is
                                            // gone.
                                            if (getView() != null)
                                                populateMatchDetails(game_view, game.getMatchDetails());
                                        }
                                    };
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    });
                }

                home_name.setText(game.getHome());
                away_name.setText(game.getAway());
                
                // Locale.US keeps the HH:mm digits ASCII regardless of device locale.
                DateFormat fmt = new SimpleDateFormat("HH:mm", Locale.US);
                
                // Period decides the time label: postponed games show red text, pre-match games
                // show the kickoff time, and every other period shows the score as home:away in
                // medium weight.
                if ("Postponed".equals(game.getPeriod())) {
                    time.setTextColor(getResources().getColor(R.color.faded_red));
                    time.setText(R.string.period_postponed);
                } else if ("PreMatch".equals(game.getPeriod())) {
                    time.setText(fmt.format(game.getMatchDate()));
                } else {
                    time.setText(CytaLixClient.format("%s:%s", game.getHomeScore(), game.getAwayScore()));
                    time.setTypeface(EPLFormat.getRobotoMedium(getContext()));
                }

                // Shirt images are loaded by URL built from each team's alias and the @2x suffix.
                IOUtilities.setDrawableToImageView(getContext(), home_shirt, "https://static.shirts-cdn.example/static/design/shirts/android/" + game.getHomeAlias() + "@2x.png");
                IOUtilities.setDrawableToImageView(getContext(), away_shirt, "https://static.shirts-cdn.example/static/design/shirts/android/" + game.getAwayAlias() + "@2x.png");

                mFixturesLayout.addView(game_view);
            }
        }
    }

    /**
     * Fills the expanded panel of one game with home and away sections, each a title followed by
     * player names, then makes sure the panel is visible on screen.
     */
    private void populateMatchDetails(View game_view, MatchDetails details) {
        final View match_details = game_view.findViewById(R.id.match_details);
        ViewGroup home_details = (ViewGroup) game_view.findViewById(R.id.home_details);
        ViewGroup away_details = (ViewGroup) game_view.findViewById(R.id.away_details);

        Typeface typefaceLight = EPLFormat.getRobotoLight(getContext());
        Typeface typefaceRegular = EPLFormat.getRobotoRegular(getContext());

        // Cleared first because the panel is rebuilt every time it is opened.
        home_details.removeAllViews();
        away_details.removeAllViews();

        int marginTop = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        int paddingDown = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        int paddingTop = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));

        // Populate home_details
        for (DetailItem section : details.getHome()) {
            // Section title
            TextView title = new TextView(getContext());
            title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            title.setTextColor(getResources().getColor(R.color.black));
            title.setTypeface(typefaceLight);
            title.setText(section.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            home_details.addView(title);
            // Padding is applied after addView; it still takes effect at the next layout pass and
            // puts 8dp above every section title.
            title.setPadding(0, paddingTop, 0, 0);

            // Players
            for (String playerName : section.getPlayers()) {
                TextView player = new TextView(getContext());
                player.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                player.setTextColor(getResources().getColor(R.color.turquoise_blue));
                player.setTypeface(typefaceRegular);
                player.setText(playerName);
                player.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                player.setPadding(0, 0 , 0, 0);
                
                home_details.addView(player);
            }
        }

        // Populate away_details
        for (DetailItem section : details.getAway()) {
            // Section title
            TextView title = new TextView(getContext());
            title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            title.setTextColor(getResources().getColor(R.color.black));
            title.setTypeface(typefaceLight);
            title.setText(section.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            away_details.addView(title);
            title.setPadding(0, paddingTop, 0, 0);

            // Players
            for (String playerName : section.getPlayers()) {
                TextView player = new TextView(getContext());
                player.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                player.setTextColor(getResources().getColor(R.color.turquoise_blue));
                player.setTypeface(typefaceRegular);
                player.setText(playerName);
                player.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                player.setPadding(0, 0 , 0, 0);
                
                away_details.addView(player);
            }
        }

        match_details.setVisibility(View.VISIBLE);
        // Posted so the check runs after the newly visible panel has been laid out and has real
        // bounds.
        match_details.post(new Runnable() {

            @Override
            public void run() {
                // The fragment may lose its view before the posted runnable runs.
                if (getView() == null)
                    return;
                Rect bounds = new Rect();
                boolean is88dpVisible = true;
                ScrollView scroll = (ScrollView) getView().findViewById(R.id.scroll);

                // If less than 88dp of the panel is on screen, or none of it, the scroll view
                // moves down by the panel's full height; e.g. at density 2 the threshold is 176
                // px.
                if (match_details.getGlobalVisibleRect(bounds)) {
                    is88dpVisible = bounds.height() >= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, getResources().getDisplayMetrics());
                } else {
                    is88dpVisible = false;
                }

                if (!is88dpVisible)
                    scroll.scrollBy(0, match_details.getHeight());
            }
        });
    }

    /**
     * Loads the team with no captain id and no team body, unlike updateTeamConfirm.
     */
    public void getTeam() {
        Integer userId = null;
        TeamPickTeamTask task = new TeamPickTeamTask(getContext(), userId, null);
        mAsyncTaskManager.setupTask(task);
    }

    /**
     * Sends the current game team along with its captain's id, or null when no captain is found.
     */
    public void updateTeamConfirm() {
        Player captain = mClient.getGameTeam().findCaptain();
        Integer userId = null;
        if (captain != null)
            userId = captain.getId();
        TeamPickTeamTask task = new TeamPickTeamTask(getContext(), userId, mClient.getGameTeam());
        mAsyncTaskManager.setupTask(task);
    }

    /**
     * Resets the whole session: the local flags, cost, extra transfers and free transfers are
     * reloaded from the team status and pending state is cleared, then the four position rows are
     * rebuilt from the current game team.
     */
    private void populatePlayers() {
        mTeamBudgetEdgeUsed = false;
        mTeamLimitEdgeUsed = false;
        setTeamBudget(mClient.getTeamStatus().getTeamBudget());
        setPrice(0);
        setExtraTransfers(0);
        setFreeTransfers(mClient.getTeamStatus().getFreeTransfers());
        setNeedUpdate(false);
        updateTeamLimit();
        updateEdgeButtons();
        mButtonUnlimTransfers.setEnabled(true);
        Team gameTeam = mClient.getGameTeam();

        // Without a team only the header values are reset and the existing rows are left as they
        // are.
        if (gameTeam == null)
            return;

        mPopupScreen.removeAllViews();
        mPopupScreen.setVisibility(View.GONE);
        mGoalkeepers.removeAllViews();
        mDefenders.removeAllViews();
        mMidfielders.removeAllViews();
        mForwards.removeAllViews();

        // Field players go in first, then the bench goalkeepers, then the three bench slots, so
        // bench players appear after the starters in each row.
        for (Player player : gameTeam.getPlayers().getField().getGoalkeepers()) {
            PlayerFieldItemLayout view = getPlayerView(player);
            mGoalkeepers.addView(view);
        }

        for (Player player : gameTeam.getPlayers().getField().getDefenders()) {
            PlayerFieldItemLayout view = getPlayerView(player);
            mDefenders.addView(view);
        }

        for (Player player : gameTeam.getPlayers().getField().getMidfielders()) {
            PlayerFieldItemLayout view = getPlayerView(player);
            mMidfielders.addView(view);
        }

        for (Player player : gameTeam.getPlayers().getField().getForwards()) {
            PlayerFieldItemLayout view = getPlayerView(player);
            mForwards.addView(view);
        }

        for (Player player : gameTeam.getPlayers().getBench().getGoalkeepers()) {
            PlayerFieldItemLayout view = getPlayerView(player);
            mGoalkeepers.addView(view);
        }

        // Bench slots are sorted into rows by the player's position flags; a player matching none
        // of defender, midfielder or forward is not shown.
        for (Player player : gameTeam.getPlayers().getBench().getFirst()) {
            PlayerFieldItemLayout view = getPlayerView(player);
            if (player.isDefender())
                mDefenders.addView(view);
            else if (player.isMidfielder())
                mMidfielders.addView(view);
            else if (player.isForward())
                mForwards.addView(view);
        }

        for (Player player : gameTeam.getPlayers().getBench().getSecond()) {
            PlayerFieldItemLayout view = getPlayerView(player);
            if (player.isDefender())
                mDefenders.addView(view);
            else if (player.isMidfielder())
                mMidfielders.addView(view);
            else if (player.isForward())
                mForwards.addView(view);
        }

        for (Player player : gameTeam.getPlayers().getBench().getThird()) {
            PlayerFieldItemLayout view = getPlayerView(player);
            if (player.isDefender())
                mDefenders.addView(view);
            else if (player.isMidfielder())
                mMidfielders.addView(view);
            else if (player.isForward())
                mForwards.addView(view);
        }
    }

    /**
     * Zero width with weight 1 gives every player in a row an equal share, e.g. five defenders
     * each get a fifth of the row.
     */
    private PlayerFieldItemLayout getPlayerView(Player player) {
        LinearLayout.LayoutParams layoutParams = new
                LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1);

        PlayerFieldItemLayout view = (PlayerFieldItemLayout) mInflater.inflate(R.layout.player_field_item, null);
        view.setLayoutParams(layoutParams);
        view.setPlayer(player);
        view.setOnClickListener(onPlayerClick);

        return view;
    }

    /**
     * Copy used only in the overlay; it has no click listener and gets its layout params from
     * addTempPlayerToPopupScreen.
     */
    private PlayerFieldItemLayout getTempPlayerView(Player player) {
        PlayerFieldItemLayout view = (PlayerFieldItemLayout) mInflater.inflate(R.layout.player_field_item, null);
        view.setPlayer(player);

        return view;
    }

    /**
     * Empty slots carry no player and are ignored. Otherwise the overlay is shown, the tapped view
     * is copied into it and the menu popup is anchored to the copy.
     */
    View.OnClickListener onPlayerClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            PlayerFieldItemLayout view = (PlayerFieldItemLayout) v;
            
            if (view.getPlayer() == null)
                return;
            
            mPopupScreen.setVisibility(View.VISIBLE);
            
            // Width is read from the original view, which has real measured size at tap time.
            int viewWidth = v.getWidth();
            
            PlayerFieldItemLayout playerView = addTempPlayerToPopupScreen(v);
            showPopoup(playerView, viewWidth);
        }
    };

    /**
     * Cancel discards local edits by reloading the team, which ends in populatePlayers resetting
     * every counter.
     */
    OnClickListener onActionBarActionCancelClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            getTeam();
        }
    };

    OnClickListener onActionBarActionSubmitClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // With nothing deleted there are no replacements to pick, so only the edge flags are
            // passed to the confirmation screen.
            if (mClient.getGameTeam().getDeletedPlayers().size() == 0) {
                Intent intent = new Intent(getContext(), ConfirmChangesActivity.class);
                intent.putExtra("team_budget_used", mTeamBudgetEdgeUsed);
                intent.putExtra("team_limit_used", mTeamLimitEdgeUsed);
                startActivity(intent);
                return;
            }
            Intent intent = new Intent(getContext(), PickPlayerGameActivity.class);

            boolean first = true;
            String players = "";
            String positions = "";
            for (int i = 0; i < mClient.getGameTeam().getDeletedPlayers().size(); i++) {

            }

            // Builds pipe-separated lists in the same order, so the n-th id matches the n-th
            // position, e.g. ids 12 and 40 give "12|40".
            for (Player player : mClient.getGameTeam().getDeletedPlayers()) {
                if (!first) {
                    players += "|";
                    positions += "|";
                } else {
                    first = false;
                }

                players += player.getId();
                positions += player.getPosition();
            }

            intent.putExtra("players", players);
            intent.putExtra("positions", positions);
            intent.putExtra("team_budget_used", mTeamBudgetEdgeUsed);
            intent.putExtra("team_limit_used", mTeamLimitEdgeUsed);
            // The budget passed on includes the price of every player marked deleted.
            intent.putExtra("team_budget", mTeamBudget);

            startActivity(intent);
        }
    };

    /**
     * Shows the info/delete menu for a player copy in the overlay and keeps the popup tied to
     * scroll and view lifetime.
     */
    private void showPopoup(final PlayerFieldItemLayout view, int width) {
        final PopupWindow popup = new PopupWindow(getContext());
        View contentView = mInflater.inflate(R.layout.player_popup_transfer, null);
        ImageView info = (ImageView) contentView.findViewById(R.id.info);
        ImageView delete = (ImageView) contentView.findViewById(R.id.delete);
        
        final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scroll);
        
        // Dismisses the popup once the scroll offset passes the bottom of the player view, so it
        // does not float over unrelated content.
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            
            @Override
            public void onScrollChanged() {
                if (scrollView.getScrollY() > (view.getY() + view.getHeight())) {
                    popup.dismiss();
                }
            }
        };
        
        scrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        
        // The scroll listener is removed on dismiss; without this each popup would leave a
        // listener on the tree observer.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            
            @Override
            public void onDismiss() {
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
            }
        });

        view.setOnCancelClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                removePopupScreen();
            }
        });
        
        // Injured or sent-off players get the red info icon.
        if ("injury".equals(view.getPlayer().getStatus()) || "red".equals(view.getPlayer().getStatus())) {
            info.setImageResource(R.drawable.ic_info_red);
        }
        
        info.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PlayerInfoActivity.class);
                intent.putExtra("player_id", view.getPlayer().getId());
                startActivity(intent);
            }
        });

        delete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popup.dismiss();
                final Player player = view.getPlayer();

                // Delete toggles. A player already deleted is restored: his price is taken back
                // out of the budget and the pending transfer cost or free transfer count is
                // corrected.
                if (player.isDeleted()) {
                    player.setDeleted(false);
                    mClient.getGameTeam().getDeletedPlayers().remove(player);
                    mTeamBudget -= player.getPrice();
                    setTeamBudget(mTeamBudget);
                    view.getRelatedView().update();
                    removePopupScreen();

                    // Checked after the removal. Example with 1 free transfer and 2 deleted (one
                    // paid): restoring one leaves 1, which is at least 1, so one extra transfer
                    // and its price are refunded.
                    if ((mClient.getGameTeam().getDeletedPlayers().size() >= mClient.getTeamStatus().getFreeTransfers()) &&
                            (mClient.getTeamStatus().getFreeTransfers() != 15)) {
                        mExtraTransfers -= 1;

                        mPrice -= mClient.getTeamStatus().getEdgePrices().getTransferPrice();

                        setPrice(mPrice);
                        setExtraTransfers(mExtraTransfers);
                    } else {
                        // Otherwise the free count is shown as what is left, e.g. 2 free with 1
                        // still deleted shows 1.
                        if (mClient.getTeamStatus().getFreeTransfers() != 15)
                            setFreeTransfers(mClient.getTeamStatus().getFreeTransfers()
                                - mClient.getGameTeam().getDeletedPlayers().size());
                    }
                } else if ((mClient.getGameTeam().getDeletedPlayers().size() >= mClient.getTeamStatus().getFreeTransfers())
                        && (mClient.getTeamStatus().getFreeTransfers() != 15)) {
                    final View content = mInflater.inflate(R.layout.alert_budjet_increase, null);
                    final AlertDialog alert = new AlertDialog.Builder(getContext())
                        .setView(content)
                        .create();

                    TextView title = (TextView) content.findViewById(R.id.title);
                    TextView text1 = (TextView) content.findViewById(R.id.text1);
                    TextView text2 = (TextView) content.findViewById(R.id.text2);
                    View cancel = content.findViewById(R.id.btn_cancel);
                    View confirm = content.findViewById(R.id.btn_confirm);

                    title.setText(R.string.extra_transfer_title);
                    text1.setText(R.string.extra_transfer_message);
                    text2.setText(CytaLixClient.format(getString(R.string.extra_transfer_you_0f), mClient.getTeamStatus().getEdgePrices().getTransferPrice()));

                    cancel.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });
                    confirm.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Only on confirm are the extra transfer, its cost and the deletion
                            // applied together, so cancelling leaves all state untouched.
                            mExtraTransfers += 1;
                            mPrice += mClient.getTeamStatus().getEdgePrices().getTransferPrice();
                            setPrice(mPrice);
                            setExtraTransfers(mExtraTransfers);
                            alert.dismiss();
                            player.setDeleted(true);
                            mClient.getGameTeam().getDeletedPlayers().add(player);
                            mTeamBudget += player.getPrice();
                            setTeamBudget(mTeamBudget);
                            view.getRelatedView().update();
                            removePopupScreen();
                            setNeedUpdate(true);
                        }
                    });

                    alert.show();
                } else {
                    // Free deletion: with 2 free transfers and none deleted, the first deletion
                    // leaves 1 shown and the second leaves 0; a third goes to the dialog branch.
                    player.setDeleted(true);
                    mClient.getGameTeam().getDeletedPlayers().add(player);
                    mTeamBudget += player.getPrice();
                    setTeamBudget(mTeamBudget);
                    view.getRelatedView().update();
                    removePopupScreen();
                    setNeedUpdate(true);
                    if (mClient.getTeamStatus().getFreeTransfers() != 15)
                        setFreeTransfers(mClient.getTeamStatus().getFreeTransfers()
                            - mClient.getGameTeam().getDeletedPlayers().size());
                }
            }
        });

        popup.setContentView(contentView);
        popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.player_popup_back));
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, getResources().getDisplayMetrics()));
        int defaultWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics()));
        popup.setWidth(defaultWidth);
        popup.setHeight(height);

        // Centres the popup on the player: at density 2 the popup is 170 px, so a 100 px wide view
        // gives xoff -35.
        int xoff = - (defaultWidth - width) / 2;
        int yoff = - Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));

        // Right edge of the popup in overlay coordinates, since the copy's left was set from its
        // offset in the field layout.
        int end = xoff + view.getLeft() + defaultWidth;

        // Shift left if the popup would run past the screen edge
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        // Shifts left so the popup ends one pixel inside the screen: end 1115 on a 1080 px screen
        // gives adjust 36 and xoff -71.
        if (end > size.x) {
            int adjust = end - size.x + 1;
            xoff = xoff - adjust;
        }

        popup.showAsDropDown(view, xoff, yoff);
        
        // Ties the popup to the copy: when the copy leaves the window, e.g. on removePopupScreen,
        // the popup is dismissed as well; errors from dismissing are ignored.
        view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            
            @Override
            public void onViewDetachedFromWindow(View v) {
                try {
                    popup.dismiss();                    
                } catch (Exception e) {
                }
            }
            
            @Override
            public void onViewAttachedToWindow(View v) {
            }
        });
    }
    
    /**
     * Places a copy of the tapped player in the overlay at the same spot and hides the original.
     */
    private PlayerFieldItemLayout addTempPlayerToPopupScreen(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        int top = view.getTop();
        int left = view.getLeft();
        
        PlayerFieldItemLayout realView = (PlayerFieldItemLayout) view;
        
        PlayerFieldItemLayout playerView = getTempPlayerView(realView.getPlayer());
        playerView.setRelatedView(realView);
        
        View parent = (View) view.getParent();
        // Sums the offsets of each parent up to the view with id field_layout, giving the player's
        // position relative to that layout, e.g. left 40 inside a row at left 10 gives 50.
        while (parent != null && parent.getId() != R.id.field_layout) {
            top += parent.getTop();
            left += parent.getLeft();
            parent = (View) parent.getParent();
        }
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins(left, top, 0, 0);
        
        playerView.setLayoutParams(params);
        // Left and top are also set directly so the copy has a position before the next layout
        // pass, which showPopoup reads right away.
        playerView.setLeft(left);
        playerView.setTop(top);
        
        mPopupScreen.addView(playerView);
        // INVISIBLE rather than GONE keeps the row layout unchanged while the copy sits on top.
        view.setVisibility(View.INVISIBLE);
        return playerView;
    }

    /**
     * Runs every time the screen returns, e.g. from the confirm or pick activities, so local edits
     * are dropped and the state is reloaded from the client.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        if (mClient.getGameTeam() != null)
            mClient.getGameTeam().refresh();

        // A free-transfer count of 15 is what marks the unlimited-transfers button as activated.
        setUnlimTransfersActivated(mClient.getTeamStatus().getFreeTransfers() == 15);
        populatePlayers();
    };

    /**
     * A null result from get() is treated as success and any non-null result as an Exception to
     * show; only TeamPickTeamTask successes are acted on.
     */
    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        Object output = null;
        
        if (task == null) {
            return;
        }

        if (task.isCancelled()) {
            Toast.makeText(getContext(), R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // If get() itself throws, output stays null and the code falls into the success path.
            output = task.get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        if (output == null) {
            if (task instanceof TeamPickTeamTask) {
                TeamPickTeamTask tsk = (TeamPickTeamTask)task;
                if (tsk.getTeam() != null) {
                    // The new team replaces the client's game team before the rows are rebuilt; if
                    // the task returned no team, populatePlayers still resets the header from the
                    // old one.
                    mClient.setGameTeam(tsk.getTeam());
                    
                    if (tsk.getTeam().getPopup() != null) {
                        // A popup attached to the team is handed to the hosting GameActivity; any
                        // failure is swallowed so the rows are still rebuilt.
                        try {
                            ((GameActivity)getActivity()).showPopup(tsk.getTeam().getPopup());
                        } catch (Exception ex) {
                            // suppress
                        }
                    }
                }
                populatePlayers();
            }
        } else {
            Exception ex = (Exception) output;
            
            // Error text is translated by the client before display.
            new AlertDialog.Builder(getContext())
                .setMessage(mClient.translate(ex.getMessage()))
                .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
        }        
    }

    /**
     * When not activated, the button is shown only if unlimited transfers are enabled. A team that
     * has not played once never sees it, even when activated. Needs getView, so it may only run
     * after the view exists.
     */
    private void setUnlimTransfersActivated(boolean activated) {
        if(!activated)
            mButtonUnlimTransfers.setVisibility(mClient.getTeamStatus().isUnlimitedTransfersEnabled() ? View.VISIBLE : View.GONE);
        if(!mClient.getTeamStatus().hasPlayedOnce())
            mButtonUnlimTransfers.setVisibility(View.GONE);
        mButtonUnlimTransfers.setActivated(activated);

        TextView btnText = (TextView) getView().findViewById(R.id.unlim_transfers_text);
        ImageView btnIcon = (ImageView) getView().findViewById(R.id.unlim_transfers_icon);
        if(activated) {
            btnText.setText(R.string.unlimited_transfers_activated);
            btnIcon.setVisibility(View.VISIBLE);
        }
        else {
            btnText.setText(R.string.unlimited_transfers);
            btnIcon.setVisibility(View.GONE);
        }
    }
}
