/*
 * Shows the user's leagues in prize, private, global and recent sections, above a swipeable
 * carousel of prize leagues that can still be joined. onCreateView binds the views and starts a
 * LeaguePrizeListTask, whose result builds the carousel pages and its indicator dots.
 * onViewCreated starts a LeagueListTask through AsyncTaskManager; onTaskComplete stores the result
 * on mClient and rebuilds the sections with populateLeagues. Pull-to-refresh runs its own
 * LeagueListTask and handles the result inline. A Timer advances the carousel every 8 seconds
 * until the pager is touched or the fragment is destroyed.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.cytalix.fantasy.async.LeagueListTask;
import com.cytalix.fantasy.async.LeaguePrizeListTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.leagues.PrizeLeague;
import com.cytalix.fantasy.components.api.team.League;
import com.cytalix.fantasy.io.IOUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LeaguesFragment extends BaseFragment implements OnTaskCompleteListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Runs mPagerTask on the Timer's own background thread; onDestroy cancels it so that thread
     * ends with the fragment.
     */
    Timer mTimer = new Timer();

    /**
     * Each section has an inner container that receives the league rows and an outer block whose
     * visibility populateLeagues sets by whether any rows were added.
     */
    private ViewGroup mPrizeLeagues;
    private ViewGroup mPrizeLeaguesLayout;
    private ViewGroup mPrivateLeaguesLayout;
    private ViewGroup mPrivateLeagues;
    private ViewGroup mGlobalLeagues;
    private ViewGroup mGlobalLeaguesLayout;
    private ViewGroup mRecentLeagues;
    private ViewGroup mRecentLeaguesLayout;

    private View mButtonHistory;
    private View mButtonJoinCreateLeague;
    private View mButtonJoinPrizeLeague;

    AsyncTaskManager mAsyncTaskManager;

    private SwipeRefreshLayout mRefreshLayout;

    private List<OnDataLoadedListener> mOnDataLoadedListeners = new ArrayList<>();
    /**
     * Static, so it is shared by every instance; onStart consumes it once to trigger a reload.
     */
    private static boolean sUpdate;

    /**
     * The next onStart of an instance that sees the flag clears it and fetches the league list
     * again.
     */
    public static void setUpdate(boolean update) {
        sUpdate = update;
    }

    public interface OnDataLoadedListener {
        void onFixturesLoaded();

        void onTeamLoaded();
    }

    private ViewGroup mCircles;

    FragmentPagerAdapter mFragmentPagerAdapter;

    private ViewPager mPrizeLeaguesPager;
    private View mPrizeLeaguesPagerLayout;
    /**
     * Holds only the joinable prize leagues from the last successful prize task; it stays null
     * until then, which getCount guards against.
     */
    private List<PrizeLeague> mPrizeLeagueList;

    public void addOnOnDataLoadedListener(OnDataLoadedListener onDataLoadedListener) {
        this.mOnDataLoadedListeners.add(onDataLoadedListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leagues, null);
        // The manager reports finished tasks to onTaskComplete here; it must exist before
        // onViewCreated calls getList.
        mAsyncTaskManager = new AsyncTaskManager(getContext(), this);

        mPrizeLeagues = (ViewGroup) view.findViewById(R.id.prize_leagues);
        mPrizeLeaguesLayout = (ViewGroup) view.findViewById(R.id.prize_leagues_block);
        mPrivateLeagues = (ViewGroup) view.findViewById(R.id.private_leagues);
        mPrivateLeaguesLayout = (ViewGroup) view.findViewById(R.id.private_leagues_block);
        mGlobalLeagues = (ViewGroup) view.findViewById(R.id.global_leagues);
        mGlobalLeaguesLayout = (ViewGroup) view.findViewById(R.id.global_leagues_block);
        mRecentLeagues = (ViewGroup) view.findViewById(R.id.recent_leagues);
        mRecentLeaguesLayout = (ViewGroup) view.findViewById(R.id.recent_leagues_layout);

        mButtonHistory = view.findViewById(R.id.btn_history);
        mButtonJoinCreateLeague = view.findViewById(R.id.btn_join_create_league);
        mButtonJoinPrizeLeague = view.findViewById(R.id.btn_join_prize);

        mCircles = (ViewGroup) view.findViewById(R.id.circles);

        mRefreshLayout = view.findViewById(R.id.refresh);
        // A pull gesture calls onRefresh, and the four colours cycle in the spinner.
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.dark_sky_blue,
                R.color.green,
                R.color.macaroni_and_cheese,
                R.color.faded_red);

        mPrizeLeaguesPager = view.findViewById(R.id.prize_leagues_pager);
        mPrizeLeaguesPagerLayout = view.findViewById(R.id.prize_leagues_pager_layout);

        // Runs on the thread pool executor so it does not queue behind other AsyncTasks on the
        // default serial executor; onPostExecute runs on the UI thread.
        new LeaguePrizeListTask(getActivity()) {
            @Override
            protected void onPostExecute(Exception exception) {
                super.onPostExecute(exception);
                // The spinner is cleared whether the fetch failed or succeeded.
                mRefreshLayout.setRefreshing(false);
                if (exception == null) {
                    // Only leagues whose canJoin is true become pages; for example, 5 returned
                    // leagues of which 2 are joinable give 2 pages and 2 dots.
                    mPrizeLeagueList = new ArrayList<>();
                    for (PrizeLeague prizeLeague : getPrizeLeagueList().getLeagues()) {
                        if (prizeLeague.canJoin())
                            mPrizeLeagueList.add(prizeLeague);
                    }
                    populatePrizeLeagues();
                    // The popup goes through the host GameActivity; any failure of the cast or the
                    // call is swallowed, so the carousel still shows.
                    if (getPrizeLeagueList().getPopup() != null) {
                        try {
                            ((GameActivity) LeaguesFragment.this.getActivity()).showPopup(getPrizeLeagueList().getPopup());
                        }
                        catch (Exception ignore) {
                        }
                    }
                }
                else {
                    // On failure only the pager view is hidden, not its surrounding layout.
                    mPrizeLeaguesPager.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        mButtonJoinPrizeLeague.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PrizeLeaguesActivity.class);
                startActivity(intent);
            }
        });

        mButtonJoinCreateLeague.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), LeagueJoinCreateActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Rebuilds the adapter, indicator dots, page listener and section visibility from
     * mPrizeLeagueList, then schedules auto-advance; it expects the list to be non-null.
     */
    private void populatePrizeLeagues() {
        // Uses the child fragment manager because each page is a fragment nested inside this one.
        mFragmentPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                PrizeLeagueSliderFragment fragment = new PrizeLeagueSliderFragment();
                fragment.setPrizeLeague(mPrizeLeagueList.get(position));
                return fragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The superclass can hand back a fragment the FragmentManager already holds
                // instead of calling getItem, so the league is set again to match the current
                // list; setPrizeLeague reloads the image if that page's view exists.
                PrizeLeagueSliderFragment fragment = (PrizeLeagueSliderFragment) super.instantiateItem(container, position);
                fragment.setPrizeLeague(mPrizeLeagueList.get(position));
                return fragment;
            }

            @Override
            public int getCount() {
                if (mPrizeLeagueList != null) {
                    return mPrizeLeagueList.size();
                }
                return 0;
            }
        };
        mPrizeLeaguesPager.setAdapter(mFragmentPagerAdapter);

        // Old dots are cleared first so repeated calls end with exactly one dot per league.
        mCircles.removeAllViews();
        for (int k = 0; k < mPrizeLeagueList.size(); k++) {
            ImageView imageView = new ImageView(getActivity());

            // Converts 12dp and 4dp to pixels with truncation; at density 2.0 each dot is 24px
            // square with 8px padding on every side.
            int sizeInDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    12,
                    getResources().getDisplayMetrics());
            int paddingInDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    4,
                    getResources().getDisplayMetrics());

            imageView.setLayoutParams(new LinearLayout.LayoutParams(sizeInDp, sizeInDp));
            imageView.setImageResource(R.drawable.page_circle_twilight_blue);
            imageView.setPadding(paddingInDp, paddingInDp, paddingInDp, paddingInDp);
            mCircles.addView(imageView);
        }

        // Marks the first dot to match the pager starting on page 0.
        if (mCircles.getChildCount() > 0)
            mCircles.getChildAt(0).setSelected(true);

        // Earlier listeners are removed so repeated builds do not stack several dot updaters on
        // the pager.
        mPrizeLeaguesPager.clearOnPageChangeListeners();
        mPrizeLeaguesPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Clears every dot and selects the one at the new page; an exception, such as a
                // position beyond the dot count, is swallowed.
                try {
                    for (int i = 0; i < mCircles.getChildCount(); i++) {
                        mCircles.getChildAt(i).setSelected(false);
                    }
                    mCircles.getChildAt(position).setSelected(true);
                }
                catch (Exception e) {
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        if (mPrizeLeagueList.size() > 0) {
            mPrizeLeaguesPagerLayout.setVisibility(View.VISIBLE);
        }
        else {
            mPrizeLeaguesPagerLayout.setVisibility(View.GONE);
        }
        // First run after 8000 ms, then every 8000 ms.
        mTimer.schedule(mPagerTask, 8000, 8000);

        mPrizeLeaguesPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch cancels auto-advance, and the Timer never runs a cancelled TimerTask
                // again; returning false leaves the event to the pager so swiping still works.
                mPagerTask.cancel();
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Starts a fresh fetch, and populateLeagues immediately draws any list mClient already
        // holds.
        super.onViewCreated(view, savedInstanceState);
        getList();
        populateLeagues();
    }

    @Override
    public void onStart() {
        // The flag is cleared before reloading so one request causes one fetch.
        if (sUpdate) {
            sUpdate = false;
            getList();
        }
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Cancelling the Timer drops pending carousel runs and ends its thread.
        mTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected String getTitle() {
        return "Leagues";
    }

    /**
     * Returns early when mClient has no list, leaving the current rows; otherwise every section is
     * emptied and rebuilt.
     */
    private void populateLeagues() {
        if (mClient.getLeagueList() == null) return;
        mPrizeLeagues.removeAllViews();
        mPrivateLeagues.removeAllViews();
        mGlobalLeagues.removeAllViews();
        mRecentLeagues.removeAllViews();

        // Divider lines are full width and 1dp high with a 32dp left inset, both rounded; at
        // density 3.0 that is 3px high and 96px inset.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics())));
        lineParams.setMargins(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics())), 0, 0, 0);

        // league types: 0 = private, 1 = prize, 2 = global
        boolean first = true;
        // A divider goes before every row except the first, so n leagues give n-1 dividers; if the
        // list is empty, first stays true and the block is hidden below.
        for (League league : mClient.getLeagueList().getPrizeLeagues()) {
            if (first) {
                first = false;
            }
            else {
                View div = new View(getContext());
                // Alpha 51 of 255 makes the divider about 20% opaque.
                div.setBackgroundColor(Color.argb(51, 115, 163, 187));
                div.setLayoutParams(lineParams);
                mPrizeLeagues.addView(div);
            }

            View leagueView = getLeagueView(league, JSONSerializable.LEAGUE_TYPE_PRIZE);
            mPrizeLeagues.addView(leagueView);
        }
        if (first) {
            mPrizeLeaguesLayout.setVisibility(View.GONE);
        }
        else {
            mPrizeLeaguesLayout.setVisibility(View.VISIBLE);
        }
        first = true;
        for (League league : mClient.getLeagueList().getPrivateLeagues()) {
            if (first) {
                first = false;
            }
            else {
                View div = new View(getContext());
                div.setBackgroundColor(Color.argb(51, 115, 163, 187));
                div.setLayoutParams(lineParams);
                mPrivateLeagues.addView(div);
            }

            View leagueView = getLeagueView(league, JSONSerializable.LEAGUE_TYPE_PRIVATE);
            mPrivateLeagues.addView(leagueView);
        }
        if (first) {
            mPrivateLeaguesLayout.setVisibility(View.GONE);
        }
        else {
            mPrivateLeaguesLayout.setVisibility(View.VISIBLE);
        }
        first = true;
        for (League league : mClient.getLeagueList().getGlobalLeagues()) {
            if (first) {
                first = false;
            }
            else {
                View div = new View(getContext());
                div.setBackgroundColor(Color.argb(51, 115, 163, 187));
                div.setLayoutParams(lineParams);
                mGlobalLeagues.addView(div);
            }

            View leagueView = getLeagueView(league, JSONSerializable.LEAGUE_TYPE_GLOBAL);
            mGlobalLeagues.addView(leagueView);
        }
        if (first) {
            mGlobalLeaguesLayout.setVisibility(View.GONE);
        }
        else {
            mGlobalLeaguesLayout.setVisibility(View.VISIBLE);
        }
        // Reset for the recent section, which chooses its visibility from the list size instead of
        // from this flag.
        first = true;

        // Recent leagues use LEAGUE_TYPE_PRIZE, the prize layout including the matchweek range.
        if (mClient.getLeagueList().getPrizeRecentLeagues().size() > 0) {
            mRecentLeaguesLayout.setVisibility(View.VISIBLE);
            for (League league : mClient.getLeagueList().getPrizeRecentLeagues()) {
                if (first) {
                    first = false;
                }
                else {
                    View div = new View(getContext());
                    div.setBackgroundColor(Color.argb(51, 115, 163, 187));
                    div.setLayoutParams(lineParams);
                    mRecentLeagues.addView(div);
                }

                View leagueView = getLeagueView(league, JSONSerializable.LEAGUE_TYPE_PRIZE);
                mRecentLeagues.addView(leagueView);
            }
        }
        else {
            mRecentLeaguesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * league_type picks the row layout. LEAGUE_TYPE_PRIZE uses the competitive layout with a
     * duration line, and other values use the plain one. The type is also passed on to the table
     * screen.
     */
    private View getLeagueView(final League league, final int league_type) {
        // The plain layout is inflated first and replaced for prize leagues; both layouts must
        // contain the name, own, rank, points and league_rank views looked up below.
        ViewGroup viewLeague = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.league_item, null);
        if (league_type == JSONSerializable.LEAGUE_TYPE_PRIZE) {
            viewLeague = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.league_item_competitive, null);
            TextView textDuration = viewLeague.findViewById(R.id.duration);
            // For start week 3 and end week 10 this shows "(MW3 - MW10)".
            textDuration.setText(CytaLixClient.format("(MW%d - MW%d)", league.getStartGameWeek(), league.getEndGameWeek()));
        }

        TextView name = (TextView) viewLeague.findViewById(R.id.name);
        View own = viewLeague.findViewById(R.id.own);
        ImageView rankMovement = (ImageView) viewLeague.findViewById(R.id.rank);
        TextView points = (TextView) viewLeague.findViewById(R.id.points);
        TextView rank = (TextView) viewLeague.findViewById(R.id.league_rank);

        name.setText(league.getName());
        // The own marker shows only for leagues where the user is admin.
        if (league.isAdmin()) {
            own.setVisibility(View.VISIBLE);
        }
        else {
            own.setVisibility(View.GONE);
        }
        rank.setText(Integer.toString(league.getRank()));

        // Only "up", "down" and "neutral" set an icon; any other value leaves the ImageView's
        // layout default.
        switch (league.getMovement()) {
            case "up":
                rankMovement.setImageResource(R.drawable.rank_up);
                break;

            case "down":
                rankMovement.setImageResource(R.drawable.rank_down);
                break;

            case "neutral":
                rankMovement.setImageResource(R.drawable.rank_neutral);
                break;
        }
        // A score of 57 shows as "57pts".
        points.setText(Integer.toString(league.getScore()) + "pts");

        viewLeague.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The table screen receives the id, the name and the league_type this row was
                // built with, so recent leagues open with the prize type.
                Intent intent = new Intent(getContext(), LeagueTableActivity.class);
                intent.putExtra("league_id", league.getId());
                intent.putExtra("league_type", league_type);
                intent.putExtra("league_name", league.getName());
                startActivity(intent);
            }
        });

        return viewLeague;
    }

    /**
     * setPrizeLeague should be called before onCreateView. If it comes later, it loads the image
     * into the existing view.
     */
    public static class PrizeLeagueSliderFragment extends Fragment {

        /**
         * Set by the carousel adapter's getItem and instantiateItem.
         */
        PrizeLeague mPrizeLeague;

        public void setPrizeLeague(PrizeLeague mPrizeLeague) {
            this.mPrizeLeague = mPrizeLeague;
            // Before onCreateView getView is null and only the field is stored; onCreateView then
            // loads the image.
            if (getView() != null)
                IOUtilities.setDrawableToImageView(getActivity(), (ImageView) getView().findViewById(R.id.image), mPrizeLeague.getImageUrl());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.prize_league_slide, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);

            if (mPrizeLeague != null)
                IOUtilities.setDrawableToImageView(getActivity(), imageView, mPrizeLeague.getImageUrl());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PrizeLeaguesActivity.class);
                    // Uses the league set by the adapter to open the prize leagues screen at that
                    // league.
                    intent.putExtra("league_id", mPrizeLeague.getId());
                    startActivity(intent);
                }
            });

            return view;
        }
    }

    /**
     * Runs on the Timer thread: with at least 2 pages it computes the next index, wrapping to 0,
     * and posts setCurrentItem to the UI thread; with 3 pages on item 2, the next item 3 is not
     * below 3, so it goes to 0. It cancels itself once the fragment has no activity.
     */
    TimerTask mPagerTask = new TimerTask() {
        @Override
        public void run() {
            if (mPrizeLeaguesPager != null) {
                if (mPrizeLeaguesPager.getAdapter() != null && mPrizeLeaguesPager.getAdapter().getCount() >= 2) {
                    if (getActivity() == null) {
                        mPagerTask.cancel();
                        return;
                    }
                    int nextItem = mPrizeLeaguesPager.getCurrentItem() + 1;
                    if (nextItem >= mPrizeLeaguesPager.getAdapter().getCount()) {
                        nextItem = 0;
                    }
                    final int finalNextItem = nextItem;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPrizeLeaguesPager.setCurrentItem(finalNextItem, true);
                        }
                    });
                }
            }
        }
    };

    /**
     * Hands a new LeagueListTask to the manager, which later reports it to onTaskComplete.
     */
    public void getList() {
        LeagueListTask leagueListTask = new LeagueListTask(getContext());
        mAsyncTaskManager.setupTask(leagueListTask);
    }

    /**
     * A null result from get means success and a non-null result is the task's exception; if get
     * itself throws, the trace is printed, result stays null and the success branch runs.
     */
    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        if (task == null) return;
        if (task.isCancelled()) {
            Toast.makeText(getContext(), R.string.task_cancelled, Toast.LENGTH_LONG).show();
        }
        else {
            Object result = null;
            try {
                result = task.get();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (result == null) {
                if (task instanceof LeagueListTask) {
                    LeagueListTask leagueListTask = (LeagueListTask) task;
                    // Stores the list both on mClient and on its team status, then redraws the
                    // sections and the host menu; the host must be a GameActivity, since this cast
                    // is outside the try.
                    mClient.setLeagueList(leagueListTask.getLeagueList());
                    mClient.getTeamStatus().setLeagueList(leagueListTask.getLeagueList());
                    populateLeagues();
                    ((GameActivity) getActivity()).populateMenu();
                    if (leagueListTask.getLeagueList().getPopup() != null) {
                        try {
                            ((GameActivity) getActivity()).showPopup(leagueListTask.getLeagueList().getPopup());
                        }
                        catch (Exception ignore) {
                        }
                    }
                }
            }
            else { //fail
                // The error message and the OK label are passed through mClient.translate before
                // the dialog is shown.
                Exception error = (Exception) result;
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setMessage(mClient.translate(error.getMessage()))
                        .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                alertDialog.show();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Unlike getList, this task bypasses the manager, so onTaskComplete is not called; on
        // success it sets only mClient's list, not the team status, and the spinner is cleared in
        // onPostExecute.
        mRefreshLayout.setRefreshing(true);
        new LeagueListTask(getContext()) {
            @Override
            protected void onPostExecute(Exception exception) {
                super.onPostExecute(exception);
                mRefreshLayout.setRefreshing(false);
                if (exception == null) {
                    LeaguesFragment.this.mClient.setLeagueList(getLeagueList());
                    populateLeagues();
                    if (getLeagueList().getPopup() != null) {
                        try {
                            ((GameActivity) LeaguesFragment.this.getActivity()).showPopup(getLeagueList().getPopup());
                        }
                        catch (Exception ignore) {
                        }
                    }
                }
                else {
                    // Shows the translated error message with a single OK button that only
                    // dismisses the dialog.
                    AlertDialog alertDialog = new AlertDialog.Builder(LeaguesFragment.this.getContext()).
                            setMessage(LeaguesFragment.this.mClient.translate(exception.getMessage()))
                            .setNeutralButton(LeaguesFragment.this.mClient.translate(LeaguesFragment.this.getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    alertDialog.show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
