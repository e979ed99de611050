/*
 * Shows what a set of pending team transfers will cost and lets the user approve them. onCreate
 * first draws a local cost estimate from cached client state in populateItems. It also starts a
 * TeamTransfersTask with the selected chips and the team's transfer ids. onTaskComplete stores the
 * returned quote in mTransferInfo and redraws the screen from it in populateTransfers. It also
 * picks the confirm or the refill button depending on whether the quote is allowed. Confirming
 * runs a TeamTransfersApproveTask. An "ok" status applies the quote to the client and closes the
 * screen. Returning from the balance screen requests the quote again.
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
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.TeamTransfersApproveTask;
import com.cytalix.fantasy.async.TeamTransfersTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.team.TransferChip;
import com.cytalix.fantasy.components.api.team.TransferInfo;
import com.cytalix.fantasy.components.api.team.TransferPlayer;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.widgets.TransferPlayersItemLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays price to be payed for transfers, approves transfers.
 */
public class ConfirmChangesActivity extends BaseActivity implements
        OnTaskCompleteListener {

    /**
     * Request code that links the BalanceActivity result back to onActivityResult, which then asks
     * for the transfer quote again.
     */
    private static final int REQUEST_CODE_REFILL_BALANCE = 100;
    /**
     * Intent extra keys read in onCreate; each boolean decides whether the "bank" or "teamlimit"
     * chip is sent with the quote request and priced in the local estimate.
     */
    public static final String EXTRA_TEAM_LIMIT_EDGE_USED = "team_limit_used";
    public static final String EXTRA_TEAM_BUDGET_EDGE_USED = "team_budget_used";
    private TextView mDeadline;
    private TextView mBalance;
    private TextView mPrice;
    private TextView mConfirmText;
    private View mButtonCancel;
    private View mButtonRefill;
    private View mButtonConfirm;
    /**
     * Copied from the intent extras once in onCreate and used again when the quote is requested
     * after a balance refill.
     */
    private boolean mTeamLimitEdgeUsed;
    private boolean mTeamBudgetEdgeUsed;
    /**
     * Runs the quote task and the approval task; this activity is both the context and the
     * listener that receives onTaskComplete.
     */
    AsyncTaskManager mAsyncTaskManager;

    /**
     * Server quote from the last completed TeamTransfersTask; null until the first one finishes,
     * and it gates the confirm button and is passed to the client after approval.
     */
    private TransferInfo mTransferInfo;
    /**
     * Running total of the local estimate built by populateItems; positive prices are summed here
     * and shown negated.
     */
    double mPriceDbl = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after the base setup, no layout, listeners or tasks
        // are created.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.confirm_changes_layout);
        mAsyncTaskManager = new AsyncTaskManager(this, this);

        mDeadline = (TextView)findViewById(R.id.deadline);
        mBalance = (TextView)findViewById(R.id.balance);
        mPrice = (TextView)findViewById(R.id.price);
        mConfirmText = (TextView)findViewById(R.id.text_confirm);
        mButtonCancel = findViewById(R.id.btn_cancel);
        mButtonConfirm = findViewById(R.id.btn_confirm);
        mButtonRefill = findViewById(R.id.btn_refill);
        // getExtras() must not be null, so the starting intent has to carry a bundle; a missing
        // key reads as false.
        mTeamLimitEdgeUsed = getIntent().getExtras().getBoolean(EXTRA_TEAM_LIMIT_EDGE_USED);
        mTeamBudgetEdgeUsed = getIntent().getExtras().getBoolean(EXTRA_TEAM_BUDGET_EDGE_USED);

        mButtonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                finish();
            }
        });

        mButtonRefill.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // Opens the balance screen; its return is handled in onActivityResult by request
                // code.
                Intent intent = new Intent(ConfirmChangesActivity.this, BalanceActivity.class);
                startActivityForResult(intent, REQUEST_CODE_REFILL_BALANCE );
            }
        });

        mButtonConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // Clicks before the quote arrives, or when the quote is not allowed, do nothing.
                if (mTransferInfo != null && mTransferInfo.isAllowed()) {
                    mAsyncTaskManager.setupTask(new TeamTransfersApproveTask(
                            ConfirmChangesActivity.this));
                }
            }
        });
        // Chip names sent to the server, "bank" before "teamlimit"; with neither flag set an empty
        // array is sent.
        List<String> chips = new ArrayList<String>();
        if (mTeamBudgetEdgeUsed) {
            chips.add("bank");
        }
        if (mTeamLimitEdgeUsed) {
            chips.add("teamlimit");
        }
        mAsyncTaskManager.setupTask(new TeamTransfersTask(this, chips.toArray(new String[0]), mClient.getGameTeam().getTransfersIds()));
        // The local estimate is drawn at once while the quote task is still running, and
        // populateTransfers overwrites it when the quote arrives.
        populateItems();

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs whatever resultCode BalanceActivity returned: the balance label is refreshed from
        // client state and the quote is requested again with the same chips, so isAllowed and the
        // two buttons are worked out anew.
        if (requestCode == REQUEST_CODE_REFILL_BALANCE) {
            mBalance.setText(CytaLixClient.format(
                    getResources().getString(R.string.cch_your_balance_is), EPLFormat
                    .formatDecimal(mClient.getTeamStatus().getBalance())));
            List<String> chips = new ArrayList<String>();
            if (mTeamBudgetEdgeUsed) {
                chips.add("bank");
            }
            if (mTeamLimitEdgeUsed) {
                chips.add("teamlimit");
            }
            mAsyncTaskManager.setupTask(new TeamTransfersTask(this, chips.toArray(new String[0]), mClient.getGameTeam().getTransfersIds()));
        }
    }

    /**
     * Builds an estimated price breakdown from cached client state before any server quote exists.
     * Each enabled chip adds its edge price, removed and added players are paired into rows, and
     * rows past the free-transfer allowance add the per-transfer price. The total then appears as
     * a negative amount on the price label and in the confirm text.
     */
    private void populateItems() {
        mBalance.setText(CytaLixClient.format(getResources().getString(R.string.cch_your_balance_is),
                EPLFormat.formatDecimal(mClient.getTeamStatus().getBalance())));
        mDeadline.setText(String.format(getResources().getString(R.string.cch_transfer_will_be_active),
                mClient.getTeamStatus().getNextGameWeek(), mClient.getTeamStatus().getDeadline()));
        // Reset so that a second call starts from zero instead of adding onto an earlier total.
        mPriceDbl = 0;

        if (mTeamBudgetEdgeUsed) {
            findViewById(R.id.bank_increase).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.bank_increase_text)).setText(String
                    .format("(%s)", EPLFormat.formatPrice(mClient.getTeamStatus().getBudgetIncrease())));
            ((TextView) findViewById(R.id.bank_increase_price)).setText(String
                    .format("%s", EPLFormat.formatDecimal(0 - mClient.getTeamStatus().getEdgePrices().getBankPrice())));
            // The label shows the price negated, so 2.5 is shown as formatDecimal(-2.5), while the
            // running total adds the positive value.
            mPriceDbl += mClient.getTeamStatus().getEdgePrices().getBankPrice();
        }
        else {
            findViewById(R.id.bank_increase).setVisibility(View.GONE);
        }

        if (mTeamLimitEdgeUsed) {
            findViewById(R.id.team_limit_increase).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.team_limit_increase_text)).setText(CytaLixClient.format(getResources().getString(R.string.cch_tl_inc_up_to), mClient
                    .getConfiguration().getRegisterConfig().getMaxFromOneTeam() + 1));
            ((TextView) findViewById(R.id.team_limit_increase_price)).setText(CytaLixClient.format(
                    "%s", EPLFormat.formatDecimal(0 - mClient.getTeamStatus().getEdgePrices().getTeamLimitPrice())));
            // The team-limit text shows one more than the configured per-club maximum, so a
            // maximum of 3 is shown as 4.
            mPriceDbl += mClient.getTeamStatus().getEdgePrices().getTeamLimitPrice();
        }
        else {
            findViewById(R.id.team_limit_increase).setVisibility(View.GONE);
        }

        // The count in brackets is the number of added players, not the number of pairs actually
        // matched below.
        if (mClient.getGameTeam().getAddedPlayers().size() > 0) {
            findViewById(R.id.transfers).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.transfers_text)).setText(String.format(
                    "(%d)", mClient.getGameTeam().getAddedPlayers().size()));
            // Works on copies, so removing matched entries below leaves the client's own lists
            // unchanged.
            List<Player> newPlayers = new ArrayList<Player>();
            List<Player> oldPlayers = new ArrayList<Player>();
            newPlayers.addAll(mClient.getGameTeam().getAddedPlayers());
            oldPlayers.addAll(mClient.getGameTeam().getDeletedPlayers());

            int freeTransfers = mClient.getTeamStatus().getFreeTransfers();
            double transferFromBank = 0;
            ViewGroup container = (ViewGroup)findViewById(R.id.players);
            // Pair each removed player with an added player of the same position
            for (Player oldE : oldPlayers) {
                for (Player newE : newPlayers) {
                    if (newE.getPosition().equals(oldE.getPosition())) {
                        TransferPlayersItemLayout itemView = getPlayersView();
                        itemView.setPlayerIn(newE);
                        itemView.setPlayerOut(oldE);
                        // Rows stay type 0 while free transfers remain, then become type 1 and are
                        // charged. With 1 free transfer, 3 pairs and a transfer price of 4, the
                        // first row is free, the next two add 8, and freeTransfers ends at -2.
                        if (freeTransfers > 0) {
                            itemView.setTransferType(0);
                        }
                        else {
                            itemView.setTransferType(1);
                            transferFromBank += mClient.getTeamStatus().getEdgePrices().getTransferPrice();
                        }
                        freeTransfers--;
                        // Removing the matched added player stops it from pairing with a later
                        // removed player; the break that follows is needed, because continuing the
                        // for-each after removing from the list would throw
                        // ConcurrentModificationException.
                        newPlayers.remove(newE);
                        container.addView(itemView);
                        break;
                    }
                }
            }
            ((TextView) findViewById(R.id.transfers_price)).setText(String
                    .format("%s", EPLFormat.formatDecimal(0 - transferFromBank)));
            // Rounding hides the title for exactly 0 and for any sum under 0.5, such as 0.4.
            if (Math.round(transferFromBank) == 0) {
                findViewById(R.id.transfers_title).setVisibility(View.INVISIBLE);
            }
            else {
                findViewById(R.id.transfers_title).setVisibility(View.VISIBLE);
            }
            mPriceDbl += transferFromBank;
        }
        else {
            findViewById(R.id.transfers).setVisibility(View.GONE);
        }

        // At this point mPriceDbl holds the chip prices plus the paid transfers.
        mPrice.setText(CytaLixClient.format("%s",
                EPLFormat.formatDecimal(0 - mPriceDbl)));

        // The confirm label is the translated confirm string followed by " (" and the negated
        // total.
        mConfirmText.setText(CytaLixClient.format(mClient.translate(
                getResources().getString(R.string.confirm)) + " (%s", EPLFormat.formatDecimal(0 - mPriceDbl)) );

    }


    /**
     * Redraws the breakdown from the server quote in mTransferInfo, so it may only run after that
     * field is set. Chip rows come from the chips in the quote and player rows from its transfer
     * players. Every amount shown comes from the quote, not from the local sum.
     */
    private void populateTransfers() {
        mBalance.setText(CytaLixClient.format("Your Balance: %s",
                EPLFormat.formatDecimal(mClient.getTeamStatus().getBalance())));
        String deadline = mClient.getTeamStatus().getDeadline();
        // An empty or null deadline replaces the deadline block with the season-over notice.
        if (TextUtils.isEmpty(deadline)) {
            findViewById(R.id.deadline_layout).setVisibility(View.GONE);
            findViewById(R.id.season_over).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.deadline_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.season_over).setVisibility(View.GONE);
            mDeadline.setText(String.format(getResources().getString(R.string.cch_transfer_will_be_active),
                    mClient.getTeamStatus().getNextGameWeek(), deadline));
            // With no players in the quote, the deadline block is hidden even though a deadline
            // exists.
            if (mTransferInfo.getPlayers().size() == 0) {
                findViewById(R.id.deadline_layout).setVisibility(View.GONE);
            }
        }
        // This loop only makes chip rows visible; a chip type missing from the quote keeps the
        // visibility populateItems gave it, and unknown types are ignored.
        for (TransferChip transferChip : mTransferInfo.getChips()) {
            if (transferChip.getType().equals("bank")) {
                findViewById(R.id.bank_increase).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.bank_increase_text)).setText(CytaLixClient.format("(%s)",
                        EPLFormat.formatPrice(mClient.getTeamStatus().getBudgetIncrease())));
                ((TextView) findViewById(R.id.bank_increase_price)).setText(CytaLixClient.format(
                        "%s", EPLFormat.formatDecimal(0 - transferChip.getCost())));
            }
            else if (transferChip.getType().equals("teamlimit")) {
                findViewById(R.id.team_limit_increase).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.team_limit_increase_text)).setText(CytaLixClient.format(getResources().getString(R.string.cch_tl_inc_up_to), mClient
                        .getConfiguration().getRegisterConfig().getMaxFromOneTeam() + 1));
                ((TextView) findViewById(R.id.team_limit_increase_price)).setText(CytaLixClient.format(
                        "%s", EPLFormat.formatDecimal(0 - transferChip.getCost())));
            }
        }
        // The bracketed count shows the quote's extra transfers, not the number of player rows.
        if (mTransferInfo.getPlayers().size() > 0) {
            findViewById(R.id.transfers).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.transfers_text)).setText(String.format(
                    "(%d)", mTransferInfo.getExtraTransfers()));

            // Uses the same free-then-paid rule as populateItems, but here it only sets the row
            // type; the charged amount comes from getExtraTransfersCost.
            int freeTransfers = mTransferInfo.getFreeTransfers();
            ViewGroup container = (ViewGroup)findViewById(R.id.players);
            // Clears rows added by populateItems or by an earlier quote, so a refresh after a
            // balance refill does not duplicate them.
            container.removeAllViews();
            for (TransferPlayer transferPlayer : mTransferInfo.getPlayers()) {
                TransferPlayersItemLayout itemView = getPlayersView();
                itemView.setTransferPlayer(transferPlayer);
                if (freeTransfers > 0) {
                    itemView.setTransferType(0);
                }
                else {
                    itemView.setTransferType(1);
                }
                freeTransfers--;
                container.addView(itemView);
            }
            ((TextView) findViewById(R.id.transfers_price)).setText(String
                    .format("%s",
                            EPLFormat.formatDecimal(0 - mTransferInfo.getExtraTransfersCost())));
            // The title appears only when the quote reports at least one extra transfer.
            if (mTransferInfo.getExtraTransfers() == 0) {
                findViewById(R.id.transfers_title).setVisibility(View.INVISIBLE);
            }
            else {
                findViewById(R.id.transfers_title).setVisibility(View.VISIBLE);
            }
        }
        else {
            findViewById(R.id.transfers).setVisibility(View.GONE);
        }
        // The total and the confirm text both use the quote's overall cost, shown negated.
        mPrice.setText(CytaLixClient.format("%s",
                EPLFormat.formatDecimal(0 - mTransferInfo.getCost())));
        mConfirmText.setText(CytaLixClient.format(mClient.translate(
                getResources().getString(R.string.confirm)) + " (%s",
                EPLFormat.formatDecimal(0 - mTransferInfo.getCost())));
    }



    /**
     * Creates new instance of Views for TransferPlayers List
     */
    private TransferPlayersItemLayout getPlayersView() {
        // Inflated without a parent; the caller attaches it with addView.
        return (TransferPlayersItemLayout)getLayoutInflater().inflate(R.layout.confirm_player_item, null);
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        if (task == null) {
            return;
        }
        // A cancelled task only shows a toast and leaves the screen as it is.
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
            // A null result is the success path; a non-null result is cast to Exception and its
            // translated message is shown in the last branch.
            if (result == null) {
                if (task instanceof TeamTransfersTask) {
                    TeamTransfersTask tripleCapainTask = ((TeamTransfersTask)task);
                    // A quote that is not allowed shows the refill button in place of confirm; an
                    // allowed quote shows confirm and hides refill.
                    if (!tripleCapainTask.getTransferInfo().isAllowed()) {
                        mButtonConfirm.setVisibility(View.GONE);
                        mButtonRefill.setVisibility(View.VISIBLE);
                    }
                    else {
                        mButtonConfirm.setVisibility(View.VISIBLE);
                        mButtonRefill.setVisibility(View.GONE);
                    }
                    // Stored before populateTransfers, which reads the field instead of the task.
                    mTransferInfo = tripleCapainTask.getTransferInfo();
                    Log.d("transfer_info", "Unlim:" + mTransferInfo.isUnlimited());
                    populateTransfers();
                }
                else if (task instanceof TeamTransfersApproveTask) {
                    TeamTransfersApproveTask transfersApproveTask = (TeamTransfersApproveTask)task;
                    // Only the status "ok" commits the transfers.
                    if ("ok".equals(transfersApproveTask.getStrStatus())) {
                        if (mTransferInfo != null) {
                            // Client state is updated from the approved quote before the screen
                            // closes.
                            mClient.approveTrasfer(mTransferInfo);
                        }
                        finish();
                    }
                    else {
                        // Any other status shows the translated server message and keeps the
                        // screen open, so the user can retry or cancel.
                        new AlertDialog.Builder(this)
                                .setMessage(mClient.translate(transfersApproveTask.getMessage()))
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
                // A non-null result is shown as a dialog with its translated exception message.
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
