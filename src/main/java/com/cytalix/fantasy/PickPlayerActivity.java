/*
 * Shows a paged, filterable list of players and, when one is tapped, adds that player to the
 * client's team at the position passed in the intent, returning RESULT_OK. onCreate wires three
 * filter spinners, a scroll listener and a tap listener, then fills the spinners through
 * populateFilters. Spinner changes call getPlayers(1), and reaching the list end calls getPlayers
 * with the next page. Each WidgetsGetPlayersTask runs through mAsyncTaskManager, which calls back
 * onTaskComplete to replace or extend the shared list. Static fields keep the list, paging state
 * and last filter ids across instances, so reopening for the same position restores the previous
 * results instead of starting empty.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import com.cytalix.fantasy.components.adapters.PlayersAdapter;
import com.cytalix.fantasy.components.api.widgets.Players;
import com.cytalix.fantasy.components.api.widgets.players.FilterItem;
import com.cytalix.fantasy.components.api.widgets.players.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PickPlayerActivity extends BaseActivity implements OnDataLoadedListener, OnTaskCompleteListener
{

    /**
     * Intent extra naming the position; it is matched case-insensitively against Defender,
     * Goalkeeper, Midfielder and Forward, and is also sent as the first request filter.
     */
    public static final String EXTRA_FILTER = "filter";

    ListView mPlayersListView;
    Spinner mFilterView;
    Spinner mFilterPrice;
    Spinner mFilterSort;

    PlayersAdapter mAdapter;

    /**
     * Slot index passed to the team's add methods; it stays 0 when the intent has no extras,
     * because that exception is swallowed.
     */
    private int mPlayerIndex;
    /**
     * Together with mFirstTime1, this is shared by all three spinners, so the first two selection
     * callbacks from any of them are skipped.
     */
    private boolean mFirstTime = true;
    private boolean mFirstTime1 = true;
    /**
     * Static state outlives this activity, so a later instance can reuse the last fetched page,
     * its sort labels and hasMore flag.
     */
    private static Players mCurrentPlayers;
    /**
     * Backing list handed to the adapter; it is only changed in place and then announced with
     * notifyDataSetChanged.
     */
    private static List<Player> mPlayerList = new ArrayList<Player>();
    /**
     * Filter ids from the last request, used by populateFilters to reselect the same spinner
     * entries when the cache is reused.
     */
    private static String mCurrentFilterView = "";
    private static String mCurrentFilterPrice = "";
    private static String mCurrentFilterSort = "";
    /**
     * True only while this instance reuses cached players; it swallows one selection callback so
     * restoring spinner positions does not refetch page 1.
     */
    private boolean mFromCache = false;
    /**
     * Position filter of the previous instance, compared with the new intent value to decide
     * whether the cache is valid.
     */
    private static String mFilter = "";


    public static final String EXTRA_PLAYER_INDEX = "player_index";

    AsyncTaskManager mAsyncTaskManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Passing this as the listener routes every finished task to onTaskComplete.
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        setContentView(R.layout.pick_player_layout);
        mPlayersListView = (ListView) findViewById(R.id.list);
        mFilterView = (Spinner) findViewById(R.id.spinner_team_filter);
        mFilterPrice = (Spinner) findViewById(R.id.spinner_score_filter);
        mFilterSort = (Spinner) findViewById(R.id.spinner_sort_filter);

        // Needed because the player filters may arrive after onCreate, in which case
        // onPlayerFiltersLoaded refills the spinners.
        mClient.addOnDataLoadedListener(this);

        mFilterView.setOnItemSelectedListener(onFilterSelected);
        mFilterPrice.setOnItemSelectedListener(onFilterSelected);
        mFilterSort.setOnItemSelectedListener(onFilterSelected);

        // Wraps the static list, so cached players appear at once without a request.
        mAdapter = new PlayersAdapter(this, R.layout.player_item, mPlayerList);

        mPlayersListView.setAdapter(mAdapter);


        // Restores the sort labels of the cached page; with no cache they are set when the first
        // task completes.
        if (mCurrentPlayers != null) {
            mAdapter.setSortAbbr(mCurrentPlayers.getSortAbbr());
            mAdapter.setSortPostFix(mCurrentPlayers.getSortPostfix());
        }

        mPlayersListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the end of the list is reached
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
                if (mCurrentPlayers != null) {
                    loadMore &= mCurrentPlayers.hasMore();
                } else {
                    loadMore = false;
                }

                Log.d("SCROLL", firstVisibleItem + " " + visibleItemCount + " " + totalItemCount);
                // onScroll fires repeatedly at the list end, so the isWorking check stops a second
                // request for the same page while one is running.
                if (loadMore && !mAsyncTaskManager.isWorking()) {
                    getPlayers(mCurrentPlayers.getPage() + 1);
                }

            }
        });

        mPlayersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Player player = (Player) parent.getItemAtPosition(position);
                try
                {
                    // The position checks are separate ifs, but only one can match mFilter; when
                    // an add method returns false the screen simply stays open.
                    if ("Defender".equalsIgnoreCase(mFilter))
                    {
                        if (mClient.getTeam().addDefender(getBaseContext(), player, mPlayerIndex))
                        {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                    if ("Goalkeeper".equalsIgnoreCase(mFilter))
                    {
                        if (mClient.getTeam().addGoalkeeper(getBaseContext(), player, mPlayerIndex))
                        {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                    if ("Midfielder".equalsIgnoreCase(mFilter))
                    {
                        if (mClient.getTeam().addMidfielder(getBaseContext(), player, mPlayerIndex))
                        {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                    if ("Forward".equalsIgnoreCase(mFilter))
                    {
                        if (mClient.getTeam().addForward(getBaseContext(), player, mPlayerIndex))
                        {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }
                catch (EplException e)
                {
                    e.printStackTrace();
                    new AlertDialog.Builder(PickPlayerActivity.this).setMessage(e.getMessage())
                            .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();

                                }
                            }).create().show();
                }

            }
        });

        String filter = "";
        try
        {
            // getExtras() throws when the intent has no extras; the catch leaves filter as an
            // empty string and the title unchanged.
            filter = getIntent().getExtras().getString(EXTRA_FILTER);
            if (!TextUtils.isEmpty(filter))
            {
                setTitle("Pick a " + filter);
            }
        }
        catch (Exception e)
        {

        }

        // The cache is reused only for the same position with at least one loaded player.
        // Otherwise the list and paging state are reset, so players fetched for another position
        // are never shown.
        if (TextUtils.equals(mFilter, filter) && mPlayerList.size() > 0) {
            mFromCache = true;
        } else {
            mPlayerList.clear();
            mCurrentPlayers = null;
        }

        // Stored only after the comparison above, which needs the previous value.
        mFilter = filter;

        try
        {
            mPlayerIndex = getIntent().getExtras().getInt(EXTRA_PLAYER_INDEX);
        }
        catch (Exception e)
        {

        }
        populateFilters();

        updateTeamInfo();
        ((TextView) findViewById(R.id.pick_info)).setText(CytaLixClient.format(Locale.US, getResources().getString(R.string.pick_team_max_limit), mClient.getConfiguration().getRegisterConfig()
                .getMaxFromOneTeam()));

    }

    /**
     * Returns early until the client has player filters. Each spinner receives its own adapter
     * over the matching filter list, and when cached, the entry whose id matches the last request
     * is reselected.
     */
    private void populateFilters() {

        if (mClient.getPlayerFilter() == null) return;

        FilterAdapter adapter = new FilterAdapter(this, android.R.layout.simple_spinner_dropdown_item, mClient.getPlayerFilter().getView());
        mFilterView.setAdapter(adapter);
        adapter = new FilterAdapter(this, android.R.layout.simple_spinner_dropdown_item, mClient.getPlayerFilter().getMaxPrice());
        mFilterPrice.setAdapter(adapter);
        adapter = new FilterAdapter(this, android.R.layout.simple_spinner_dropdown_item, mClient.getPlayerFilter().getSort());
        mFilterSort.setAdapter(adapter);

        if (mFromCache) {
            int l = mClient.getPlayerFilter().getView().size();
            for (int i = 0; i < l; i++) {
                if (mClient.getPlayerFilter().getView().get(i).getId().equals(mCurrentFilterView)) {
                    mFilterView.setSelection(i);
                    break;
                }
            }
            l = mClient.getPlayerFilter().getSort().size();
            for (int i = 0; i < l; i++) {
                if (mClient.getPlayerFilter().getSort().get(i).getId().equals(mCurrentFilterSort)) {
                    mFilterSort.setSelection(i);
                    break;
                }
            }
            l = mClient.getPlayerFilter().getMaxPrice().size();
            for (int i = 0; i < l; i++) {
                if (mClient.getPlayerFilter().getMaxPrice().get(i).getId().equals(mCurrentFilterPrice)) {
                    mFilterPrice.setSelection(i);
                    break;
                }
            }

        }

    }


    /**
     * Every spinner change after the skipped callbacks reloads from page 1. With the cache in use,
     * one further callback is skipped so the restored selection keeps the cached list.
     */
    AdapterView.OnItemSelectedListener onFilterSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // the first two selection callbacks and the one after restoring cached filters are ignored
            if (mFirstTime) {
                mFirstTime = false;
            } else {
                if (mFirstTime1) {
                    mFirstTime1 = false;
                } else {
                    if (mFromCache) {
                        mFromCache = false;
                    } else {
                        getPlayers(1);
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    };


    @Override
    public void onFixturesLoaded()
    {


    }

    @Override
    public void onPlayerFiltersLoaded() {
        // populateFilters changes spinner views, so it is posted to the UI thread.
        runOnUiThread(new Runnable(){
            public void run() {
                populateFilters();
            }
        });
    }




    /**
     * Remaining budget is rounded to one decimal: start bank 100.0 minus team price 86.25 gives
     * 13.75, times 10 is 137.5, Math.round gives 138, divided by 10 shows 13.8.
     */
    protected void updateTeamInfo()
    {
        TextView tv = (TextView) findViewById(R.id.team_info);
        tv.setText(CytaLixClient
                .format(Locale.US,
                        getResources().getString(R.string.pick_team_budjet),
                        ((double) Math.round((mClient.getConfiguration().getRegisterConfig().getStartBank() - mClient.getTeam().getTotalPrice()) *10.0 ))/10.0,
                        mClient.getTeam().getCount(), mClient.getConfiguration()
                                .getRegisterConfig().getMaxPositions()
                                .getCount()));

    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> task)
    {
        // A null result means success here; a non-null result is the Exception the task returned.
        if (task == null)
        {
            return;
        }
        if (task.isCancelled())
        {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }
        Object result = null;
        try
        {
            result = task.get();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (result == null)
        {

            if (task instanceof WidgetsGetPlayersTask)
            {
                WidgetsGetPlayersTask t = (WidgetsGetPlayersTask) task;
                mCurrentPlayers = t.getPlayers();
                mAdapter.setSortPostFix(mCurrentPlayers.getSortPostfix());
                mAdapter.setSortAbbr(mCurrentPlayers.getSortAbbr());
                // Page 1 replaces the list, and later pages from scrolling are appended after the
                // existing items.
                if (mCurrentPlayers.getPage() == 1) {
                    mPlayerList.clear();
                }
                mPlayerList.addAll(((WidgetsGetPlayersTask) task).getPlayers().getItems());
                mAdapter.notifyDataSetChanged();

            }

        }
        else
        {
            // Shown with the translated message, unlike the tap handler, which shows the
            // EplException message as is.
            Exception e = (Exception) result;
            new AlertDialog.Builder(PickPlayerActivity.this).setMessage(mClient.translate(e.getMessage()))
                    .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();

                        }
                    }).create().show();
        }

    }


    /**
     * Records the selected ids into the static fields for a later cache restore, then builds
     * filters from the position and the view id, skipping empty ones. For example, Defender with a
     * non-empty view id sends both, in that order. All three spinners must have a selected item
     * before this runs.
     */
    protected void getPlayers(int page)
    {

        FilterItem itemPrice = (FilterItem) mFilterPrice.getSelectedItem();
        FilterItem itemView = (FilterItem) mFilterView.getSelectedItem();
        FilterItem itemSort = (FilterItem) mFilterSort.getSelectedItem();

        if (itemView != null) { mCurrentFilterView = itemView.getId(); }
        if (itemPrice != null) { mCurrentFilterPrice = itemPrice.getId(); }
        if (itemSort != null) { mCurrentFilterSort = itemSort.getId(); }

        List<String> filters = new ArrayList<String>();
        if (!TextUtils.isEmpty(mFilter))
            filters.add(mFilter);
        if (!TextUtils.isEmpty(itemView.getId()))
            filters.add(itemView.getId());

        WidgetsGetPlayersTask task = new WidgetsGetPlayersTask(this, "", itemSort.getId(),
                itemPrice.getId(), filters.toArray(new String[filters.size()]), page);
        // The manager runs the task, and its outcome reaches onTaskComplete.
        mAsyncTaskManager.setupTask(task);
    }

}
