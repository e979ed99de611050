/*
 * Shows the fixtures one gameweek per page in a ViewPager, beside a league table built from the
 * standings, with two tab labels that switch between the matches view and the table view. When the
 * view is created, a fixtures task runs through the AsyncTaskManager. Its completion installs a
 * 38-page adapter and opens the gameweek given in the response. The standings are cached on
 * mClient: the cached copy is drawn right away, and a swipe refresh, or having no cache, fetches
 * them again with a task on the thread pool. The page-change listener keeps the header and the
 * next/previous buttons in step with the current page.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.cytalix.fantasy.async.WidgetsGetFixturesTask;
import com.cytalix.fantasy.async.WidgetsGetStandingsTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.widgets.Fixtures;
import com.cytalix.fantasy.components.api.widgets.Standing;

import java.util.List;

public class FixturesActivityFragment extends BaseFragment implements
        OnTaskCompleteListener, SwipeRefreshLayout.OnRefreshListener {

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.fixtures_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.fixtures, null);
        // A new manager is created each time the view is created. It reports task results to this
        // fragment's onTaskComplete.
        mAsyncTaskManager = new AsyncTaskManager(getContext(), this);
        mDeadLine = (TextView)v.findViewById(R.id.deadline);
        mButtonNext = v.findViewById(R.id.btn_next);
        mButtonPrevious = v.findViewById(R.id.btn_previous);
        mStandingsLayout = (ViewGroup)v.findViewById(R.id.standings);
        mRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.dark_sky_blue, R.color.green, R.color.macaroni_and_cheese, R.color.faded_red);

        mPager = (ViewPager) v.findViewById(R.id.pager);
        mPager.addOnPageChangeListener(mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Pages are zero-based, but the header is one-based, e.g. page 0 reads as gameweek
                // 1.
                mDeadLine.setText(CytaLixClient.format(getResources().getString(R.string.matchweek_n), position+1));
                // Next is hidden on the last page, e.g. with 38 pages, position 37 gives 38 < 38,
                // which is false. Previous is hidden at position 0.
                if((position+1)<mPager.getAdapter().getCount()) {
                    mButtonNext.setVisibility(View.VISIBLE);
                }
                else
                    mButtonNext.setVisibility(View.GONE);
                if(position>0) {
                    mButtonPrevious.setVisibility(View.VISIBLE);
                }
                else
                    mButtonPrevious.setVisibility(View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter stays null until the fixtures arrive, so taps before that do
                // nothing.
                if(mPager.getAdapter() == null)
                    return;
                int count = mPager.getAdapter().getCount();
                if(count>(mPager.getCurrentItem()+1))
                    mPager.setCurrentItem(mPager.getCurrentItem()+1);
            }
        });

        mButtonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mPager.getAdapter() == null)
                    return;
                if(mPager.getCurrentItem()>0)
                    mPager.setCurrentItem(mPager.getCurrentItem()-1);
            }
        });

        // mJoinLayout holds the matches and mCreateLayout holds the league table, so mMenuJoin and
        // mMenuCreate are the matches and table tabs.
        mJoinLayout = v.findViewById(R.id.matches_layout);
        mCreateLayout = v.findViewById(R.id.league_table_layout);
        mMenuJoin = (TextView)v.findViewById(R.id.menu_matches);
        mMenuCreate = (TextView)v.findViewById(R.id.menu_league_table);
        // Only the selected state is set here. The tab typeface and colour change only when a tab
        // is clicked.
        mMenuJoin.setSelected(true);
        mMenuCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mJoinLayout.setVisibility(View.GONE);
                mCreateLayout.setVisibility(View.VISIBLE);
                mMenuJoin.setSelected(false);
                mMenuJoin.setTypeface(EPLFormat.getRobotoRegular(getContext()));
                mMenuJoin.setTextColor(getResources().getColor(R.color.brownish_grey));
                mMenuCreate.setSelected(true);
                mMenuCreate.setTypeface(EPLFormat.getRobotoMedium(getContext()));
                mMenuCreate.setTextColor(getResources().getColor(R.color.dusty_blue));
            }
        });
        mMenuJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCreateLayout.setVisibility(View.GONE);
                mJoinLayout.setVisibility(View.VISIBLE);
                mMenuCreate.setSelected(false);
                mMenuCreate.setTypeface(EPLFormat.getRobotoRegular(getContext()));
                mMenuCreate.setTextColor(getResources().getColor(R.color.brownish_grey));
                mMenuJoin.setSelected(true);
                mMenuJoin.setTypeface(EPLFormat.getRobotoMedium(getContext()));
                mMenuJoin.setTextColor(getResources().getColor(R.color.dusty_blue));
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mFixtures lives on the fragment, so a recreated view does not fetch again once fixtures
        // have loaded. The null argument means no gameweek is asked for, and the page to open is
        // taken from the response.
        if(mFixtures == null) {
            getTeam(null);
        }
        // Cached standings are drawn at once, and a network refresh starts only when mClient holds
        // none.
        populateStandings();
        if(mClient.getStandings() == null)
            onRefresh();
    }

    /**
     * Returns without drawing when there is no data or the fragment is detached. Otherwise it
     * clears the table and rebuilds one row per standing.
     */
    private synchronized void populateStandings() {
        List<Standing> standings = mClient.getStandings();
        if(standings == null || getActivity() == null)
            return;

        mStandingsLayout.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (int i = 0; i < standings.size(); i++) {
            Standing item = standings.get(i);
            View view;
            // Row 0 uses its own layout and gets no tint. Rows 1–3 are light blue, row 4 is ice
            // blue, and the last three rows are pink, which overrides the earlier tints. With 20
            // rows, rows 17–19 are pink.
            if(i == 0) {
                view = inflater.inflate(R.layout.standings_item_first, null);
            }
            else {
                view = inflater.inflate(R.layout.standings_item, null);
            if(i<4)
                view.setBackgroundResource(R.color.very_light_blue);
            else if(i<5)
                view.setBackgroundResource(R.color.ice_blue_two);
            if(i>=standings.size()-3)
                view.setBackgroundResource(R.color.very_light_pink);
            }
            TextView rank = (TextView)view.findViewById(R.id.rank);
            TextView name = (TextView)view.findViewById(R.id.name);
            TextView games = (TextView)view.findViewById(R.id.games);
            TextView points = (TextView)view.findViewById(R.id.points);
            rank.setText(CytaLixClient.format("%d", item.getRank()));
            name.setText(item.getName());
            games.setText(CytaLixClient.format("%d", item.getGames()));
            points.setText(CytaLixClient.format("%d", item.getPoints()));
            mStandingsLayout.addView(view);
        }
    }

    /**
     * The gameweek may be null. Each call creates a new task and hands it to the manager.
     */
    public void getTeam(Integer gw) {
        WidgetsGetFixturesTask getTeamTask = new WidgetsGetFixturesTask(getContext(), gw);
        mAsyncTaskManager.setupTask(getTeamTask);
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> result) {
        if (result == null) return;
        if (result.isCancelled()) {
            Toast.makeText(getContext(), R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }

        Object obj = null;
        try {
            obj = result.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null value means success. Only the fixtures task is handled here, and an Exception
        // value is shown in a dialog.
        if (obj == null) {
            if (result instanceof WidgetsGetFixturesTask) {
                mFixtures = ((WidgetsGetFixturesTask)result).getFixtures();
                // With no fixtures, the pager and its adapter stay as they were.
                if(mFixtures == null)
                    return;
                // The page count is fixed at 38, not taken from the data.
                ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), 38);
                mPager.setAdapter(adapter);
                // The gameweek maps to a zero-based page, e.g. gameweek 12 opens page 11.
                int page = mFixtures.getGameWeek()-1;
                boolean unchanged = mPager.getCurrentItem() == page;
                mPager.setCurrentItem(page);
                // setCurrentItem fires no selection event when the page doesn't change, so the
                // listener is called directly to update the header and buttons. For example,
                // gameweek 1 is page 0 while the pager is already on 0.
                if (unchanged) {
                    mPageChangeListener.onPageSelected(page);
                }
                return;
            }
        }
        else {
            Exception e = (Exception)obj;

            new AlertDialog.Builder(getContext())
                    .setMessage(mClient.translate(e.getMessage()))
                    .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
        }
    }

    /**
     * Each page is a new fragment told its one-based gameweek. Being a state adapter, it can
     * destroy off-screen page fragments and keep only their saved state.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        int mMax;
        public ScreenSlidePagerAdapter(FragmentManager fm, int max) {
            super(fm);
            mMax = max;
        }

        @Override
        public Fragment getItem(int position) {
            FixturesScreenSlidePageFragment fixturesScreenSlidePageFragment = new FixturesScreenSlidePageFragment();
            fixturesScreenSlidePageFragment.setGameWeek(position+1);
            return fixturesScreenSlidePageFragment;
        }

        @Override
        public int getCount() {
            return mMax;
        }
    }

    @Override
    public void onRefresh() {
        // Posted to the view's queue so the spinner still shows when this is called before layout,
        // as it is from onViewCreated.
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(true);
            }
        });
        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
        // serial executor.
        new WidgetsGetStandingsTask(getContext()) {
            protected void onPostExecute(Exception e) {
                super.onPostExecute(e);
                // The spinner stops on both success and failure.
                mRefreshLayout.setRefreshing(false);
                if (e == null) {
                    // The standings are stored on mClient first, because populateStandings and
                    // onViewCreated both read them from there.
                    FixturesActivityFragment.this.mClient.setStandings(getStandings());
                    populateStandings();
                }
                else if (FixturesActivityFragment.this.isAdded()) {
                    new AlertDialog.Builder(FixturesActivityFragment.this.getContext())
                            .setMessage(FixturesActivityFragment.this.mClient.translate(e.getMessage()))
                            .setNeutralButton(FixturesActivityFragment.this.mClient.translate(FixturesActivityFragment.this.getResources().getString(R.string.ok)),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Kept across view recreation so onViewCreated can skip reloading.
     */
    private Fixtures mFixtures;
    private ViewPager mPager;
    /**
     * Kept so onTaskComplete can call onPageSelected directly.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;
    private View mButtonNext, mButtonPrevious;

    private View mCreateLayout;
    private View mJoinLayout;
    private ViewGroup mStandingsLayout;
    private TextView mMenuCreate;
    private TextView mMenuJoin;

    private TextView mDeadLine;
    private SwipeRefreshLayout mRefreshLayout;
    AsyncTaskManager mAsyncTaskManager;
}
