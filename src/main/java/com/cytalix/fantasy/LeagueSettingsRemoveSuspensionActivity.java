/*
 * Lists a league's suspended members as toggle rows, sends the ticked ones to be unsuspended, and
 * then drops them from the list. onCreate reads the league extras and starts
 * LeagueMembersSuspendedTask. When it completes, onTaskComplete copies the members into mMembers
 * and populateMembers rebuilds one row per member, tagging each row with its Member. The submit
 * button reads the tags of the checked rows and starts LeagueSuspensionRemoveTask with their ids.
 * When that task completes, the ids it returns are removed from mMembers and the rows are drawn
 * again. mMembers is the shared state that both task results write to and that populateMembers
 * reads.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cytalix.fantasy.async.LeagueMembersSuspendedTask;
import com.cytalix.fantasy.async.LeagueSuspensionRemoveTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.adapters.LeagueMembersAdapter;
import com.cytalix.fantasy.components.api.leagues.Member;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LeagueSettingsRemoveSuspensionActivity extends BaseActivity implements OnTaskCompleteListener {
    public static final String EXTRA_LEAGUE_ID = "league_id";
    public static final String EXTRA_LEAGUE_NAME = "league_name";
    public static final String EXTRA_LEAGUE_TYPE = "league_type";
    private LeagueMembersAdapter mAdapter;
    AsyncTaskManager mAsyncTaskManager;
    private View mButtonSubmit;
    private View mHasSuspensions;
    private int mLeagueId;
    private String mLeagueName;
    private int mLeagueType;
    private View mNoSuspensions;
    private ViewGroup mSuspensions;
    /**
     * Rows are rendered from this list only: a load replaces its contents, and a finished removal
     * prunes it.
     */
    private List<Member> mMembers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView, or it throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // The activity implements OnTaskCompleteListener and is handed to the manager, so task
        // results arrive in onTaskComplete.
        mAsyncTaskManager = new AsyncTaskManager(this, this);

        setContentView(R.layout.league_settings_remove_suspension);
        mSuspensions = (ViewGroup) findViewById(R.id.suspensions);
        mHasSuspensions = findViewById(R.id.has_suspensions);
        mNoSuspensions = findViewById(R.id.no_suspensions);

        mButtonSubmit = findViewById(R.id.btn_submit);
        mButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This reads the rendered rows, not mMembers, and gets each Member from the tag
                // that populateMembers set. With three rows where the second and third are
                // checked, ids becomes [second id, third id].
                List<Integer> ids = new ArrayList<>();

                int count = mSuspensions.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = mSuspensions.getChildAt(i);
                    Member member = (Member) child.getTag();
                    ToggleButton checkBox = (ToggleButton) child.findViewById(R.id.check_box);
                    if (checkBox.isChecked()) {
                        ids.add(member.getId());
                    }
                }

                // An empty selection starts no task and only shows a prompt.
                if (ids.size() > 0) {
                    // The task constructor takes an int array, so the boxed list is copied into
                    // one.
                    int[] idsArr = new int[ids.size()];
                    for (int i = 0; i < idsArr.length; i++) {
                        idsArr[i] = ids.get(i);
                    }

                    mAsyncTaskManager.setupTask(new LeagueSuspensionRemoveTask(LeagueSettingsRemoveSuspensionActivity.this, mLeagueId, idsArr));
                } else {
                    new AlertDialog.Builder(LeagueSettingsRemoveSuspensionActivity.this).setMessage("Please select members to remove from suspended")
                            .setPositiveButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        });

        // getExtras() returns null when the intent has no extras, so the launching intent must
        // carry them. The click handler reads mLeagueId only when clicked, so it sees this value.
        mLeagueId = getIntent().getExtras().getInt(EXTRA_LEAGUE_ID);
        mLeagueName = getIntent().getExtras().getString(EXTRA_LEAGUE_NAME);
        mLeagueType = getIntent().getExtras().getInt(EXTRA_LEAGUE_TYPE);

        mAsyncTaskManager.setupTask(new LeagueMembersSuspendedTask(this, mLeagueId));
    }

    private void populateMembers() {
        if (mMembers.size() == 0) {
            mNoSuspensions.setVisibility(View.VISIBLE);
            mHasSuspensions.setVisibility(View.GONE);
        } else {
            mNoSuspensions.setVisibility(View.GONE);
            mHasSuspensions.setVisibility(View.VISIBLE);
            // Old rows are cleared before inflating, so repeated calls do not duplicate rows.
            // Rebuilt toggles start fresh, so earlier ticks are lost.
            mSuspensions.removeAllViews();

            LayoutInflater layoutInflater = getLayoutInflater();
            for (Member m : mMembers) {
                // The parent is passed so the row gets its layout params, but attachToRoot is
                // false because addView attaches it below.
                View item = layoutInflater.inflate(R.layout.suspension_item, mSuspensions, false);
                TextView name = (TextView) item.findViewById(R.id.name);
                ToggleButton checkBox = (ToggleButton) item.findViewById(R.id.check_box);

                // The submit handler depends on this tag to map a checked row back to its member
                // id.
                item.setTag(m);

                name.setText(m.getName());

                mSuspensions.addView(item);
            }
        }
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        Exception e = null;

        if (task == null) return;
        // A cancelled task only shows a toast and leaves the list as it is.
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
            if (task instanceof LeagueMembersSuspendedTask) {
                LeagueMembersSuspendedTask t = (LeagueMembersSuspendedTask) task;

                // If the member list is null, the previous contents stay, but they are still
                // rendered.
                if (t.getMembers() != null) {
                    mMembers.clear();
                    mMembers.addAll(t.getMembers());
                }

                populateMembers();
            } else if (task instanceof LeagueSuspensionRemoveTask) {
                LeagueSuspensionRemoveTask t = (LeagueSuspensionRemoveTask) task;

                // Drop the members whose suspension was lifted
                for (Iterator<Member> it = mMembers.iterator(); it.hasNext(); ) {
                    Member m = it.next();
                    // Example: with member ids 4, 7 and 9 and getTeams() returning [7, 9], only 4
                    // remains. Removal goes through the iterator to avoid
                    // ConcurrentModificationException, and the break stops after the first match.
                    for (int id : t.getTeams()) {
                        if (m.getId() == id) {
                            it.remove();
                            break;
                        }
                    }
                }

                populateMembers();
            }
        } else {
            // The error text is passed through mClient.translate before it is shown.
            new AlertDialog.Builder(this).setMessage(mClient.translate(e.getMessage()))
                    .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }
}
