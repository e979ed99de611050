/*
 * Loads the list of payment denominations, the "tiers" array, from "payment/denominations" in the
 * user's saved language. It can run as a background task or be called directly through
 * executeSync, which does the same work on the calling thread. Either way the result is null on
 * success or the exception raised, and the list is read afterwards through
 * getPaymentDenoninations.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.Error;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.payment.PaymentDenoninationItem;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PaymentDenominationsTask extends TaskBase<Void, Exception> {
	
	private List<PaymentDenoninationItem> mPaymentDenoninations;	
	
	
	public List<PaymentDenoninationItem> getPaymentDenoninations() {
		return mPaymentDenoninations;
	}

	private Context mContext;


	public PaymentDenominationsTask(Context c) {
		super(c.getResources());
		mContext = c;
		
		// Starting with an empty list means the getter returns a list, not null, before or without
		// a successful load.
		mPaymentDenoninations = new ArrayList<PaymentDenoninationItem>();
	}
	
	@Override
	public Exception doInBackground(Void... params) {
		return executeSync();
	}

	/**
	 * Runs the whole request on the calling thread; doInBackground simply calls this on the task's
	 * worker thread.
	 */
	public Exception executeSync() {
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
			
			// The language falls back to "en" when "curr_language" has not been saved.
			String language = PublicSettings.getSharedPreferenseString(
					"curr_language",
					"en", mContext);
			headers.add(new NameValuePair("language", language));

			String response;
			
			response = Requests.sendApiRequest(
					"payment/denominations", headers, postData);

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
				// When the status is not ok and no message is given, execution falls through and
				// still parses "tiers".
				if (!"ok".equals(status)) {
					if (jsonObject.has("message")) {
						String message = jsonObject
								.getString("message");
						throw new EplException(2000, message);
					}
				}
				// The list is replaced only when "status" is present; a reply with neither "code"
				// nor "status" leaves the previous list, which is the empty one from the
				// constructor. A missing "tiers" array throws JSONException, which is returned.
				mPaymentDenoninations = (List<PaymentDenoninationItem>) JSONSerializable.deserializeArray(jsonObject.getJSONArray("tiers"), 
			            JsonSerializableField.Type.JSON_OBJECT, PaymentDenoninationItem.class);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}

		return null;
	}
}
