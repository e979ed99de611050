/*
 * Completes a password reset in the background. It first checks that a new password was entered
 * and typed the same way twice. It then posts the phone, email, both passwords and the received
 * code to default/forgot-code. The JSON reply is checked first for an error object (any "code"
 * key) and then for a status other than "ok". doInBackground returns null on success and otherwise
 * the exception it caught, so the caller reads the outcome from that result.
 */
package com.cytalix.fantasy.async;

import android.content.Context;
import android.text.TextUtils;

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

public class ForgotCodeTask extends TaskBase<Void, Exception>{
	
	private String mPhone;
	private String mPassword;
	private String mPasswordRepeat;
	private String mCode;
	private String mEmail;
	private Context mContext;
	
	/**
	 * Resources from the context go to the base class for the cancel and progress strings; the raw
	 * values are kept unchecked until doInBackground runs.
	 */
	public ForgotCodeTask(Context context, String phone, String email, String password, String password_repeat, String code){
		super(context.getResources());
		mContext = context;
		mPhone = phone;
		mPassword = password;
		mPasswordRepeat = password_repeat;
		mCode = code;		
		mEmail = email;
	}
	
	@Override
	protected Exception doInBackground(Void... v) {
		if (isCancelled()) {
			return new Exception(mResources.getString(R.string.task_cancelled));
		}
		Exception ex = null;
		
		try {
			
			// Validation runs before publishProgress, so an empty or mismatched password fails
			// with no progress message and no network call. The comparison is case-sensitive, and
			// an empty repeat with a non-empty password counts as a mismatch.
			if(TextUtils.isEmpty(mPassword)){
				throw new Exception(mContext.getString(R.string.e_new_pass));	
			} else {
				if (!mPassword.equals(mPasswordRepeat)) {
					throw new Exception(mContext.getString(R.string.e_pass_match));
				}
			}
						
			publishProgress(mResources.getString(R.string.task_working));
			// params stays empty, so no query values, not even an access token, go with this
			// request; every field travels in the POST body.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();			 
			PublicSettings.getSecurePreferenseString("access_token", mContext);
			
			postParams.add(new NameValuePair("phone", mPhone));
			postParams.add(new NameValuePair("email", mEmail));
			postParams.add(new NameValuePair("password", mPassword));
			postParams.add(new NameValuePair("password_repeat", mPasswordRepeat));
			postParams.add(new NameValuePair("code", mCode));
			
			String url = "default/forgot-code";
			String result =  Requests.sendApiRequest(url, params, postParams);
			
			JSONObject obj = new JSONObject(result);
			
			// The presence of a "code" key alone marks an error reply. If it cannot be
			// deserialized into Error, UnknownError is thrown; that is a java.lang.Error, so it
			// passes the catch below instead of being returned.
			if(obj.has("code")){
				Object res = JSONSerializable.deserialize(obj, Error.class);
				if(res != null)
					throw new EplApiException((Error)res);
				else
					throw new UnknownError("Invalid format");				
			}
			
			// A missing status counts as success.
			if(obj.has("status") && !"ok".equals(obj.getString("status"))){				
				if(obj.has("message")){
					String message = obj.getString("message");
					// The server message is preferred and the status text is the fallback, e.g.
					// {"status":"fail"} with no message yields an EplException with code 2000 and
					// message "fail".
					throw new EplException(2000, message);
				}	
				throw new EplException(2000, obj.getString("status"));
			}
		}
		catch (Exception e) {
			// Request failures, a non-JSON reply and the status checks all end up here as the
			// returned value instead of propagating.
			ex = e;
			e.printStackTrace();
		}

		return ex;
	}

}
