/*
 * Shows a refreshable list of prize leagues, lets the user expand each one, join it, and handles
 * the outcome of that join. refresh() loads the list in the background, then populateItems()
 * builds one row per league with attachLeagueView(), which adds prize rows through attachPrize().
 * A join runs as a LeagueJoinLeagueTask set up through mAsyncTaskManager, and its result arrives
 * in onTaskComplete(). If the user still needs a profile, ProfileActivity is opened, mLeagueId
 * keeps the league across that trip and a restart, and onActivityResult() retries the join. A
 * popup sent with the league list is shown by showPopup() once its image, if any, has loaded.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cytalix.fantasy.async.LeagueJoinLeagueTask;
import com.cytalix.fantasy.async.LeaguePrizeListTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.leagues.Prize;
import com.cytalix.fantasy.components.api.leagues.PrizeLeague;
import com.cytalix.fantasy.components.api.leagues.PrizeLeagueList;
import com.cytalix.fantasy.components.api.widgets.Popup;
import com.cytalix.fantasy.io.IOUtilities;

import java.util.Date;

/**
 * Acts as listener for both finished join tasks and the swipe-to-refresh gesture, so all reloads
 * and join outcomes come back through this class.
 */
public class PrizeLeaguesActivity extends BaseActivity implements OnTaskCompleteListener, SwipeRefreshLayout.OnRefreshListener {


    /**
     * Latest list from the server; stays null until the first successful load, which is why
     * populateItems() returns early on null.
     */
    private PrizeLeagueList mLeagues;
    /**
     * Join tasks are handed to this manager; it is given this activity, whose onTaskComplete()
     * handles their results.
     */
    private AsyncTaskManager mAsyncTaskManager;
    private SwipeRefreshLayout mRefreshLayout;
    private ViewGroup mLeaguesLayout;
    private int mLeagueIdToJoin = 0;

