/*
 * Submits a phone verification code together with the stored access token and reports only success
 * or failure. doInBackground returns null when the reply has neither an error "code" key nor a
 * non-ok status. Otherwise it returns the exception built from the body, or any exception raised
 * on the way.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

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

public class UserCheckPhoneCodeTask extends TaskBase<Void, Exception> {

	private Context mContext;
	
	private String mCode;
	
	public UserCheckPhoneCodeTask(Context context, String code){
		super(context.getResources());
		mContext = context;
		mCode = code;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		if(isCancelled()){
    		return new Exception(mResources.getString(R.string.task_cancelled));
    	}
		
    	try{
    		publishProgress(mResources.getString(R.string.task_working));
    		
    		List<NameValuePair> headerItems = new ArrayList<NameValuePair>();
       		List<NameValuePair> contentItems = new ArrayList<NameValuePair>();
       		
       		String access_token = PublicSettings.getSecurePreferenseString("access_token", mContext);
       		
       		headerItems.add(new NameValuePair("access-token", access_token));
       		// The code the user entered goes out as the single form pair "code". A "code" key in
       		// the reply is read differently, as an error marker.
       		contentItems.add(new NameValuePair("code", mCode));
       		
       		String response = Requests.sendApiRequest("user/check-phone-code", headerItems, contentItems);

        	JSONObject jsonObj = new JSONObject(response);
            	
        	// An error body is thrown as EplApiException when it maps to Error and as UnknownError
        	// otherwise.
        	if(jsonObj.has("code")){
				//error occured
				com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(jsonObj, com.cytalix.fantasy.components.api.Error.class);
				if(error != null){
					throw new EplApiException(error);
				}
				throw new UnknownError("Invalid format");
			}
        	
        	// A missing status counts as success. Any status other than "ok" becomes EplException
        	// with 2000, carrying the server message if present and the status text itself if not,
        	// so {"status":"fail"} gives EplException(2000, "fail").
        	if(jsonObj.has("status")){
        		String status = jsonObj.getString("status");
        		
        		if(!"ok".equals(status)){
        			if(jsonObj.has("message")){
        				String message = jsonObj.getString("message");
        				throw new EplException(2000, message);
        			}
        			throw new EplException(2000, status);
        		}
        	}
        
        	return null;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return e;
    	}
	}
}
