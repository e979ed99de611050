/*
 * Shows a pager with one LatestPointsFieldFragment page per matchweek in the team points'
 * available range, and opens it on the current game week. When the view is created and the client
 * has no cached team points, a PointsTask is started through mAsyncTaskManager. onTaskComplete
 * then stores the result on the client and calls populateTeam, which builds a new adapter. The
 * next and previous buttons move the pager one page at a time and are hidden at either end of the
 * range. The page-change listener writes the selected page's matchweek into the header.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cytalix.fantasy.async.PointsTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.points.TeamPoints;
import com.cytalix.fantasy.widgets.PlayerFieldItemLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Latest points activity fragment
 */
public class LatestPointsActivityFragment_VIEWPAGER extends BaseFragment implements OnTaskCompleteListener {

    // Async task
    AsyncTaskManager mAsyncTaskManager;

    // Deadline
    private TextView mDeadLine;

    // View pager
    private ViewPager mViewPager;

    // Next / Previous buttons
    private View mButtonNext, mButtonPrevious;

    // View pager adapter
    class LatestPointsFragmentStatePagerAdapter extends FragmentPagerAdapter {

        /**
         * Pages in matchweek order, with index 0 holding the lowest available matchweek.
         * setFragments replaces the whole list, and getItem and getCount read from it.
         */
        List<LatestPointsFieldFragment> mFragments = new ArrayList<LatestPointsFieldFragment>();

        public LatestPointsFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setFragments(List<LatestPointsFieldFragment> fragments) {
            this.mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance that was built ahead of time instead of creating one.
            // onPageSelected relies on this when it casts the result back to
            // LatestPointsFieldFragment to read its matchweek.
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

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
     * populateTeam and onPageSelected also write to this view, so any text set here is overwritten
     * the next time either one runs.
     */
    public void setDeadline(String deadline)
    {
        this.mDeadLine.setText(deadline);
    }

    /**
     * Adds a data-loading listener
     * @param listener
     */
    public void addOnOnDataLoadedListener(OnDataLoadedListener listener) {
        // Listeners are only called from updateTeam. Nothing checks for duplicates, so a listener
        // added twice is called twice.
        mOnDataLoadedListeners.add(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The manager created next takes this fragment as its listener, so PointsTask results
        // started by getTeam come back to onTaskComplete.
        View view = inflater.inflate(R.layout.latest_points_fragment, null);

        // Initialize async task manager
        mAsyncTaskManager = new AsyncTaskManager(getContext(), this);

        mDeadLine = (TextView) view.findViewById(R.id.deadline);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mButtonNext = view.findViewById(R.id.btn_next);
        mButtonPrevious = view.findViewById(R.id.btn_previous);

        // Next button
        mButtonNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Get current item
                int currentItem = mViewPager.getCurrentItem();

                // This reads the adapter installed by populateTeam. Example: with 5 pages and the
                // pager on index 4, the click does nothing.
                if (currentItem < mViewPager.getAdapter().getCount() - 1)
                    mViewPager.setCurrentItem(currentItem + 1, true);
            }
        });

        // Previous button
        mButtonPrevious.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Get current item
                int currentItem = mViewPager.getCurrentItem();

