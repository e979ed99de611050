/*
 * Logs the user out on the server by posting the stored access token and checking the reply. It
 * returns null on success and the failure as an Exception. It keeps no result and changes no local
 * preference.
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

public class UserLogoutTask extends TaskBase<Void, Exception> {

	private Context mContext;
	
	public UserLogoutTask(Context context){
		super(context.getResources());
		mContext = context;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		// The cancellation check happens before the request, so a cancelled task never calls
		// "user/logout".
		if(isCancelled()){
    		return new Exception(mResources.getString(R.string.task_cancelled));
    	}
		
    	try{
    		publishProgress(mResources.getString(R.string.task_working));
    		
    		List<NameValuePair> headerItems = new ArrayList<NameValuePair>();
       		List<NameValuePair> contentItems = new ArrayList<NameValuePair>();
       		
       		String access_token = PublicSettings.getSecurePreferenseString("access_token", mContext);
       		headerItems.add(new NameValuePair("access-token", access_token));
       		
       		String response = Requests.sendApiRequest("user/logout", headerItems, contentItems);

        	JSONObject jsonObj = new JSONObject(response);
            	
        	// An error body with "code" is thrown as EplApiException when it maps to Error and as
        	// UnknownError otherwise.
        	if(jsonObj.has("code")){
				//error occured
				com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(jsonObj, com.cytalix.fantasy.components.api.Error.class);
				if(error != null){
					throw new EplApiException(error);
				}
				throw new UnknownError("Invalid format");
			}
        	
        	// Only a non-ok status that carries a message fails the task. A non-ok status without
        	// a message, or no status at all, returns null.
        	if(jsonObj.has("status")){
        		String status = jsonObj.getString("status");
        		
        		if(!"ok".equals(status)){
        			if(jsonObj.has("message")){
        				String message = jsonObj.getString("message");
        				throw new EplException(2000, message);
        			}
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
