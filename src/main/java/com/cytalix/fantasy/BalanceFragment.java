/*
 * Runs the balance screen, with a top-up tab and a payment history tab. After the view is created,
 * it asks for the country list, fills the country spinner and builds one row per payment method
 * that the result offers. Picking another country asks for that country's data and rebuilds the
 * rows. Tapping a row opens the matching refill activity. A successful result switches to the
 * history tab, reloads the history and updates the host's balance. History pages are held by
 * mClient and shown through mAdapter; a pull to refresh replaces them, and scrolling to the end
 * appends the next page.
 */
package com.cytalix.fantasy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

public class BalanceFragment extends BaseFragment implements OnTaskCompleteListener, SwipeRefreshLayout.OnRefreshListener {

    public static final int PURCHASE_SENDER_REQUEST_CODE = 1028;
    /**
     * The same request code is used for every refill activity launched below, so onActivityResult
     * handles all payment types the same way.
     */
    private static final int REQUEST_CODE_REFILL_BALANCE_GOOGLE = 1100;

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.balance_title);
    }

    /**
     * Static, so one value is shared by all instances of this fragment; it is written through
     * setUpdate.
     */
    private static boolean sUpdate;
    private PaymentHistoryAdapter mAdapter;
    Profile mUserProfile;
    /**
     * Holds the latest country payment data. It is replaced on each PaymentCountryTask completion
     * and read by populatePaymentMethods and by the method row click handlers.
     */
    private PaymentCountry mPaymentCountry;
    public static void setUpdate(boolean update) {
        sUpdate = update;
    }

    public interface OnDataLoadedListener {
        void onTeamLoaded();
        void onFixturesLoaded();
    }
    /**
     * Listeners are kept in the order they were added; adding the same listener twice stores it
     * twice.
     */
    private List<OnDataLoadedListener> mOnDataLoadedListeners = new ArrayList<>();
    public void addOnOnDataLoadedListener(OnDataLoadedListener listener) {
        mOnDataLoadedListeners.add(listener);
    }

    private ListView mHistoryList;
    private TextView mMenuHistory, mMenuTopUp;
    private View mTopupLayout, mHistoryLayout;
    private Spinner mCountry;
    private ViewGroup mPaymentMethods;
    SwipeRefreshLayout mRefreshLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.balance, null);
        // The manager must exist before onViewCreated and the scroll listener use it. It reports
        // finished tasks to this fragment through onTaskComplete.
        mAsyncTaskManager = new AsyncTaskManager(getContext(), this);
        mMenuHistory = (TextView) v.findViewById(R.id.menu_history);
        mMenuTopUp = (TextView) v.findViewById(R.id.menu_topup);
        mTopupLayout = v.findViewById(R.id.topup_layout);
        mHistoryLayout = v.findViewById(R.id.history_layout);
        mHistoryList = (ListView) v.findViewById(R.id.history_list);
        mRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        mCountry = (Spinner) v.findViewById(R.id.country);
        mPaymentMethods = (ViewGroup) v.findViewById(R.id.payment_methods);

        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.dark_sky_blue, R.color.green, R.color.macaroni_and_cheese, R.color.faded_red);
        mHistoryList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Fires while the last row is visible, the server reports more pages and no
                // task is already running. Example: first 10, visible 5, total 15 gives 15 >= 15,
                // so page getPage() + 1 is requested.
                final boolean loadMore = !mAsyncTaskManager.isWorking() && mClient.getPaymentHistory() != null && mClient.getPaymentHistory().hasMore() && firstVisibleItem + visibleItemCount >= totalItemCount;

                Log.d("SCROLL", firstVisibleItem + " " + visibleItemCount + " " + totalItemCount);

                if (loadMore) {
                    // Scroll events can repeat while the last row is visible, but the isWorking
                    // check keeps a second page request from being queued while one is running.
                    mAsyncTaskManager.setupTask(new PaymentHistoryTask(getContext(), mClient.getPaymentHistory().getPage() + 1));
                }
            }
        });

        // The top-up tab starts out selected, which matches the styling that the top-up click
        // handler applies.
        mMenuTopUp.setSelected(true);
        mMenuHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTopupLayout.setVisibility(View.GONE);
                mHistoryLayout.setVisibility(View.VISIBLE);

                mMenuTopUp.setSelected(false);
                mMenuTopUp.setTypeface(EPLFormat.getRobotoRegular(getContext()));
                mMenuTopUp.setTextColor(getResources().getColor(R.color.brownish_grey));

                mMenuHistory.setSelected(true);
                mMenuHistory.setTypeface(EPLFormat.getRobotoMedium(getContext()));
                mMenuHistory.setTextColor(getResources().getColor(R.color.dusty_blue));

                // Opening history with nothing cached starts a network load. If a history is
                // cached but no adapter has been built yet, the cached data is shown without a
                // request.
                if (mClient.getPaymentHistory() == null) {
                    onRefresh();
                } else if (mAdapter == null) {
                    mAdapter = new PaymentHistoryAdapter(getContext(), R.layout.balance_history_item, mClient.getPaymentHistory().getData());
                    mHistoryList.setAdapter(mAdapter);
                }
            }
        });
        // Switching back to top-up only swaps visibility and tab styling; no data is reloaded.
        mMenuTopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHistoryLayout.setVisibility(View.GONE);
                mTopupLayout.setVisibility(View.VISIBLE);

                mMenuHistory.setSelected(false);
                mMenuHistory.setTypeface(EPLFormat.getRobotoRegular(getContext()));
                mMenuHistory.setTextColor(getResources().getColor(R.color.brownish_grey));

                mMenuTopUp.setSelected(true);
                mMenuTopUp.setTypeface(EPLFormat.getRobotoMedium(getContext()));
                mMenuTopUp.setTextColor(getResources().getColor(R.color.dusty_blue));

            }
        });

        return v;
    }

    AsyncTaskManager mAsyncTaskManager;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first request passes null as the country, while the spinner listener passes the
        // selected country's id.
        mAsyncTaskManager.setupTask(new PaymentCountryTask(getActivity(), null));
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {

        if (task == null) {
            return;
        }
        if (task.isCancelled()) {
            Toast.makeText(getContext(), com.cytalix.fantasy.R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }

        // A non-null task result is taken as the Exception the task failed with. If get() itself
        // throws, the value stays null, and the task is handled by its type-specific branch below.
        Object resultExc = null;
        try {
            resultExc = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resultExc != null) {

            final Exception result = (Exception) resultExc;

            new AlertDialog.Builder(getContext())
                    .setMessage(mClient.translate(result.getMessage()))
                    .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();

        } else if (task instanceof PaymentHistoryTask) {


            PaymentHistoryTask historyTask = (PaymentHistoryTask) task;

            // A page other than 1, with an adapter already built, is appended to the cached
            // history in place. Example: cached page 2 with 20 rows plus a returned page 3 with 10
            // rows gives page 3, the new hasMore flag and 30 rows. Any other case replaces the
            // cache and builds a new adapter.
            if (historyTask.getPaymentHistory().getPage() != 1 && mAdapter != null) {
                mClient.getPaymentHistory().setPage(historyTask.getPaymentHistory().getPage());
                mClient.getPaymentHistory().setMore(historyTask.getPaymentHistory().hasMore());
                mClient.getPaymentHistory().getData().addAll(historyTask.getPaymentHistory().getData());
                mAdapter.notifyDataSetChanged();
            } else {
                mClient.setPaymentHistory(historyTask.getPaymentHistory());
                mAdapter = new PaymentHistoryAdapter(getContext(), R.layout.balance_history_item, mClient.getPaymentHistory().getData());
                mHistoryList.setAdapter(mAdapter);
            }


        } else if (task instanceof UserPofileTask) {
            // The profile is stored, but no view is updated from it.
            mUserProfile = ((UserPofileTask) task).getProfile();

        } else if (task instanceof PaymentCountryTask) {
            mPaymentCountry = ((PaymentCountryTask) task).getPaymentCountry();

            // This adapter is only attached the first time; later results keep the spinner's
            // existing list and selection.
            PaymentCountryAdapter adapter = new PaymentCountryAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, mPaymentCountry.getCountries());

            // The listener is detached while the adapter and initial selection are set, and
            // reattached afterwards. This keeps these programmatic changes from being handled as a
            // user picking a country while it is off.
            mCountry.setOnItemSelectedListener(null);
            if (mCountry.getAdapter() == null) {
                mCountry.setAdapter(adapter);
                for (int i = 0; i < mCountry.getAdapter().getCount(); i++) {
                    // Selects the first entry whose id matches the server's current country. If
                    // none matches, the spinner keeps its default position.
                    if (((Country) mCountry.getAdapter().getItem(i)).getId() == mPaymentCountry.getCurrentId()) {
                        mCountry.setSelection(i);
                        break;
                    }
                }
            }
            mCountry.setOnItemSelectedListener(mOnCountrySelectedListener);

            // Runs on every PaymentCountryTask result, so the method rows always reflect the
            // country data just received.
            populatePaymentMethods();

        } else if (task instanceof PaymentGoogleVerifyTask) {
            PaymentGoogleVerifyTask googleVerifyTask = (PaymentGoogleVerifyTask) task;
            // On approval, the balance update is wrapped in a try. If the host is not a
            // GameActivity, the failed cast is caught and the alert alone is shown.
            if (googleVerifyTask.isApproved()) {
                ((BaseActivity) getActivity()).alert("Payment was successfully verified");
                try {
                    ((GameActivity) getActivity()).updateBalance();
                } catch (Exception e) {

                }
            } else {
                ((BaseActivity) getActivity()).alert("Payment was not approved");
            }
        }

    }

    AdapterView.OnItemSelectedListener mOnCountrySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Reads the selection from the spinner rather than from the position argument, then
            // requests that country's data; its completion rebuilds the method rows.
            Country country = (Country) mCountry.getSelectedItem();
            mAsyncTaskManager.setupTask(new PaymentCountryTask(getActivity(), country.getId()));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private void populatePaymentMethods() {
        // Clears the old rows first, so that a country change does not stack a second set of
        // methods under the first.
        mPaymentMethods.removeAllViews();
        // Rows are added in the order the server lists the methods; an empty list leaves the
        // container empty.
        for (int i = 0; i < mPaymentCountry.getAvailablePaymentMethods().size(); i++) {
            PaymentMethod paymentMethod = mPaymentCountry.getAvailablePaymentMethods().get(i);
            View paymentView = getPaymentMethodView(paymentMethod, i);
            mPaymentMethods.addView(paymentView);
        }
    }

    private View getPaymentMethodView(final PaymentMethod paymentMethod, int i) {
        // Inflating with the container as parent but not attached gives the row the container's
        // layout parameters. The caller then adds it with addView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.payment_method_item, mPaymentMethods, false);
        TextView title = (TextView) v.findViewById(R.id.title);
        ImageView image = (ImageView) v.findViewById(R.id.image);

        title.setText(paymentMethod.getTitle());
        IOUtilities.setDrawableToImageView(getActivity(), image, paymentMethod.getImageUrl());

        // Only the first method's title is marked activated. Its index comes from
        // populatePaymentMethods.
        if (i == 0) {
            title.setActivated(true);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Types are matched by exact string, and a type not listed here does nothing on
                // click. The googleplay activity gets no extras. The others receive the current
                // country id, the method type and its title.
                if (paymentMethod.getType().equals("googleplay")) {
                    Intent intent = new Intent(getActivity(), RefillBalanceActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_REFILL_BALANCE_GOOGLE);
                } else if (paymentMethod.getType().equals("clickuz")) {
                    Intent intent = new Intent(getActivity(), RefillBalanceAlternateActivity.class);
                    intent.putExtra("country", mPaymentCountry.getCurrentId());
                    intent.putExtra("type", paymentMethod.getType());
                    intent.putExtra("title", paymentMethod.getTitle());
                    startActivityForResult(intent, REQUEST_CODE_REFILL_BALANCE_GOOGLE);
                } else if (paymentMethod.getType().equals("coda")) {
                    Intent intent = new Intent(getActivity(), RefillBalanceCodaActivity.class);
                    intent.putExtra("country", mPaymentCountry.getCurrentId());
                    intent.putExtra("type", paymentMethod.getType());
                    intent.putExtra("title", paymentMethod.getTitle());
                    startActivityForResult(intent, REQUEST_CODE_REFILL_BALANCE_GOOGLE);
                } else if (paymentMethod.getType().equals("onepay-scratch")) {
                    Intent intent = new Intent(getActivity(), RefillBalanceOnepayScratchActivity.class);
                    intent.putExtra("country", mPaymentCountry.getCurrentId());
                    intent.putExtra("type", paymentMethod.getType());
                    intent.putExtra("title", paymentMethod.getTitle());
                    startActivityForResult(intent, REQUEST_CODE_REFILL_BALANCE_GOOGLE);
                } else if (paymentMethod.getType().equals("onepay-sms")) {
                    Intent intent = new Intent(getActivity(), RefillBalanceOnepaySMSActivity.class);
                    intent.putExtra("country", mPaymentCountry.getCurrentId());
                    intent.putExtra("type", paymentMethod.getType());
                    intent.putExtra("title", paymentMethod.getTitle());
                    startActivityForResult(intent, REQUEST_CODE_REFILL_BALANCE_GOOGLE);
                } else if (paymentMethod.getType().equals("payway")) {
                    Intent intent = new Intent(getActivity(), RefillBalancePaywayActivity.class);
                    intent.putExtra("country", mPaymentCountry.getCurrentId());
                    intent.putExtra("type", paymentMethod.getType());
                    intent.putExtra("title", paymentMethod.getTitle());
                    startActivityForResult(intent, REQUEST_CODE_REFILL_BALANCE_GOOGLE);
                }
            }
        });

        return v;
    }

    @Override
    public void onRefresh() {

        // Posted to the view's message queue, so the spinner is shown from the UI thread after the
        // current pass.
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(true);
            }
        });

        // This task is handled in its own onPostExecute and not through mAsyncTaskManager, so
        // onTaskComplete never sees it. THREAD_POOL_EXECUTOR lets it run alongside other
        // AsyncTasks instead of waiting on the serial default executor.
        new PaymentHistoryTask(getContext(), null) {

            @Override
            protected void onPostExecute(Exception e) {
                super.onPostExecute(e);


                // The refresh indicator is cleared on success and on failure alike.
                mRefreshLayout.setRefreshing(false);
                // A successful refresh always replaces the cached history and the adapter, so
                // paging continues from whatever page this load returned.
                if (e == null) {
                    BalanceFragment.this.mClient.setPaymentHistory(getPaymentHistory());
                    mAdapter = new PaymentHistoryAdapter(BalanceFragment.this.getContext(), R.layout.balance_history_item, BalanceFragment.this.mClient.getPaymentHistory().getData());
                    mHistoryList.setAdapter(mAdapter);
                } else if (BalanceFragment.this.isAdded()) {
                    new AlertDialog.Builder(BalanceFragment.this.getContext())
                            .setMessage(BalanceFragment.this.mClient.translate(e.getMessage()))
                            .setNeutralButton(BalanceFragment.this.mClient.translate(BalanceFragment.this.getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .create()
                            .show();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the refill activities are handled here; other request codes just go to
        // the superclass.
        if (requestCode == REQUEST_CODE_REFILL_BALANCE_GOOGLE) {
            if (resultCode == Activity.RESULT_OK) {
                // Clicking the history tab switches the view and may itself start a refresh if
                // nothing is cached. onRefresh then loads a fresh copy either way.
                mMenuHistory.performClick();
                onRefresh();
            }

            ((GameActivity) getActivity()).updateBalance();
        }

    }

}
