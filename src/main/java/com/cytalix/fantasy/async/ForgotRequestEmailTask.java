/*
 * Asks the server to start a password reset for an email address by posting it to
 * default/forgot-request. On an "ok" status it stores the reply's "left" count, which callers read
 * through getLeft once the task has finished; getEmail returns the address as given. The returned
 * exception carries any failure, with null meaning success.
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

public class ForgotRequestEmailTask extends TaskBase<Void, Exception>{

	private String mEmail;
	
	/**
	 * Stays 0 unless a reply with status "ok" arrives; it is then filled from the reply's integer
	 * "left" field.
	 */
	private int mLeft;	
	
	public int getLeft(){
		return mLeft;
	}
	
	public String getEmail(){
		return mEmail;
	}
	
	private Context mContext;
	
	public ForgotRequestEmailTask(Context context, String email){
		super(context.getResources());
		mContext = context;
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
			
			// This check runs after publishProgress, so the progress message appears even when an
			// empty address stops the task before any request.
			if(TextUtils.isEmpty(mEmail)){
				throw new Exception(mContext.getString(R.string.login_error_enter_email));	
			} else {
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
			
			// A reply without "status" leaves mLeft at 0 and still counts as success.
			if(obj.has("status")){				
				if(!"ok".equals(obj.getString("status"))){
					if(obj.has("message")){
						String message = obj.getString("message");
						throw new EplException(2000, message);
					} else {
						throw new EplException(2000, obj.getString("status"));
					}
				} else {
					// getInt throws if "left" is missing or not numeric, which turns an otherwise
					// ok reply into a returned JSONException.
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
