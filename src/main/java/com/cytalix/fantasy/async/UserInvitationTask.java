/*
 * Fetches the user's invitation, sending the access token and the current language preference as
 * headers, and keeps the parsed Invitation for getInvitation. The reply is read one of three ways:
 * as an error body, as a status body that only signals success or failure, or as an invitation
 * object. doInBackground returns null on success and the caught Exception otherwise.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.leagues.Invitation;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserInvitationTask extends TaskBase<Void, Exception> {

	private Context mContext;
	
	private Invitation mInvitation;
	
	public Invitation getInvitation() {
		return mInvitation;
	}

	public UserInvitationTask(Context context){
		super(context.getResources());
		mContext = context;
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
       		// The language is read from shared preferences, not the secure store, under
       		// "curr_language", and is "en" when nothing is saved.
       		String lang = PublicSettings.getSharedPreferenseString("curr_language", "en", mContext);
       		headerItems.add(new NameValuePair("language", lang));
       		
       		String response = Requests.sendApiRequest("user/invitation", headerItems, contentItems);

        	JSONObject jsonObj = new JSONObject(response);
            	
        	// A body is treated as an error only when it has "code" but no "url". A body with both
        	// falls through to the status check and then to deserialization.
        	if(jsonObj.has("code") && !jsonObj.has("url")){
				//error occured
				com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(jsonObj, com.cytalix.fantasy.components.api.Error.class);
				if(error != null){
					throw new EplApiException(error);
				}
				throw new UnknownError("Invalid format");
			}
        	
        	// When a status key is present, "ok" returns null without setting mInvitation, so
        	// getInvitation stays null. Any other status becomes EplException 2000 with the
        	// message or, failing that, the status.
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
        	else{
        		
        		// Reached only when the body has no status key.
        		mInvitation = JSONSerializable.deserialize(jsonObj, Invitation.class);
        	}
        
        	return null;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return e;
    	}
	}
}
