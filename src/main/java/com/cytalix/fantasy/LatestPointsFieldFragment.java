/*
 * Shows one matchweek's points: four summary figures, then the players laid out in rows by
 * position plus a bench row. The matchweek is read from the ARG_MATCHWEEK argument in
 * onCreateView. If the client's cached team points are for that same week they are reused;
 * otherwise onStart triggers onRefresh, which runs a PointsTask for this week. The task's
 * onPostExecute hides the swipe indicator and stores the result. It then writes the result back to
 * the client cache when the cached week matches, and calls populateTeam to fill the text views and
 * rebuild the player rows. onTaskComplete handles tasks reported through the listener interface in
 * the same way, and both paths show failures in an alert dialog.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cytalix.fantasy.async.PointsTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.points.TeamPoints;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.widgets.PlayerFieldItemLayout;

import java.util.ArrayList;
import java.util.List;

public class LatestPointsFieldFragment extends BaseFragment implements OnTaskCompleteListener, SwipeRefreshLayout.OnRefreshListener {

    // Argument
    public static final String ARG_MATCHWEEK = "matchweek";


    // Async task
    AsyncTaskManager mAsyncTaskManager;

    // Matchweek
    private int mMatchweek;

    // Players views
    private ViewGroup mGoalkeepers;
    /**
     * The position rows are emptied and refilled on every populatePlayers call.
     */
    private ViewGroup mDefenders;
    private ViewGroup mMidfielders;
    private ViewGroup mForwards;
    private ViewGroup mBench;

    // Text views
    private TextView mPoints;
    /**
     * These show the score, average, best and gameweek rank, each formatted with its own string
     * resource.
     */
    private TextView mAverage;
    private TextView mBest;
    private TextView mRank;

    // Swipe refresh layout
    private SwipeRefreshLayout mRefreshLayout;

    // Team points
    private TeamPoints mTeamPoints;


    @Override
    protected String getTitle() {
        return getResources().getString(R.string.latest_points_title);
    }

    // Callback interface
    public interface OnDataLoadedListener {

        public void onTeamLoaded();

        void onFixturesLoaded();
    }

    // On data loaded listeners
    private List<OnDataLoadedListener> mOnDataLoadedListeners = new ArrayList<OnDataLoadedListener>();

    /**
     * Returns 0 until onCreateView has read the argument, since mMatchweek is an int field that
     * starts at zero.
     */
    public int getMatchweek() {
        return mMatchweek;
    }

    /**
     * Adds a data-loading listener
     * @param listener
     */
    public void addOnOnDataLoadedListener(OnDataLoadedListener listener) {
        // Listeners are only called from updateTeam, and duplicates are not filtered out.
        mOnDataLoadedListeners.add(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getArguments() must already hold ARG_MATCHWEEK, as set by the pager fragment's
        // populateTeam; Bundle.getInt yields 0 for a missing key.
        View view = inflater.inflate(R.layout.latest_points_field_layout_fragment, null);

        // Initialize async task manager
        mAsyncTaskManager = new AsyncTaskManager(getContext(), this);

        // Get matchweek
        mMatchweek = getArguments().getInt(ARG_MATCHWEEK);

        // Player views
        mGoalkeepers = (ViewGroup) view.findViewById(R.id.goalkeepers);
        mDefenders = (ViewGroup) view.findViewById(R.id.defenders);
        mMidfielders = (ViewGroup) view.findViewById(R.id.midfielders);
        mForwards = (ViewGroup) view.findViewById(R.id.forwards);
        mBench = (ViewGroup) view.findViewById(R.id.bench);

        // Points, average, best and rank
        mPoints = (TextView) view.findViewById(R.id.points);
        mAverage = (TextView) view.findViewById(R.id.average);
        mBest = (TextView) view.findViewById(R.id.best);
        mRank = (TextView) view.findViewById(R.id.rank);

        // Swipe refresh layout
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        // Registering this fragment means a pull-down gesture calls onRefresh, the same method
        // getTeam uses.
        mRefreshLayout.setOnRefreshListener(this);
        // The refresh spinner cycles through these four colours.
        mRefreshLayout.setColorSchemeResources(R.color.dark_sky_blue, R.color.green, R.color.macaroni_and_cheese, R.color.faded_red);

        // The cache is reused only for the matching week. mTeamPoints is never cleared, so when
        // the view is recreated on the same instance, data loaded earlier is kept even if this
        // check fails.
        if(mClient.getTeamPoints() != null && mMatchweek == mClient.getTeamPoints().getGameWeek())
            mTeamPoints = mClient.getTeamPoints();

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Only calls the superclass; nothing else is restored here.
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Runs each time the fragment starts, but fetches only while mTeamPoints is null. getTeam
        // ignores its argument and calls onRefresh, which always uses mMatchweek. After starting a
        // fetch, populateTeam returns early and is called again from onPostExecute.
        super.onStart();

        // Get the team
        if (mTeamPoints == null) {

            // Get team if not loaded
            getTeam(mMatchweek);
        }

        // Populate team
        populateTeam();
    }

    @Override
    public void onAttach(Context context) {
        // Only calls the superclass.
        super.onAttach(context);
    }

    /**
     * Updates the team
     */
    public void updateTeam() {
        // An exception thrown by one listener is printed and does not stop the others from being
        // called.
        for (OnDataLoadedListener listener : mOnDataLoadedListeners) {
            try {
                listener.onTeamLoaded();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Gets the team
     */
    public void getTeam(Integer matchweek) {

        // Refresh
        onRefresh();
    }

    /**
     * Populates the team
     */
    private void populateTeam() {

        // Does nothing until data for this week has been loaded.
        if (mTeamPoints == null)
            return;

        // Score, avg, best, rank
        mPoints.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_points), mTeamPoints.getPoints().getScore()));
        // Each figure goes through CytaLixClient.format with its own string resource, the same way
        // as the score on the line above.
        mAverage.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_avg), mTeamPoints.getPoints().getAverage()));
        mBest.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_best), mTeamPoints.getPoints().getBest()));
        mRank.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_rank), mTeamPoints.getPoints().getGwRank()));

        // The player rows are rebuilt after the text; the sign-in notice below is only raised when
        // mClient.isFbShowed() returns false.
        populatePlayers();

        // Notify
        if (!mClient.isFbShowed())
            mClient.getTeamStatus().showPointsAfterSignin();
    }

    /**
     * Populates team players
     */
    private void populatePlayers() {

        // Repeats populateTeam's null check. Each row is then cleared before players are added, so
        // a second refresh replaces the players instead of adding them twice.
        if (mTeamPoints == null)
            return;

        // Remove all views
        mGoalkeepers.removeAllViews();
        mDefenders.removeAllViews();
        mMidfielders.removeAllViews();
        mForwards.removeAllViews();
        mBench.removeAllViews();

        // Add views
        for (Player player : mTeamPoints.getPlayers().getField().getGoalkeepers()) {

            // Every player gets a freshly inflated view.
            PlayerFieldItemLayout playerView = getPlayerView(player);
            // Add view to container
            mGoalkeepers.addView(playerView);
        }

        // Defenders, midfielders and forwards come from the same field list as the goalkeepers.
        for (Player player : mTeamPoints.getPlayers().getField().getDefenders()) {

            PlayerFieldItemLayout playerView = getPlayerView(player);
            // Add view to container
            mDefenders.addView(playerView);
        }

        for (Player player : mTeamPoints.getPlayers().getField().getMidfielders()) {

            PlayerFieldItemLayout playerView = getPlayerView(player);
            // Add view to container
            mMidfielders.addView(playerView);
        }

        for (Player player : mTeamPoints.getPlayers().getField().getForwards()) {

            PlayerFieldItemLayout playerView = getPlayerView(player);
            // Add view to container
            mForwards.addView(playerView);
        }

        // Bench players come from getPlayers().getBench(), not from the field list, and go into
        // their own row.
        for (Player player : mTeamPoints.getPlayers().getBench()) {

            PlayerFieldItemLayout playerView = getPlayerView(player);
            // Add view to container
            mBench.addView(playerView);
        }
    }

    /**
     * The LinearLayout params give each view width 0 and weight 1, so the views in a row share its
     * width equally. Example: four defenders each get a quarter. Inflating with a null root drops
     * the layout's own root params, which is why they are set here. This requires getActivity() to
     * be non-null, so the fragment must be attached.
     */
    private PlayerFieldItemLayout getPlayerView(Player player) {

        // Share the row width equally between players
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        // Get layout inflater
        final LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate player layout
        PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) inflater.inflate(R.layout.player_field_item, null);
        playerView.setLayoutParams(params);
        // MODE_SHOW_POINTS sets the item to show the player's points, and the click listener opens
        // player info.
        playerView.setMode(PlayerFieldItemLayout.MODE_SHOW_POINTS);
        playerView.setPlayer(player);
        playerView.setOnClickListener(onPlayerClick);

        return playerView;
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {

        // A null task is ignored, and a cancelled task only shows a toast.
        if (task == null)
            return;

        if (task.isCancelled()) {

            // Show message
            Toast.makeText(getContext(), R.string.task_cancelled, Toast.LENGTH_LONG).show();
        } else {

            // A null result from get() means success. If get() throws, result also stays null and
            // the success branch runs.
            Object result = null;

            try {

                // Check result
                result = task.get();
            } catch (Exception ex) {

                ex.printStackTrace();
            }

            if (result == null) {

                if (task instanceof PointsTask) {

                    // Get team
                    mTeamPoints = ((PointsTask) task).getTeamPoints();

                    // The client cache is overwritten only when it already holds this page's week.
                    // Example: with week 5 cached, page 3 leaves the cache alone while page 5
                    // replaces it. An empty cache is never filled from here.
                    if(mClient.getTeamPoints() != null && mMatchweek == mClient.getTeamPoints().getGameWeek())
                        mClient.setTeamPoints(mTeamPoints);

                    // Populate team
                    populateTeam();
                }
            } else {

                // A non-null result is cast to Exception, and its message is translated for the
                // dialog.
                Exception error = (Exception) result;

                // Show alert dialog after error
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(mClient.translate(error.getMessage()))
                        .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                // Dismiss dialog
                                dialog.dismiss();
                            }
                        });

                // Create dialog
                AlertDialog dialog = builder.create();

                // Show dialog
                dialog.show();
            }
        }
    }

    /**
     * Turns the spinner on before the task starts, whether the call came from a swipe or from
     * getTeam.
     */
    @Override
    public void onRefresh() {

        // Show refresh indicator
        mRefreshLayout.setRefreshing(true);

        // An anonymous PointsTask bound to mMatchweek, which hides the spinner when it finishes or
        // is cancelled. It runs on AsyncTask.THREAD_POOL_EXECUTOR, so fetches from several pages
        // can run at the same time instead of waiting on the default serial executor.
        PointsTask task = new PointsTask(getContext(), mMatchweek) {
            @Override
            protected void onCancelled() {
                // Cancellation only clears the spinner; no message is shown.
                super.onCancelled();

                // Hide refresh indicator
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            protected void onPostExecute(Exception ex) {
                // The superclass runs first, then the spinner is hidden. A null ex means the fetch
                // succeeded.
                super.onPostExecute(ex);

                // Hide refresh indicator
                mRefreshLayout.setRefreshing(false);

                if (ex == null) {

                    // Get team
                    LatestPointsFieldFragment.this.mTeamPoints = getTeamPoints();

                    // Uses the same week-match rule as onTaskComplete, so the cache only ever gets
                    // data for the week it already holds.
                    if(LatestPointsFieldFragment.this.mClient.getTeamPoints() != null && mMatchweek == LatestPointsFieldFragment.this.mClient.getTeamPoints().getGameWeek())
                        LatestPointsFieldFragment.this.mClient.setTeamPoints(LatestPointsFieldFragment.this.mTeamPoints);

                    // Populate team
                    populateTeam();
                } else {

                    // Show alert dialog after error
                    AlertDialog.Builder builder = new AlertDialog.Builder(LatestPointsFieldFragment.this.getContext());
                    // The exception message is translated for display, and the neutral button only
                    // closes the dialog.
                    builder.setMessage(LatestPointsFieldFragment.this.mClient.translate(ex.getMessage()))
                            .setNeutralButton(LatestPointsFieldFragment.this.mClient.translate(LatestPointsFieldFragment.this.getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    // Dismiss dialog
                                    dialog.dismiss();
                                }
                            });

                    // Create dialog
                    AlertDialog dialog = builder.create();

                    // Show dialog
                    dialog.show();
                }
            }
        };

        // Execute task
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Handle player click listener
    View.OnClickListener onPlayerClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The cast assumes the clicked view is a PlayerFieldItemLayout, which getPlayerView
            // guarantees for the views it builds. The player's id goes to PlayerInfoActivity as
            // "player_id".
            PlayerFieldItemLayout playerLayout = (PlayerFieldItemLayout) view;

            // Player info activity launcher
            Intent i = new Intent(getContext(), PlayerInfoActivity.class);

            // Add player id
            i.putExtra("player_id", playerLayout.getPlayer().getId());

            // Start activity
            startActivity(i);
        }
    };
}
