/*
 * Collects a scratch card's serial, PIN and card type, then submits them as a
 * PaymentOnePayScratchTask. onCreate reads the country, type and title from the launching intent
 * and starts a PaymentCountryTask. When that task completes, onTaskComplete picks the matching
 * payment method, and populatePaymentMethod fills the card-type spinner and the coin rows from it.
 * The top-up listener validates the input and submits the scratch task, whose success finishes the
 * screen with RESULT_OK. Failures from any task are shown in a dialog.
 */
package com.cytalix.fantasy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.PaymentCountryTask;
import com.cytalix.fantasy.async.PaymentGoogleVerifyTask;
import com.cytalix.fantasy.async.PaymentOnePayScratchTask;
import com.cytalix.fantasy.async.UserPofileTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.adapters.PaymentOnePayTypeAdapter;
import com.cytalix.fantasy.components.api.payment.Coins;
import com.cytalix.fantasy.components.api.payment.OnePayType;
import com.cytalix.fantasy.components.api.payment.PaymentMethod;
import com.cytalix.fantasy.components.api.user.Profile;

public class RefillBalanceOnepayScratchActivity extends BaseActivity implements OnTaskCompleteListener {

    private ViewGroup mCoins;

    private TextView mCardSerial;

    private TextView mCardPin;

    Spinner mTypeSpinner;

    private View mButtonTopUp;

    private int mCountry;
    private String mPaymentType;
    private String mTitle;
    AsyncTaskManager mAsyncTaskManager;
    private PaymentMethod mPaymentMethod;
    private Button mButtonCheckStatus;
    private View mTransactionWaitLayout;
    private View mMainScroll;
    Profile mUserProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is its own listener, so every task started below reports to onTaskComplete.
        mAsyncTaskManager = new AsyncTaskManager(this, this);

        setContentView(R.layout.payment_onepay_scratch);
        mCoins = (ViewGroup) findViewById(R.id.coins);
        mCardSerial = (TextView) findViewById(R.id.card_serial);
        mCardPin = (TextView) findViewById(R.id.card_pin);
        mTypeSpinner = (Spinner) findViewById(R.id.type);

        // The country defaults to 0 when the extra is missing. A null type leaves the spinner
        // empty, because no method can match it.
        mCountry = getIntent().getIntExtra("country", 0);
        mPaymentType = getIntent().getStringExtra("type");
        mTitle = getIntent().getStringExtra("title");
        setTitle(mTitle);

        mButtonTopUp = findViewById(R.id.btn_topup);
        // Field initializers run when the activity is constructed, before onCreate, so
        // mOnPurchaseButtonClickListener is already set here.
        mButtonTopUp.setOnClickListener(mOnPurchaseButtonClickListener);
        mMainScroll = findViewById(R.id.main_scroll);
        mTransactionWaitLayout = findViewById(R.id.transaction_wait_layout);
        mButtonCheckStatus = (Button) findViewById(R.id.btn_check_status);
        mButtonCheckStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        // Started after mPaymentType is read, because the result handler matches methods against
        // it.
        mAsyncTaskManager.setupTask(new PaymentCountryTask(this, mCountry));
    }

    /**
     * Validates the serial, then the PIN, then the card type. The first failure is thrown as an
     * Exception, so all three messages end in the same dialog in the catch block.
     */
    View.OnClickListener mOnPurchaseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (TextUtils.isEmpty(mCardSerial.getText().toString())) {
                    throw new Exception("You have to enter Card Serial");
                }

                if (TextUtils.isEmpty(mCardPin.getText().toString())) {
                    throw new Exception("You have to enter Card PIN");
                }

                // Only the "onepay-scratch" type submits a task; any other type passes validation
                // and does nothing.
                if (mPaymentType.equals("onepay-scratch")) {
                    // getSelectedItem returns null while the spinner has no items, for example
                    // before the country task has filled it.
                    OnePayType selectedType = (OnePayType) mTypeSpinner.getSelectedItem();
                    if (selectedType == null) {
                        throw new Exception("You have to select Card Type");
                    }
                    // The serial and PIN are read from the views at the moment of the tap. The
                    // outcome arrives in onTaskComplete, where success finishes the activity.
                    mAsyncTaskManager.setupTask(new PaymentOnePayScratchTask(RefillBalanceOnepayScratchActivity.this, selectedType.getType(), mCardSerial.getText().toString(), mCardPin.getText().toString()));
                }
            } catch (Exception e) {
                new AlertDialog.Builder(RefillBalanceOnepayScratchActivity.this).setMessage(e.getMessage()).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            }
        }
    };

    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        // A null result means success; a non-null result is the Exception the task failed with.
        Object result = null;

        if (task == null) {
            return;
        }

        // A cancelled task shows only a toast and leaves the screen unchanged.
        if (task.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // If get() throws, the trace is printed and result stays null, so the success branch
            // still runs for that task.
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result == null) {
            if (task instanceof UserPofileTask) {
                mUserProfile = ((UserPofileTask) task).getProfile();
            } else if (task instanceof PaymentCountryTask) {
                PaymentCountryTask countryTask = (PaymentCountryTask) task;

                // The first method whose type equals mPaymentType is kept. If none matches,
                // mPaymentMethod stays null and nothing is populated.
                for (PaymentMethod method : countryTask.getPaymentCountry().getAvailablePaymentMethods()) {
                    if (method.getType().equals(mPaymentType)) {
                        mPaymentMethod = method;
                        break;
                    }
                }

                populatePaymentMethod();
            } else if (task instanceof PaymentOnePayScratchTask) {
                setResult(Activity.RESULT_OK);
                finish();
            } else if (task instanceof PaymentGoogleVerifyTask) {
                if (((PaymentGoogleVerifyTask) task).isApproved()) {
                    alert("Payment was successfully verified");

                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    alert("Payment was not approved");
                }
            }
        } else {
            // The message and the OK label are passed through mClient.translate before display.
            Exception exception = (Exception) result;
            new AlertDialog.Builder(this).setMessage(mClient.translate(exception.getMessage())).setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * The spinner lists card types from getAvailableTypes, while the rows show getAvailableCoins,
     * so the two lists are independent. The early return leaves both empty when no method matched.
     */
    private void populatePaymentMethod() {
        if (mPaymentMethod == null) {
            return;
        }
        PaymentOnePayTypeAdapter typeAdapter = new PaymentOnePayTypeAdapter(this, android.R.layout.simple_spinner_dropdown_item, mPaymentMethod.getAvailableTypes());
        mTypeSpinner.setAdapter(typeAdapter);

        // Removing old rows first keeps a repeated result from duplicating them.
        mCoins.removeAllViews();
        for (Coins coins: mPaymentMethod.getAvailableCoins()) {
            View view = getCoinsView(coins, false);
            mCoins.addView(view);
        }
    }

    /**
     * The row is inflated against mCoins without attaching, so the caller adds it. Both calls pass
     * fade false, which hides the save label.
     */
    private View getCoinsView(Coins coins, boolean fade) {
        View view = getLayoutInflater().inflate(R.layout.payment_coins_item_no_radio, mCoins, false);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView price = (TextView) view.findViewById(R.id.text_price);
        TextView save = (TextView) view.findViewById(R.id.save);

        name.setText(Integer.toString(coins.getAmount()));
        price.setText(coins.getPrice());

        if (fade) {
            price.setBackgroundResource(R.drawable.button_background_faded_red_two);
            save.setVisibility(View.VISIBLE);
        } else {
            save.setVisibility(View.GONE);
        }

        // The Coins entry is kept as the row's tag so it can be recovered from the view.
        view.setTag(coins);

        return view;
    }
}
