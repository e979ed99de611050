/*
 * Sends a Google Play purchase's data and signature to "payment/google-verify" for server-side
 * checking, then consumes the purchase through the in-app billing service. On an ok reply it
 * records whether the server approved the purchase and the new balance. When the purchase is
 * approved, it also pushes that balance into the shared CytaLixClient team status. Consuming
 * follows every ok reply, approved or not, and a failure there is only logged, so it never turns a
 * verified payment into a task error. Callers read isApproved and getBalance after the task ends.
 */
package com.cytalix.fantasy.async;

import android.content.Context;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.Error;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PaymentGoogleVerifyTask extends TaskBase<Void, Exception> {

	/**
	 * The purchase JSON as received; it is both posted to the server and parsed later for
	 * "purchaseToken".
	 */
	private String mData;
	private final String mSignature;
	
	private boolean mApproved;
	private double mBalance;
	
	private com.cytalix.fantasy.components.api.Status mStatus;

	private Context mContext;
	
	public com.cytalix.fantasy.components.api.Status getValidationStatus() {
		return mStatus;
	}
	
	public boolean isApproved() {
		return mApproved;
	}

	public double getBalance() {
		return mBalance;
	}
	
	public static String getMessage() {
		return message;
	}

	private static String message;

	public PaymentGoogleVerifyTask(Context c, String data, String signature, IInAppBillingService service) {
		super(c.getResources());
		mContext = c;
		mData = data;
		mSignature = signature;
		mService = service;
	}

	IInAppBillingService mService;
	
	@Override
	protected Exception doInBackground(Void... params) {
		if (isCancelled()) {
			return new Exception(mResources.getString(R.string.task_cancelled));
		}

		try {
			publishProgress(mResources.getString(R.string.task_working));
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			List<NameValuePair> postData = new ArrayList<NameValuePair>();			

			String accessToken = PublicSettings.getSecurePreferenseString(
					"access_token", mContext);
			headers.add(new NameValuePair("access-token",
					accessToken));
			
			postData.add(new NameValuePair("data", mData));
			postData.add(new NameValuePair("signature", mSignature));

			String response = Requests.sendApiRequest(
					"payment/google-verify", headers, postData);

			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.has("code")) {
				Error error = (Error) JSONSerializable.deserialize(jsonObject,
						Error.class);
				if (error != null)
					throw new EplApiException(error);
				else
					throw new UnknownError("Invalid format");
			} else if (jsonObject.has("status")) {
				String status = jsonObject.getString("status");
				if (!"ok".equals(status)) {
					if (jsonObject.has("message")) {
						String message = jsonObject
								.getString("message");
						throw new EplException(2000, message);
					}
				} else {
					// "approved" is an integer flag, so only the value 1 counts as approved; 0 or
					// any other number leaves mApproved false.
					mApproved = (jsonObject.getInt("approved")==1);
					mBalance = jsonObject.getDouble("balance");
					if(mApproved){
						// Only approved purchases update the app-wide client's balance; a rejected
						// one still sets mBalance above.
						CytaLixClient client = CytaLixClient.getInstance(mContext);
						client.getTeamStatus().setBalance(mBalance);
					}
					// consume the purchase
					try {
						JSONObject json = new JSONObject(mData);
						Log.d("CONSUME", "consuming purchase");
						// 3 is the in-app billing API version passed to consumePurchase; the
						// returned response code is only logged, not checked.
						int response1 = mService.consumePurchase(3, mContext.getPackageName(), json.getString("purchaseToken"));
						Log.d("CONSUME", "result: "+response1);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}

		return null;
	}

}
