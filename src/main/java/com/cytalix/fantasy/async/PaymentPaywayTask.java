/*
 * Asks the "payment/payway" endpoint to set up a payment for an integer amount and keeps the
 * checkout values it returns. doInBackground sends the stored access token as a header and the
 * amount as a parameter, then parses the JSON reply. A reply carrying "code" becomes an API
 * exception. A reply whose "status" is "ok" fills the url, transaction id, amount, hash and items
 * fields that the getters expose. The task returns null when it finishes without an exception and
 * returns the caught exception otherwise, so callers should read the getters only after a null
 * result.
 */
package com.cytalix.fantasy.async;

import android.content.Context;
import android.util.Log;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PaymentPaywayTask extends TaskBase<Void, Exception> {
	
	/**
	 * Sent as the "amount" parameter through Integer.toString, so an amount of 500 goes out as the
	 * text "500".
	 */
	private final int mAmount;
	/**
	 * The five output fields stay null until a reply with status "ok" is parsed.
	 */
	private String mOutItems;
	private String mOutHash;
	private String mOutAmount;
	private String mOutTransactionId;
	private String mOutUrl;
	private Context mContext;
	
	public String getOutItems() {
		return mOutItems;
	}
	public String getOutHash() {
		return mOutHash;
	}
	public String getOutAmount() {
		return mOutAmount;
	}
	public String getOutTransactionId() {
		return mOutTransactionId;
	}
	public String getOutUrl() {
		return mOutUrl;
	}
	
	public PaymentPaywayTask(Context context, int amount) {
		super(context.getResources());
		
		mContext = context;
		mAmount = amount;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		if (isCancelled()) {
			return new Exception(mResources.getString(R.string.task_cancelled));
		}
	
		try {
			publishProgress(mResources.getString(R.string.task_working));
			ArrayList<NameValuePair> requestHeaders = new ArrayList<NameValuePair>();
			List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
			// The token comes from the secure store under "access_token", the key that the
			// registration tasks write after a successful sign-up.
			String token = PublicSettings.getSecurePreferenseString("access_token", mContext);
			requestHeaders.add(new NameValuePair("access-token", token));
			
			requestParams.add(new NameValuePair("amount", Integer.toString(mAmount)));
			Log.d("PAYWAY", mAmount+"");
			String response = Requests.sendApiRequest("payment/payway", requestHeaders, requestParams);
			JSONObject json = new JSONObject(response);
			
			// A reply is treated as an error object when it has "code". This check runs before
			// "status", so an error reply is thrown before any output field is assigned.
			if (json.has("code")) {
				com.cytalix.fantasy.components.api.Error error = (com.cytalix.fantasy.components.api.Error)JSONSerializable.deserialize(json, com.cytalix.fantasy.components.api.Error.class);
				if (error != null) {
					throw new EplApiException(error);
				} else {
					throw new UnknownError("Invalid format");
				}
			}
			
			if (json.has("status")) {
				if (!"ok".equals(json.getString("status"))) {
					if (json.has("message")) {
						String errorMessage = json.getString("message");
						throw new EplException(2000, errorMessage);
					}
				} else {
					// The checkout values sit inside a nested "params" object. getString throws a
					// JSONException if a key is missing, and fields assigned before that key keep
					// their new values.
					json = json.getJSONObject("params");
					mOutUrl = json.getString("url");
					mOutTransactionId = json.getString("tran_id");
					mOutAmount = json.getString("amount");
					mOutHash = json.getString("hash");
					mOutItems = json.getString("items");
				}
			}
		} catch (Exception e) {
			// Exceptions raised anywhere in the block are returned as the task result instead of
			// being rethrown.
			e.printStackTrace();
			return e;
		}

		return null;
	}
}
