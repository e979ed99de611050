/*
 * Loads one page of the user's payment history from "payment/history" in the saved language and
 * keeps it as a PaymentHistory for getPaymentHistory. The page number and the language travel as
 * headers beside the access token. A reply with neither "code" nor "status" is the history itself;
 * either key means failure, and that exception is returned from doInBackground.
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
import com.cytalix.fantasy.components.api.balance.PaymentHistory;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PaymentHistoryTask extends TaskBase<Void, Exception> {
	
	private PaymentHistory mPaymentHistory;
	
	public PaymentHistory getPaymentHistory() {
		return mPaymentHistory;
	}
	
	/**
	 * A null page sends no page header at all.
	 */
	private Integer mPage;
	
	private Context mContext;


	public PaymentHistoryTask(Context c, Integer page) {
		super(c.getResources());
		mContext = c;
		mPage = page;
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
			
			// For example, page 2 is sent as the header page with value "2".
			if (mPage != null) {
				headers.add(new NameValuePair("page",
						Integer.toString(mPage)));
			}
			
			// Falls back to "en" when no language has been saved.
			String language = PublicSettings.getSharedPreferenseString(
					"curr_language",
					"en", mContext);
			headers.add(new NameValuePair("language",
					language));

			String response = Requests.sendApiRequest(
					"payment/history", headers, postData);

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
					// A non-ok status without a message fails, using the status text as the
					// message, instead of passing silently.
					throw new EplException(2000, status);
				}
			} else {
				// This is the only assignment, so the field stays null after any failure.
				mPaymentHistory = (PaymentHistory) JSONSerializable.deserialize(jsonObject, PaymentHistory.class);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}

		return null;
	}

}
