/*
 * Loads the signed-in user's profile and saves a login identifier in shared preferences. A reply
 * with an error code fails the task. A reply with a status is accepted only when the status is
 * "ok", and then the task returns early with no profile. Any other object is deserialized into a
 * Profile, after which the login email, or the phone when no email is set, is written under
 * "phone_num".
 */
package com.cytalix.fantasy.async;

import android.content.Context;
import android.text.TextUtils;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.user.Profile;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserPofileTask extends TaskBase<Void, Exception> {

	private Context mContext;
	
	private Profile mProfile;
	
	public Profile getProfile() {
		return mProfile;
	}
	
	public UserPofileTask(Context context){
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
       		
       		String response = Requests.sendApiRequest("user/profile", headerItems, contentItems);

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
        	
        	if(jsonObj.has("status")){
        		String status = jsonObj.getString("status");
        		
        		if(!"ok".equals(status)){
        			if(jsonObj.has("message")){
        				String message = jsonObj.getString("message");
        				throw new EplException(2000, message);
        			}
        			throw new EplException(2000, status);
        		}
        		// An "ok" status body returns here, before the storing step, and leaves mProfile
        		// null.
        		return null;
        	}
        	else{
        		// Runs only when the reply has neither an error code nor a status key.
        		mProfile = JSONSerializable.deserialize(jsonObj, Profile.class);
        	}
        
        	// failures while storing the login name are ignored
        	try{
	        	// A non-empty email takes priority. Otherwise a phone value starting with "google"
	        	// or "facebook" is stored as is, and any other phone gets a leading "+", so phone
	        	// "123" is saved as "+123".
	        	if(!TextUtils.isEmpty(mProfile.getLoginEmail())){
	        		PublicSettings.setSharedPreferenseString("phone_num", mProfile.getLoginEmail(), mContext);
	        	}
	        	else{
	        		if(mProfile.getPhone().startsWith("google") || mProfile.getPhone().startsWith("facebook")){
	        			PublicSettings.setSharedPreferenseString("phone_num", mProfile.getPhone(), mContext);
	        		}
	        		else{
	        			PublicSettings.setSharedPreferenseString("phone_num", "+"+mProfile.getPhone(), mContext);
	        		}
	        	}
        	} catch(Exception e){}
        	
        	// Reached even when storing the login name failed, so the caller sees success whenever
        	// the profile parsed.
        	return null;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return e;
    	}
	}
}
