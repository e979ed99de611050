/*
 * Redeems a scratch card by posting its type, serial and pin to "payment/onepay-scratch" and
 * reports only success or failure. doInBackground returns null when the reply shows no error,
 * otherwise the exception from the request or from parsing. Nothing from a successful reply is
 * stored.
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

public class PaymentOnePayScratchTask extends TaskBase<Void, Exception> {

	private final String mType;
	private final String mSerial;
	private final String mPin;
	
	private Context mContext;

	
	/**
	 * All three card values are sent exactly as given, with no trimming or validation in this
	 * class.
	 */
	public PaymentOnePayScratchTask(Context c, String type, String serial, String pin) {
		super(c.getResources());
		mContext = c;
		mType = type;
		mSerial = serial;
		mPin = pin;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		// Checked once before any network work; cancelling later does not abort the request.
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
			
			postData.add(new NameValuePair("type", mType));
			postData.add(new NameValuePair("serial", mSerial));
			postData.add(new NameValuePair("pin", mPin));

			String response = Requests.sendApiRequest(
					"payment/onepay-scratch", headers, postData);

			JSONObject jsonObject = new JSONObject(response);
			// A "code" key means an API error object, which is rethrown as EplApiException.
			if (jsonObject.has("code")) {
				Error error = (Error) JSONSerializable.deserialize(jsonObject,
						Error.class);
				if (error != null)
					throw new EplApiException(error);
				else
					throw new UnknownError("Invalid format");
			} else if (jsonObject.has("status")) {
				String status = jsonObject.getString("status");
				// A non-ok status counts as failure only when it carries a message, which then
				// becomes EplException code 2000.
				if (!"ok".equals(status)) {
					if (jsonObject.has("message")) {
						String message = jsonObject
								.getString("message");
						throw new EplException(2000, message);
					}
				}
			}

		} catch (Exception e) {
			// The stack trace is printed and the exception returned, so the caller sees failures
			// through the result rather than a throw.
			e.printStackTrace();
			return e;
		}

		return null;
	}

}
