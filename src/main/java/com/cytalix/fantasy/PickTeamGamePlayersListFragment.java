/*
 * Shows the client's current game team as two stacked lists, field and bench, and lets the user
 * rearrange the team by tapping. populatePlayers builds one PlayerListItemLayout per player, with
 * thin separator rows between them, and runs again whenever the team is loaded. A first tap on a
 * player opens a selection mode: the tapped row is marked as changing, the bench overlay is shown,
 * rows that may not be swapped are darkened, and allowed rows get a swap listener in place of the
 * usual one. A second tap on an allowed row asks the client to swap the two players. Pressing
 * back, tapping the changing row again or selecting pager page 1 cancels instead, and every one of
 * these paths ends in finishChange, which resets all rows. The overlay's visibility is the shared
 * state that tells whether selection mode is open.
 */
package com.cytalix.fantasy;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.team.Team;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.widgets.PlayerListItemLayout;

public class PickTeamGamePlayersListFragment extends Fragment implements PickTeamGameActivity.OnDataLoadedListener {

    /**
     * Shared client instance. The team data, the swap operations and the position minimums all
     * come from it, so the rows here only reflect its state.
     */
    CytaLixClient mClient = CytaLixClient.getInstance(null);

    /**
     * Holds field player rows mixed with separator rows, so any loop over its children must skip
     * children that are not PlayerListItemLayout.
     */
    private ViewGroup mField;

    /**
     * Holds bench player rows mixed with separator rows, with the same rule for loops over its
     * children as the field container.
     */
    private ViewGroup mBench;

    /**
     * Overlay over the bench. It is visible only while a selection is open, and the back key
     * handler reads it to decide whether to consume the key.
     */
    View mBlackScreenBench;

