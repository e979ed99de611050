/*
 * Starts a payment transaction by posting amount, type, country and carrier to
 * "payment/transaction". On an "ok" reply it stores the url, idx and transactionId the server
 * returns. The caller runs the task and, once doInBackground has returned null, reads those values
 * through the getters; after an error they stay null.
 */
package com.cytalix.fantasy.async;

import android.content.Context;
import android.util.Log;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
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

public class PaymentCodaTask extends TaskBase<Void, Exception> {

	private final String mType;
	private final int mAmount;
	private final int mCountry;
	private final String mCarrier;

	/**
	 * Filled only by an ok reply, together with mTransactionId and mIdx.
	 */
	private String mUrl;
	private String mTransactionId;
	private String mIdx;
	
	private Context mContext;

	public String getUrl() {
		return mUrl;
	}

	public String getTransactionId() {
		return mTransactionId;
	}

	public String getIdx() {
		return mIdx;
	}

	public PaymentCodaTask(Context c, String type, int amount, int country,
			String carrier) {
		super(c.getResources());
		mContext = c;
		mType = type;
		mAmount = amount;
		mCountry = country;
		mCarrier = carrier;
	}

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
			
			// Numeric fields are sent as decimal text, e.g. amount 100 and country 7 become "100"
			// and "7".
			postData.add(new NameValuePair("amount", Integer.toString(mAmount)));
			postData.add(new NameValuePair("type", mType));
			postData.add(new NameValuePair("country", Integer
					.toString(mCountry)));
			postData.add(new NameValuePair("carrier", mCarrier));
			// Writes all four request values to the debug log under the "CODA" tag before the call
			// is made.
			Log.d("CODA", mAmount + " " + mCountry + " " + mCarrier + " " + mType);

			String response = Requests.sendApiRequest(
					"payment/transaction", headers, postData);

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
				// A non-ok status with a message throws EplException code 2000; without a message
				// nothing is thrown, and the fields stay null while the task reports success.
				if (!"ok".equals(status)) {
					if (jsonObject.has("message")) {
						String message = jsonObject
								.getString("message");
						throw new EplException(2000, message);
					}
				} else {
					// getString throws JSONException if a key is missing, but fields set before it
					// keep their values: a reply lacking "transactionId" still leaves mUrl and
					// mIdx filled while the task returns the exception.
					mUrl = jsonObject.getString("url");
					mIdx = jsonObject.getString("idx");
					mTransactionId = jsonObject.getString("transactionId");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}

		return null;
	}

}
