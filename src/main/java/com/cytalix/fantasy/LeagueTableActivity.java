/*
 * Shows a league's ranked table page by page, with the user's own team pinned to the top or bottom
 * while its row is off screen, plus pull-to-refresh, leave and settings actions. onCreate reads
 * the league extras and requests page 1 through getList and mAsyncTaskManager. onTaskComplete
 * replaces mLeagueTable on page 1 and otherwise appends later pages into the same row list the
 * adapter already shows. The scroll listener moves or hides the pinned mMyTeam view, and it
 * requests the next page once the last row is visible and no managed task is running.
 * Pull-to-refresh runs its own page-1 LeagueTableTask outside the manager and rebuilds the adapter
 * in that task's onPostExecute. A successful leave flags LeaguesFragment for update and closes the
 * screen.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cytalix.fantasy.async.LeagueLeaveLeagueTask;
import com.cytalix.fantasy.async.LeagueTableTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.adapters.LeagueTableAdapter;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.leagues.LeagueTable;
import com.cytalix.fantasy.components.api.leagues.LeagueTableItem;

public class LeagueTableActivity extends BaseActivity implements OnTaskCompleteListener, SwipeRefreshLayout.OnRefreshListener {
    public static final String EXTRA_LEAGUE_ID = "league_id";
    public static final String EXTRA_LEAGUE_NAME = "league_name";
    public static final String EXTRA_LEAGUE_TYPE = "league_type";
    private LeagueTableAdapter mAdapter;
    private AsyncTaskManager mAsyncTaskManager;
    private ImageButton mButtonLeave;
    private ImageButton mButtonSettings;
    private TextView mEmptyText;
    private int mLeagueId;
    private String mLeagueName;
    /**
     * Holds the rows accumulated across pages together with the current page, the more-pages flag,
     * the own-team row and the admin flag. The adapter wraps its getTable() list, so appended rows
     * show after notifyDataSetChanged.
     */
    private LeagueTable mLeagueTable;
    private ListView mLeagueTableListView;
    private int mLeagueType;
    private View mMyTeam;
    private SwipeRefreshLayout mRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        mAsyncTaskManager = new AsyncTaskManager(this, this);

        setContentView(R.layout.league_table);

        mLeagueTableListView = (ListView) findViewById(R.id.list);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        mMyTeam = findViewById(R.id.myteam);
        mEmptyText = (TextView) findViewById(R.id.empty_text);

        mButtonLeave = (ImageButton) findViewById(R.id.action_bar_btn_leave);
        mButtonSettings = (ImageButton) findViewById(R.id.action_bar_btn_settings);

        // A row tap opens that team's points history, passing the team's id and name as extras.
        mLeagueTableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LeagueTableItem item = (LeagueTableItem) parent.getItemAtPosition(position);

                Intent intent = new Intent(LeagueTableActivity.this, PointsHistoryActivity.class);
                intent.putExtra("team_id", item.getId());
                intent.putExtra("team_name", item.getName());
                startActivity(intent);
            }
        });

        mButtonLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving needs confirmation. Only the positive button starts
                // LeagueLeaveLeagueTask, and its result is handled in onTaskComplete.
                new AlertDialog.Builder(LeagueTableActivity.this).setMessage("Do you want to leave this league?").setTitle("Leave League")
                        .setPositiveButton(mClient.translate(getResources().getString(R.string.leave)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                mAsyncTaskManager.setupTask(new LeagueLeaveLeagueTask(LeagueTableActivity.this, mLeagueId));
                            }
                        })
                        .setNegativeButton(mClient.translate(getResources().getString(R.string.cancel)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        });

        mButtonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These extra keys are the same strings as the EXTRA_ constants declared above.
                Intent intent = new Intent(LeagueTableActivity.this, LeagueSettingsActivity.class);
                intent.putExtra("league_id", mLeagueId);
                intent.putExtra("league_type", mLeagueType);
                intent.putExtra("league_name", mLeagueName);
                startActivity(intent);
            }
        });

        // The listeners above read these fields only when they fire, so assigning them here, after
        // the listeners are set, still gives them the values.
        mLeagueId = getIntent().getExtras().getInt(EXTRA_LEAGUE_ID);
        mLeagueName = getIntent().getExtras().getString(EXTRA_LEAGUE_NAME);
        mLeagueType = getIntent().getExtras().getInt(EXTRA_LEAGUE_TYPE);

        setTitle(mLeagueName);

        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.dark_sky_blue, R.color.green, R.color.macaroni_and_cheese, R.color.faded_red);

        mLeagueTableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pin the own team row to the top or bottom while its list row is scrolled out of view
                if (mLeagueTable != null && mLeagueTable.getMyTeam() != null) {
                    // Rank r is the row at list position r - 1. With firstVisibleItem 10 and
                    // visibleItemCount 8, rank 12 counts as on screen (10 <= 11 and 18 >= 12), so
                    // the pinned row hides. Rank 25 pins it to the bottom, and rank 5 pins it to
                    // the top.
                    if ((firstVisibleItem <= mLeagueTable.getMyTeam().getRank() - 1)
                            && (firstVisibleItem + visibleItemCount >= mLeagueTable.getMyTeam().getRank())) {
                        mMyTeam.setVisibility(View.GONE);
                    } else {
                        // This cast requires mMyTeam to sit inside a RelativeLayout.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMyTeam.getLayoutParams();

                        // A first visible position past rank - 1 means the own row has scrolled
                        // above the window, so it pins to the top. Otherwise the row is below the
                        // window and it pins to the bottom. removeRule exists only from API 17, so
                        // older devices keep the previous alignment but still show the view.
                        if (firstVisibleItem > mLeagueTable.getMyTeam().getRank() - 1) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                        }
                        mMyTeam.setLayoutParams(layoutParams);
                        mMyTeam.setVisibility(View.VISIBLE);
                    }
                }

                // The isWorking check keeps repeated scroll events from queuing duplicate page
                // requests while one is loading, and hasMore false stops paging after the last
                // page. Example: firstVisibleItem 40, visibleItemCount 10 and totalItemCount 50
                // give 50 >= 50, so the next page is requested.
                boolean loadMore = !mAsyncTaskManager.isWorking() && (mLeagueTable != null) && mLeagueTable.hasMore() && (firstVisibleItem + visibleItemCount >= totalItemCount);

                Log.d("SCROLL", firstVisibleItem + " " + visibleItemCount + " " + totalItemCount);

                if (loadMore) {
                    getList(mLeagueTable.getPage() + 1);
                }
            }
        });

        // The first load is always page 1, which takes the replace branch in onTaskComplete.
        getList(1);
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        Exception e = null;

        if (task == null) return;
        if (task.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // A task's result is read as an Exception, and null is taken as success.
            e = (Exception) task.get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (e == null) {
            boolean newAdapter = true;

            if (task instanceof LeagueTableTask) {
                LeagueTableTask t = (LeagueTableTask) task;

                // Page 1, or having no table yet, replaces the whole table and refills the pinned
                // row. Any later page is appended. Example: page 2 with 20 rows added to 20
                // existing rows leaves 40 rows in the same list, with page set to 2 and the
                // adapter kept.
                if ((t.getLeagueTable().getPage() == 1) || (mLeagueTable == null)) {
                    mLeagueTable = t.getLeagueTable();

                    populateMyTeam(mLeagueTable.getMyTeam());
                } else {
                    mLeagueTable.getTable().addAll(t.getLeagueTable().getTable());
                    mLeagueTable.setPage(t.getLeagueTable().getPage());
                    mLeagueTable.setMore(t.getLeagueTable().hasMore());

                    newAdapter = false;
                }

                // An adapter is built only when the table object was replaced. The empty text
                // comes from getTeamsToBeAdded and is updated only in this case.
                if ((mAdapter == null) || newAdapter) {
                    mAdapter = new LeagueTableAdapter(LeagueTableActivity.this, R.layout.league_table_item, mLeagueTable.getTable());
                    mLeagueTableListView.setAdapter(mAdapter);

                    if (mLeagueTable.getTable().size() == 0) {
                        mEmptyText.setText(mLeagueTable.getTeamsToBeAdded());
                        mEmptyText.setVisibility(View.VISIBLE);
                    } else
                        mEmptyText.setVisibility(View.GONE);
                }

                // Admins see settings. Non-admins see leave only in LEAGUE_TYPE_PRIVATE leagues.
                // Neither button is hidden again here.
                if (mLeagueTable.isAdmin())
                    mButtonSettings.setVisibility(View.VISIBLE);
                else if (mLeagueType == JSONSerializable.LEAGUE_TYPE_PRIVATE)
                    mButtonLeave.setVisibility(View.VISIBLE);

                // This is needed after an append, because the adapter's list changed in place.
                mAdapter.notifyDataSetChanged();
            } else if (task instanceof LeagueLeaveLeagueTask) {
                // The league list is flagged through LeaguesFragment.setUpdate before this screen
                // closes.
                LeaguesFragment.setUpdate(true);
                finish();
            }
        } else {
            new AlertDialog.Builder(this).setMessage(mClient.translate(e.getMessage()))
                    .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    private void populateMyTeam(final LeagueTableItem item) {
        // A null own-team row leaves the pinned view untouched, and hidden if it never was shown.
        if (item == null) return;

        View v = mMyTeam;

        TextView name = (TextView) v.findViewById(R.id.name);
        TextView rank = (TextView) v.findViewById(R.id.sort);
        TextView result = (TextView) v.findViewById(R.id.roundscore);
        TextView score = (TextView) v.findViewById(R.id.total);
        ImageView flag = (ImageView) v.findViewById(R.id.flag);
        ImageView imageView = (ImageView) v.findViewById(R.id.movement_icon);

        // The displayed name comes from the client's team status, not from the table row, and the
        // click below uses the same name.
        name.setText(mClient.getTeamStatus().getTeamName());
        rank.setText(CytaLixClient.format("%d", item.getRank()));
        result.setText(CytaLixClient.format("%d", item.getRoundScore()));
        score.setText(CytaLixClient.format("%d", item.getTotal()));
        // The asset path is built from the row's country code, and the stream is closed by
        // try-with-resources. A missing asset is only logged and leaves the flag image unchanged.
        try (InputStream in = getResources().getAssets().open("flags/" + item.getCountry() + ".png")) {
            flag.setImageDrawable(Drawable.createFromStream(in, null));
        } catch (Exception e) {
            e.printStackTrace();
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LeagueTableActivity.this, PointsHistoryActivity.class);
                intent.putExtra("team_id", item.getId());
                intent.putExtra("team_name", mClient.getTeamStatus().getTeamName());
                startActivity(intent);
            }
        });

        String mov = item.getMovement();

        // Switching on a String throws NullPointerException when it is null, so getMovement() must
        // return non-null. Any value other than "up" or "down" shows the neutral icon.
        switch (mov) {
            case "up":
                imageView.setImageResource(R.drawable.rank_up);
                break;
            case "down":
                imageView.setImageResource(R.drawable.rank_down);
                break;
            default:
                imageView.setImageResource(R.drawable.rank_neutral);
                break;
        }

        // The view is shown here unconditionally, and onScroll hides it again while the own row is
        // within the visible rows.
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Paged loads go through the manager, which is what lets the isWorking check in onScroll see
     * them.
     */
    protected void getList(int page) {
        LeagueTableTask task = new LeagueTableTask(this, mLeagueId, page);
        mAsyncTaskManager.setupTask(task);
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);

        // This task is executed directly on the thread pool rather than through mAsyncTaskManager,
        // and it handles its own result in onPostExecute.
        new LeagueTableTask(this, mLeagueId, 1) {
            @Override
            protected void onPostExecute(Exception e) {
                super.onPostExecute(e);

                mRefreshLayout.setRefreshing(false);

                if (e == null) {
                    // A refresh always replaces the table and the adapter, so previously appended
                    // pages are dropped and paging restarts from page 1. The empty text and the
                    // action buttons are not updated here.
                    mLeagueTable = getLeagueTable();

                    populateMyTeam(mLeagueTable.getMyTeam());

                    mAdapter = new LeagueTableAdapter(LeagueTableActivity.this, R.layout.league_table_item, mLeagueTable.getTable());
                    mLeagueTableListView.setAdapter(mAdapter);
                } else {
                    new AlertDialog.Builder(LeagueTableActivity.this).setMessage(LeagueTableActivity.this.mClient.translate(e.getMessage()))
                            .setNeutralButton(LeagueTableActivity.this.mClient.translate(LeagueTableActivity.this.getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }
}
