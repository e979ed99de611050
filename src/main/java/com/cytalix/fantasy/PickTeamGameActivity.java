/*
 * Shows the pick-team screen as a two-page pager and redraws it whenever the team or fixtures
 * cached in the shared CytaLixClient change. onCreate builds both pages and registers them as
 * listeners. It fetches fixtures only if none are cached and the team only if none is cached. Team
 * fetches and submits run as TeamPickTeamTask through mAsyncTaskManager, and onTaskComplete stores
 * the returned team. populateTeam then refreshes the deadline and triple-captain header, and each
 * page gets onTeamLoaded. A result that is not null is shown as a translated error dialog.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.cytalix.fantasy.async.TeamPickTeamTask;
import com.cytalix.fantasy.async.WidgetsGetFixturesTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.adapters.EplFragmentPagerAdapter;
import com.cytalix.fantasy.components.api.team.Team;
import com.cytalix.fantasy.components.api.widgets.players.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the pick-team pager, with the pitch page first and the player list second, and keeps both
 * pages in step with the team and fixtures held by CytaLixClient. Results of team tasks come
 * back through onTaskComplete.
 */
public class PickTeamGameActivity extends BaseActivity implements OnTaskCompleteListener {

    /**
     * Implemented by the two pager pages: onTeamLoaded follows each team refresh and
     * onFixturesLoaded follows a successful fixtures fetch.
     */
    public interface OnDataLoadedListener {
        void onTeamLoaded();
        void onFixturesLoaded();
    }

    // Components
    CytaLixClient mClient;
    /**
     * Built with this activity as its completion listener, so every task passed to setupTask
     * reports back through onTaskComplete.
     */
    AsyncTaskManager mAsyncTaskManager;

    //UI references.
    private TextView mDeadLine;
    private View mButtonTPCaptain;
    private ViewPager mContent;
    /**
     * Notified in the order added; with the calls in onCreate that is the pitch page, then the
     * player list. Nothing stops the same listener being added twice.
     */
    private List<OnDataLoadedListener> mOnDataLoadedListeners = new ArrayList<>();

    /**
     * Redraws from the cached team before the base class records the flag, so a true value always
     * repaints the pages.
     */
    @Override
    public void setNeedUpdate(boolean needUpdate) {
        if (needUpdate) {
            updateTeam();
        }

        super.setNeedUpdate(needUpdate);
    }

