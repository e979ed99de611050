/*
 * Shows the user's coin balance screen with two tabs: a top-up tab listing Google Play coin packs
 * and a paged payment history tab. Once the view exists it binds the Play billing service and
 * loads the user profile. When the service connects, it re-verifies purchases the account already
 * owns and builds one buy button per coin pack, sorted by price. A buy button launches the Play
 * purchase flow, and the activity reports the result back through onPurchaseComplete, which queues
 * server-side verification. Task results arrive in onTaskComplete through the shared
 * AsyncTaskManager, except for the pull-to-refresh history load, which handles its own result.
 */
package com.cytalix.fantasy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.vending.billing.IInAppBillingService;
import com.cytalix.fantasy.async.PaymentGoogleVerifyTask;
import com.cytalix.fantasy.async.PaymentHistoryTask;
import com.cytalix.fantasy.async.UserPofileTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.adapters.PaymentHistoryAdapter;
import com.cytalix.fantasy.components.api.user.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceFragment_old extends BaseFragment
        implements OnTaskCompleteListener, SwipeRefreshLayout.OnRefreshListener,BaseActivity.OnPurchaseCompleteListener {

    /**
     * Callbacks for fixture and team loading; listeners are kept in mOnDataLoadedListeners.
     */
    public interface OnDataLoadedListener {
        void onFixturesLoaded();

        void onTeamLoaded();
    }

    /**
     * Request code passed with the buy intent sender so the activity result of a purchase can be
     * matched to this flow.
     */
    public final static int PURCHASE_SENDER_REQUEST_CODE = 1028;

    /**
     * Static, so one value is shared by every instance of the fragment and set only through
     * setUpdate.
     */
    private static boolean sUpdate = false;

    /**
     * Bound Play billing service; null until onServiceConnected runs and reset to null on
     * disconnect, so every use depends on the binding having completed.
     */
    IInAppBillingService mService;

    private TextView mMenuHistory;

    private TextView mMenuTopUp;

    private View mTopupLayout;

    private View mHistoryLayout;
    private ListView mHistoryList;

    /**
     * Created lazily over the client's payment history list, either when the history tab opens
     * with data already loaded or when a history page arrives.
     */
    private PaymentHistoryAdapter mAdapter;

    SwipeRefreshLayout mRefreshLayout;

    AsyncTaskManager mAsyncTaskManager;

    ViewGroup mSkuList;

    /**
     * Filled by the profile task started in onViewCreated; the buy button reads its id, so
     * purchases cannot start until it has loaded.
     */
    Profile mUserProfile;

    private List<OnDataLoadedListener> mOnDataLoadedListeners = new ArrayList<>();

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.balance_title);
    }

    public static void setUpdate(boolean update) {
        sUpdate = update;
    }

    /**
     * Called by the host activity after the purchase flow returns; the signed purchase JSON and
     * its signature are sent with the billing service to the verify task, whose outcome is handled
     * in onTaskComplete.
     */
    @Override
    public void onPurchaseComplete(Intent data) {
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        mAsyncTaskManager.setupTask(new PaymentGoogleVerifyTask(getActivity(), purchaseData, signature, mService));
    }

    public void addOnOnDataLoadedListener(OnDataLoadedListener listener) {
        mOnDataLoadedListeners.add(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root layout's own layout params are not applied
        // against the container.
        View ret = inflater.inflate(R.layout.balance, null);
        mAsyncTaskManager = new AsyncTaskManager(getContext(), this);
        mMenuHistory = ret.findViewById(R.id.menu_history);
        mMenuTopUp = ret.findViewById(R.id.menu_topup);
        mTopupLayout = ret.findViewById(R.id.topup_layout);
        mHistoryLayout = ret.findViewById(R.id.history_layout);
        mHistoryList = ret.findViewById(R.id.history_list);
        mRefreshLayout = ret.findViewById(R.id.refresh);
        mSkuList = ret.findViewById(R.id.skuList);

        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.dark_sky_blue, R.color.green, R.color.macaroni_and_cheese, R.color.faded_red);

       ((BaseActivity)getActivity()).setOnPurchaseCompleteListener(this);



        mHistoryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more only when the server says more pages exist and the last visible row
                // reaches the end, e.g. first 10 plus 5 visible against 15 total gives 15 >= 15.
                boolean loadMore =
                        (mClient.getPaymentHistory() != null && mClient.getPaymentHistory().hasMore()
                                && (firstVisibleItem + visibleItemCount >= totalItemCount));
                Log.d("SCROLL", firstVisibleItem+" "+visibleItemCount+" "+totalItemCount);
                if(loadMore) {
                    // Requests the page after the one stored on the client; the result is appended
                    // in onTaskComplete.
                    mAsyncTaskManager.setupTask(new PaymentHistoryTask(getContext(),
                            mClient.getPaymentHistory().getPage() + 1));
                }
            }
        });

        // The top-up tab starts out selected, matching its layout being the one initially shown.
        mMenuTopUp.setSelected(true);
        mMenuHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTopupLayout.setVisibility(View.GONE);
                mHistoryLayout.setVisibility(View.VISIBLE);

                mMenuTopUp.setSelected(false);
                mMenuTopUp.setTypeface(EPLFormat.getRobotoRegular(getContext()));
                mMenuTopUp.setTextColor(getResources().getColor(R.color.brownish_grey));

                mMenuHistory.setSelected(true);
                mMenuHistory.setTypeface(EPLFormat.getRobotoMedium(getContext()));
                mMenuHistory.setTextColor(getResources().getColor(R.color.dusty_blue));

                // With no history yet, the first page is fetched through onRefresh; otherwise an
                // adapter is built only once over the already loaded list.
                if(mClient.getPaymentHistory() == null) {
                    onRefresh();
                } else {
                    if(mAdapter == null) {
                        mAdapter = new PaymentHistoryAdapter(getContext(),
                                R.layout.balance_history_item, mClient.getPaymentHistory().getData());
                        mHistoryList.setAdapter(mAdapter);
                    }
                }
            }
        });

        mMenuTopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Explicit binding to the Play Store package, since Android rejects implicit service
        // intents from Android 5 on.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // Profile load starts here so the user id is ready before any buy button can be pressed.
        mAsyncTaskManager.setupTask(new UserPofileTask(getActivity()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only if the connection was made; both onDestroy and onDetach try this, so a
        // second unbind may throw and is ignored.
        if (mService != null) {
            try {
                getActivity().unbindService(mServiceConn);
            } catch (Exception e) {
                // ignore
            }
        }


    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mService != null) {
            try {
                getActivity().unbindService(mServiceConn);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Central result handler for tasks queued through mAsyncTaskManager; a null task result means
     * success, and a non-null one is an Exception whose translated message is shown in a dialog.
     */
    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        if (task == null) {
            return;
        }
        if (task.isCancelled()) {
            Toast.makeText(getContext(), R.string.task_cancelled, Toast.LENGTH_LONG).show();
        } else {
            Object result = null;
            try {
                result = task.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result == null) {

                if (task instanceof PaymentHistoryTask) {
                    PaymentHistoryTask paymentHistoryTask = (PaymentHistoryTask) task;

                    // A first page, or no adapter yet, replaces the stored history and rebuilds
                    // the adapter; any later page is merged into the existing list.
                    if(paymentHistoryTask.getPaymentHistory().getPage() == 1 || mAdapter == null) {
                        mClient.setPaymentHistory(paymentHistoryTask.getPaymentHistory());
                        mAdapter = new PaymentHistoryAdapter(getContext(),
                                R.layout.balance_history_item, mClient.getPaymentHistory().getData());
                        mHistoryList.setAdapter(mAdapter);
                    } else {
                        // Merge of a later page: e.g. stored page 2 receiving page 3 sets page 3,
                        // copies the hasMore flag and appends the new rows, then refreshes the
                        // list in place.
                        mClient.getPaymentHistory().setPage(paymentHistoryTask.getPaymentHistory().getPage());
                        mClient.getPaymentHistory().setMore(paymentHistoryTask.getPaymentHistory().hasMore());
                        mClient.getPaymentHistory().getData().addAll(paymentHistoryTask.getPaymentHistory().getData());
                        mAdapter.notifyDataSetChanged();
                    }

                } else if (task instanceof UserPofileTask) {
                    // Keeps the profile for the buy button, which needs its id.
                    mUserProfile = ((UserPofileTask) task).getProfile();

                } else if (task instanceof PaymentGoogleVerifyTask) {
                    boolean approved = ((PaymentGoogleVerifyTask) task).isApproved();
                    if (approved) {
                        ((BaseActivity) getActivity()).alert("Payment was successfully verified");
                        // The balance refresh needs a GameActivity host; with any other host the
                        // cast fails and the exception is swallowed.
                        try {
                            ((GameActivity) getActivity()).updateBalance();
                        } catch (Exception e) {
                        }
                    } else {
                        ((BaseActivity) getActivity()).alert("Payment was not approved");
                    }

                }

            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setMessage(mClient.translate(((Exception) result).getMessage()))
                        .setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                alertDialog.show();
            }

        }
    }

    /**
     * Pull-to-refresh handler that reloads history from the start, without using the task manager.
     */
    @Override
    public void onRefresh() {
        // Posted so the spinner is turned on after the layout is ready, which also works when
        // called from the tab click.
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(true);
            }
        });

        // Passes a null page, and the anonymous subclass always replaces the stored history and
        // adapter with the result instead of merging it.
        PaymentHistoryTask paymentHistoryTask = new PaymentHistoryTask(getContext(), null) {
            @Override
            protected void onPostExecute(Exception result) {
                super.onPostExecute(result);

                mRefreshLayout.setRefreshing(false);
                if (result == null) {
                    mClient.setPaymentHistory(getPaymentHistory());
                    mAdapter = new PaymentHistoryAdapter(BalanceFragment_old.this.getContext(),
                            R.layout.balance_history_item, mClient.getPaymentHistory().getData());
                    mHistoryList.setAdapter(mAdapter);

                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(BalanceFragment_old.this.getContext()).setMessage(mClient.translate(result.getMessage()))
                            .setNeutralButton(mClient.translate(BalanceFragment_old.this.getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    alertDialog.show();
                }
            }
        };

        // Runs on the thread pool rather than AsyncTask's default serial queue, so it does not
        // wait behind the billing tasks.
        paymentHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shared by every coin-pack button; each button's tag holds its SKU, set when the list is
     * built.
     */
    View.OnClickListener mOnPurchaseButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String sku = (String) v.getTag();
            Bundle buyIntentBundle = null;
            try {
                // The user id is passed as the developer payload of the buy intent; if the profile
                // or service is not ready yet the resulting exception is caught and the click does
                // nothing.
                String userId = Integer.toString(mUserProfile.getId());
                Log.d("inapp", ""+sku);
                // Billing API version 3, one-time "inapp" product type.
                buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(), sku, "inapp", userId);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                ((BaseActivity) getActivity()).startPurcahseIntentSenderForResult(
                        pendingIntent.getIntentSender(), PURCHASE_SENDER_REQUEST_CODE, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Reacts to the billing binding: on connect it starts the owned-purchase check and the
     * coin-pack query; on disconnect it clears mService.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {


        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);


            // Lists purchases already owned by the account so each one can be sent for
            // verification again.
            final AsyncTask<Object, Object, Bundle> checkTask = new AsyncTask<Object, Object, Bundle>() {
                @Override
                protected Bundle doInBackground(Object... voids) {
                    try {
                        Bundle ownedItems = mService.getPurchases(3, getActivity().getPackageName(), "inapp", null);
                        return ownedItems;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bundle ownedItems) {
                    super.onPostExecute(ownedItems);
                    if (ownedItems == null) {
                        return;
                    }
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // Response code 0 is the billing OK result; any other code skips processing.
                    if (response == 0) {
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList =
                                ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        String continuationToken =
                                ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                        // The three lists are parallel, so index i ties together one purchase's
                        // data, signature and SKU.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            String sku = ownedSkus.get(i);

                            // The balance is refreshed after every verification, whether or not it
                            // succeeded.
                            AsyncTask<Void, Void, Exception>
                                    checkAsyncTask = new PaymentGoogleVerifyTask(getActivity(), purchaseData, signature, mService) {
                                @Override
                                protected void onPostExecute(Exception result) {
                                    super.onPostExecute(result);
                                    try {
                                        ((GameActivity) BalanceFragment_old.this.getActivity()).updateBalance();
                                    } catch (Exception e) {

                                    }
                                }
                            };

                            checkAsyncTask.execute();
                        }
                    }

                }
            };

            // Queries Play for the price details of the five coin-pack product ids and builds
            // their buy buttons on the UI thread.
            final AsyncTask<Object, Object, Bundle> loadAsyncTask = new AsyncTask<Object, Object, Bundle>() {
                @Override
                protected Bundle doInBackground(Object... voids) {
                    ArrayList<String> list = new ArrayList<String>();
                    list.add("coins100");
                    list.add("coins200");
                    list.add("coins300");
                    list.add("coins500");
                    list.add("coins1000");

                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", list);

                    Bundle skuDetails = null;
                    try {

                        skuDetails = mService.getSkuDetails(3,
                                getActivity().getPackageName(), "inapp", querySkus);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    return skuDetails;
                }

                @Override
                protected void onPostExecute(Bundle skuDetails) {
                    super.onPostExecute(skuDetails);

                    Activity activity = getActivity();
                    // The fragment may have been detached by the time the query returns, and a
                    // failed query yields null; either case builds nothing.
                    if (activity == null || skuDetails == null) {
                        return;
                    }


                    int response = skuDetails.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");


                        // Clears any buttons from an earlier connection so packs are not listed
                        // twice.
                        mSkuList.removeAllViews();
                        LayoutInflater inflater = activity.getLayoutInflater();
                        List<ViewPrice> viewList = new ArrayList<>();
                        for (String thisResponse : responseList) {
                            try {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                String price = object.getString("price");
                                // The pack size is the first word of the product title, e.g. "1000
                                // coins" gives "1000".
                                String amount = object.getString("title").split(" ")[0].trim();
                                String description = object.getString("description");


                                // Price in micro-units of the currency, e.g. 0.99 is 990000; used
                                // only for sorting.
                                int price_amount_micros = object.getInt("price_amount_micros");
                                String type = object.getString("type");
                                String price_currency_code = object.getString("price_currency_code");

                                View v = inflater.inflate(R.layout.topup_item, mSkuList, false);

                                TextView buyButton = v.findViewById(R.id.btn_purchase);
                                TextView save = v.findViewById(R.id.save);

                                // The 1000-coin pack gets a distinct background and shows the save
                                // label; all other packs hide it.
                                if (amount.equals("1000")) {
                                    buyButton.setBackgroundResource(R.drawable.button_background_faded_red_two);

                                    save.setVisibility(View.VISIBLE);
                                } else {
                                    save.setVisibility(View.GONE);
                                }
                                TextView name = v.findViewById(R.id.name);
                                name.setText(amount);
                                buyButton.setText(price);

                                ((TextView) v.findViewById(R.id.btn_purchase)).setTag(sku);
                                ((TextView) v.findViewById(R.id.btn_purchase)).setOnClickListener(mOnPurchaseButtonClickListener);


                                ViewPrice viewPrice = new ViewPrice();
                                viewPrice.view = v;
                                viewPrice.price = price_amount_micros;
                                viewList.add(viewPrice);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }

                        // Sorted by price so packs appear cheapest first.
                        Collections.sort(viewList);


                        for (ViewPrice viewPrice : viewList) {

                            mSkuList.addView(viewPrice.view);
                        }
                    }

                }

                // Pairs a built row with its price in micros so the rows can be sorted before they
                // are added.
                class ViewPrice implements Comparable<ViewPrice> {
                    View view;
                    int price;

                    @Override
                    public int compareTo(ViewPrice o) {
                        // Ascending by micros; a negative, zero or positive difference gives the
                        // order.
                        return price - o.price;
                    }
                }
            };

            // Both use AsyncTask's default executor, which runs them one after the other in this
            // order.
            checkTask.execute();
            loadAsyncTask.execute();


        }
    };
}
