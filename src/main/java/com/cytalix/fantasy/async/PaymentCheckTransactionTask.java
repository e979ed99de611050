/*
 * Asks the server whether the payment transaction with the given id has finished, running the
 * request on TaskBase's background path. The caller runs the task and, once it completes, reads
 * isFinished; doInBackground returns null on success or the exception that stopped it.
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

public class PaymentCheckTransactionTask extends TaskBase<Void, Exception> {

	private String mTrxId;
	private Context mContext;
	/**
	 * Stays false until a reply with status "ok" supplies the "finished" flag, so any error leaves
	 * it false.
	 */
	private boolean mFinished;
	
	public boolean isFinished() {
		return mFinished;
	}

	public PaymentCheckTransactionTask(Context c, String trxId) {
		super(c.getResources());
		mContext = c;
		mTrxId = trxId;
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
			// The transaction id travels as a header; the post body stays empty.
			headers.add(new NameValuePair("id", mTrxId));

			String response = Requests.sendApiRequest(
					"payment/check-transaction", headers, postData);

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
				// A non-ok status without a "message" key throws nothing, so the task returns null
				// and mFinished stays false.
				if (!"ok".equals(status)) {
					if (jsonObject.has("message")) {
						String message = jsonObject
								.getString("message");
						throw new EplException(2000, message);
					}
				} else {
					// getBoolean throws JSONException when "finished" is missing, and the catch
					// below returns that as the task's result.
					mFinished = jsonObject.getBoolean("finished");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}

		return null;
	}
}