    public void addOnOnDataLoadedListener(OnDataLoadedListener onDataLoadedListener) {
        mOnDataLoadedListeners.add(onDataLoadedListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClient = CytaLixClient.getInstance(getBaseContext());
        mAsyncTaskManager = new AsyncTaskManager(this, this);

        setContentView(R.layout.pick_team_game_layout);
        mDeadLine = (TextView) findViewById(R.id.deadline);
        mButtonTPCaptain = findViewById(R.id.btn_tp_captain);
        mButtonTPCaptain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An activated button means the chip is already in use, so taps are ignored
                // instead of opening ConfirmChipsActivity again.
                if(mButtonTPCaptain.isActivated()) return;
                Intent intent = new Intent(PickTeamGameActivity.this, ConfirmChipsActivity.class);
                startActivity(intent);
            }
        });
        // Marks the first indicator to match page 0, which the pager shows first; later changes
        // come from onPageSelected.
        findViewById(R.id.page_c1).setSelected(true);

        mContent = (ViewPager) findViewById(R.id.content);
        mContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 lights page_c1; any other position, which with two pages can only be
                // 1, lights page_c2.
                if (position == 0) {
                    findViewById(R.id.page_c1).setSelected(true);
                    findViewById(R.id.page_c2).setSelected(false);
                }
                else {
                    findViewById(R.id.page_c1).setSelected(false);
                    findViewById(R.id.page_c2).setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        PickTeamGameFieldFragment pickTeamGameFieldFragment = new PickTeamGameFieldFragment();
        PickTeamGamePlayersListFragment pickTeamGamePlayersListFragment = new PickTeamGamePlayersListFragment();
        // Registered before the adapter is set, so both pages are already in the list when any
        // data callback fires.
        addOnOnDataLoadedListener(pickTeamGameFieldFragment);
        addOnOnDataLoadedListener(pickTeamGamePlayersListFragment);
        mContent.setAdapter(new EplFragmentPagerAdapter(getSupportFragmentManager(), pickTeamGameFieldFragment, pickTeamGamePlayersListFragment));

        // Fixtures are fetched only when the client has none. On success they are stored before
        // the pages are told. A failed fetch leaves the cache empty and sends no callback. An
        // exception from one page is swallowed so the other page is still notified.
        if(mClient.getFixtures() == null) {
            new WidgetsGetFixturesTask(this, null) {
                @Override
                protected void onPostExecute(Exception e) {
                    super.onPostExecute(e);
                    if(e == null) {
                        PickTeamGameActivity.this.mClient.setFixtures(getFixtures());
                        for (OnDataLoadedListener onDataLoadedListener : PickTeamGameActivity.this.mOnDataLoadedListeners) {
                            try {
                                onDataLoadedListener.onFixturesLoaded();
                            }
                            catch (Exception ex) {
                            }
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The button first reflects the team status. If a team is already cached, populateTeam
        // then overrides it with team.isTripleCaptain(). Otherwise getTeam runs asynchronously and
        // the header is filled later in onTaskComplete.
        setTPCaptainActivated(mClient.getTeamStatus().isTripleCaptainEdgeUsed());
        if (mClient.getGameTeam() == null) {
            getTeam();
        }
        populateTeam();

        setOnActionBarActionCancelClickListener(onActionBarActionCancelClickListener);
        setOnActionBarActionSubmitClickListener(onActionBarActionSubmitClickListener);
    }

    /**
     * Repaints only from the cached team and starts no task, unlike getTeam.
     */
    public void updateTeam() {
        populateTeam();
        for (OnDataLoadedListener onDataLoadedListener : mOnDataLoadedListeners) {
            try {
                onDataLoadedListener.onTeamLoaded();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Cancel requests the team again through getTeam, so the pages are redrawn from what that task
     * returns.
     */
    View.OnClickListener onActionBarActionCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getTeam();
        }
    };

    View.OnClickListener onActionBarActionSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateTeamConfirm();
        }
    };

    /**
     * A task built with no captain and no team; the team it returns is cached in onTaskComplete.
     */
    public void getTeam() {
        TeamPickTeamTask task = new TeamPickTeamTask(this, null, null);
        mAsyncTaskManager.setupTask(task);
    }

    public void updateTeamConfirm() {
        // Does nothing without a cached team. The captain id is null when findCaptain finds none.
        if (mClient.getGameTeam() == null) return;
        Player captain = mClient.getGameTeam().findCaptain();
        Integer captainId = captain != null ? captain.getId() : null;
        // Unlike getTeam, this task carries the captain id and the cached team.
        TeamPickTeamTask task = new TeamPickTeamTask(this, captainId, mClient.getGameTeam());
        mAsyncTaskManager.setupTask(task);
    }

    private void populateTeam() {
        Team team = mClient.getGameTeam();
        if (team == null) return;
        // For example, gameweek 5 yields "Gameweek 5 Deadline " followed by the deadline string.
        mDeadLine.setText(CytaLixClient.format("Gameweek %d Deadline %s", team.getGameWeek(), team.getDeadline()));
        setTPCaptainActivated(team.isTripleCaptain());
    }

    @Override
    protected void onStart() {
        super.onStart();
        setTPCaptainActivated(mClient.getTeamStatus().isTripleCaptainEdgeUsed());
    }

    /**
     * Looks the views up with findViewById, so it must run after setContentView; onCreate keeps
     * that order.
     */
    private void setTPCaptainActivated(boolean activated) {
        mButtonTPCaptain.setActivated(activated);
        TextView tp_captain_text = findViewById(R.id.tp_captain_text);
        ImageView tp_captain_icon = findViewById(R.id.tp_captain_icon);
        if (activated) {
            tp_captain_text.setText(R.string.pick_team_game_tp_captain_activated);
            tp_captain_text.setTextColor(getResources().getColor(R.color.medium_green));
            tp_captain_icon.setImageResource(R.drawable.ic_tp_captain_active);
            tp_captain_icon.setVisibility(View.VISIBLE);
        }
        else {
            tp_captain_text.setText(R.string.pick_team_game_tp_captain);
            tp_captain_text.setTextColor(getResources().getColor(R.color.white));
            tp_captain_icon.setImageResource(R.drawable.ic_tp_captain);
            tp_captain_icon.setVisibility(View.GONE);
        }
    }

    /**
     * A cancelled task only shows a toast. Otherwise a null result counts as success, and for a
     * TeamPickTeamTask the team is cached and redrawn. Any other value is treated as an Exception
     * whose message is translated into a dialog.
     */
    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        if (task == null) return;

        if (task.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }

        Object result = null;
        try {
            // If get throws, the trace is printed and result stays null, so the task goes down the
            // success branch.
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result == null) {
            if (task instanceof TeamPickTeamTask) {
                TeamPickTeamTask pickTeamTask = (TeamPickTeamTask)task;
                // A null team keeps the previous cache, but the header and pages are still
                // redrawn.
                if (pickTeamTask.getTeam() != null) {
                    mClient.setGameTeam(pickTeamTask.getTeam());
                }
                populateTeam();
                for (OnDataLoadedListener onDataLoadedListener : mOnDataLoadedListeners) {
                    try {
                        onDataLoadedListener.onTeamLoaded();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        else {
            // The non-null result is cast to Exception; only its translated message is shown, with
            // a single OK button that just dismisses.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(mClient.translate(((Exception)result).getMessage()))
                    .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            alertDialog.show();
        }
    }
}
