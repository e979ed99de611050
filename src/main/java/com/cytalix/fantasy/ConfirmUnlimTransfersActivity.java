/*
 * Confirms buying unlimited transfers for the current team. onCreate shows a preliminary price
 * from the client's team status and starts TeamUnlimitedTransfersTask to fetch the real offer.
 * When that returns, onTaskComplete shows either the confirm button (purchase allowed) or the
 * refill button (not allowed), fills in price, balance and deadline, and reveals the main view.
 * Confirm starts TeamUnlimitedTransfersApproveTask. Refill opens RefillBalanceActivity for a
 * result, and on return the balance is redrawn and the offer fetched again. An approved purchase
 * updates the cached balance and free transfers locally and closes the screen.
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

import com.cytalix.fantasy.async.TeamUnlimitedTransfersApproveTask;
import com.cytalix.fantasy.async.TeamUnlimitedTransfersTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.team.UnlimitedTransfers;

import java.util.Locale;

public class ConfirmUnlimTransfersActivity extends BaseActivity implements OnTaskCompleteListener {

    /**
     * Matches the refill screen's return in onActivityResult.
     */
    private static final int REQUEST_CODE_REFILL_BALANCE = 100;

    private TextView mDeadline;
    private TextView mBalance;
    private TextView mPrice;
    private TextView mConfirmText;
    private TextView mInfoText;

    private View mMain;
    private View mButtonCancel;
    private View mButtonConfirm;
    private View mButtonRefill;

    /**
     * Set from each fetch result. The confirm handler and the approval step both read it, so it
     * must come from a completed fetch.
     */
    private UnlimitedTransfers mUnlimitedTransfers;

    AsyncTaskManager mAsyncTaskManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) return;

        setContentView(R.layout.confirm_unlim_transfers_layout);

        mAsyncTaskManager = new AsyncTaskManager(this, this);

        mDeadline = (TextView) findViewById(R.id.deadline);
        mBalance = (TextView) findViewById(R.id.balance);
        mPrice = (TextView) findViewById(R.id.price);
        mConfirmText = (TextView) findViewById(R.id.text_confirm);
        mMain = findViewById(R.id.main);

        mButtonCancel = findViewById(R.id.btn_cancel);
        mButtonConfirm = findViewById(R.id.btn_confirm);
        mButtonRefill = findViewById(R.id.btn_refill);
        mInfoText = (TextView) findViewById(R.id.info_text);

        // Cancel closes the screen without any request or change to cached state.
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mButtonRefill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfirmUnlimTransfersActivity.this, RefillBalanceActivity.class);
                startActivityForResult(intent, REQUEST_CODE_REFILL_BALANCE);
            }
        });
        // Until the fetch completes, the info text uses the edge price cached in team status,
        // formatted with Locale.US so digits do not follow the device locale.
        mInfoText.setText(CytaLixClient.format(Locale.US, getString(R.string.unlim_trans_info_text), mClient.getTeamStatus().getEdgePrices().getUnlimitedTransfers()));
        // The price is shown as a cost by negating it, so a price of 5 reads as -5.
        mPrice.setText(CytaLixClient.format("%d", 0 - mClient.getTeamStatus().getEdgePrices().getUnlimitedTransfers()));
        mButtonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The approval request is sent only when the latest fetched offer allows the
                // purchase.
                if (mUnlimitedTransfers.isAllow()) {
                    mAsyncTaskManager.setupTask(new TeamUnlimitedTransfersApproveTask(ConfirmUnlimTransfersActivity.this));
                }
            }
        });

        // A freshly created activity has not fetched the offer yet, so the first request starts
        // here.
        if (mUnlimitedTransfers == null) {
            mAsyncTaskManager.setupTask(new TeamUnlimitedTransfersTask(this));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from the refill screen, whatever its resultCode, redraws the balance from
        // team status and fetches the offer again so allow and price reflect the new balance.
        if (requestCode == REQUEST_CODE_REFILL_BALANCE) {
            mBalance.setText(CytaLixClient.format(getResources().getString(R.string.cc_your_balance_is), EPLFormat.formatDecimal(mClient.getTeamStatus().getBalance())));
            mAsyncTaskManager.setupTask(new TeamUnlimitedTransfersTask(this));
        }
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

        if (result != null) {
            Exception exception = (Exception) result;
            new AlertDialog.Builder(this)
                    .setMessage(mClient.translate(exception.getMessage()))
                    .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();

            return;
        }

        // A fetch result decides which action button is visible and fills every detail field.
        if (task instanceof TeamUnlimitedTransfersTask) {
            TeamUnlimitedTransfersTask obj = (TeamUnlimitedTransfersTask) task;
            mUnlimitedTransfers = obj.getUnlimitedTransfers();
            // When not allowed, refill replaces confirm, and the info text switches to the server
            // price rounded to a whole number, so 4.6 shows as 5.
            if (!obj.getUnlimitedTransfers().isAllow()) {
                mButtonConfirm.setVisibility(View.GONE);
                mButtonRefill.setVisibility(View.VISIBLE);
                mInfoText.setText(CytaLixClient.format(Locale.US, getString(R.string.unlim_trans_info_text), Math.round(obj.getUnlimitedTransfers().getPrice())));
            } else {
                mButtonConfirm.setVisibility(View.VISIBLE);
                mButtonRefill.setVisibility(View.GONE);
            }

            // Subtracting from 0.0 keeps the price as a decimal, so a price of 5.0 is shown as the
            // formatted value of -5.0.
            mPrice.setText(CytaLixClient.format("%s", EPLFormat.formatDecimal(0.0 - obj.getUnlimitedTransfers().getPrice())));
            // The confirm label is the translated "confirm" followed by " (" and the same negative
            // price, built into the format string before formatting.
            mConfirmText.setText(CytaLixClient.format(mClient.translate(getResources().getString(R.string.confirm)) + " (%s", EPLFormat.formatDecimal(0.0 - obj.getUnlimitedTransfers().getPrice())));
            mBalance.setText(CytaLixClient.format(getResources().getString(R.string.cc_your_balance_is), EPLFormat.formatDecimal(mClient.getTeamStatus().getBalance())));

            // An empty deadline means no upcoming game week, so the season-over view replaces the
            // deadline row.
            if (TextUtils.isEmpty(mClient.getTeamStatus().getDeadline())) {
                findViewById(R.id.deadline_layout).setVisibility(View.GONE);
                findViewById(R.id.season_over).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.deadline_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.season_over).setVisibility(View.GONE);

                // The deadline line combines the next game week number with its deadline text from
                // team status.
                mDeadline.setText(CytaLixClient.format(getResources().getString(R.string.cc_deadline), mClient.getTeamStatus().getNextGameWeek(), mClient.getTeamStatus().getDeadline()));
            }

            // The main panel stays hidden until the first fetch has filled it, so no partial data
            // is shown.
            mMain.setVisibility(View.VISIBLE);
        } else if (task instanceof TeamUnlimitedTransfersApproveTask) {
            TeamUnlimitedTransfersApproveTask obj = (TeamUnlimitedTransfersApproveTask) task;
            // On "ok", local state is updated without a new fetch. The balance drops by the price
            // (100 - 30 leaves 70), and free transfers are set to 15 in both team status and game
            // team before the screen closes.
            if ("ok".equals(obj.getStrStatus())) {
                mClient.getTeamStatus().setBalance(mClient.getTeamStatus().getBalance() - mUnlimitedTransfers.getPrice());
                mClient.getTeamStatus().setFreeTransfers(15);
                mClient.getGameTeam().setFreeTransfers(15);
                finish();
            } else {
                // Any other status keeps the screen open and shows the task's translated message
                // in a dismiss-only dialog.
                new AlertDialog.Builder(this)
                        .setMessage(mClient.translate(obj.getMessage()))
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
