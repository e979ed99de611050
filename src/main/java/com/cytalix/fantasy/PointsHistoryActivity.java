/*
 * Lets the user browse a team's points history, one game week per page. onCreate reads the team id
 * and name from the intent, wires the pager, the next and previous buttons and a page listener
 * that updates the matchweek title and button visibility, then starts a PointsHistoryTask with no
 * game week. When onTaskComplete receives a null result it builds a ScreenSlidePagerAdapter over
 * the available week range and jumps to the week the response names, and each page is a
 * PointsHistoryScreenSlidePageFragment for that team and week. A cancelled task shows a toast and
 * an error result shows a dialog.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cytalix.fantasy.async.PointsHistoryTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.points.TeamPoints;
import com.cytalix.fantasy.components.api.widgets.Fixtures;

import java.util.ArrayList;
import java.util.List;

public class PointsHistoryActivity extends BaseActivity implements OnTaskCompleteListener {

	public static final String EXTRA_TEAM_ID = "team_id";
	public static final String EXTRA_TEAM_NAME = "team_name";

	AsyncTaskManager mAsyncTaskManager;

	private ViewPager mPager;
	private View mButtonNext;
	private View mButtonPrevious;
	private TextView mDeadLine;
	private ViewPager.OnPageChangeListener mPageChangeListener;

	private int mTeamId;

	private TeamPoints mTeamPoints;
	private Fixtures mFixtures;

	/**
	 * Listeners are called in the order they were added; a listener added twice is called twice.
	 */
	private List<OnDataLoadedListener> mOnDataLoadedListeners = new ArrayList<OnDataLoadedListener>();

	public void addOnOnDataLoadedListener(OnDataLoadedListener listener) {
		mOnDataLoadedListeners.add(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.points_history_field_layout);

		mAsyncTaskManager = new AsyncTaskManager(this, this);
		mDeadLine = (TextView) findViewById(R.id.deadline);
		mPager = (ViewPager) findViewById(R.id.pager);
		mButtonNext = findViewById(R.id.btn_next);
		mButtonPrevious = findViewById(R.id.btn_previous);

		mPager.addOnPageChangeListener(mPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The shown week is the adapter's first week plus the page index, e.g. min 3 and
				// position 2 give week 5; the cast relies on the pager's adapter being a
				// ScreenSlidePagerAdapter.
				mDeadLine.setText(CytaLixClient.format(getResources().getString(R.string.matchweek_n),
						((ScreenSlidePagerAdapter) mPager.getAdapter()).mMin + position));

				// Next is hidden on the last page and previous on the first, so a single-page
				// range hides both.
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
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Without the extras bundle the activity is asked to finish.
		try {
			mTeamId = getIntent().getExtras().getInt(EXTRA_TEAM_ID);
		} catch (Exception e) {
			finish();
		}

		try {
			setTitle(getIntent().getExtras().getString(EXTRA_TEAM_NAME));
		} catch (Exception e) {
			// ignore on name not found
		}

		mButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These checks turn taps into no-ops before an adapter is set or at either end of
				// the range.
				if (mPager.getAdapter() != null && mPager.getAdapter().getCount() > mPager.getCurrentItem() + 1) {
					mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				}
			}
		});

		mButtonPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPager.getAdapter() != null && mPager.getCurrentItem() > 0) {
					mPager.setCurrentItem(mPager.getCurrentItem() - 1);
				}
			}
		});

		// No game week is passed; the week to open comes from the response's getGameWeek in
		// onTaskComplete.
		getTeamPoints(mTeamId, null);
	}

	/**
	 * Triggers team loaded event
	 */
	public void updateTeam() {
		// Each listener is called in its own try block, so one that throws does not stop the rest.
		for (OnDataLoadedListener listener : mOnDataLoadedListeners) {
			try {
				listener.onTeamLoaded();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void getTeamPoints(int teamId, Integer gameWeek) {
		// Each call starts a new task, whose result arrives in onTaskComplete.
		PointsHistoryTask task = new PointsHistoryTask(this, teamId, gameWeek);
		mAsyncTaskManager.setupTask(task);
	}

	@Override
	public void onTaskComplete(TaskBase<?, ?> task) {
		if (task == null) {
			return;
		}
		if (task.isCancelled()) {
			Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
			return;
		}
		Object result = null;
		try {
			result = task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result == null) {
			if (task instanceof PointsHistoryTask) {
				mTeamPoints = ((PointsHistoryTask) task).getTeamPoints();

				// The pager covers the inclusive range from the first to the last available week.
				ScreenSlidePagerAdapter pageAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(),
						mTeamPoints.getAvailable().getMin(), mTeamPoints.getAvailable().getMax());
				mPager.setAdapter(pageAdapter);

				// The page index is the week minus the first week, e.g. week 12 with min 1 gives
				// page 11.
				int page = mTeamPoints.getGameWeek() - mTeamPoints.getAvailable().getMin();
				// Setting the page the pager is already on fires no onPageSelected, so in that
				// case the listener is called by hand to set the title and buttons.
				boolean alreadySelected = mPager.getCurrentItem() == page;
				mPager.setCurrentItem(page);
				if (alreadySelected) {
					mPageChangeListener.onPageSelected(page);
				}
			}
		} else {
			Exception exception = (Exception) result;
			AlertDialog.Builder adb = new AlertDialog.Builder(PointsHistoryActivity.this);
			// Dismissing the dialog only closes it; the activity stays open.
			adb.setMessage(mClient.translate(exception.getMessage())).setNeutralButton(
					mClient.translate(getResources().getString(R.string.ok)), new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog adb2 = adb.create();
			adb2.show();
		}
	}

	/**
	 * Pager adapter with one points history page per game week, from min to max
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Week number shown on page 0.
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
			PointsHistoryScreenSlidePageFragment fragment = new PointsHistoryScreenSlidePageFragment();
			// The team id is read from the outer activity when each page is created.
			fragment.setTeamId(mTeamId);
			fragment.setGameWeek(mMin + position);

			return fragment;
		}

		@Override
		public int getCount() {
			// Inclusive count, e.g. min 1 and max 38 give 38 pages.
			return mMax - mMin + 1;
		}
	}

	/**
	 * Callbacks for pages that wait on loaded data; updateTeam calls onTeamLoaded on every
	 * registered listener.
	 */
	public interface OnDataLoadedListener {
		public void onTeamLoaded();

		public void onFixturesLoaded();
	}
}
