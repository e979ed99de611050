/*
 * Starts a password reset by phone or email. It posts the country number, phone and email to
 * default/forgot-request. On an "ok" status it replaces the stored phone with the one the server
 * returns and records the "left" count. Callers read getPhone, getEmail and getLeft after
 * completion; getPhone gives the caller's input until a successful reply overwrites it.
 */
package com.cytalix.fantasy.async;

import android.content.Context;
import android.text.TextUtils;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.api.Error;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ForgotRequestTask extends TaskBase<Void, Exception>{
	/**
	 * Holds the iso constructor argument, sent as its decimal string, e.g. 44 becomes "44".
	 */
	private int mCountry;
	private String mPhone;
	private String mEmail;

	private int mLeft;

	public int getLeft(){
		return mLeft;
	}

	public String getPhone(){
		return mPhone;
	}

	public String getEmail(){
		return mEmail;
	}
	private Context mContext;

	public ForgotRequestTask(Context context, int iso, String phone, String email){
		super(context.getResources());
		mContext = context;
		mCountry = iso;
		mPhone = phone;
		mEmail = email;
	}

	@Override
	protected Exception doInBackground(Void... v) {
		if (isCancelled()) {
			return new Exception(mResources.getString(R.string.task_cancelled));
		}
		Exception ex = null;

		try {

			publishProgress(mResources.getString(R.string.task_working));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();			 

			// Only both empty is rejected; when just one is given, the other field is still added
			// with its empty or null value.
			if(TextUtils.isEmpty(mPhone) && TextUtils.isEmpty(mEmail)){
				throw new Exception(mContext.getString(R.string.e_phone));	
			} else {
				// All three values are always posted together, so the server receives the country
				// even for an email-only request.
				postParams.add(new NameValuePair("country", Integer.toString(mCountry)));
				postParams.add(new NameValuePair("phone", mPhone));
				postParams.add(new NameValuePair("email", mEmail));
			}			

			String url = "default/forgot-request";			
			String result =  Requests.sendApiRequest(url, params, postParams);

			JSONObject obj = new JSONObject(result);

			if(obj.has("code")){
				Object res = JSONSerializable.deserialize(obj, Error.class);
				if(res != null)
					throw new EplApiException((Error)res);
				else
					throw new UnknownError("Invalid format");				
			}

			if(obj.has("status")){				
				if(!"ok".equals(obj.getString("status"))){
					if(obj.has("message")){
						String message = obj.getString("message");
						throw new EplException(2000, message);
					}
					throw new EplException(2000, obj.getString("status"));
				} else {
					// getString throws if the ok reply lacks "phone", and that happens before
					// mLeft is set, so such a reply leaves mLeft at 0 and the error is returned.
					mPhone = obj.getString("phone");
					mLeft = obj.getInt("left");	
				}
			} 

		}
		catch (Exception e) {
			ex = e;
			e.printStackTrace();
		}

		return ex;
	}

}
