/*
 * Fetches the price of the triple captain chip, shows it with the balance and the deadline, and
 * lets the user approve it. onCreate starts a TeamTripleCapainTask, and onTaskComplete stores the
 * returned chip, fills in the labels, picks the confirm or refill button and reveals the main
 * view. Confirming runs TeamTripleCapainApproveTask. On "ok" the client's team and status are
 * updated locally and the screen closes. Returning from the balance screen fetches the chip again.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.TeamTripleCapainApproveTask;
import com.cytalix.fantasy.async.TeamTripleCapainTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.team.TripleCaptain;

/**
 * Displays price to be payed, approves triple captain chip.
 */
public class ConfirmChipsActivity extends BaseActivity implements
        OnTaskCompleteListener {

    /**
     * Request code that links the BalanceActivity result back to onActivityResult.
     */
    private static final int REQUEST_CODE_REFILL_BALANCE = 100;
    private TextView mDeadline;
    private TextView mBalance;
    private TextView mPrice;
    private TextView mConfirmText;
    private View mButtonCancel;
    private View mButtonRefill;
    private View mButtonConfirm;
    AsyncTaskManager mAsyncTaskManager;
    /**
     * Main content view, made visible only once the chip data has loaded.
     */
    private View mMain;
    
    /**
     * Null until TeamTripleCapainTask completes; its price is later taken off the local balance
     * after approval.
     */
    private TripleCaptain mTripleCaptain;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after the base setup, nothing else is created.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.confirm_chips_layout);
        mAsyncTaskManager = new AsyncTaskManager(this, this);

        mDeadline = (TextView)findViewById(R.id.deadline);
        mBalance = (TextView)findViewById(R.id.balance);
        mPrice = (TextView)findViewById(R.id.price);
        mConfirmText = (TextView)findViewById(R.id.text_confirm);
         mMain = findViewById(R.id.main);
        
        mButtonCancel = findViewById(R.id.btn_cancel);
        mButtonConfirm = findViewById(R.id.btn_confirm);
        mButtonRefill = findViewById(R.id.btn_refill);

        mButtonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                finish();
            }
        });

        mButtonRefill.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(ConfirmChipsActivity.this, BalanceActivity.class);
                startActivityForResult(intent, REQUEST_CODE_REFILL_BALANCE );
            }
        });

        mButtonConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // Reads the chip stored by onTaskComplete; approval starts only when the server
                // allows it.
                if (mTripleCaptain.isAllow()) {
                    mAsyncTaskManager.setupTask(new TeamTripleCapainApproveTask(
                            ConfirmChipsActivity.this));
                }
            }
        });
        // Starts the chip fetch when no chip has been loaded yet.
        if (mTripleCaptain == null) {
            mAsyncTaskManager.setupTask(new TeamTripleCapainTask(this));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs whatever resultCode BalanceActivity returned: the balance label is refreshed and
        // the chip fetched again, so the allowed flag and the buttons are worked out anew.
        if (requestCode == REQUEST_CODE_REFILL_BALANCE) {
            mBalance.setText(CytaLixClient.format(
                    getResources().getString(R.string.cc_your_balance_is), EPLFormat
                            .formatDecimal(mClient.getTeamStatus().getBalance())));
            mAsyncTaskManager.setupTask(new TeamTripleCapainTask(this));
        }
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        if (task == null) {
            return;
        }
        if (task.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
        }
        else {
            Object result = null;
            try {
                // An exception thrown by get() is printed and leaves result null, so it takes the
                // same branch as a normal completion.
                result = task.get();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (result == null) {
                if (task instanceof TeamTripleCapainTask) {
                    TeamTripleCapainTask tripleCapainTask = ((TeamTripleCapainTask)task);
                    // Stored first, so a later confirm click and the balance deduction after
                    // approval use this chip.
                    mTripleCaptain = tripleCapainTask.getTripleCaptain();
                    // When the chip is not allowed, the refill button replaces confirm.
                    if (!tripleCapainTask.getTripleCaptain().isAllow()) {
                        mButtonConfirm.setVisibility(View.GONE);
                        mButtonRefill.setVisibility(View.VISIBLE);
                    }
                    else {
                        mButtonConfirm.setVisibility(View.VISIBLE);
                        mButtonRefill.setVisibility(View.GONE);
                    }
                    // The price is shown negated, so a price of 5 is shown as formatDecimal(-5),
                    // both here and in the confirm text.
                    mPrice.setText(CytaLixClient.format("%s",
                            EPLFormat.formatDecimal(0 - tripleCapainTask.getTripleCaptain().getPrice())));
                    mConfirmText.setText(CytaLixClient.format(mClient.translate(
                            getResources().getString(R.string.confirm)) + " (%s", EPLFormat.formatDecimal(0 - tripleCapainTask.getTripleCaptain().getPrice())) );
                    mBalance.setText(CytaLixClient.format(
                            getResources().getString(R.string.cc_your_balance_is), EPLFormat
                                    .formatDecimal(mClient.getTeamStatus().getBalance())));
                    String deadline = mClient.getTeamStatus().getDeadline();
                    // An empty or null deadline replaces the deadline block with the season-over
                    // notice.
                    if (TextUtils.isEmpty(deadline)) {
                        findViewById(R.id.deadline_layout).setVisibility(View.GONE);
                        findViewById(R.id.season_over).setVisibility(View.VISIBLE);
                    }
                    else {
                        findViewById(R.id.deadline_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.season_over).setVisibility(View.GONE);
                        mDeadline.setText(CytaLixClient.format(getResources().getString(R.string.cc_deadline),
                                mClient.getTeamStatus().getNextGameWeek(), deadline));
                    }
                    mMain.setVisibility(View.VISIBLE);
                }
                else if (task instanceof TeamTripleCapainApproveTask) {
                    TeamTripleCapainApproveTask tripleApproveCapainTask = (TeamTripleCapainApproveTask)task;
                    if ("ok".equals(tripleApproveCapainTask.getStrStatus())) {
                        // On "ok" the client is updated locally to match: the chip flag is set,
                        // the balance drops by the chip price (20 minus 5 leaves 15), and the edge
                        // is marked used before the screen closes.
                        mClient.getGameTeam().setTripleCaptain(true);
                        mClient.getTeamStatus().setBalance(mClient.getTeamStatus().getBalance() - mTripleCaptain.getPrice());
                        mClient.getTeamStatus().setTripleCaptainEdgeUsed(true);
                        finish();
                    }
                    else {
                        // Any other status shows the translated server message and leaves the
                        // screen open.
                        new AlertDialog.Builder(this)
                                .setMessage(mClient.translate(tripleApproveCapainTask.getMessage()))
                                .setNeutralButton(
                                        mClient.translate(getResources().getString(R.string.ok)),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .create().show();
                    }
                }
            }
            else {
                // A non-null result is cast to Exception and its translated message is shown in a
                // dialog.
                new AlertDialog.Builder(this).setMessage(mClient.translate(((Exception)result).getMessage()))
                        .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }
    }
}