    /**
     * Kept from onCreateView, but getPlayerView fetches its own inflater from the context rather
     * than using this one.
     */
    LayoutInflater mInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        final View view = inflater.inflate(R.layout.pick_team_game_players_list, null);
        mField = (ViewGroup) view.findViewById(R.id.field);
        mBench = (ViewGroup) view.findViewById(R.id.bench);
        mBlackScreenBench = view.findViewById(R.id.black_screen_bench);
        // Back while a selection is open cancels the selection and consumes the key. In every
        // other state the handler returns false, so normal back handling goes on.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    if(mBlackScreenBench.getVisibility() == View.VISIBLE){
                        finishChange();
                        return true;
                    }
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the lists as soon as the views exist. If the team has not loaded yet,
        // populatePlayers does nothing here and onTeamLoaded fills the lists later.
        populatePlayers();
    }

    /**
     * Rebuilds both lists from scratch from the client's team, so it can be called again after any
     * change without duplicating rows. When no team is loaded it returns without touching the
     * views and leaves whatever rows were already there.
     */
    private synchronized void populatePlayers(){
        Team team = mClient.getGameTeam();
        if(team == null){
            return;
        }
        // A rebuild drops any open selection, so the overlay is hidden to match the fresh rows.
        mBlackScreenBench.setVisibility(View.GONE);
        mField.removeAllViews();
        mBench.removeAllViews();
        // Only the first goalkeeper skips the separator. Every later row, including each defender,
        // midfielder and forward, gets a 1dp line above it, so lines appear only between rows. For
        // 1 goalkeeper, 4 defenders, 4 midfielders and 2 forwards, the field holds 11 player rows
        // and 10 lines.
        boolean first = true;
        for(Player player: team.getPlayers().getField().getGoalkeepers()){
            if(first){
                first = false;
            } else {
                // Separator row is full width, and its height is 1dp converted to pixels with the
                // display density and rounded, so a density of 2.0 gives a 2px line. An alpha of
                // 51 out of 255 makes the tint about 20% opaque.
                LinearLayout line = new LinearLayout(getContext());
                line.setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                Math.round(TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP,
                                        1, getResources()
                                                .getDisplayMetrics()))));
                line.setBackgroundColor(Color.argb(51, 115, 163, 187));
                mField.addView(line);
            }
            // Field rows are created with isBench false. The click handler later tells field from
            // bench by the row's parent container, not by this flag.
            View playerView = getPlayerView(player, false);
            mField.addView(playerView);
        }
        // Unlike the goalkeeper loop, this loop has no first-row check, so if the goalkeeper list
        // were empty the first defender would still get a line above it.
        for(Player player: team.getPlayers().getField().getDefenders()){
            LinearLayout line = new LinearLayout(getContext());
            line.setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            Math.round(TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    1, getResources()
                                            .getDisplayMetrics()))));
            line.setBackgroundColor(Color.argb(51, 115, 163, 187));
            mField.addView(line);
            View playerView = getPlayerView(player, false);
            mField.addView(playerView);
        }
        for(Player player: team.getPlayers().getField().getMidfielders()){
            LinearLayout line = new LinearLayout(getContext());
            line.setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            Math.round(TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    1, getResources()
                                            .getDisplayMetrics()))));
            line.setBackgroundColor(Color.argb(51, 115, 163, 187));
            mField.addView(line);
            View playerView = getPlayerView(player, false);
            mField.addView(playerView);
        }
        for(Player player: team.getPlayers().getField().getForwards()){
            LinearLayout line = new LinearLayout(getContext());
            line.setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            Math.round(TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    1, getResources()
                                            .getDisplayMetrics()))));
            line.setBackgroundColor(Color.argb(51, 115, 163, 187));
            mField.addView(line);
            View playerView = getPlayerView(player, false);
            mField.addView(playerView);
        }
        // The bench follows the same pattern: goalkeepers come first with no line above the first
        // of them, then the first, second and third groups, each row preceded by a line.
        boolean firstBench = true;
        for(Player player: team.getPlayers().getBench().getGoalkeepers()){
            if(firstBench){
                firstBench = false;
            } else {
                LinearLayout line = new LinearLayout(getContext());
                line.setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                Math.round(TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP,
                                        1, getResources()
                                                .getDisplayMetrics()))));
                line.setBackgroundColor(Color.argb(51, 115, 163, 187));
                mBench.addView(line);
            }
            View playerView = getPlayerView(player, true);
            mBench.addView(playerView);
        }
        for(Player player: team.getPlayers().getBench().getFirst()){
            LinearLayout line = new LinearLayout(getContext());
            line.setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            Math.round(TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    1, getResources()
                                            .getDisplayMetrics()))));
            line.setBackgroundColor(Color.argb(51, 115, 163, 187));
            mBench.addView(line);
            View playerView = getPlayerView(player, true);
            mBench.addView(playerView);
        }
        for(Player player: team.getPlayers().getBench().getSecond()){
            LinearLayout line = new LinearLayout(getContext());
            line.setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            Math.round(TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    1, getResources()
                                            .getDisplayMetrics()))));
            line.setBackgroundColor(Color.argb(51, 115, 163, 187));
            mBench.addView(line);
            View playerView = getPlayerView(player, true);
            mBench.addView(playerView);
        }
        for(Player player: team.getPlayers().getBench().getThird()){
            LinearLayout line = new LinearLayout(getContext());
            line.setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            Math.round(TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    1, getResources()
                                            .getDisplayMetrics()))));
            line.setBackgroundColor(Color.argb(51, 115, 163, 187));
            mBench.addView(line);
            View playerView = getPlayerView(player, true);
            mBench.addView(playerView);
        }
    }

    /**
     * Ends selection mode and puts every row back in its plain state. Clearing the flags alone is
     * not enough, because rows offered as swap targets had their click listener replaced, so each
     * row gets onPlayerClickListener back. Separator rows are skipped by the instanceof check.
     * Calling this with no selection open only rewrites the same default state.
     */
    private void finishChange(){
        for (int i = 0; i < mField.getChildCount(); i++) {
            View child = mField.getChildAt(i);
            if(child instanceof PlayerListItemLayout) {
                PlayerListItemLayout pv = (PlayerListItemLayout) child;
                pv.setBlack(false);
                pv.setChanging(false);
                pv.setToChange(false);
                pv.updateView();
                pv.setOnClickListener(onPlayerClickListener);
            }
        }
        for (int i = 0; i < mBench.getChildCount(); i++) {
            View child = mBench.getChildAt(i);
            if(child instanceof PlayerListItemLayout) {
                PlayerListItemLayout pv = (PlayerListItemLayout) child;

                pv.setBlack(false);
                pv.setChanging(false);
                pv.setToChange(false);
                pv.updateView();
                pv.setOnClickListener(onPlayerClickListener);
            }
        }
        mBlackScreenBench.setVisibility(View.GONE);
    }

    /**
     * Handles a tap on a row outside selection mode, since swap targets carry other listeners. It
     * reads three flags, each true when the field holds exactly the configured minimum for that
     * position. An outfield player whose position is at its minimum may only be swapped for a
     * player of the same position. The handler ends by marking the tapped row as changing and
     * showing the overlay.
     */
    View.OnClickListener onPlayerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final PlayerListItemLayout pv = (PlayerListItemLayout)view;
            // A second tap on the row already being changed cancels the selection.
            if(pv.isChanging()){
                finishChange();
                return;
            }
            // With a midfielder minimum of 3 and 3 midfielders on the field, midfielderFull is
            // true; with 4 it is false. Only equality is tested, so a count below the minimum
            // reads as not full.
            boolean midfielderFull = mClient.getGameTeam().getPlayers().getField().getMidfielders().size() ==
                    mClient.getConfiguration().getRegisterConfig().getMinPositions().getMidfielder();
            boolean defenderFull = mClient.getGameTeam().getPlayers().getField().getDefenders().size() ==
                    mClient.getConfiguration().getRegisterConfig().getMinPositions().getDefender();
            boolean forwardFull = mClient.getGameTeam().getPlayers().getField().getForwards().size() ==
                    mClient.getConfiguration().getRegisterConfig().getMinPositions().getForward();
            // Field player tapped: every other field row is darkened, because a field player can
            // only be swapped with someone on the bench.
            if(pv.getParent().equals(mField)){
                for (int i = 0; i < mField.getChildCount(); i++) {
                    View child = mField.getChildAt(i);
                    if(child instanceof PlayerListItemLayout) {
                        PlayerListItemLayout c = (PlayerListItemLayout) child;
                        if (!c.getPlayer().equals(pv.getPlayer())) {
                            c.setBlack(true);
                        }
                    }
                }
                // Listener for bench swap targets. pv is the field player chosen first and v is
                // the bench player tapped second. The client swap receives the field player first
                // and the bench player second, then the rows are reset and the parent fragment is
                // told its list needs updating.
                View.OnClickListener listener = new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Player player1 = pv.getPlayer();
                        PlayerListItemLayout pv2 = (PlayerListItemLayout) v;
                        Player player2 = pv2.getPlayer();
                        mClient.swapPlayersFeildBench(player1, player2);
                        finishChange();
                        ((PickTeamGameActivityFragment)getParentFragment()).setNeedUpdateList(true);
                    }
                };
                for (int i = 0; i < mBench.getChildCount(); i++) {
                    View child = mBench.getChildAt(i);
                    if(child instanceof PlayerListItemLayout) {
                        PlayerListItemLayout c = (PlayerListItemLayout) child;
                        // Goalkeepers only trade with goalkeepers. For an outfield field player,
                        // bench goalkeepers are always darkened. A bench player of another
                        // position is darkened only when the field player's position is at its
                        // minimum, since the swap would leave it one short. Example: with a
                        // defender minimum of 3 and 3 defenders on the field, tapping a defender
                        // leaves only bench defenders selectable; with 4 field defenders, bench
                        // midfielders and forwards are selectable too.
                        if(pv.getPlayer().isGoalkeeper()) {
                            if(!c.getPlayer().isGoalkeeper()){
                                c.setBlack(true);
                            } else {
                                c.setToChange(true);
                                c.setOnClickListener(listener);
                            }
                        } else if(pv.getPlayer().isDefender()){
                            if((c.getPlayer().isGoalkeeper())
                                    || (!c.getPlayer().isDefender() && defenderFull)){
                                c.setBlack(true);
                            } else {
                                c.setToChange(true);
                                c.setOnClickListener(listener);
                            }
                        } else if(pv.getPlayer().isMidfielder()){
                            if((c.getPlayer().isGoalkeeper())
                                    || (!c.getPlayer().isMidfielder() && midfielderFull)){
                                c.setBlack(true);
                            } else {
                                c.setToChange(true);
                                c.setOnClickListener(listener);
                            }
                        } else if(pv.getPlayer().isForward()){
                            if((c.getPlayer().isGoalkeeper())
                                    || (!c.getPlayer().isForward() && forwardFull)){
                                c.setBlack(true);
                            } else {
                                c.setToChange(true);
                                c.setOnClickListener(listener);
                            }
                        }
                    }
                }
            } else if(pv.getParent().equals(mBench)){
                // Bench player tapped: field rows become targets for fieldListener and other bench
                // rows become targets for listener. fieldListener passes v first and pv second, so
                // the client still receives the field player first and the bench player second,
                // the same order as in the field branch.
                View.OnClickListener fieldListener = new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Player player1 = pv.getPlayer();
                        PlayerListItemLayout pv2 = (PlayerListItemLayout) v;
                        Player player2 = pv2.getPlayer();
                        mClient.swapPlayersFeildBench(player2, player1);
                        finishChange();
                        ((PickTeamGameActivityFragment)getParentFragment()).setNeedUpdateList(true);
                    }
                };
                // Bench-to-bench swap, which passes the first-tapped bench player first.
                View.OnClickListener listener = new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Player player1 = pv.getPlayer();
                        PlayerListItemLayout pv2 = (PlayerListItemLayout) v;
                        Player player2 = pv2.getPlayer();
                        mClient.swapPlayersBenchBench(player1, player2);
                        finishChange();
                        ((PickTeamGameActivityFragment)getParentFragment()).setNeedUpdateList(true);
                    }
                };
                for (int i = 0; i < mField.getChildCount(); i++) {
                    View child = mField.getChildAt(i);
                    if(child instanceof PlayerListItemLayout) {
                        PlayerListItemLayout c = (PlayerListItemLayout) child;
                        // Field targets follow the same rule seen from the other side. A bench
                        // outfielder may always replace a field player of its own position. It may
                        // replace a field player of another position only when that position is
                        // above its minimum, because the field would lose one there. Example: for
                        // a bench defender, with a forward minimum of 1 and 1 forward on the
                        // field, field forwards stay dark, while field midfielders are selectable
                        // if the midfield is above its minimum.
                        if(pv.getPlayer().isGoalkeeper()) {
                            if(!c.getPlayer().isGoalkeeper()){
                                c.setBlack(true);
                            } else {
                                c.setToChange(true);
                                c.setOnClickListener(fieldListener);
                            }
                        } else if(pv.getPlayer().isDefender()){
                            if((c.getPlayer().isGoalkeeper())
                                    || !(c.getPlayer().isDefender()
                                    || (c.getPlayer().isMidfielder() && !midfielderFull)
                                    || (c.getPlayer().isForward() && !forwardFull))){
                                c.setBlack(true);
                            } else {
                                c.setToChange(true);
                                c.setOnClickListener(fieldListener);
                            }
                        } else if(pv.getPlayer().isMidfielder()){
                            if((c.getPlayer().isGoalkeeper())
                                    || !(c.getPlayer().isMidfielder()
                                    || (c.getPlayer().isDefender() && !defenderFull)
                                    || (c.getPlayer().isForward() && !forwardFull))){
                                c.setBlack(true);
                            } else {
                                c.setToChange(true);
                                c.setOnClickListener(fieldListener);
                            }
                        } else if(pv.getPlayer().isForward()){
                            if((c.getPlayer().isGoalkeeper())
                                    || !(c.getPlayer().isForward()
                                    || (c.getPlayer().isMidfielder() && !midfielderFull)
                                    || (c.getPlayer().isDefender() && !defenderFull))){
                                c.setBlack(true);
                            } else {
                                c.setToChange(true);
                                c.setOnClickListener(fieldListener);
                            }
                        }
                    }
                }
                for (int i = 0; i < mBench.getChildCount(); i++) {
                    View child = mBench.getChildAt(i);
                    if(child instanceof PlayerListItemLayout) {
                        PlayerListItemLayout c = (PlayerListItemLayout) child;
                        // Goalkeepers never trade places on the bench, so the row is darkened if
                        // either side is a goalkeeper. Any other bench row except the tapped one
                        // becomes a target, and the tapped row is left unchanged here.
                        if((pv.getPlayer().isGoalkeeper())
                                || (c.getPlayer().isGoalkeeper())) {
                            c.setBlack(true);
                        } else if (c != pv) {
                            c.setToChange(true);
                            c.setOnClickListener(listener);
                        }
                    }
                }
            }
            // Runs for both branches. It undarkens pv, which the bench loop darkens when a bench
            // goalkeeper is tapped. It then marks pv as changing so the next tap on it cancels,
            // and shows the overlay that signals selection mode to the back handler.
            pv.setBlack(false);
            pv.setChanging(true);
            mBlackScreenBench.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Makes the tapped row's player captain. The captain flag is cleared on every other field
     * player, matched by id; bench rows are not visited. Afterwards finishChange closes any open
     * selection and the parent fragment is asked to update its list.
     */
    View.OnClickListener onCaptainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlayerListItemLayout pv = (PlayerListItemLayout)v;
            for (int i = 0; i < mField.getChildCount(); i++) {
                View child = mField.getChildAt(i);
                if(child instanceof PlayerListItemLayout){
                    PlayerListItemLayout fv = (PlayerListItemLayout)child;
                    if(pv.getPlayer().getId() != fv.getPlayer().getId()){
                        fv.getPlayer().setCaptain(false);
                        fv.updateView();
                    }
                }
            }
            pv.getPlayer().setCaptain(true);
            pv.updateView();
            finishChange();
            ((PickTeamGameActivityFragment)getParentFragment()).setNeedUpdateList(true);
        }
    };

    /**
     * Builds one row, inflated without a parent; the caller adds it to the field or bench
     * container. Every row starts with the default tap listener and the captain listener, and
     * finishChange later restores the tap listener.
     */
    public View getPlayerView(Player player, boolean isBench) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        PlayerListItemLayout playerView = (PlayerListItemLayout) inflater.inflate(R.layout.player_item, null);
        playerView.setPlayer(player);
        playerView.setBench(isBench);
        playerView.setOnClickListener(onPlayerClickListener);
        playerView.setOnCaptainClickListener(onCaptainClickListener);
        return playerView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Called when team data arrives, and rebuilds both lists so the rows reflect the new team.
     */
    @Override
    public void onTeamLoaded() {
        populatePlayers();
    }

    @Override
    public void onFixturesLoaded() {

    }

    /**
     * Hooks onto the parent fragment's pager with id content. The listener is added only when the
     * parent fragment and its view both exist at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(getParentFragment() != null) {
            if(getParentFragment().getView() != null) {
                ((ViewPager) getParentFragment().getView().findViewById(R.id.content)).addOnPageChangeListener(new
                       ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // The task sleeps 100ms on a pool thread, and then onPostExecute runs
                        // finishChange on the main thread, where the views may be touched. A task
                        // is created on every page change but executed only for position 1; for
                        // any other position it is never run.
                        AsyncTask task = new AsyncTask() {
                            @Override
                            protected void onPostExecute(Object o) {
                                finishChange();
                            }

                            @Override
                            protected Object doInBackground(Object[] params) {
                                try {
                                    // Interruption only prints the trace, and onPostExecute still
                                    // runs and resets the rows.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        };
                        if (position == 1) {
                            task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        }
    }
}