                // Steps back one page unless the pager is already on index 0.
                if (currentItem > 0)
                    mViewPager.setCurrentItem(currentItem - 1, true);
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {

                // Get current item
                int currentItem = mViewPager.getCurrentItem();

                // getItem returns the list element at that index, so this is the page whose
                // ARG_MATCHWEEK was set in populateTeam.
                LatestPointsFieldFragment fieldFragment = (LatestPointsFieldFragment) ((LatestPointsFragmentStatePagerAdapter)mViewPager.getAdapter()).getItem(currentItem);

                // Get matchweek
                int matchweek = fieldFragment.getMatchweek();

                // Set matchweek
                mDeadLine.setText(CytaLixClient.format(LatestPointsActivityFragment_VIEWPAGER.this.getResources().getString(R.string.latest_points_matchweek), matchweek));

                // Uses page indexes, while populateTeam uses matchweek values. Example: with 3
                // pages, index 2 hides Next and index 0 hides Previous.
                if (currentItem < mViewPager.getAdapter().getCount() - 1)
                    mButtonNext.setVisibility(View.VISIBLE);
                else
                    mButtonNext.setVisibility(View.GONE);

                if (currentItem > 0)
                    mButtonPrevious.setVisibility(View.VISIBLE);
                else
                    mButtonPrevious.setVisibility(View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // populateTeam runs even while a fetch is still pending. In that case it returns early,
        // and onTaskComplete calls it again once the data arrives.
        super.onViewCreated(view, savedInstanceState);

        // Get the team
        if (mClient.getTeamPoints() == null) {

            // Get team if not loaded
            getTeam(null);
        }

        // Populate team
        populateTeam();
    }

    /**
     * Updates the team
     */
    public void updateTeam() {
        // Each listener runs inside its own try block, so an exception from one is printed and the
        // remaining listeners are still called.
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

        // The matchweek value goes to PointsTask unchanged, and onViewCreated passes null here.
        // setupTask hands the task to the manager, which reports back through onTaskComplete.
        PointsTask pointsTask = new PointsTask(getContext(), matchweek);

        // Add task
        mAsyncTaskManager.setupTask(pointsTask);
    }

    /**
     * Populates the team
     */
    private void populateTeam() {

        TeamPoints teamPoints = mClient.getTeamPoints();
        // Returns with the pager and buttons left as they are when the client has nothing cached.
        if (teamPoints == null)
            return;

        // Dead line
        this.mDeadLine.setText(CytaLixClient.format(this.getResources().getString(R.string.latest_points_matchweek), teamPoints.getGameWeek()));

        List<LatestPointsFieldFragment> fragments = new ArrayList<LatestPointsFieldFragment>();
        int currentItem = 0;
        // One page is created per matchweek from min to max, inclusive. Example: min 3, max 7 and
        // game week 5 give five pages for weeks 3 to 7, and currentItem becomes 5 - 3 = 2. If the
        // game week lies outside the range, currentItem stays 0.
        for (int i = mClient.getTeamPoints().getAvailable().getMin(); i <= mClient.getTeamPoints().getAvailable().getMax(); i++) {
            LatestPointsFieldFragment f = new LatestPointsFieldFragment();
            Bundle args = new Bundle();
            args.putInt(LatestPointsFieldFragment.ARG_MATCHWEEK, i);
            f.setArguments(args);
            fragments.add(f);

            if (i == teamPoints.getGameWeek())
                currentItem = i - mClient.getTeamPoints().getAvailable().getMin();
        }

        // A new adapter replaces any earlier one on every call. The child fragment manager is used
        // because the pages are nested inside this fragment.
        LatestPointsFragmentStatePagerAdapter adapter = new LatestPointsFragmentStatePagerAdapter(getChildFragmentManager());
        adapter.setFragments(fragments);
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(currentItem);

        // Button visibility is worked out from the game week against the range bounds. When the
        // game week lies inside the range, this gives the same result as the index checks in
        // onPageSelected.
        if (mClient.getTeamPoints().getGameWeek() < mClient.getTeamPoints().getAvailable().getMax())
            mButtonNext.setVisibility(View.VISIBLE);
        else
            mButtonNext.setVisibility(View.GONE);

        if (mClient.getTeamPoints().getGameWeek() > mClient.getTeamPoints().getAvailable().getMin())
            mButtonPrevious.setVisibility(View.VISIBLE);
        else
            mButtonPrevious.setVisibility(View.GONE);

        // Notify
        if (!mClient.isFbShowed())
            mClient.getTeamStatus().showPointsAfterSignin();
    }

    // Handle player click listener
    View.OnClickListener onPlayerClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The cast assumes this listener is only set on PlayerFieldItemLayout views. The
            // player's id is passed to PlayerInfoActivity under the "player_id" extra.
            PlayerFieldItemLayout playerLayout = (PlayerFieldItemLayout) view;

            // Player info activity launcher
            Intent i = new Intent(getContext(), PlayerInfoActivity.class);

            // Add player id
            i.putExtra("player_id", playerLayout.getPlayer().getId());

            // Start activity
            startActivity(i);
        }
    };

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {

        // A null task is ignored.
        if (task == null)
            return;

        // A cancelled task only shows a toast; the cached team and the pager are left unchanged.
        if (task.isCancelled()) {

            // Show message
            Toast.makeText(getContext(), R.string.task_cancelled, Toast.LENGTH_LONG).show();
        } else {

            // A null result from get() means success, and a non-null result is an Exception. If
            // get() itself throws, the exception is printed and result stays null, so the success
            // branch runs.
            Object result = null;

            try {

                // Check result
                result = task.get();
            } catch (Exception ex) {

                ex.printStackTrace();
            }

            if (result == null) {

                // Only PointsTask results are handled; a successful task of any other type has no
                // effect.
                if (task instanceof PointsTask) {

                    // Get team
                    TeamPoints team = ((PointsTask) task).getTeamPoints();

                    // Set team
                    mClient.setTeamPoints(team);

                    // Populate team
                    populateTeam();
                }
            } else {

                // The error text is passed through mClient.translate before it is shown.
                Exception error = (Exception) result;

                // Show alert dialog after error
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The single neutral button only closes the dialog.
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
}
