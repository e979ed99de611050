/*
 * Sells coin packages through the PayWay checkout page. On start, PaymentCountryTask loads the
 * country's payment methods, and the method whose type matches the "type" extra supplies the coin
 * rows, of which the user can choose one. Purchase sends that row's amount to PaymentPaywayTask.
 * Its outputs are URL-encoded into the query of the returned checkout URL, which loads in mWebView
 * in place of the form. Both tasks report to onTaskComplete, where a non-null task result is an
 * error shown in a dialog.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.PaymentCountryTask;
import com.cytalix.fantasy.async.PaymentPaywayTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.api.payment.Coins;
import com.cytalix.fantasy.components.api.payment.PaymentMethod;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Coin purchase through the PayWay checkout page. The chosen amount goes to PaymentPaywayTask,
 * and the checkout url is opened in mWebView with the returned fields, as RefillBalanceCodaActivity
 * shows its payment page. Extras "country", "type" and "title" as for the other refill screens.
 */
public class RefillBalancePaywayActivity extends BaseActivity implements OnTaskCompleteListener {
    /**
     * Created in onCreate before any task is set up; it calls onTaskComplete for both the country
     * lookup and the checkout task.
     */
    AsyncTaskManager mAsyncTaskManager;

    /**
     * Set when the country lookup completes; it stays null if no method has the requested type,
     * which leaves the coin list empty.
     */
    private PaymentMethod mPaymentMethod;
    /**
     * Holds one row per coin package; each row's tag is its Coins, and its selected flag marks the
     * chosen one.
     */
    private ViewGroup mCoins;
    private String mTitle;
    /**
     * Country id from the "country" extra, or 0 when absent; it is passed to PaymentCountryTask.
     */
    private int mCountry;
    private String mPaymentType;
    /**
     * The form, hidden once the checkout page is shown.
     */
    private View mMainScroll;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAsyncTaskManager = new AsyncTaskManager(this, this);

        setContentView(R.layout.payment_payway);

        mCoins = (ViewGroup) findViewById(R.id.coins);
        mMainScroll = findViewById(R.id.main_scroll);

        mCountry = getIntent().getIntExtra("country", 0);
        mPaymentType = getIntent().getStringExtra("type");
        mTitle = getIntent().getStringExtra("title");
        setTitle(mTitle);

        findViewById(R.id.btn_purchase).setOnClickListener(mOnPurchaseButtonClickListener);

