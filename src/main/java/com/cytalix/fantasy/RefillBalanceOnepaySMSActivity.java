/*
 * Shows SMS top-up options for one payment type. onCreate reads the country, type and title from
 * the launching intent and starts a PaymentCountryTask through the AsyncTaskManager, which reports
 * back in onTaskComplete. That handler picks the payment method whose type matches the intent's
 * type, then fills both the coin spinner and a list of coin rows from its coins. Choosing a
 * spinner entry copies that entry's short numbers and SMS texts into the two carrier views, and
 * tapping either text opens a messaging app pre-filled with it. The check-status button, a
 * finished scratch task and an approved verify task each end the screen with RESULT_OK.
 */
package com.cytalix.fantasy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cytalix.fantasy.async.PaymentCountryTask;
import com.cytalix.fantasy.async.PaymentGoogleVerifyTask;
import com.cytalix.fantasy.async.PaymentOnePayScratchTask;
import com.cytalix.fantasy.async.UserPofileTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.adapters.PaymentCoinsSpinnerAdapter;
import com.cytalix.fantasy.components.api.payment.Coins;
import com.cytalix.fantasy.components.api.payment.PaymentMethod;
import com.cytalix.fantasy.components.api.user.Profile;

public class RefillBalanceOnepaySMSActivity extends BaseActivity implements OnTaskCompleteListener {

    /**
     * Request code attached to the SEND_SMS requests made in checkSMSPermission, so the permission
     * result can be matched to them.
     */
    private static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 121;
    private ViewGroup mCoins;

    private TextView mViettelShortNumber;

    private TextView mViettelSmsText;

    private TextView mMobifoneShortNumber;

    private TextView mMobifoneSmsText;

    Spinner mCoinsSpinner;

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
        // Passing this as the listener routes every finished task to onTaskComplete, so the
        // manager must exist before setupTask is called at the end of onCreate.
        mAsyncTaskManager = new AsyncTaskManager(this, this);

        setContentView(R.layout.payment_onepay_sms);
        mCoins = (ViewGroup) findViewById(R.id.coins);
        mViettelShortNumber = (TextView) findViewById(R.id.viettel_short_number);
        mViettelSmsText = (TextView) findViewById(R.id.viettel_sms_text);
        mMobifoneShortNumber = (TextView) findViewById(R.id.mobifone_short_number);
        mMobifoneSmsText = (TextView) findViewById(R.id.mobifone_sms_text);
        mCoinsSpinner = (Spinner) findViewById(R.id.price);

        mViettelSmsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with an smsto: URI hands the message to the user's messaging app
                // instead of sending it from here, so the user confirms every send.
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                // Uri.encode escapes the number text so characters such as spaces or '#' cannot
                // break the smsto: URI.
                sendIntent.setData(Uri.parse("smsto:" + Uri.encode(mViettelShortNumber.getText().toString())));
                // The body is whatever the view currently shows, which the spinner listener below
                // wrote from the selected Coins.
                sendIntent.putExtra("sms_body", mViettelSmsText.getText().toString());
                startActivity(sendIntent);
            }
        });

        mMobifoneSmsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse("smsto:" + Uri.encode(mMobifoneShortNumber.getText().toString())));
                sendIntent.putExtra("sms_body", mMobifoneSmsText.getText().toString());
                startActivity(sendIntent);
            }
        });


        mCoinsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The cast holds because the spinner adapter is built from
                // mPaymentMethod.getAvailableCoins() in populatePaymentMethod.
                Coins coins = (Coins) parent.getItemAtPosition(position);
                mMobifoneSmsText.setText(coins.getMobifoneSmsText());
                mMobifoneShortNumber.setText(coins.getMobifoneShortNumber());

                mViettelSmsText.setText(coins.getViettelSmsText());
                mViettelShortNumber.setText(coins.getViettelShortNumber());
            }

            // Nothing is cleared here, so the carrier views keep the texts of the last selected
            // entry.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });


        // A missing country extra becomes 0, and missing type or title extras become null. With a
        // null type no method matches in onTaskComplete, so the spinner and coin rows stay empty.
        mCountry = getIntent().getIntExtra("country", 0);
        mPaymentType = getIntent().getStringExtra("type");
        mTitle = getIntent().getStringExtra("title");
        setTitle(mTitle);

        mMainScroll = findViewById(R.id.main_scroll);
        mTransactionWaitLayout = findViewById(R.id.transaction_wait_layout);
        mButtonCheckStatus = (Button) findViewById(R.id.btn_check_status);
        mButtonCheckStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes with RESULT_OK without querying any status itself, leaving the caller to
                // act on the result.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        // Runs last because the result handler compares methods against mPaymentType, which must
        // already be read from the intent.
        mAsyncTaskManager.setupTask(new PaymentCountryTask(this, mCountry));
    }

    // Returns true when the SMS permission was missing and has been requested.
    private boolean checkSMSPermission() {
        // The answer arrives later through the activity's permission callback, so true only means
        // a request is now pending, not that sending is allowed.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.SEND_SMS)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.SEND_SMS},
                        MY_PERMISSIONS_REQUEST_SEND_SMS);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.SEND_SMS},
                        MY_PERMISSIONS_REQUEST_SEND_SMS);
            }

            return true;
        }

        return false;
    }


    @Override
    public void onTaskComplete(TaskBase<?, ?> task) {
        // A null result means the task succeeded; a non-null result is treated as the Exception
        // the task failed with.
        Object result = null;

        if (task == null) {
            return;
        }

        // A cancelled task only shows a toast and changes no state.
        if (task.isCancelled()) {
            Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // If get() throws, the trace is printed and result stays null, so the success branch
            // below still runs for that task type.
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result == null) {
            if (task instanceof UserPofileTask) {
                mUserProfile = ((UserPofileTask) task).getProfile();
            } else if (task instanceof PaymentCountryTask) {
                PaymentCountryTask countryTask = (PaymentCountryTask) task;

                // The first method whose type equals mPaymentType wins and break keeps it. With
                // methods typed A, B and B, and mPaymentType B, the second method is chosen. If
                // none matches, mPaymentMethod stays null and populatePaymentMethod returns early.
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
            // The exception message and the OK label both go through mClient.translate before the
            // dialog shows them.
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
     * Builds the spinner and the row list from the same coin list, so spinner position i and row i
     * describe the same Coins.
     */
    private void populatePaymentMethod() {
        if (mPaymentMethod == null) {
            return;
        }
        PaymentCoinsSpinnerAdapter coinsAdapter = new PaymentCoinsSpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, mPaymentMethod.getAvailableCoins());
        mCoinsSpinner.setAdapter(coinsAdapter);

        // Clearing first keeps a repeated country result from adding duplicate rows.
        mCoins.removeAllViews();
        for (Coins coins: mPaymentMethod.getAvailableCoins()) {
            View view = getCoinsView(coins, false);
            mCoins.addView(view);
        }
    }

    /**
     * Inflating with mCoins as the parent but attachToRoot false gives the row the container's
     * layout params while leaving addView to the caller. Every call here passes fade false, so the
     * save label stays hidden and the price keeps its default background.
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

        // Stores the Coins entry on the row so code holding the view can get it back through
        // getTag().
        view.setTag(coins);

        return view;
    }
}
