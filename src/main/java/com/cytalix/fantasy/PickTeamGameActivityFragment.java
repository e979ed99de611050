/*
 * Puts the pick-team pager inside a host GameActivity as a fragment, keeping the pitch page and
 * the player list in step with the team and fixtures cached in mClient. onCreateView builds both
 * pages as child fragments and registers them as data listeners. It always starts a fixtures
 * fetch, and it routes the host's Cancel/Submit buttons and popup removal here. onViewCreated
 * always fetches the team. TeamPickTeamTask results come back through onTaskComplete, which caches
 * the team and may show its popup. It then repaints the deadline header and notifies the pages.
 * updateTeam and updateTeamList repaint from the cache without a server call.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * As the host's popup listener, this fragment passes removal on to the pitch page set in
 * onCreateView.
 */
public class PickTeamGameActivityFragment extends BaseFragment implements OnTaskCompleteListener, GameActivity.OnPopuMustBeRemovedListener {

    /**
     * The pages are held and notified as PickTeamGameActivity.OnDataLoadedListener, the type that
     * the list and addOnOnDataLoadedListener take.
     */
    public interface OnDataLoadedListener {
        void onTeamLoaded();
        void onFixturesLoaded();
    }

    // Components
    AsyncTaskManager mAsyncTaskManager;

    //UI references.
    private TextView mDeadLine;
    private View mButtonTPCaptain;
    private ViewPager mContent;
    /**
     * Holds the two pages added in onCreateView, pitch page first; each onCreateView call appends
     * them again.
     */
    private List<PickTeamGameActivity.OnDataLoadedListener> mOnDataLoadedListeners = new ArrayList<>();
    /**
     * Set to the pitch page in onCreateView; stays null until then, and every use checks for null.
     */
    private GameActivity.OnPopuMustBeRemovedListener mOnPopuMustBeRemovedListener;

    @Override
    protected String getTitle() {
        // The title comes from string resources, so getResources needs the fragment to be
        // attached.
        return getResources().getString(R.string.pick_team);
    }

    public void setOnPopuMustBeRemovedListener(GameActivity.OnPopuMustBeRemovedListener mOnPopuMustBeRemovedListener) {
        this.mOnPopuMustBeRemovedListener = mOnPopuMustBeRemovedListener;
    }

    @Override
    public void onPopupRemove() {
        // Called by the host GameActivity, which registers this fragment in onCreateView; the call
        // is forwarded to the pitch page.
        if(mOnPopuMustBeRemovedListener != null) mOnPopuMustBeRemovedListener.onPopupRemove();
    }

    /**
     * Only forwards the flag to the host activity and repaints nothing here; setNeedUpdate below
     * repaints first.
     */
    public void setNeedUpdateList(boolean needUpdate) {
        ((BaseActivity)getActivity()).setNeedUpdate(needUpdate);
    }

    /**
     * Repaints through updateTeam, which runs as a task, and then forwards the flag to the host,
     * which must be a BaseActivity.
     */
    public void setNeedUpdate(boolean needUpdate) {
        if (needUpdate) {
            updateTeam();
        }
        ((BaseActivity)getActivity()).setNeedUpdate(needUpdate);
    }