    /**
     * Lets onActivityResult() tell the profile screen's result apart from others.
     */
    private static final int REQUEST_CODE_PROFILE = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes ahead of
        // setContentView().
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Created before refresh() or any join button can set up a task through it.
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        setContentView(R.layout.league_prize_leagues);
        mLeaguesLayout = (ViewGroup) findViewById(R.id.leagues);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.dark_sky_blue, R.color.green, R.color.macaroni_and_cheese, R.color.faded_red);

        Intent intent = getIntent();
        mLeagueIdToJoin = intent.getIntExtra("league_id", 0);
        // Restores the league whose join waits on the profile screen, so the retry in
        // onActivityResult() still has its id after the activity is recreated.
        if (savedInstanceState != null) {
            mLeagueId = savedInstanceState.getInt("pending_league_id", 0);
        }
        // Starts the first load; later loads come from the swipe gesture.
        refresh();
    }

    private void populateItems() {
        if (mLeagues == null) {
            return;
        }

        // Rows are rebuilt from scratch on every refresh, so old ones are removed first to avoid
        // duplicates.
        mLeaguesLayout.removeAllViews();
        for (PrizeLeague l : mLeagues.getLeagues()) {
            mLeaguesLayout.addView(attachLeagueView(l));
        }
    }

    /**
     * Inflates one league row and picks its styling and handlers from the league's state; the row
     * is returned unattached so populateItems() can add it.
     */
    private View attachLeagueView(final PrizeLeague league) {
        View view = getLayoutInflater().inflate(R.layout.prize_league_item, mLeaguesLayout, false);
        ImageView img = (ImageView) view.findViewById(R.id.image);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        ImageView icon_arrow = (ImageView) view.findViewById(R.id.icon_arrow);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView additionalInfo = (TextView) view.findViewById(R.id.additional_info);
        final ViewGroup info = (ViewGroup) view.findViewById(R.id.info);
        final ViewGroup prize = (ViewGroup) view.findViewById(R.id.prize);
        TextView playerLimit = (TextView) view.findViewById(R.id.player_limit);
        TextView team_in = (TextView) view.findViewById(R.id.team_in);
        Button joinBtn = (Button) view.findViewById(R.id.btn_join);
        final TextView tvJoined = (TextView) view.findViewById(R.id.text_joined);
        final TextView tvError = (TextView) view.findViewById(R.id.text_error);
        final View panel = view.findViewById(R.id.panel);

        // A league that cannot be joined is styled as joined or locked; only a joinable one shows
        // the join button and starts expanded.
        if (!league.canJoin()) {
            boolean inLeague = false;
            // Membership comes from the list's in-prize ids, for example ids [3, 7] mark league 7
            // as joined and league 5 as locked.
            for(int id : mLeagues.getInPrize()){
                if(id == league.getId()){
                    inLeague = true;
                    break;
                }
            }

            if(inLeague){
                name.setTextColor(getResources().getColor(R.color.true_green));
                icon.setImageResource(R.drawable.ic_league_joined);
                icon_arrow.setImageResource(R.drawable.ic_arrow_drop_green);
                if(!TextUtils.isEmpty(league.getErrorMessage())){
                    tvError.setText(mClient.translate(league.getErrorMessage()));
                    tvError.setVisibility(View.VISIBLE);
                }
                img.setVisibility(View.VISIBLE);
            }else{
                name.setTextColor(getResources().getColor(R.color.twilight_blue));
                icon.setImageResource(R.drawable.ic_locked);
                icon_arrow.setImageResource(R.drawable.ic_arrow_drop_black);
                if(!TextUtils.isEmpty(league.getErrorMessage())){
                    tvError.setText(mClient.translate(league.getErrorMessage()));
                    tvError.setVisibility(View.VISIBLE);
                }
                img.setVisibility(View.VISIBLE);
            }

        } else {
            // Joinable leagues start with details open, so the arrow is turned 180 degrees to
            // match the expanded state.
            joinBtn.setVisibility(View.VISIBLE);
            name.setTextColor(getResources().getColor(R.color.turquoise_blue_two));
            icon_arrow.setImageResource(R.drawable.ic_arrow_drop_blue_league);
            info.setVisibility(View.VISIBLE);
            icon_arrow.setRotation(180);
        }

        if(!TextUtils.isEmpty(league.getAdditionalInfo())){
            additionalInfo.setText(league.getAdditionalInfo());
            additionalInfo.setVisibility(View.VISIBLE);
        }

        // Tapping the image behaves the same as tapping the header panel.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panel.performClick();
            }
        });

        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the details; rotation 180 means open and 0 closed, matching the initial
                // state set above.
                if (info.getVisibility() == View.VISIBLE) {
                    info.setVisibility(View.GONE);
                    icon_arrow.setRotation(0);
                } else {
                    info.setVisibility(View.VISIBLE);
                    icon_arrow.setRotation(180);
                }
            }
        });

        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the league asks for a notice, the join task starts only after the user
                // confirms; otherwise it starts at once.
                if(league.isShowNotice()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(PrizeLeaguesActivity.this);
                    builder.setTitle(mClient.translate(getString(R.string.join_prize_league)))
                            .setMessage(mClient.translate(getString(R.string.you_cannot_join_prize_league)))
                            .setPositiveButton(mClient.translate(getResources().getString(R.string.join)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    mAsyncTaskManager.setupTask(new LeagueJoinLeagueTask(PrizeLeaguesActivity.this, league.getId()));
                                }
                            })
                            .setNegativeButton(mClient.translate(getResources().getString(R.string.cancel)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }else{
                    mAsyncTaskManager.setupTask(new LeagueJoinLeagueTask(PrizeLeaguesActivity.this, league.getId()));
                }
            }
        });

        name.setText(league.getName());
        // The image is fetched by IOUtilities from the league's URL rather than from resources.
        IOUtilities.setDrawableToImageView(this, img, league.getImageUrl());
        playerLimit.setText(CytaLixClient.format("%d", league.getLimit()));
        team_in.setText(CytaLixClient.format("%d", league.getTotalTeams()));
        // Each prize gets its own row inside this league's prize container, in the order the
        // league returns them.
        for (Prize p : league.getPrize()) {
            prize.addView(attachPrize(p, prize));
        }

        // The league is kept on the row so code holding only the view can recover it.
        view.setTag(league);


        return view;
    }

    private View attachPrize(Prize prize, ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.prize_item, parent, false);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView rank = (TextView) view.findViewById(R.id.rank);
        name.setText(prize.getDescription());
        // Concatenation turns the sort value into text, so the CharSequence overload of setText is
        // used rather than a resource-id lookup.
        rank.setText("" + prize.getSort());
        return view;
    }

    /**
     * League whose join is waiting on the profile screen; saved in onSaveInstanceState() and read
     * back in onCreate().
     */
    int mLeagueId;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pending_league_id", mLeagueId);
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        // Nothing to report without a task.
        if (task == null) {
            return;
        }
        // A cancelled task has no usable result, so the user is told and nothing else happens.
        if (task.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }

        Object result = null;
        try {
            // get() on a finished task returns its result; any exception is only logged and leaves
            // result as null.
            result = task.get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A null result means the task reported no error.
        if (result == null) {
            if (task instanceof LeagueJoinLeagueTask) {
                LeagueJoinLeagueTask joinTask = (LeagueJoinLeagueTask) task;
                // Joining needs a completed profile; ask for it and retry afterwards
                if (!"ok".equals(joinTask.getJoinStatus()) && !joinTask.isHasProfile()) {
                    Intent intent = new Intent(this, ProfileActivity.class);
                    intent.putExtra("get_result", true);
                    startActivityForResult(intent, REQUEST_CODE_PROFILE);
                    // Stored so onActivityResult() can retry this league once the profile is
                    // completed.
                    mLeagueId = joinTask.getLeagueId();
                } else {
                    // Successful join: the caller gets RESULT_OK, LeaguesFragment is flagged to
                    // reload, and this screen closes.
                    setResult(RESULT_OK);
                    LeaguesFragment.setUpdate(true);
                    finish();
                }
            }
        } else {
            // A non-null result is treated as the error the task produced, and its message is
            // shown translated.
            Exception e = (Exception) result;
            new AlertDialog.Builder(this)
                    .setMessage(mClient.translate(e.getMessage()))
                    .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The join is retried only if the profile screen returned RESULT_OK; a cancelled profile
        // leaves the join undone.
        if (requestCode == REQUEST_CODE_PROFILE && resultCode == RESULT_OK) {
            mAsyncTaskManager.setupTask(new LeagueJoinLeagueTask(this, mLeagueId));
        }
    }

    private void refresh() {
        // Posting defers the call to the view's message queue, so the spinner is switched on after
        // the current layout work.
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(true);
            }
        });
        // Anonymous subclass so the result lands straight in this activity; onPostExecute runs on
        // the UI thread, where views may be touched.
        new LeaguePrizeListTask(this) {
            @Override
            protected void onPostExecute(Exception result) {
                super.onPostExecute(result);

                // The spinner is turned off on both success and failure.
                PrizeLeaguesActivity.this.mRefreshLayout.setRefreshing(false);
                if (result == null) {

                    PrizeLeaguesActivity.this.mLeagues = getPrizeLeagueList();
                    PrizeLeaguesActivity.this.populateItems();

                    // The popup is shown after the list is drawn, and any exception from it is
                    // swallowed so the list stays usable.
                    if(getPrizeLeagueList().getPopup() != null){
                        try{
                            PrizeLeaguesActivity.this.showPopup(getPrizeLeagueList().getPopup());
                        }catch (Exception ignore){}
                    }

                } else {
                    new AlertDialog.Builder(PrizeLeaguesActivity.this)
                            .setMessage(PrizeLeaguesActivity.this.mClient.translate(result.getMessage()))
                            .setNeutralButton(PrizeLeaguesActivity.this.mClient.translate(PrizeLeaguesActivity.this.getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onRefresh() {
        // A swipe reloads the same way as the first load.
        refresh();
    }

    /**
     * The popup currently open; the dismiss listener below clears it.
     */
    AlertDialog mPopupAlertDialog;
    public void showPopup(final Popup popup){
        View v = getLayoutInflater().inflate(R.layout.popup, null);

        // Not cancelable, so back and outside taps do not close it; only its own buttons do.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(v).setCancelable(false);

        TextView tvTitle = (TextView) v.findViewById(R.id.title);
        TextView tvText = (TextView) v.findViewById(R.id.text);
        final ImageView img = (ImageView) v.findViewById(R.id.image);
        final TextView tvOk = (TextView) v.findViewById(R.id.btn_ok);
        TextView tvCancel = (TextView) v.findViewById(R.id.btn_cancel);

        // The cancel button exists only for prompt popups.
        if(popup.isPrompt()){
            tvCancel.setVisibility(View.VISIBLE);
        }else{
            tvCancel.setVisibility(View.GONE);
        }

        // Without a confirm title the layout's default button text is kept.
        if(!TextUtils.isEmpty(popup.getConfirmTitle())){
            tvOk.setText(popup.getConfirmTitle());
        }

        if(!TextUtils.isEmpty(popup.getText())){
            tvText.setText(popup.getText());
            tvText.setVisibility(View.VISIBLE);
        }else{
            tvText.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(popup.getTitle())){
            tvTitle.setText(popup.getTitle());
            tvTitle.setVisibility(View.VISIBLE);
        }else{
            tvTitle.setVisibility(View.GONE);
        }

        final AlertDialog popupDialog = builder.create();
        mPopupAlertDialog = popupDialog;

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.cancel();
            }
        });

        mPopupAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleared only if it still points at this dialog, so closing an older popup does
                // not wipe the reference to a newer one.
                if (mPopupAlertDialog == popupDialog) {
                    mPopupAlertDialog = null;
                }
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the link opens, whether or not opening succeeds.
                popupDialog.dismiss();
                if(!TextUtils.isEmpty(popup.getLink())){
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(popup.getLink()));
                        startActivity(browserIntent);
                        // A link using the app's own deeplink scheme closes this activity, and on
                        // Jelly Bean and later every activity below it in the task, so the
                        // deeplink target takes over.
                        if(popup.getLink().startsWith(getString(R.string.deeplink_protocol_scheme))){
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                finishAffinity();
                            } else {
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        // Opening can throw, for example when no app handles the link; it is
                        // logged and the popup stays closed.
                        e.printStackTrace();
                    }
                }
            }
        });

        // With a link, tapping the image acts like the OK button.
        if(!TextUtils.isEmpty(popup.getLink())){
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvOk.performClick();
                }
            });
        }else{
            tvCancel.performClick();
        }

        if(!TextUtils.isEmpty(popup.getImageUrl())){
            // The image is fetched off the UI thread and the dialog is shown only after the
            // attempt ends, so it appears with its image when one loaded.
            new AsyncTask<Void, Void, Drawable>() {
                @Override
                protected Drawable doInBackground(Void... params) {
                    try {
                        return IOUtilities.drawableFromUrl(PrizeLeaguesActivity.this, popup.getImageUrl());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Drawable drawable) {
                    super.onPostExecute(drawable);
                    // A cancelled load neither touches the views nor shows the dialog.
                    if (isCancelled()) {
                        return;
                    }
                    try {
                        img.setImageDrawable(drawable);
                        // The image view is made visible only when a drawable was loaded.
                        if(drawable != null){
                            img.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ignore) {
                    }

                    try{
                        popupDialog.show();
                        // Records when the popup was shown, in milliseconds since the epoch.
                        CytaLixApplication.mPopupTime = new Date().getTime();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            // With no image URL the image is hidden and the dialog is shown at once.
            img.setVisibility(View.GONE);
            popupDialog.show();
            CytaLixApplication.mPopupTime = new Date().getTime();
        }
    }
}
