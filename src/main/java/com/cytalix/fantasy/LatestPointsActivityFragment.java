/*
 * Shows the user's points per game week in a swipeable pager and lets the user share a week's
 * score. onViewCreated starts a PointsTask through mAsyncTaskManager, and onTaskComplete stores
 * the result in mClient, builds a ScreenSlidePagerAdapter over the available week range and jumps
 * to the reported week. The page listener keeps the week label and the next and previous buttons
 * in step with the current page. The action-bar share button depends on the stored result: it runs
 * SharePointsTask and opens a chooser of text-sharing apps, and a successful share returns through
 * onActivityResult to start ShareRewardTask.
 */
package com.cytalix.fantasy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cytalix.fantasy.async.PointsTask;
import com.cytalix.fantasy.async.SharePointsTask;
import com.cytalix.fantasy.async.ShareRewardTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;

import java.util.ArrayList;
import java.util.List;

public class LatestPointsActivityFragment extends BaseFragment  implements OnTaskCompleteListener {
    /**
     * Identifies the chooser launched by share, so onActivityResult can tell its result apart from
     * other requests.
     */
    private static final int REQUEST_CODE_SHARE = 90;
    AsyncTaskManager mAsyncTaskManager;
    private TextView mDeadLine;
    private ViewPager mPager;
    /**
     * Kept so onTaskComplete can call onPageSelected by hand when setting the page does not change
     * it.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;
    @Override
    protected String getTitle()
    {
        return getResources().getString(R.string.latest_points_title);
    }

    private List<OnDataLoadedListener> mOnDataLoadedListeners = new ArrayList<>();
    public void addOnOnDataLoadedListener(OnDataLoadedListener onDataLoadedListener)
    {
        mOnDataLoadedListeners.add(onDataLoadedListener);
    }
    private View mButtonNext;
    private View mButtonPrevious;

    /**
     * Returns a fixed list of package names, which share receives as its first argument.
     */
    private List<String> getShareApplication() {


        List<String> values = new ArrayList<String>();
        values.add("com.facebook.katana");
        values.add("com.facebook.lite");
        values.add("com.twitter.android");
        values.add("com.google.android.apps.plus");
        values.add("com.vkontakte.android");
        return values;
    }

