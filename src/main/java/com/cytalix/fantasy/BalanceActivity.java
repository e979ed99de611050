/*
 * Runs the balance screen, which has a top-up tab and a payment history tab switched by two menu
 * labels. After creation it requests the payment countries through mAsyncTaskManager;
 * onTaskComplete dispatches each finished task by its class, fills the country spinner and
 * rebuilds one clickable row per available payment method. Tapping a row opens the refill activity
 * for that method's type. History is stored on mClient and shown through mAdapter: onRefresh loads
 * it from scratch with its own task, and scrolling to the end queues the next page through the
 * manager. A successful refill result switches to the history tab and reloads it.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cytalix.fantasy.async.PaymentCountryTask;
import com.cytalix.fantasy.async.PaymentGoogleVerifyTask;
import com.cytalix.fantasy.async.PaymentHistoryTask;
import com.cytalix.fantasy.async.UserPofileTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.adapters.PaymentCountryAdapter;
import com.cytalix.fantasy.components.adapters.PaymentHistoryAdapter;
import com.cytalix.fantasy.components.api.payment.PaymentCountry;
import com.cytalix.fantasy.components.api.payment.PaymentMethod;
import com.cytalix.fantasy.components.api.user.Profile;
import com.cytalix.fantasy.components.api.widgets.countries.Country;
import com.cytalix.fantasy.io.IOUtilities;

import java.util.ArrayList;
import java.util.List;

public class BalanceActivity extends BaseActivity implements OnTaskCompleteListener, SwipeRefreshLayout.OnRefreshListener {

    public static final int PURCHASE_SENDER_REQUEST_CODE = 1028;

    /**
     * Request code passed for every refill activity, whatever the payment type, so
     * onActivityResult can recognise any completed top-up by this one value.
     */
    private static final int REQUEST_CODE_REFILL_BALANCE_GOOGLE = 1100;

    private static boolean sUpdate;
    Profile mUserProfile;
    private TextView       mMenuHistory;
    private TextView       mMenuTopUp;
    /**
     * Filled only through addOnOnDataLoadedListener; the instance initializer creates the list so
     * adding never meets null.
     */
    private List<OnDataLoadedListener> mOnDataLoadedListeners;
    private ViewGroup      mPaymentMethods;
    private View           mTopupLayout;
    private View           mHistoryLayout;
    private ListView       mHistoryList;
    private PaymentHistoryAdapter mAdapter;
    private PaymentCountry        mPaymentCountry;
    private Spinner               mCountry;
    /**
     * Each user pick starts a PaymentCountryTask for the chosen country's id; its completion in
     * onTaskComplete replaces mPaymentCountry and rebuilds the payment method rows.
     */
    AdapterView.OnItemSelectedListener mOnCountrySelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Country country = (Country) mCountry.getSelectedItem();
                    mAsyncTaskManager.setupTask(new PaymentCountryTask(BalanceActivity.this, country.getId()));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            };
    /**
     * Runs tasks and reports them to onTaskComplete; isWorking() is checked before queueing
     * another history page so page loads do not overlap.
     */
    AsyncTaskManager            mAsyncTaskManager;
    SwipeRefreshLayout          mRefreshLayout;

    {
        mOnDataLoadedListeners = new ArrayList<OnDataLoadedListener>();
    }

    public static void setUpdate(boolean update) {
        sUpdate = update;
    }

    public void addOnOnDataLoadedListener(OnDataLoadedListener onDataLoadedListener) {
        mOnDataLoadedListeners.add(onDataLoadedListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.balance_activity);

        // Must exist before onPostCreate and the scroll and spinner listeners queue tasks on it.
        mAsyncTaskManager = new AsyncTaskManager(this, this);

        mMenuHistory = (TextView) findViewById(R.id.menu_history);
        mMenuTopUp = (TextView) findViewById(R.id.menu_topup);
        mTopupLayout = findViewById(R.id.topup_layout);
        mHistoryLayout = findViewById(R.id.history_layout);
        mHistoryList = (ListView) findViewById(R.id.history_list);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        mCountry = (Spinner) findViewById(R.id.country);
        mPaymentMethods = (ViewGroup) findViewById(R.id.payment_methods);

        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.dark_sky_blue, R.color.green, R.color.macaroni_and_cheese, R.color.faded_red);

        mHistoryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more only when no managed task is running, a history exists, the server
                // said more pages remain, and the last row is visible; e.g. first 10, visible 5,
                // total 15 gives 15 >= 15 and triggers a load.
                boolean loadMore = !mAsyncTaskManager.isWorking() && mClient.getPaymentHistory() != null && mClient.getPaymentHistory().hasMore() &&
                        firstVisibleItem + visibleItemCount >= totalItemCount;

                Log.d("SCROLL", firstVisibleItem + " " + visibleItemCount + " " + totalItemCount);

                if (loadMore) {
                    // Asks for the page after the last one merged; if the stored history is on
                    // page 2 this requests page 3.
                    mAsyncTaskManager.setupTask(new PaymentHistoryTask(BalanceActivity.this, mClient.getPaymentHistory().getPage() + 1));
                }
            }
        });

        // The top-up tab is the one shown at start, so only its label starts selected.
        mMenuTopUp.setSelected(true);

        mMenuHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTopupLayout.setVisibility(View.GONE);
                mHistoryLayout.setVisibility(View.VISIBLE);

                mMenuTopUp.setSelected(false);
                mMenuTopUp.setTypeface(EPLFormat.getRobotoRegular(BalanceActivity.this));
                mMenuTopUp.setTextColor(getResources().getColor(R.color.brownish_grey));

                mMenuHistory.setSelected(true);
                mMenuHistory.setTypeface(EPLFormat.getRobotoMedium(BalanceActivity.this));
                mMenuHistory.setTextColor(getResources().getColor(R.color.dusty_blue));

                // With no history stored yet, a full reload fills the list; with history already
                // on mClient but no adapter, it is bound directly without a network call.
                if (mClient.getPaymentHistory() == null) {
                    onRefresh();
                } else if (mAdapter == null) {
                    mAdapter = new PaymentHistoryAdapter(BalanceActivity.this, R.layout.balance_history_item,
                            mClient.getPaymentHistory().getData());

                    mHistoryList.setAdapter(mAdapter);
                }
            }
        });

        mMenuTopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHistoryLayout.setVisibility(View.GONE);
                mTopupLayout.setVisibility(View.VISIBLE);

                mMenuHistory.setSelected(false);
                mMenuHistory.setTypeface(EPLFormat.getRobotoRegular(BalanceActivity.this));
                mMenuHistory.setTextColor(getResources().getColor(R.color.brownish_grey));

                mMenuTopUp.setSelected(true);
                mMenuTopUp.setTypeface(EPLFormat.getRobotoMedium(BalanceActivity.this));
                mMenuTopUp.setTextColor(getResources().getColor(R.color.dusty_blue));
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A null country id asks for the country list and the current country; the result drives
        // the spinner and the payment method rows.
        mAsyncTaskManager.setupTask(new PaymentCountryTask(this, null));

        setTitle(R.string.balance_title);
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        // A null task carries no result, so it is ignored.
        if (task == null) {
            return;
        }

        if (task.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
        } else {
            // A null result means the task succeeded; a non-null result is treated as the
            // Exception the task ended with.
            Object result = null;
            try {
                result = task.get();
            } catch (Exception exp) {
                exp.printStackTrace();
            }

            if (result == null) {

                if (task instanceof PaymentHistoryTask) {
                    PaymentHistoryTask historyTask = (PaymentHistoryTask) task;
                    // Page 1, or no adapter yet, replaces the stored history and binds a fresh
                    // adapter; later pages are merged in place. E.g. page 2 with 20 rows on top of
                    // 20 stored leaves 40 rows, page set to 2 and the new more flag.
                    if (historyTask.getPaymentHistory().getPage() == 1 || mAdapter == null) {
                        mClient.setPaymentHistory(historyTask.getPaymentHistory());

                       PaymentHistoryAdapter adapter = mAdapter = new PaymentHistoryAdapter(this, R.layout.balance_history_item,
                                mClient.getPaymentHistory().getData());

                        mHistoryList.setAdapter(adapter);
                    } else {
                        mClient.getPaymentHistory().setPage(historyTask.getPaymentHistory().getPage());
                        mClient.getPaymentHistory().setMore(historyTask.getPaymentHistory().hasMore());
                        mClient.getPaymentHistory().getData().addAll(historyTask.getPaymentHistory().getData());
                        // The adapter wraps the same data list that was just extended, so a
                        // refresh is enough to show the appended rows.
                        mAdapter.notifyDataSetChanged();
                    }
                } else if (task instanceof UserPofileTask) {
                    UserPofileTask profileTask = (UserPofileTask) task;
                    mUserProfile = profileTask.getProfile();
                } else if (task instanceof PaymentCountryTask) {
                    PaymentCountryTask paymentCountryTask = (PaymentCountryTask) task;
                    mPaymentCountry = paymentCountryTask.getPaymentCountry();
                    PaymentCountryAdapter adapter = new PaymentCountryAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                            mPaymentCountry.getCountries());

                    // The listener is detached while the adapter and initial selection are set,
                    // then reattached below.
                    mCountry.setOnItemSelectedListener(null);

                    // The adapter is set only on the first country load; later loads after a user
                    // pick keep the existing list and selection and just rebuild the payment
                    // methods.
                    if (mCountry.getAdapter() == null) {
                        mCountry.setAdapter(adapter);
                        // Selects the entry whose id matches the server's current country; if none
                        // matches, the spinner keeps its default selection.
                        for (int i = 0; i < mCountry.getAdapter().getCount(); i++) {
                            Country country = (Country) mCountry.getAdapter().getItem(i);
                            if (country.getId() == mPaymentCountry.getCurrentId()) {
                                mCountry.setSelection(i);
                                break;
                            }
                        }
                    }

                    mCountry.setOnItemSelectedListener(mOnCountrySelectedListener);

                    // Rows are rebuilt on every country result because the available methods
                    // depend on the country.
                    populatePaymentMethods();
                } else if (task instanceof PaymentGoogleVerifyTask) {
                    PaymentGoogleVerifyTask googleVerifyTask = (PaymentGoogleVerifyTask) task;
                    if (googleVerifyTask.isApproved()) {
                        alert("Payment was successfully verified");
                    } else {
                        alert("Payment was not approved");
                    }
                }

            } else {
                // Server error texts are passed through mClient.translate before being shown, as
                // is the button label.
                Exception exception = (Exception) result;
                new AlertDialog.Builder(this)
                        .setMessage(mClient.translate(exception.getMessage()))
                        .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }
                        )
                        .create()
                        .show();
            }
        }
    }

    /**
     * Clears rows from any earlier country first, then adds one row per available method in list
     * order, passing the index so the first can be marked.
     */
    private void populatePaymentMethods() {
        mPaymentMethods.removeAllViews();
        for (int i = 0; i < mPaymentCountry.getAvailablePaymentMethods().size(); i++) {
            PaymentMethod paymentMethod = mPaymentCountry.getAvailablePaymentMethods().get(i);
            View view = getPaymentMethodView(paymentMethod, i);
            mPaymentMethods.addView(view);
        }
    }

    /**
     * Inflates with the container as parent but not attached, so layout params come from
     * mPaymentMethods while populatePaymentMethods does the adding.
     */
    private View getPaymentMethodView(final PaymentMethod paymentMethod, int i) {
        View view = getLayoutInflater().inflate(R.layout.payment_method_item, mPaymentMethods, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        ImageView icon = (ImageView) view.findViewById(R.id.image);

        title.setText(paymentMethod.getTitle());

        IOUtilities.setDrawableToImageView(this, icon, paymentMethod.getImageUrl());

        // Only the first method's title is activated, marking it as the leading option.
        if (i == 0) {
            title.setActivated(true);
        }

        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("PAYMENT", "Type " + paymentMethod.getType());
                        // Chooses the refill activity by the method's type string; googleplay
                        // starts RefillBalanceActivity with no extras, and every other branch
                        // passes the current country id, the type and the title. A type matching
                        // no branch only logs the click.
                        if (paymentMethod.getType().equals("googleplay")) {

                            Intent intent = new Intent(BalanceActivity.this, RefillBalanceActivity.class);

                            startActivityForResult(intent, REQUEST_CODE_REFILL_BALANCE_GOOGLE);
                        } else if (paymentMethod.getType().equals("clickuz")) {


                            Intent intent = new Intent(BalanceActivity.this, RefillBalanceAlternateActivity.class);

                            intent.putExtra("country", mPaymentCountry.getCurrentId());
                            intent.putExtra("type", paymentMethod.getType());
                            intent.putExtra("title", paymentMethod.getTitle());

                            startActivityForResult(intent, REQUEST_CODE_REFILL_BALANCE_GOOGLE);
                        } else if (paymentMethod.getType().equals("coda")) {
                            Intent intent = new Intent(BalanceActivity.this, RefillBalanceCodaActivity.class);

                            intent.putExtra("country", mPaymentCountry.getCurrentId());
                            intent.putExtra("type", paymentMethod.getType());
                            intent.putExtra("title", paymentMethod.getTitle());

                            startActivityForResult(intent, REQUEST_CODE_REFILL_BALANCE_GOOGLE);
                        } else if (paymentMethod.getType().equals("payway")) {

                            Intent intent = new Intent(BalanceActivity.this, RefillBalancePaywayActivity.class);

                            intent.putExtra("country", mPaymentCountry.getCurrentId());
                            intent.putExtra("type", paymentMethod.getType());
                            intent.putExtra("title", paymentMethod.getTitle());

                            startActivityForResult(intent, REQUEST_CODE_REFILL_BALANCE_GOOGLE);
                        } else if (paymentMethod.getType().equals("onepay-scratch")) {
                            Intent intent = new Intent(BalanceActivity.this, RefillBalanceOnepayScratchActivity.class);

                            intent.putExtra("country", mPaymentCountry.getCurrentId());
                            intent.putExtra("type", paymentMethod.getType());
                            intent.putExtra("title", paymentMethod.getTitle());

                            startActivityForResult(intent, REQUEST_CODE_REFILL_BALANCE_GOOGLE);
                        } else if (paymentMethod.getType().equals("onepay-sms")) {
                            Intent intent = new Intent(BalanceActivity.this, RefillBalanceOnepaySMSActivity.class);

                            intent.putExtra("country", mPaymentCountry.getCurrentId());
                            intent.putExtra("type", paymentMethod.getType());
                            intent.putExtra("title", paymentMethod.getTitle());

                            startActivityForResult(intent, REQUEST_CODE_REFILL_BALANCE_GOOGLE);
                        }
                    }
                }
        );

        return view;
    }

    /**
     * Reloads the history from its first page, independent of the manager's queue.
     */
    @Override
    public void onRefresh() {
        // Posted to the layout's message queue so the refresh indicator is switched on from there
        // rather than inside this call.
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(true);
            }
        });

        // Started directly rather than through mAsyncTaskManager, with a null page, so its outcome
        // is handled in this override; it runs on the shared thread pool. On success it always
        // replaces the stored history and binds a new adapter, dropping any pages merged earlier.
        new PaymentHistoryTask(this, null) {
            @Override
            protected void onPostExecute(Exception exception) {
                super.onPostExecute(exception);

                // The indicator is switched off before the result is checked, so it stops on both
                // success and failure.
                mRefreshLayout.setRefreshing(false);

                if (exception == null) {
                    mClient.setPaymentHistory(getPaymentHistory());

                    mAdapter = new PaymentHistoryAdapter(BalanceActivity.this, R.layout.balance_history_item,
                            mClient.getPaymentHistory().getData());
                    mHistoryList.setAdapter(mAdapter);
                } else {
                    // Failures are shown the same way as in onTaskComplete: translated message and
                    // a translated OK button that only dismisses.
                    new AlertDialog.Builder(BalanceActivity.this)
                            .setMessage(mClient.translate(exception.getMessage()))
                            .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }
                            )
                            .create()
                            .show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Reacts only to a refill that ended with RESULT_OK; performClick runs the history tab's
        // click handler so the tab visuals switch, then onRefresh reloads the list to include the
        // new payment.
        if (requestCode == REQUEST_CODE_REFILL_BALANCE_GOOGLE && resultCode == RESULT_OK) {
            mMenuHistory.performClick();
            onRefresh();
        }
    }

    /**
     * Callback contract for listeners added through addOnOnDataLoadedListener, with one method for
     * team data and one for fixtures.
     */
    public static interface OnDataLoadedListener {

        public void onTeamLoaded();

        public void onFixturesLoaded();

    }
}
