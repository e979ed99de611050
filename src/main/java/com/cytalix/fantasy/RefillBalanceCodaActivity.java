/*
 * Lets the user buy coins through a web payment page for the method named by the "type" and
 * "title" extras. onCreate starts a PaymentCountryTask, and its result fills a coin list for the
 * matching method. Purchase starts a PaymentCodaTask. Its result gives a transaction id and a page
 * URL, which the WebView loads in place of the form. When that page redirects to the site prefix,
 * the wait layout appears. Its refresh button runs PaymentCheckTransactionTask with the stored id
 * until the transaction reports finished, then the activity returns RESULT_OK.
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

import com.cytalix.fantasy.async.PaymentCheckTransactionTask;
import com.cytalix.fantasy.async.PaymentCodaTask;
import com.cytalix.fantasy.async.PaymentCountryTask;
import com.cytalix.fantasy.async.PaymentGoogleVerifyTask;
import com.cytalix.fantasy.async.UserPofileTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.api.payment.Coins;
import com.cytalix.fantasy.components.api.payment.PaymentMethod;
import com.cytalix.fantasy.components.api.user.Profile;

public class RefillBalanceCodaActivity extends BaseActivity implements OnTaskCompleteListener {
    AsyncTaskManager mAsyncTaskManager;

    Profile mUserProfile;

    private PaymentMethod mPaymentMethod;
    private ViewGroup mCoins;
    private String mTitle;
    private int mCountry;
    private String mPaymentType;
    private View mMainScroll;
    private View mTransactionWaitLayout;
    private WebView mWebView;
    private View mButtonRefresh;
    private View mButtonPurchase;
    /**
     * Set from the PaymentCodaTask result; the refresh button sends it, so refreshing before a
     * purchase completes sends null.
     */
    private String mTrxId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAsyncTaskManager = new AsyncTaskManager(this, this);

        setContentView(R.layout.payment_coda);

        mCoins = (ViewGroup) findViewById(R.id.coins);

        // A missing "country" extra gives 0, which PaymentCountryTask receives unchanged.
        mCountry=getIntent().getIntExtra("country",0);
        mPaymentType = getIntent().getStringExtra("type");
        mTitle = getIntent().getStringExtra("title");
        setTitle(mTitle);

        mButtonPurchase = findViewById(R.id.btn_purchase);
        mButtonPurchase.setOnClickListener(mOnPurchaseButtonClickListener);

        mWebView = (WebView) findViewById(R.id.web_view);
        // The payment page is given JavaScript and the fixed user agent string below for every
        // load in this view.
        mWebView.getSettings().setJavaScriptEnabled(true);
        String userAgent = "mobile_web";
        mWebView.getSettings().setUserAgentString(userAgent);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Log.d("Url", url);
                // A redirect back to the site ends the payment page flow
                if ( url.startsWith("https://fantasy-site.example") ) {
                    mWebView.setVisibility(View.GONE);
                    mTransactionWaitLayout.setVisibility(View.VISIBLE);
                }
                // Returning false lets the WebView load the URL itself, including the redirect
                // that showed the wait layout.
                return false;
            }
        });

        mMainScroll = findViewById(R.id.main_scroll);
        mTransactionWaitLayout = findViewById(R.id.transaction_wait_layout);
        mButtonRefresh = findViewById(R.id.btn_refresh);
        mButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap issues a fresh status check; an unfinished transaction leaves the wait
                // screen up so the user can tap again.
                mAsyncTaskManager.setupTask(new PaymentCheckTransactionTask(RefillBalanceCodaActivity.this,mTrxId));
            }
        });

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
        // A non-null get() result is treated as the task's Exception and its translated message is
        // shown in a dialog; success returns null.
        if (result != null) {
            Exception exception = (Exception) result;
            new AlertDialog.Builder(this).setMessage(mClient.translate(exception.getMessage())).setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            if (finishedTask instanceof UserPofileTask) {
                mUserProfile = ((UserPofileTask) finishedTask).getProfile();
            } else if (finishedTask instanceof PaymentCountryTask) {
                for (PaymentMethod p : ((PaymentCountryTask) finishedTask).getPaymentCountry().getAvailablePaymentMethods()) {
                    // Both type and title must match, so two methods of the same type are told
                    // apart by the "title" extra; the first match is kept.
                    if ( p.getType().equals(mPaymentType) && p.getTitle().equals(mTitle)  ) {
                        mPaymentMethod = p;
                        break;
                    }
                }
                // Called even when nothing matched; populatePaymentMethod then leaves the list
                // empty.
                populatePaymentMethod();
            } else if (finishedTask instanceof PaymentGoogleVerifyTask) {
                PaymentGoogleVerifyTask verifyTask = (PaymentGoogleVerifyTask) finishedTask;
                if (verifyTask.isApproved()) {
                    alert("Payment was successfully verified");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    alert("Payment was not approved");
                }
            } else if (finishedTask instanceof PaymentCodaTask) {
                PaymentCodaTask codaTask = (PaymentCodaTask) finishedTask;
                // The id is kept for later status checks before the page is shown.
                mTrxId = codaTask.getTransactionId();
                mWebView.loadUrl(codaTask.getUrl());
                mWebView.setVisibility(View.VISIBLE);
                mMainScroll.setVisibility(View.GONE);
            } else if ( finishedTask instanceof PaymentCheckTransactionTask) {
                // A check that is not finished changes nothing on screen.
                if ( ((PaymentCheckTransactionTask)finishedTask).isFinished() ) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    View.OnClickListener mOnPurchaseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Coins selectedCoins = null;
                // The selected row is found by the selected flag set in mOnCoinsClickListener, and
                // its tag carries the Coins object.
                for (int i = 0; i < mCoins.getChildCount(); i++) {
                    View v = mCoins.getChildAt(i);
                    if (v.isSelected()) {
                        selectedCoins = (Coins) v.getTag();
                        break;
                    }
                }
                if ( selectedCoins == null ) {
                    throw new Exception("You have to choose a payment amount");
                }
                // Only the "coda" type starts a request. The method's type, country and carrier
                // come from the matched PaymentMethod, and the amount comes from the chosen row.
                if (mPaymentType.equals("coda")) {
                    mAsyncTaskManager.setupTask(new PaymentCodaTask(RefillBalanceCodaActivity.this, mPaymentMethod.getType(), selectedCoins.getAmount(), mPaymentMethod.getCountry(), mPaymentMethod.getCarrier()));
                }
            } catch (Exception e) {
                // Validation messages are thrown and shown here as dialog text, without
                // translation.
                new AlertDialog.Builder(RefillBalanceCodaActivity.this).setMessage(e.getMessage()).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            }
        }
    };

    private void populatePaymentMethod() {
        // Clearing first keeps repeated country results from duplicating rows, and with no matched
        // method the list ends empty.
        mCoins.removeAllViews();
        if (mPaymentMethod == null) {
            return;
        }
        for (Coins coins : mPaymentMethod.getAvailableCoins()) {
            View v = getCoinsView(coins, false);
            mCoins.addView(v);
        }
    }

    private View.OnClickListener mOnCoinsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Emulates a radio group across inflated rows: the clicked row is checked and
            // selected, all others are cleared, and rows lacking a radio view are left alone.
            for (int i = 0; i < mCoins.getChildCount(); i++) {
                View v = mCoins.getChildAt(i);
                RadioButton radioButton = (RadioButton) v.findViewById(R.id.radio);
                if (radioButton == null) {
                    continue;
                }
                if (v.equals(view)) {
                    radioButton.setChecked(true);
                    v.setSelected(true);
                } else {
                    radioButton.setChecked(false);
                    v.setSelected(false);
                }
            }
        }
    };

    private View getCoinsView(Coins coins, boolean isHighLighted) {
        View v = getLayoutInflater().inflate(R.layout.payment_coins_item, mCoins, false);
        TextView name = (TextView) v.findViewById(R.id.name);
        TextView price = (TextView) v.findViewById(R.id.text_price);
        TextView save = (TextView) v.findViewById(R.id.save);
        RadioButton radio = (RadioButton) v.findViewById(R.id.radio);

        // The amount is shown as text, for example 1000 becomes "1000", and the price string is
        // used as supplied.
        name.setText(Integer.toString(coins.getAmount()));
        price.setText(coins.getPrice());
        v.setOnClickListener(mOnCoinsClickListener);

        // The only caller passes false, so the save label stays hidden.
        if (isHighLighted) {
            price.setBackgroundResource(R.drawable.button_background_faded_red_two);
            save.setVisibility(View.VISIBLE);
        } else {
            save.setVisibility(View.GONE);
        }

        // The purchase listener casts this tag back to Coins, so every row must carry one.
        v.setTag(coins);
        return v;
    }
}
