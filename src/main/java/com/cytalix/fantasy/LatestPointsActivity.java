/*
 * Shows the user's picked team on a pitch with each player's latest points, and opens a player's
 * details on tap. onCreate binds the views and starts a TeamPickTeamTask through mAsyncTaskManager
 * only when the client holds no team, then draws whatever team is cached. When that task finishes,
 * onTaskComplete stores the team in mClient and redraws. populateTeam fills the header and then
 * populatePlayers rebuilds every row, and both read the team held in mClient rather than task
 * results directly.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.TeamPickTeamTask;
import com.cytalix.fantasy.async.WidgetsGetPlayerFilterTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.team.Team;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.widgets.PlayerFieldItemLayout;

import java.util.ArrayList;
import java.util.List;

public class LatestPointsActivity extends BaseActivity  implements OnTaskCompleteListener {
    /**
     * Built in onCreate with this activity as the completion listener, so tasks handed to it
     * through setupTask are handled by onTaskComplete.
     */
    AsyncTaskManager mAsyncTaskManager;
    private TextView mDeadLine;
    private ViewGroup mGoalkeepers;
    private ViewGroup mDefenders;
    private ViewGroup mMidfielders;
    private ViewGroup mForwards;
    private ViewGroup mBench;
    private TextView mPoints;
    private TextView mAverage;
    private TextView mBest;

    /**
     * getPlayerView attaches this only to PlayerFieldItemLayout items, so the cast holds; the
     * player's id goes to PlayerInfoActivity under the "player_id" extra.
     */
    View.OnClickListener onPlayerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            PlayerFieldItemLayout item = (PlayerFieldItemLayout) v;
            Intent intent;
            intent = new Intent(LatestPointsActivity.this, PlayerInfoActivity.class);
            intent.putExtra("player_id", item.getPlayer().getId());
            startActivity(intent);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        setContentView(R.layout.latest_points_field);
        mDeadLine = (TextView) findViewById(R.id.deadline);
        mGoalkeepers = (ViewGroup) findViewById(R.id.goalkeepers);
        mDefenders = (ViewGroup) findViewById(R.id.defenders);

        mMidfielders = (ViewGroup) findViewById(R.id.midfielders);
        mForwards = (ViewGroup) findViewById(R.id.forwards);
        mBench = (ViewGroup) findViewById(R.id.bench);
        mPoints = (TextView) findViewById(R.id.points);
        mAverage = (TextView) findViewById(R.id.average);
        mBest = (TextView) findViewById(R.id.best);

        // A team already cached in mClient is reused without a new fetch; otherwise populateTeam
        // runs again from onTaskComplete once the fetch lands.
        if (mClient.getGameTeam() == null) {
            getTeam();
        }

        // Runs on the shared thread pool directly instead of being queued through
        // mAsyncTaskManager.
        WidgetsGetPlayerFilterTask task = new WidgetsGetPlayerFilterTask(this, false);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // With no cached team this returns at once and nothing is drawn until the pick-team task
        // completes.
        populateTeam();
    }


    /**
     * Listeners notified by updateTeam; the shown code only adds to this list, and duplicates are
     * kept.
     */
    private List<OnDataLoadedListener> mOnDataLoadedListeners = new ArrayList<>();
    public void addOnOnDataLoadedListener(OnDataLoadedListener onDataLoadedListener)
    {
        mOnDataLoadedListeners.add(onDataLoadedListener);
    }
    /**
     * Calls onTeamLoaded on each listener in registration order; an exception from one is printed
     * and the loop continues, so one failing listener cannot stop the rest.
     */
    public void updateTeam() {
        for (OnDataLoadedListener listener: mOnDataLoadedListeners
        ) {
            try {
                listener.onTeamLoaded();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * The fetched team is not applied here but in onTaskComplete, which stores it and calls
     * populateTeam.
     */
    public void getTeam() {
        TeamPickTeamTask task = new TeamPickTeamTask(this, null, null);
        mAsyncTaskManager.setupTask(task);
    }

    /**
     * Returns early with no team, leaving the header as it was; otherwise the header reads e.g.
     * "Matchweek 5 / " plus the deadline, and the points line reads the latest points plus " PTS",
     * both taken from the client's team status before the rows are rebuilt.
     */
    private void populateTeam() {
        Team team = mClient.getGameTeam();
        if (team == null) {
            return;
        }
        mDeadLine.setText(CytaLixClient.format("Matchweek %d / %s", team.getGameWeek(), mClient.getTeamStatus().getDeadline()));
        mPoints.setText(CytaLixClient.format("%s PTS", mClient.getTeamStatus().getLatestPoints()));

        populatePlayers();
    }

    private void populatePlayers() {
        Team team = mClient.getGameTeam();
        if (team == null) {
            return;
        }
        // Every container is cleared first, so a repeated call, such as after a new team arrives,
        // replaces the rows instead of appending duplicates.
        mGoalkeepers.removeAllViews();

        mDefenders.removeAllViews();

        mMidfielders.removeAllViews();

        mForwards.removeAllViews();

        mBench.removeAllViews();

        for (Player player : team.getPlayers().getField().getGoalkeepers()
                ) {
            PlayerFieldItemLayout view = getPlayerView(player);
            mGoalkeepers.addView(view);
        }
        for (Player player : team.getPlayers().getField().getDefenders()
                ) {
            PlayerFieldItemLayout view = getPlayerView(player);
            mDefenders.addView(view);
        }
        for (Player player : team.getPlayers().getField().getMidfielders()
                ) {
            PlayerFieldItemLayout view = getPlayerView(player);
            mMidfielders.addView(view);
        }
        for (Player player : team.getPlayers().getField().getForwards()
                ) {
            PlayerFieldItemLayout view = getPlayerView(player);
            mForwards.addView(view);
        }
        // The bench has a single container, so its goalkeepers and then the first, second and
        // third groups are appended to it in that order.
        for (Player player : team.getPlayers().getBench().getGoalkeepers()
                ) {
            PlayerFieldItemLayout view = getPlayerView(player);
            mBench.addView(view);
        }
        for (Player player : team.getPlayers().getBench().getFirst()
                ) {
            PlayerFieldItemLayout view = getPlayerView(player);
            mBench.addView(view);
        }
        for (Player player : team.getPlayers().getBench().getSecond()
                ) {
            PlayerFieldItemLayout view = getPlayerView(player);
            mBench.addView(view);
        }
        for (Player player : team.getPlayers().getBench().getThird()
                ) {
            PlayerFieldItemLayout view = getPlayerView(player);
            mBench.addView(view);
        }

    }



    /**
     * Builds one tappable item in points mode. Width 0 with weight 1 splits a horizontal
     * LinearLayout row evenly among its siblings, so four defenders each take a quarter of the
     * defenders row.
     */
    private PlayerFieldItemLayout getPlayerView(Player player) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        // Inflated without a parent, so the layout params have to be set explicitly on the next
        // line.
        PlayerFieldItemLayout view = (PlayerFieldItemLayout) getLayoutInflater().inflate(R.layout.player_field_item, null);
        view.setLayoutParams(lp);
        view.setMode(PlayerFieldItemLayout.MODE_SHOW_POINTS);
        view.setPlayer(player);
        view.setOnClickListener(onPlayerClick);
        return view;
    }


    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        if (task == null) {
            return;
        }
        if (task.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
        } else {
            Object o = null;
            try {
                o = task.get();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (o == null) {
                // Only the pick-team task is acted on here; a successful task of any other type is
                // ignored.
                if (task instanceof TeamPickTeamTask) {
                    TeamPickTeamTask taskPickTeam = (TeamPickTeamTask) task;
                    mClient.setGameTeam(taskPickTeam.getTeam());
                    populateTeam();
                }
            } else {
                // If an exception has been thrown, display a Dialog containing a description of the error.
                final Exception e = (Exception) o;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(mClient.translate(e.getMessage())).setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }
    public interface OnDataLoadedListener {
        void onTeamLoaded();
        void onFixturesLoaded();
    }
}