        mWebView = (WebView) findViewById(R.id.web_view);
        // JavaScript is enabled so the checkout page can run its scripts.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Log.d("Url", url);
                // A redirect back to the site, as in the Coda flow, ends the checkout.
                if (url.startsWith("https://fantasy-site.example")) {
                    finish();
                    return true;
                }
                // Returning false lets the WebView load every other URL itself.
                return false;
            }
        });

        // The lookup starts only after the views and extras are ready, because its completion
        // fills mCoins.
        mAsyncTaskManager.setupTask(new PaymentCountryTask(this, mCountry));
    }

    @Override
    public void onTaskComplete(TaskBase<?, ?> finishedTask) {
        if (finishedTask == null) return;
        if (finishedTask.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }
        Object result = null;
        try {
            result = finishedTask.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A non-null result is the task's exception, and its message is translated for the dialog.
        if (result != null) {
            Exception exception = (Exception) result;
            new AlertDialog.Builder(this).setMessage(mClient.translate(exception.getMessage())).setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } else if (finishedTask instanceof PaymentCountryTask) {
            // The first method whose type equals mPaymentType wins, and the rest are ignored.
            for (PaymentMethod p : ((PaymentCountryTask) finishedTask).getPaymentCountry().getAvailablePaymentMethods()) {
                if (p.getType().equals(mPaymentType)) {
                    mPaymentMethod = p;
                    break;
                }
            }
            // This runs even when no method matched, so any old rows are still cleared.
            populatePaymentMethod();
        } else if (finishedTask instanceof PaymentPaywayTask) {
            PaymentPaywayTask paywayTask = (PaymentPaywayTask) finishedTask;
            // The four checkout fields from the task, in this order: tran_id, amount, hash and
            // items.
            List<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("tran_id", paywayTask.getOutTransactionId()));
            params.add(new NameValuePair("amount", paywayTask.getOutAmount()));
            params.add(new NameValuePair("hash", paywayTask.getOutHash()));
            params.add(new NameValuePair("items", paywayTask.getOutItems()));
            try {
                // The checkout page gets the transaction fields in its query, as WebViewActivity
                // builds its page address.
                mWebView.loadUrl(paywayTask.getOutUrl() + "?" + Requests.urlEncodedRequestString(params));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If encoding fails, the form stays visible and no result is set.
                return;
            }
            // The checkout page takes over the screen, and the coin form is hidden.
            mWebView.setVisibility(View.VISIBLE);
            mMainScroll.setVisibility(View.GONE);
            // The payment has started, so the balance screen reloads its history when this one
            // closes.
            setResult(RESULT_OK);
        }
    }

    View.OnClickListener mOnPurchaseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // mOnCoinsClickListener keeps at most one row selected, so the first selected row
            // found is the choice.
            Coins selectedCoins = null;
            for (int i = 0; i < mCoins.getChildCount(); i++) {
                View v = mCoins.getChildAt(i);
                if (v.isSelected()) {
                    selectedCoins = (Coins) v.getTag();
                    break;
                }
            }
            // With no row chosen, only an alert is shown and no task starts.
            if (selectedCoins == null) {
                new AlertDialog.Builder(RefillBalancePaywayActivity.this).setMessage("You have to choose a payment amount").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
                return;
            }
            // Only the package amount goes to the task; its price is for display alone.
            mAsyncTaskManager.setupTask(new PaymentPaywayTask(RefillBalancePaywayActivity.this, selectedCoins.getAmount()));
        }
    };

    /**
     * Clears old rows first so that a repeated lookup does not duplicate them.
     */
    private void populatePaymentMethod() {
        mCoins.removeAllViews();
        if (mPaymentMethod == null) {
            // With no method, the container stays empty, so purchase can only show the
            // choose-amount alert.
            return;
        }
        // Rows appear in the order getAvailableCoins returns them.
        for (Coins coins : mPaymentMethod.getAvailableCoins()) {
            mCoins.addView(getCoinsView(coins));
        }
    }

    /**
     * All rows share this listener, and the clicked row is its view argument.
     */
    private View.OnClickListener mOnCoinsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Keeps a single choice: only the clicked row stays checked and selected.
            for (int i = 0; i < mCoins.getChildCount(); i++) {
                View v = mCoins.getChildAt(i);
                RadioButton radioButton = (RadioButton) v.findViewById(R.id.radio);
                // Each child is compared with the clicked row, so every other row is unchecked and
                // deselected.
                radioButton.setChecked(v.equals(view));
                v.setSelected(v.equals(view));
            }
        }
    };

    /**
     * Builds one coin row showing its amount and price. Purchase reads the Coins tag back.
     */
    private View getCoinsView(Coins coins) {
        // The row is inflated with the container's layout params but not attached;
        // populatePaymentMethod adds it.
        View v = getLayoutInflater().inflate(R.layout.payment_coins_item, mCoins, false);
        TextView name = (TextView) v.findViewById(R.id.name);
        TextView price = (TextView) v.findViewById(R.id.text_price);

        // The row shows the amount as a plain integer, while the price string is shown unchanged.
        name.setText(Integer.toString(coins.getAmount()));
        price.setText(coins.getPrice());
        v.setOnClickListener(mOnCoinsClickListener);

        // The purchase listener reads this tag back to find the amount.
        v.setTag(coins);
        return v;
    }
}
