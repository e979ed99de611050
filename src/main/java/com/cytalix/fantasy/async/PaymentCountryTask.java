/*
 * Fetches the payment setup for one country from "payment/country" and keeps it as a
 * PaymentCountry, read through getPaymentCountry after the task ends. The country, when given,
 * travels in a header, and the request is tried twice before failing. A reply with neither a
 * "code" key nor a "status" key is the payload itself; either key marks a failure.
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
import com.cytalix.fantasy.components.api.payment.PaymentCountry;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PaymentCountryTask extends TaskBase<Void, Exception> {
	
	/**
	 * Null until a successful reply is deserialized, and still null after any error.
	 */
	private PaymentCountry mPaymentCountry;
	
	public PaymentCountry getPaymentCountry() {
		return mPaymentCountry;
	}
	
	private final Integer mCountry;	

	private Context mContext;


	public PaymentCountryTask(Context c, Integer country) {
		super(c.getResources());
		mContext = c;
		mCountry = country;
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
			
			// With a null country no header is added, so the request carries only the access
			// token.
			if (mCountry != null) {
				headers.add(new NameValuePair("country", Integer.toString(mCountry)));
			}			

			String response;
			
			// one retry if the first request fails
			try {
				response = Requests.sendApiRequest(
						"payment/country", headers, postData);
			} catch (Exception e) {
				// If this second attempt also throws, its exception reaches the outer catch and is
				// returned; the first one is dropped.
				response = Requests.sendApiRequest(
						"payment/country", headers, postData);
			}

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
					// Unlike the sibling tasks, a non-ok status with no message still fails, using
					// the status text as the message, e.g. status "denied" gives
					// EplException(2000, "denied").
					throw new EplException(2000, status);
				}
			} else {
				// Reached only when neither "code" nor "status" is present.
				mPaymentCountry = (PaymentCountry) JSONSerializable.deserialize(jsonObject, PaymentCountry.class);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}

		return null;
	}

}
