/*
 * Lets the user choose replacement players for the game team after some players were marked for
 * removal, one picked slot per removed player. Candidate players are loaded page by page through
 * WidgetsGetPlayersTask using the three spinner filters plus position filters, and onTaskComplete
 * appends each page to mPlayerList, which backs mAdapter. Tapping a list row toggles that player
 * in the team's added players, checking the rounded budget, the slot position and the per-team
 * limit, and tapping a filled slot removes its player. onCreate must run first: it reads the
 * intent extras, wires the listeners, then fills the filters and builds the slots. Submitting
 * opens ConfirmChangesActivity only when added and deleted counts match.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.WidgetsGetPlayersTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.OnDataLoadedListener;
import com.cytalix.fantasy.components.adapters.FilterAdapter;
import com.cytalix.fantasy.components.adapters.PlayersAdapterGame;
import com.cytalix.fantasy.components.api.widgets.Players;
import com.cytalix.fantasy.components.api.widgets.players.FilterItem;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.widgets.PlayerTransferItemLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives filter-load callbacks from the client and task completions from mAsyncTaskManager.
 */
public class PickPlayerGameActivity extends BaseActivity implements
		OnDataLoadedListener, OnTaskCompleteListener {

	public static final String EXTRA_PLAYER_INDEX = "player_index";
	public static final String EXTRA_FILTER = "filter";
	public static final String EXTRA_TEAM_LIMIT_EDGE_USED = "team_limit_used";
	public static final String EXTRA_TEAM_BUDGET_EDGE_USED = "team_budget_used";
	public static final String EXTRA_TEAM_BUDGET = "team_budget";
	public static final String EXTRA_POSITIONS = "positions";
	public static final String EXTRA_PLAYERS = "players";

	/**
	 * Read from intent extras; only mTeamLimitEdgeUsed changes the per-team limit here, and both
	 * are passed on when submitting.
	 */
	private boolean mTeamLimitEdgeUsed, mTeamBudgetEdgeUsed;
	/**
	 * Remaining budget, re-rounded to one decimal place after every change.
	 */
	private double mTeamBudget;
	AsyncTaskManager mAsyncTaskManager;

	Spinner mFilterView;
	Spinner mFilterPrice;
	ListView mPlayersListView;

	/**
	 * Metadata of the last loaded page; its page number and hasMore drive scroll paging, and it is
	 * null until the first result.
	 */
	private Players mCurrentPlayers;

	/**
	 * Shared with mAdapter, so every change is followed by notifyDataSetChanged.
	 */
	private List<Player> mPlayerList = new ArrayList<Player>();
	private TextView mMatchweek;
	private ViewGroup mPicked;
	/**
	 * Ids of the last selected filter items, recorded in getPlayers and used by populateFilters to
	 * restore the selections when mFromCache is set.
	 */
	private String mCurrentFilterView = "";
	private String mCurrentFilterPrice = "";
	private String mCurrentFilterSort = "";
	/**
	 * Single position to search; when non-empty it replaces mFilters in the query.
	 */
	private String mFilter = "";

	private int mPlayerIndex;

	/**
	 * Position of each deleted player, in slot order, rebuilt by populatePicked.
	 */
	private List<String> mFilters = new ArrayList<String>();

	/**
	 * The three spinners share one listener, so only the very first selection event among them is
	 * ignored.
	 */
	private boolean mFirstTime = true;

	PlayersAdapterGame mAdapter;

	private boolean mFromCache = false;

	Spinner mFilterSort;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);

		mAsyncTaskManager = new AsyncTaskManager(this, this);

		setContentView(R.layout.pick_player_game_layout);

		mPlayersListView = (ListView) findViewById(R.id.list);

		mFilterView = (Spinner) findViewById(R.id.spinner_team_filter);
		mFilterPrice = (Spinner) findViewById(R.id.spinner_score_filter);
		mFilterSort = (Spinner) findViewById(R.id.spinner_sort_filter);

		mPicked = (ViewGroup) findViewById(R.id.picked);

		mMatchweek = (TextView) findViewById(R.id.matchweek);

		mClient.addOnDataLoadedListener(this);

		mTeamLimitEdgeUsed = getIntent().getExtras().getBoolean(
				EXTRA_TEAM_LIMIT_EDGE_USED);
		mTeamBudgetEdgeUsed = getIntent().getExtras().getBoolean(
				EXTRA_TEAM_BUDGET_EDGE_USED);
		mTeamBudget = getIntent().getExtras().getDouble(EXTRA_TEAM_BUDGET);

		// Rounds to one decimal: 12.345 becomes 123.45, rounds to 123, then 12.3.
		mTeamBudget = Math.round(mTeamBudget * 10);
		mTeamBudget /= 10;

		setOnActionBarActionSubmitClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only proceeds when every removed player has a replacement; otherwise the click
				// does nothing.
				if (mClient.getGameTeam().getDeletedPlayers().size() == mClient
						.getGameTeam().getAddedPlayers().size()) {
					Intent intent = new Intent(PickPlayerGameActivity.this,
							ConfirmChangesActivity.class);
					intent.putExtra(EXTRA_TEAM_BUDGET_EDGE_USED,
							mTeamBudgetEdgeUsed);
					intent.putExtra(EXTRA_TEAM_LIMIT_EDGE_USED,
							mTeamLimitEdgeUsed);
					startActivity(intent);
					finish();
				}
			}
		});

		mFilterView.setOnItemSelectedListener(onFilterSelected);
		mFilterPrice.setOnItemSelectedListener(onFilterSelected);
		mFilterSort.setOnItemSelectedListener(onFilterSelected);

		mAdapter = new PlayersAdapterGame(this, R.layout.player_item,
				mPlayerList);
		mPlayersListView.setAdapter(mAdapter);

		mPlayersListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Loads the next page when no task is running, more pages exist and the last row
				// is visible, e.g. first 0 plus visible 10 reaching total 10; isWorking stops
				// repeated onScroll calls from queuing duplicates.
				boolean loadMore = !mAsyncTaskManager.isWorking() && mCurrentPlayers != null
						&& mCurrentPlayers.hasMore()
						&& firstVisibleItem + visibleItemCount >= totalItemCount;

				Log.d("SCROLL", firstVisibleItem + " " + visibleItemCount + " "
						+ totalItemCount);

				if (loadMore) {
					getPlayers(mCurrentPlayers.getPage() + 1);
				}

			}
		});

		mPlayersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Player player = (Player) parent.getItemAtPosition(position);
				try {
					// A tap toggles the player: an already added player is removed and its price
					// refunded.
					if (mClient.getGameTeam().getAddedPlayers()
							.contains(player)) {
						mClient.getGameTeam().getAddedPlayers().remove(player);
						mTeamBudget += player.getPrice();
						mTeamBudget = Math.round(mTeamBudget * 10);
						mTeamBudget /= 10;

						for (int i = 0; i < mPicked.getChildCount(); i++) {
							PlayerTransferItemLayout layout = (PlayerTransferItemLayout) mPicked
									.getChildAt(i);
							if (layout.getPlayer() != null
									&& layout.getPlayer().equals(player)) {
								layout.setPlayer(null);
								break;
							}
						}

						mAdapter.notifyDataSetChanged();

						setNeedUpdate(false);
					} else {
						// Budget is checked before any slot is searched; the EplException is shown
						// in the dialog below.
						if (mTeamBudget < player.getPrice()) {
							throw new EplException(1,
									getString(R.string.e_not_enough_money));
						}

						boolean added = false;
						for (int i = 0; i < mPicked.getChildCount(); i++) {
							PlayerTransferItemLayout layout = (PlayerTransferItemLayout) mPicked
									.getChildAt(i);
							// A slot qualifies only if it is empty and has the player's position;
							// because && short-circuits, addPlayer runs only for such slots, and
							// its limit is maxFromOneTeam plus one when either team-limit flag is
							// set, e.g. 3 becomes 4.
							if (layout.getPlayer() == null
									&& layout.getPosition().equals(
											player.getPosition())
									&& mClient
											.getGameTeam()
											.addPlayer(
													player,
													mClient.getConfiguration()
															.getRegisterConfig()
															.getMaxFromOneTeam()
															+ (mTeamLimitEdgeUsed
																	|| mClient
																			.getTeamStatus()
																			.isTeamLimitEdgeUsed() ? 1
																	: 0))) {
								layout.setPlayer(player);
								mTeamBudget -= player.getPrice();
								mTeamBudget = Math.round(mTeamBudget * 10);
								mTeamBudget /= 10;
								added = true;
								break;
							}
						}

						// no free slot for this position
						if (!added) {
							return;
						}

						mAdapter.notifyDataSetChanged();

						// Marks the team as ready once every slot is filled.
						if (mClient.getGameTeam().getDeletedPlayers().size() == mClient
								.getGameTeam().getAddedPlayers().size()) {
							setNeedUpdate(true);
						}
					}

					// Shows the budget and current squad size as max plus added minus deleted out
					// of max, e.g. 15 + 1 - 2 = 14 of 15.
					mMatchweek.setText(CytaLixClient.format(getResources()
							.getString(R.string.pick_team_budjet),
							mTeamBudget, mClient.getConfiguration()
									.getRegisterConfig().getMaxPositions()
									.getCount()
									+ mClient.getGameTeam().getAddedPlayers()
											.size()
									- mClient.getGameTeam().getDeletedPlayers()
											.size(), mClient
									.getConfiguration().getRegisterConfig()
									.getMaxPositions().getCount()));

				} catch (EplException e) {
					e.printStackTrace();
					new AlertDialog.Builder(PickPlayerGameActivity.this)
							.setMessage(e.getMessage())
							.setNeutralButton(
									"OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface di,
												int i) {
											di.dismiss();
										}

									}).create().show();
				}
			}

		});

		// If the extras are missing the exception is swallowed; a null filter is later accepted by
		// TextUtils.isEmpty in getPlayers.
		String filter = "";

		try {
			filter = getIntent().getExtras().getString(EXTRA_FILTER);
			if (!TextUtils.isEmpty(filter)) {
				setTitle("Pick a " + filter);
			}
		} catch (Exception e) {
		}

		if (mFilter.equals(filter) && mPlayerList.size() > 0) {
			mFromCache = false;
		} else {
			mPlayerList.clear();
			mCurrentPlayers = null;
		}

		mFilter = filter;

		try {
			mPlayerIndex = getIntent().getExtras().getInt(EXTRA_PLAYER_INDEX);
		} catch (Exception e) {
		}

		// populatePicked fills mFilters, which getPlayers uses whenever mFilter is empty.
		populateFilters();
		updateTeamInfo();
		populatePicked();
	}

	/**
	 * Removes all slots, then inflates one slot per deleted player; inflating with mPicked as root
	 * attaches each slot, so child i matches deleted player i.
	 */
	private void populatePicked() {
		mPicked.removeAllViews();

		mFilters.clear();
		for (int i = 0; i < mClient.getGameTeam().getDeletedPlayers().size(); i++) {
			getLayoutInflater()
					.inflate(R.layout.player_transfer_item, mPicked);
		}
		for (int i = 0; i < mClient.getGameTeam().getDeletedPlayers().size(); i++) {
			PlayerTransferItemLayout layout = (PlayerTransferItemLayout) mPicked
					.getChildAt(i);
			layout.setPosition(mClient.getGameTeam().getDeletedPlayers()
					.get(i).getPosition());
			layout.setOnClickListener(onPickedClickListener);
			mFilters.add(mClient.getGameTeam().getDeletedPlayers().get(i)
					.getPosition());
		}

		mMatchweek.setText(CytaLixClient.format(getResources().getString(
				R.string.pick_team_budjet), mTeamBudget, mClient
				.getConfiguration().getRegisterConfig().getMaxPositions()
				.getCount()
				+ mClient.getGameTeam().getAddedPlayers().size()
				- mClient.getGameTeam().getDeletedPlayers().size(), mClient
				.getConfiguration().getRegisterConfig().getMaxPositions()
				.getCount()));

	}

	/**
	 * Does nothing here; being protected, a subclass may override it.
	 */
	protected void updateTeamInfo() {
	}

	private void populateFilters() {
		// Returns until the client has filters; onPlayerFiltersLoaded calls this again once they
		// arrive.
		if (mClient.getPlayerFilter() == null)
			return;

		FilterAdapter filterAdapter = new FilterAdapter(this,
				android.R.layout.simple_spinner_dropdown_item, mClient
						.getPlayerFilter().getView());
		mFilterView.setAdapter(filterAdapter);
		FilterAdapter filterAdapterPrice = new FilterAdapter(this,
				android.R.layout.simple_spinner_dropdown_item, mClient
						.getPlayerFilter().getMaxPrice());
		mFilterPrice.setAdapter(filterAdapterPrice);
		FilterAdapter filterAdapterSort = new FilterAdapter(this,
				android.R.layout.simple_spinner_dropdown_item, mClient
						.getPlayerFilter().getSort());
		mFilterSort.setAdapter(filterAdapterSort);
		// Reselects each spinner item whose id matches the saved one; with no match the default
		// selection stays.
		if (mFromCache) {

			int size = mClient.getPlayerFilter().getView().size();
			for (int i = 0; i < size; i++) {
				if (mClient.getPlayerFilter().getView().get(i).getId()
						.equals(mCurrentFilterView)) {
					mFilterView.setSelection(i);

					break;
				}
			}

			size = mClient.getPlayerFilter().getSort().size();
			for (int i = 0; i < size; i++) {
				if (mClient.getPlayerFilter().getSort().get(i).getId()
						.equals(mCurrentFilterSort)) {
					mFilterSort.setSelection(i);

					break;
				}
			}

			size = mClient.getPlayerFilter().getMaxPrice().size();
			for (int i = 0; i < size; i++) {
				if (mClient.getPlayerFilter().getMaxPrice().get(i).getId()
						.equals(mCurrentFilterPrice)) {
					mFilterPrice.setSelection(i);

					break;
				}
			}
		}
	}

	AdapterView.OnItemSelectedListener onFilterSelected = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {

			if (mFirstTime) {
				mFirstTime = false;
				return;
			}
			if (mFromCache) {
				mFromCache = false;
				return;
			}
			// Any later filter change reloads from page 1, which onTaskComplete treats as
			// replacing the list.
			getPlayers(1);

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	@Override
	public void onPlayerFiltersLoaded() {
		// Spinner adapters are set on the UI thread whatever thread delivers the callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				populateFilters();
			}
		});
	}

	protected void getPlayers(int page) {
		FilterItem item1 = (FilterItem) mFilterPrice.getSelectedItem();
		FilterItem item2 = (FilterItem) mFilterView.getSelectedItem();
		FilterItem item3 = (FilterItem) mFilterSort.getSelectedItem();

		// Only non-null selections overwrite the saved ids, so earlier ids survive an empty
		// spinner.
		if (item2 != null)
			mCurrentFilterView = item2.getId();

		if (item1 != null)
			mCurrentFilterPrice = item1.getId();

		if (item3 != null)
			mCurrentFilterSort = item3.getId();

		List<String> filters = new ArrayList<String>();

		// Builds the position filters: mFilter alone if set, otherwise every slot position, then
		// the view filter id if non-empty, e.g. slots A and B with view id 5 give A, B, 5.
		if (!TextUtils.isEmpty(mFilter)) {
			filters.add(mFilter);
		} else {
			for (String s : mFilters) {
				filters.add(s);
			}
		}
		if (item2 != null && !TextUtils.isEmpty(item2.getId()))
			filters.add(item2.getId());

		// Without a price and a sort selection, typically before the spinner adapters are set, no
		// request is made.
		if (item1 == null || item3 == null)
			return;

		WidgetsGetPlayersTask task = new WidgetsGetPlayersTask(this, "",
				item3.getId(), item1.getId(),
				filters.toArray(new String[filters.size()]), page);
		// The manager runs the task and reports back through onTaskComplete.
		mAsyncTaskManager.setupTask(task);
	}

	@Override
	public void onFixturesLoaded() {

	}

	@Override
	public void onTaskComplete(TaskBase<?, ?> task) {

		// A null get() result means success and carries the players in the task; a non-null result
		// is the exception to report.
		if (task == null)
			return;

		if (task.isCancelled()) {
			Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG)
					.show();
			return;
		}

		Object o = null;

		try {
			o = task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (o == null) {
			if (task instanceof WidgetsGetPlayersTask) {

				WidgetsGetPlayersTask t = (WidgetsGetPlayersTask) task;

				mCurrentPlayers = t.getPlayers();

				// Sort postfix and abbreviation are taken from each page so the rows show the
				// current sort value.
				mAdapter.setSortPostFix(mCurrentPlayers.getSortPostfix());
				mAdapter.setSortAbbr(mCurrentPlayers.getSortAbbr());

				// Page 1 replaces the list; later pages append to it.
				if (mCurrentPlayers.getPage() == 1) {
					mPlayerList.clear();
				}

				mPlayerList.addAll(t.getPlayers().getItems());

				mAdapter.notifyDataSetChanged();
			}

		} else {

			// The error message and button label pass through mClient.translate before display.
			Exception e = (Exception) o;

			new AlertDialog.Builder(PickPlayerGameActivity.this)
					.setMessage(mClient.translate(e.getMessage()))
					.setNeutralButton(
							mClient.translate(getResources().getString(
									R.string.ok)),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface di, int i) {
									di.dismiss();
								}
							}).create().show();
		}
	}

	/**
	 * Tapping an empty slot narrows the search to that slot's position, and the narrowed mFilter
	 * stays for later loads; tapping a filled slot removes its player and refunds the price.
	 */
	View.OnClickListener onPickedClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PlayerTransferItemLayout layout = (PlayerTransferItemLayout) v;
			if (layout.getPlayer() == null) {
				mFilter = layout.getPosition();
				getPlayers(1);
			} else {

				mClient.getGameTeam().getAddedPlayers().remove(layout.getPlayer());
				
				mTeamBudget += layout.getPlayer().getPrice();
				mTeamBudget = Math.round(mTeamBudget * 10);
				mTeamBudget /= 10;
				layout.setPlayer(null);

				mAdapter.notifyDataSetChanged();

				// The team can no longer be complete after a removal, so the update flag is
				// cleared.
				setNeedUpdate(false);

				mMatchweek.setText(CytaLixClient.format(getResources()
						.getString(R.string.pick_team_budjet), mTeamBudget,
						mClient.getConfiguration().getRegisterConfig()
								.getMaxPositions().getCount()
								+ mClient.getGameTeam().getAddedPlayers().size()
								- mClient.getGameTeam().getDeletedPlayers()
										.size(), mClient.getConfiguration()
								.getRegisterConfig().getMaxPositions()
								.getCount()));

			}
		}
	};
}