    /**
     * Builds one ACTION_SEND intent per activity that accepts text/plain, each aimed at that exact
     * activity and carrying content as EXTRA_TEXT. The first becomes the chooser's main intent and
     * the rest go in EXTRA_INITIAL_INTENTS, so three matching activities give one main target plus
     * two extras. Returns true once the chooser is started, and false when nothing matches or any
     * step throws, which lets the caller fall back.
     */
    private boolean share(List<String> applications, String content) {
        try {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            List<ResolveInfo> resInfo = getActivity().getPackageManager()
                    .queryIntentActivities(share, 0);
            // With no matching activity, remove(0) below would fail on an empty list, so this
            // check leads straight to the false return.
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {

                    Intent targetedShare = new Intent(
                            android.content.Intent.ACTION_SEND);
                    // create a Intent with
                    // specific packagename

                        targetedShare.setType("text/plain");
                        targetedShare.putExtra(Intent.EXTRA_TEXT, content);
                        targetedShare.setPackage(info.activityInfo.packageName);
                        targetedShare.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        targetedShareIntents.add(targetedShare);

                }
                Intent chooserIntent = Intent.createChooser(
                        targetedShareIntents.remove(0), "Share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targetedShareIntents.toArray(new Parcelable[] {}));
                // Started for a result so that a completed share can be rewarded in
                // onActivityResult.
                startActivityForResult(chooserIntent,
                        REQUEST_CODE_SHARE);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("activity result", "" +resultCode);
        // Only a share that comes back as RESULT_OK starts the reward task; a cancelled share or
        // any other result does nothing.
        if (requestCode == REQUEST_CODE_SHARE) {
            if (resultCode == Activity.RESULT_OK) {

                ShareRewardTask rewardTask = new ShareRewardTask(getContext());
                rewardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.latest_points_field_layout_fragment, null
        );
        // Created with this fragment as the listener, before onViewCreated uses it in getTeam.
        mAsyncTaskManager = new AsyncTaskManager(getContext(), this);
        ((BaseActivity)getActivity()).setOnActionBarActionShareClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sharing needs the loaded week and score, so the button does nothing until a
                // PointsTask has succeeded.
                if (mClient.getTeamPoints() == null) {
                    return;
                }
                new SharePointsTask(getContext(), mClient.getTeamPoints().getGameWeek()){
                    @Override
                    protected void onPostExecute(Exception e) {
                        super.onPostExecute(e);
                        if (e == null) {
                            String mShareContent = CytaLixClient.format("In Matchweek %d I've earned %d PTS", LatestPointsActivityFragment.this.mClient.getTeamPoints().getGameWeek(), LatestPointsActivityFragment.this.mClient.getTeamPoints().getPoints().getScore() ) + "\n" + getUrl();
                            if (!share(getShareApplication(), mShareContent)) {
                                ((BaseActivity)LatestPointsActivityFragment.this.getActivity()).showFBShareDialog(LatestPointsActivityFragment.this.mClient.getTeamPoints().getGameWeek(), LatestPointsActivityFragment.this.mClient.getTeamPoints().getPoints().getScore(), getUrl());

                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

        mDeadLine = (TextView) rootView.findViewById(R.id.deadline);
        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        mButtonNext = rootView.findViewById(R.id.btn_next);
        mButtonPrevious = rootView.findViewById(R.id.btn_previous);
        // The listener is stored in mPageChangeListener as it is registered.
        mPager.addOnPageChangeListener(mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Labels the page with week mMin + position and hides the buttons at the ends. Weeks 3
            // to 10 give 8 pages, so position 0 shows week 3 with previous hidden, and position 7
            // shows week 10 with next hidden.
            @Override
            public void onPageSelected(int position) {
                mDeadLine.setText(CytaLixClient.format(LatestPointsActivityFragment.this.getResources().getString(R.string.matchweek_n), ((LatestPointsActivityFragment.ScreenSlidePagerAdapter) mPager.getAdapter()).mMin + position));
                if (position + 1 < mPager.getAdapter().getCount()) {
                    mButtonNext.setVisibility(View.VISIBLE);
                } else {
                    mButtonNext.setVisibility(View.GONE);
                }
                if (position > 0) {
                    mButtonPrevious.setVisibility(View.VISIBLE);
                } else {
                    mButtonPrevious.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bounds are checked before moving, so a click on the last page, or before any
                // adapter is set, does nothing.
                if (mPager.getAdapter() != null && mPager.getAdapter().getCount() > mPager.getCurrentItem() + 1) {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);

                }
            }
        });
        mButtonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard at the other end: a click on the first page, or before any adapter is
                // set, does nothing.
                if (mPager.getAdapter() != null && mPager.getCurrentItem() > 0) {
                    mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                }
            }
        });
        return rootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loads points with a null week; the page opened afterwards comes from the week the result
        // reports.
        getTeam(null);

    }

    /**
     * Calls onTeamLoaded on each registered listener; an exception from one is printed and the
     * rest still run.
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
     * Queues a PointsTask for the given week through mAsyncTaskManager; its result is applied in
     * onTaskComplete.
     */
    public void getTeam(Integer gw) {
        PointsTask task = new PointsTask(getContext(), gw);
        mAsyncTaskManager.setupTask(task);
    }



    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        if (task == null) {
            return;
        }
        if (task.isCancelled()) {
            Toast.makeText(getContext(), R.string.task_cancelled, Toast.LENGTH_LONG).show();
        } else {
            Object o = null;
            try {
                o = task.get();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (o == null) {
                if (task instanceof PointsTask) {
                    PointsTask taskPoints = (PointsTask) task;
                    mClient.setTeamPoints(taskPoints.getTeamPoints());
                    // The cast throws if the host is not a GameActivity; the empty catch discards
                    // that and any popup error so loading continues.
                    if (taskPoints.getTeamPoints().getPopup() != null) {
                        try {
                            ((GameActivity)getActivity()).showPopup(taskPoints.getTeamPoints().getPopup());
                        }

                        catch (Exception e) {

                        }
                    }
                    // A new adapter is built on every successful load, covering the available
                    // weeks from min to max inclusive.
                    ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), taskPoints.getTeamPoints().getAvailable().getMin(), taskPoints.getTeamPoints().getAvailable().getMax());

                    mPager.setAdapter(adapter);
                    // The page index is the reported week's offset from the first available week,
                    // so week 7 with min 3 gives page 4.
                    int page = taskPoints.getTeamPoints().getGameWeek() - taskPoints.getTeamPoints().getAvailable().getMin();
                    // ViewPager does not report a selection when the current item stays the same,
                    // so in that case onPageSelected is called directly to refresh the label and
                    // buttons.
                    boolean unchanged = mPager.getCurrentItem() == page;
                    mPager.setCurrentItem(page);
                    if (unchanged) {
                        mPageChangeListener.onPageSelected(page);
                    }
                }
            } else {
                // If an exception has been thrown, display a Dialog containing a description of the error.
                final Exception e = (Exception) o;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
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
    /**
     * A pager adapter with one LatestPointsScreenSlidePageFragment per game week
     * from mMin to mMax.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * First game week of the range; page position p shows week mMin + p.
         */
        int mMin;
        int mMax;
        public ScreenSlidePagerAdapter(FragmentManager fm, int min, int max) {
            super(fm);
            mMin = min;
            mMax = max;
        }

        @Override
        public Fragment getItem(int position) {
            LatestPointsScreenSlidePageFragment fragment = new LatestPointsScreenSlidePageFragment();
            fragment.setGameWeek(mMin + position);
            return fragment;
        }

        @Override
        public int getCount() {
            // The range is inclusive, so min 3 and max 10 give 8 pages, and equal min and max give
            // one page.
            return (mMax - mMin) + 1;
        }
    }

    public interface OnDataLoadedListener {
        void onTeamLoaded();
        void onFixturesLoaded();
    }
}
