/*
 * Shows player statistics in a list, filtered by one spinner and sorted by another, and fetched
 * page by page with StatisticsGetPlayersTask through an AsyncTaskManager. A spinner change
 * requests page 1. Scrolling to the end requests the next page while no task is running and the
 * last result reports more. onTaskComplete replaces the list on page 1 and appends on later pages.
 * The player list, the last result and the filter ids are static, so they outlive the view and are
 * shared by every instance.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.cytalix.fantasy.async.StatisticsGetPlayersTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.OnDataLoadedListener;
import com.cytalix.fantasy.components.adapters.FilterAdapter;
import com.cytalix.fantasy.components.adapters.PlayersStatisticsAdapter;
import com.cytalix.fantasy.components.api.widgets.Players;
import com.cytalix.fantasy.components.api.widgets.players.FilterItem;
import com.cytalix.fantasy.components.api.widgets.players.Player;

import java.util.ArrayList;
import java.util.List;

public class StatisticsFragment extends BaseFragment  implements OnDataLoadedListener, OnTaskCompleteListener {

	public static final String EXTRA_PLAYER_INDEX = "player_index";
	public static final String EXTRA_FILTER = "filter";

	/**
	 * The last page result; its page number and hasMore drive the scroll paging.
	 */
	private static Players mCurrentPlayers = null;
	/**
	 * Backs the adapter directly, so changes here appear after notifyDataSetChanged.
	 */
	private static List<Player> mPlayerList = new ArrayList<>();

	private Spinner mFilterView;
	private Spinner mFilterSort;

	/**
	 * Only the first selection callback is skipped. Both spinners share one listener, so a later
	 * callback from the other spinner still loads page 1.
	 */
	private boolean mFirstTime = true;

	private ListView mPlayersListView;

	private PlayersStatisticsAdapter mAdapter;

	private AsyncTaskManager mAsyncTaskManager;

	private static String mCurrentFilterView = "";
	private static String mCurrentFilterPrice = "";
	private static String mCurrentFilterSort = "";
	private static String mFilter = "";

	@Override
	protected String getTitle() {
		return getResources().getString(R.string.menu_statistics);
	}

    /**
     * When true, populateFilters restores the saved selections, and the next selection callback is
     * ignored instead of reloading.
     */
    private boolean mFromCache = false;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {
		// The manager reports finished tasks back to onTaskComplete.
		mAsyncTaskManager = new AsyncTaskManager(getContext(), this);

		View statisticsLayout = inflater.inflate(
				R.layout.statistics_layout, null);

		mPlayersListView = (ListView) statisticsLayout.findViewById(R.id.list);

		mFilterView = (Spinner) statisticsLayout.findViewById(R.id.spinner_team_filter);
        mFilterSort = (Spinner) statisticsLayout.findViewById(R.id.spinner_sort_filter);

		// Registers for onPlayerFiltersLoaded, so the spinners are filled once the filters arrive.
		mClient.addOnDataLoadedListener(this);

		mFilterView.setOnItemSelectedListener(onFilterSelected);
		mFilterSort.setOnItemSelectedListener(onFilterSelected);

		mAdapter = new PlayersStatisticsAdapter(getContext(), R.layout.player_item, mPlayerList);

		mPlayersListView.setAdapter(mAdapter);

		mPlayersListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
			                     int visibleItemCount, int totalItemCount) {
				// For example, with first 10, visible 8 and total 18, the condition 10+8>=18 loads
				// the next page. isWorking blocks a second request while a page is still loading.
				boolean loadMore = !mAsyncTaskManager.isWorking() && mCurrentPlayers != null && mCurrentPlayers.hasMore() && firstVisibleItem + visibleItemCount >= totalItemCount;

				Log.d("SCROLL", firstVisibleItem + " " + visibleItemCount + " " + totalItemCount);

				if(loadMore) {
					getPlayers(mCurrentPlayers.getPage() + 1);
				}
			}
		});

		mPlayersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Player player = (Player) parent.getItemAtPosition(position);
				Intent intent = new Intent(getContext(), PlayerInfoActivity.class);
				intent.putExtra("player_id", player.getId());
				getContext().startActivity(intent);
			}
		});

		populateFilters();

		return statisticsLayout;
	}

	private void populateFilters() {

		// Returns early until the filters are loaded; onPlayerFiltersLoaded calls this again
		// later.
		if(mClient.getPlayerFilterFull() == null) {
			return;
		}

		// The view spinner lists getPlayerFilterFull's view items, while the sort spinner uses
		// getPlayerFilter's sort items.
		FilterAdapter viewAdapter = new FilterAdapter(getContext(),
				android.R.layout.simple_spinner_dropdown_item,
				mClient.getPlayerFilterFull().getView(), true);
		mFilterView.setAdapter(viewAdapter);

		FilterAdapter sortAdapter = new FilterAdapter(getContext(),
				android.R.layout.simple_spinner_dropdown_item,
				mClient.getPlayerFilter().getSort(), true);
		mFilterSort.setAdapter(sortAdapter);

		if(mFromCache){
			// Selections are restored by matching the saved ids; with no match, the spinner keeps
			// its default selection.
			for(int i = 0, size = mClient.getPlayerFilter().getView().size(); i < size; i++) {
				if(mClient.getPlayerFilter().getView().get(i).getId().equals(mCurrentFilterView)) {
					mFilterView.setSelection(i);
					break;
				}
			}
            for(int i = 0, size = mClient.getPlayerFilter().getSort().size(); i < size; i++) {
                if(mClient.getPlayerFilter().getSort().get(i).getId().equals(mCurrentFilterSort)) {
                    mFilterSort.setSelection(i);
                    break;
                }
            }
		}
	}

    private AdapterView.OnItemSelectedListener onFilterSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(final AdapterView<?> parent,
				final View view, final int position,
				final long id) {
			if(mFirstTime) {
				mFirstTime = false;
				return;
			}
			if(mFromCache) {
				mFromCache = false;
				return;
			}
            getPlayers(1);
		}
		@Override
		public void onNothingSelected(final AdapterView<?> arg0) {

		}
	};

	@Override
	public void onFixturesLoaded() {
	}

	@Override
	public void onPlayerFiltersLoaded() {
		// The adapters are set on the UI thread, because the callback can come from another
		// thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				populateFilters();
			}
		});
	}

	@Override
	public void onTaskComplete(TaskBase<?, ?> task) {

		if(task == null) {
			return;
		}

		if(task.isCancelled()) {
			Toast.makeText(getContext(), R.string.task_cancelled,
					Toast.LENGTH_SHORT).show();
			return;
		}

		Object result = null;
		try {
			// A null result means success; a non-null result is the exception handled below.
			result = task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}


		if(result == null) {
			if (task instanceof StatisticsGetPlayersTask) {
				StatisticsGetPlayersTask playersTask = (StatisticsGetPlayersTask) task;

				mCurrentPlayers = playersTask.getPlayers();

				mAdapter.setSortAbbr(mCurrentPlayers.getSortAbbr());
				mAdapter.setSortPostFix(mCurrentPlayers.getSortPostfix());

				// Page 1 means a fresh query, such as after a filter change, so older rows are
				// dropped before adding; later pages append.
				if(mCurrentPlayers.getPage() == 1) {
					mPlayerList.clear();
				}
				mPlayerList.addAll(playersTask.getPlayers().getItems());
				mAdapter.notifyDataSetChanged();

				// The popup needs GameActivity; any other host throws a cast exception, which is
				// ignored.
				if(playersTask.getPlayers().getPopup() != null){
					try {
						((GameActivity)getActivity()).showPopup(mCurrentPlayers.getPopup());
					}
					catch (Exception ignore){}
				}
			}
		} else {
			// The error message is translated before it is shown.
			Exception ex = (Exception) result;
			new AlertDialog.Builder(getContext()).setMessage(
					mClient.translate(ex.getMessage())).setNeutralButton(
					mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					}).create().show();
		}
	}

	protected void getPlayers(int page) {
		FilterItem view = (FilterItem) mFilterView.getSelectedItem();
		FilterItem sort = (FilterItem) mFilterSort.getSelectedItem();

        // Each id is saved even when the other spinner has no selection; the request is skipped
        // unless both spinners have one.
        if(view != null) {
            mCurrentFilterView = view.getId();
        }
        if(sort != null) {
            mCurrentFilterSort = sort.getId();
        }
        if(view == null || sort == null) {
            return;
        }

		List<String> filters = new ArrayList<>();

		// The fixed filter comes first, and an empty view id is left out. For example, an empty
		// mFilter with view id "t5" sends only "t5".
		if(!TextUtils.isEmpty(mFilter)) {
			filters.add(mFilter);
		}
		if(!TextUtils.isEmpty(view.getId())) {
			filters.add(view.getId());
		}

		// Two request parameters are passed as empty strings; the sort id and the page number
		// select what comes back.
		StatisticsGetPlayersTask playersTask =
				new StatisticsGetPlayersTask(getContext(), "", sort.getId(), "", filters.toArray(new String[filters.size()]), page);

		// The manager was built with this fragment as listener, so completion arrives in
		// onTaskComplete.
		mAsyncTaskManager.setupTask(playersTask);
	}
}
