/*
 * Lets the user buy coins with a mobile-number payment method chosen by the "type" extra. onCreate
 * starts a PaymentCountryTask for the "country" extra. When it completes, onTaskComplete keeps the
 * first matching method and fills the coin list. The coin click listener keeps exactly one row
 * selected, and the purchase listener reads that row's tag and the phone field, then starts a
 * PaymentClickUzTask. Each task result comes back through onTaskComplete, which swaps the form for
 * a wait screen once the payment request succeeds.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.PaymentClickUzTask;
import com.cytalix.fantasy.async.PaymentCountryTask;
import com.cytalix.fantasy.async.PaymentGoogleVerifyTask;
import com.cytalix.fantasy.async.UserPofileTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.api.payment.Coins;
import com.cytalix.fantasy.components.api.payment.PaymentMethod;
import com.cytalix.fantasy.components.api.user.Profile;

public class RefillBalanceAlternateActivity extends BaseActivity implements OnTaskCompleteListener {
    AsyncTaskManager mAsyncTaskManager;

    /**
     * Assigned only when a UserPofileTask reports to this listener.
     */
    Profile mUserProfile;

    /**
     * Stays null until the country task returns a method whose type equals mPaymentType; while
     * null, the coin list is never filled.
     */
    private PaymentMethod mPaymentMethod;
    private ViewGroup mCoins;
    private TextView mPhone;
    private String mTitle;
    private int mCountry;
    private View mButtonPurchase;
    private String mPaymentType;
    private View mPhoneLayout;
    private View mMainScroll;
    private View mTransactionWaitLayout;
    private Button mButtonCheckStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAsyncTaskManager = new AsyncTaskManager(this, this);

        setContentView(R.layout.payment_clickuz);

        mCoins = (ViewGroup) findViewById(R.id.coins);
        mPhone = (TextView) findViewById(R.id.phone);
        mPhoneLayout = findViewById(R.id.phone_layout);

        // A missing "country" extra gives 0, which is passed unchanged to PaymentCountryTask.
        mCountry=getIntent().getIntExtra("country",0);
        mPaymentType = getIntent().getStringExtra("type");
        mTitle = getIntent().getStringExtra("title");
        setTitle(mTitle);

        mButtonPurchase = findViewById(R.id.btn_purchase);
        mButtonPurchase.setOnClickListener(mOnPurchaseButtonClickListener);

        mMainScroll = findViewById(R.id.main_scroll);
        mTransactionWaitLayout = findViewById(R.id.transaction_wait_layout);
        mButtonCheckStatus = (Button) findViewById(R.id.btn_check_status);
        mButtonCheckStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking status makes no request here; it just reports RESULT_OK to the caller
                // and closes.
                setResult(RESULT_OK);
                finish();
            }
        });

        // The coin list stays empty until this task completes and onTaskComplete populates it.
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
        // Any non-null value from get() is cast to Exception and shown, so these tasks signal
        // success by returning null and failure by returning the exception. Its message is passed
        // through mClient.translate before display.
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
                // The first method whose type matches wins; later ones with the same type are
                // ignored.
                for (PaymentMethod p : ((PaymentCountryTask) finishedTask).getPaymentCountry().getAvailablePaymentMethods()) {
                    if ( p.getType().equals(mPaymentType) ) {
                        mPaymentMethod = p;
                        break;
                    }
                }
                if (mPaymentMethod != null) {
                    populatePaymentMethod();
                }
            } else if (finishedTask instanceof PaymentClickUzTask) {
                // A successful ClickUz request hides the form and shows the wait layout with the
                // check-status button.
                mMainScroll.setVisibility(View.GONE);
                mTransactionWaitLayout.setVisibility(View.VISIBLE);
            } else if (finishedTask instanceof PaymentGoogleVerifyTask) {
                PaymentGoogleVerifyTask verifyTask = (PaymentGoogleVerifyTask) finishedTask;
                if (verifyTask.isApproved()) {
                    alert("Payment was successfully verified");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    alert("Payment was not approved");
                }
            }
        }
    }

    View.OnClickListener mOnPurchaseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Coins selectedCoins = null;
                // Selection is read from each row's selected flag, which mOnCoinsClickListener
                // sets, and the Coins object is the tag attached in getCoinsView.
                for (int i = 0; i < mCoins.getChildCount(); i++) {
                    View v = mCoins.getChildAt(i);
                    if (v.isSelected()) {
                        selectedCoins = (Coins) v.getTag();
                        break;
                    }
                }
                // Validation failures are thrown and caught below, so each message text becomes
                // the dialog message the user sees.
                if ( selectedCoins == null ) {
                    throw new Exception("You have to choose a payment amount");
                }
                if (TextUtils.isEmpty(mPhone.getText().toString().trim())) {
                    throw new Exception("You have to enter your mobile number to pay");
                }
                // Only the "clickuz" type starts a request; for any other type a valid selection
                // and phone number lead to no action.
                if (mPaymentType.equals("clickuz")) {
                    mAsyncTaskManager.setupTask(new PaymentClickUzTask(RefillBalanceAlternateActivity.this, mPhone.getText().toString().trim(), selectedCoins.getAmount()));
                }
            } catch (Exception e) {
                // Unlike errors in onTaskComplete, these messages are shown without translation.
                new AlertDialog.Builder(RefillBalanceAlternateActivity.this).setMessage(e.getMessage()).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            }
        }
    };

    private void populatePaymentMethod() {
        // Clearing first keeps a repeated country result from adding a second copy of every row.
        mCoins.removeAllViews();
        for (Coins coins : mPaymentMethod.getAvailableCoins()) {
            View v = getCoinsView(coins, false);
            mCoins.addView(v);
        }
    }

    private View.OnClickListener mOnCoinsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Acts as a radio group across separately inflated rows: the clicked row is checked
            // and selected, every other row is cleared. Rows without a radio view are skipped and
            // keep their state.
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

        // The row title shows the coin amount, for example 500 becomes "500", while the price
        // string is shown as supplied.
        name.setText(Integer.toString(coins.getAmount()));
        price.setText(coins.getPrice());
        v.setOnClickListener(mOnCoinsClickListener);

        // Callers here pass false, so the save label is hidden and the price keeps its layout
        // background.
        if (isHighLighted) {
            price.setBackgroundResource(R.drawable.button_background_faded_red_two);
            save.setVisibility(View.VISIBLE);
        } else {
            save.setVisibility(View.GONE);
        }

        // The tag is how the purchase listener recovers which Coins a selected row stands for.
        v.setTag(coins);
        return v;
    }
}