    public void addOnOnDataLoadedListener(PickTeamGameActivity.OnDataLoadedListener onDataLoadedListener) {
        mOnDataLoadedListeners.add(onDataLoadedListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built with this fragment as its completion listener, so tasks passed to setupTask end in
        // onTaskComplete.
        mAsyncTaskManager = new AsyncTaskManager(getContext(), this);

        final View rootView = inflater.inflate(R.layout.pick_team_game_layout_fragment, null);
        mDeadLine = (TextView) rootView.findViewById(R.id.deadline);
        mButtonTPCaptain = rootView.findViewById(R.id.btn_tp_captain);
        mButtonTPCaptain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An activated button means the chip is already used; taps are ignored.
                if(mButtonTPCaptain.isActivated()) return;
                Intent intent = new Intent(getContext(), ConfirmChipsActivity.class);
                startActivity(intent);
            }
        });
        // Marks the first indicator to match page 0, shown first by the pager.
        rootView.findViewById(R.id.page_c1).setSelected(true);

        mContent = (ViewPager) rootView.findViewById(R.id.content);
        mContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any page change first removes an open popup from the pitch page, then moves the
                // indicator. Position 0 lights page_c1; any other position lights page_c2.
                if (mOnPopuMustBeRemovedListener != null) {
                    mOnPopuMustBeRemovedListener.onPopupRemove();
                }
                if (position == 0) {
                    rootView.findViewById(R.id.page_c1).setSelected(true);
                    rootView.findViewById(R.id.page_c2).setSelected(false);
                }
                else {
                    rootView.findViewById(R.id.page_c1).setSelected(false);
                    rootView.findViewById(R.id.page_c2).setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        PickTeamGameFieldFragment pickTeamGameFieldFragment = new PickTeamGameFieldFragment();
        PickTeamGamePlayersListFragment pickTeamGamePlayersListFragment = new PickTeamGamePlayersListFragment();
        addOnOnDataLoadedListener(pickTeamGameFieldFragment);
        addOnOnDataLoadedListener(pickTeamGamePlayersListFragment);
        // Uses the child fragment manager because the pages are nested inside this fragment rather
        // than owned by the activity.
        mContent.setAdapter(new EplFragmentPagerAdapter(getChildFragmentManager(), pickTeamGameFieldFragment, pickTeamGamePlayersListFragment));

        // Makes the pitch page the target of onPopupRemove.
        setOnPopuMustBeRemovedListener(pickTeamGameFieldFragment);

        // Unlike the activity, this fetch runs every time the view is created, even when fixtures
        // are cached. On success the fixtures are stored before the pages are told. Exceptions
        // thrown by a page are swallowed so the other page still runs.
        new WidgetsGetFixturesTask(getContext(), null) {
            @Override
            protected void onPostExecute(Exception e) {
                super.onPostExecute(e);
                if(e == null) {
                    PickTeamGameActivityFragment.this.mClient.setFixtures(getFixtures());
                    for (PickTeamGameActivity.OnDataLoadedListener onDataLoadedListener : PickTeamGameActivityFragment.this.mOnDataLoadedListeners) {
                        try {
                            onDataLoadedListener.onFixturesLoaded();
                        }
                        catch (Exception ex) {
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        ((BaseActivity)getActivity()).setOnActionBarActionCancelClickListener(onActionBarActionCancelClickListener);
        ((BaseActivity)getActivity()).setOnActionBarActionSubmitClickListener(onActionBarActionSubmitClickListener);
        ((GameActivity)getActivity()).setOnPopuMustBeRemovedListener(this);

        // Before this return, the host's action bar Cancel/Submit and popup removal are pointed at
        // this fragment. The casts need the host to be a GameActivity.
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here rather than in onCreateView because setTPCaptainActivated reads getView(),
        // which is null until onCreateView has returned.
        setTPCaptainActivated(mClient.getTeamStatus().isTripleCaptainEdgeUsed());

        // Always asks for the team. populateTeam then draws any team already cached, and the fresh
        // team arrives later in onTaskComplete.
        getTeam();
        populateTeam();
    }

    /**
     * The background step only posts the repaint to the UI thread and returns null. It goes
     * through mAsyncTaskManager, so onTaskComplete receives a null result from a task that is not
     * a TeamPickTeamTask and does nothing more. All registered pages get onTeamLoaded.
     */
    public void updateTeam() {
        TaskBase task = new TaskBase<String, Exception>(getContext().getResources()) {
            @Override
            protected Exception doInBackground(String... params) {
                PickTeamGameActivityFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateTeam();
                        for (PickTeamGameActivity.OnDataLoadedListener onDataLoadedListener : PickTeamGameActivityFragment.this.mOnDataLoadedListeners) {
                            try {
                                onDataLoadedListener.onTeamLoaded();
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
                return null;
            }
        };
        mAsyncTaskManager.setupTask(task);
    }

    public void updateTeamList() {
        // Same repaint as updateTeam, but only PickTeamGamePlayersListFragment is told of the
        // team, so the pitch page is left as it is.
        AsyncTask task = new TaskBase<String, Exception>(getContext().getResources()) {
            @Override
            protected Exception doInBackground(String... params) {
                PickTeamGameActivityFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateTeam();
                        for (PickTeamGameActivity.OnDataLoadedListener onDataLoadedListener : PickTeamGameActivityFragment.this.mOnDataLoadedListeners) {
                            try {
                                if (onDataLoadedListener instanceof PickTeamGamePlayersListFragment)
                                    onDataLoadedListener.onTeamLoaded();
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
                return null;
            }
        };
        // Started directly on the thread pool rather than through mAsyncTaskManager, so it is not
        // handed to that manager.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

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
     * A task built with no captain and no team; onTaskComplete caches the team it returns.
     */
    public void getTeam() {
        TeamPickTeamTask task = new TeamPickTeamTask(getContext(), null, null);
        mAsyncTaskManager.setupTask(task);
    }

    /**
     * Does nothing without a cached team. The captain id is null when findCaptain finds none. The
     * task carries the id and the cached team.
     */
    public void updateTeamConfirm() {
        if (mClient.getGameTeam() == null) return;
        Player captain = mClient.getGameTeam().findCaptain();
        Integer captainId = captain != null ? captain.getId() : null;
        TeamPickTeamTask task = new TeamPickTeamTask(getContext(), captainId, mClient.getGameTeam());
        mAsyncTaskManager.setupTask(task);
    }

    private void populateTeam() {
        Team team = mClient.getGameTeam();
        if (team == null) return;
        // A null or empty deadline shows the translated season-over text on a faded red
        // background. Otherwise the resource format is filled with gameweek and deadline, as in
        // "Gameweek %d Deadline %s" with 5 giving "Gameweek 5 Deadline " plus the deadline.
        if (TextUtils.isEmpty(team.getDeadline())) {
            mDeadLine.setText(mClient.translate(getResources().getString(R.string.season_over)));
            mDeadLine.setBackgroundResource(R.color.faded_red);
        }
        else {
            mDeadLine.setText(CytaLixClient.format(getContext().getString(R.string.pick_team_deadline_text), team.getGameWeek(), team.getDeadline()));
        }
        // Unlike the activity, the chip state here comes from the team status, not from the team
        // itself.
        setTPCaptainActivated(mClient.getTeamStatus().isTripleCaptainEdgeUsed());
    }

    @Override
    public void onStart() {
        super.onStart();
        setTPCaptainActivated(mClient.getTeamStatus().isTripleCaptainEdgeUsed());
    }

    private void setTPCaptainActivated(boolean activated) {
        mButtonTPCaptain.setActivated(activated);
        // getView() must be non-null, so callers run only after onCreateView has returned, as
        // onViewCreated and onStart do.
        TextView tp_captain_text = getView().findViewById(R.id.tp_captain_text);
        ImageView tp_captain_icon = getView().findViewById(R.id.tp_captain_icon);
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
     * A cancelled task shows a toast and stops. A null result is success; for a TeamPickTeamTask
     * the team is cached, any popup is shown, and the header and every page are redrawn. Any other
     * value is cast to Exception and its translated message shown in a dialog. If get throws,
     * result stays null and the success branch runs.
     */
    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        if (task == null) return;

        if (task.isCancelled()) {
            Toast.makeText(getContext(), R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }

        Object result = null;
        try {
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result == null) {
            if (task instanceof TeamPickTeamTask) {
                TeamPickTeamTask pickTeamTask = (TeamPickTeamTask)task;
                if (pickTeamTask.getTeam() != null) {
                    mClient.setGameTeam(pickTeamTask.getTeam());
                    // The popup is shown through the host GameActivity; any exception, such as a
                    // host of another type, is swallowed so the repaint below still runs.
                    if (pickTeamTask.getTeam().getPopup() != null) {
                        try {
                            ((GameActivity) getActivity()).showPopup(pickTeamTask.getTeam().getPopup());
                        }
                        catch (Exception ex) {}
                    }
                }
                populateTeam();
                // Every page is notified even when the task returned no team, so they redraw from
                // the previous cache.
                for (PickTeamGameActivity.OnDataLoadedListener onDataLoadedListener : mOnDataLoadedListeners) {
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
            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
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
