/*
 * Posts an amount and a phone number to the "payment/clickuz" endpoint on a background thread and
 * reports only success or failure. doInBackground returns null when the server accepted the
 * request, or the exception raised while building, sending or parsing it; no field of the reply is
 * kept.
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
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PaymentClickUzTask extends TaskBase<Void, Exception> {

	private final String mPhone;
	private final int mAmount;
	
	private Context mContext;

	/**
	 * The amount is later sent as its decimal text, so 5000 becomes "5000"; the phone is sent as
	 * given.
	 */
	public PaymentClickUzTask(Context c, String phone, int amount) {
		super(c.getResources());
		mContext = c;
		mPhone = phone;
		mAmount = amount;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		if (isCancelled()) {
			return new Exception(mResources.getString(R.string.task_cancelled));
		}

		// Exceptions here, including JSON parse errors from a non-JSON reply, are printed and
		// returned instead of thrown to the caller.
		try {
			publishProgress(mResources.getString(R.string.task_working));
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			List<NameValuePair> postData = new ArrayList<NameValuePair>();			

			String accessToken = PublicSettings.getSecurePreferenseString(
					"access_token", mContext);
			headers.add(new NameValuePair("access-token",
					accessToken));
			
			postData.add(new NameValuePair("amount", Integer.toString(mAmount)));
			postData.add(new NameValuePair("phone", mPhone));

			String response = Requests.sendApiRequest(
					"payment/clickuz", headers, postData);

			JSONObject jsonObject = new JSONObject(response);
			// An error body with "code" becomes EplApiException wrapping the deserialized Error.
			if (jsonObject.has("code")) {
				Error error = (Error) JSONSerializable.deserialize(jsonObject,
						Error.class);
				if (error != null)
					throw new EplApiException(error);
				else
					throw new UnknownError("Invalid format");
			} else if (jsonObject.has("status")) {
				String status = jsonObject.getString("status");
				// A status other than "ok" becomes EplException code 2000 carrying the server's
				// message; with no message present the call still counts as success.
				if (!"ok".equals(status)) {
					if (jsonObject.has("message")) {
						String message = jsonObject
								.getString("message");
						throw new EplException(2000, message);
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
