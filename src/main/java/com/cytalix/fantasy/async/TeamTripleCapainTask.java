/*
 * Fetches the team's triple captain data using the stored access token as the only header and no
 * form content. The reply is deserialized into a TripleCaptain, which getTripleCaptain exposes.
 * doInBackground returns null when the body parsed without an error code and returns the caught
 * Exception otherwise, so the getter stays null after a failure or before the task has run.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.team.TripleCaptain;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TeamTripleCapainTask extends TaskBase<Void, Exception> {

	private Context mContext;
	
	private TripleCaptain mTripleCaptain;
	
	public TripleCaptain getTripleCaptain() {
		return mTripleCaptain;
	}

	
	public TeamTripleCapainTask(Context context){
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
       		String access_token = PublicSettings.getSecurePreferenseString("access_token", mContext);
       		headerItems.add(new NameValuePair("access-token", access_token));
       		
       		// Content is passed as null here, not as an empty list like the approve tasks use.
       		String response = Requests.sendApiRequest("team/triple-captain", headerItems, null);

        	JSONObject jsonObj = new JSONObject(response);
            	
        	// A "code" key means an error reply: it is thrown as EplApiException if it maps to
        	// Error and as UnknownError otherwise, and the catch then returns it.
        	if(jsonObj.has("code")){
				//error occured
				com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(jsonObj, com.cytalix.fantasy.components.api.Error.class);
				if(error != null){
					throw new EplApiException(error);
				}
				throw new UnknownError("Invalid format");
			}
        	
        	mTripleCaptain = JSONSerializable.deserialize(jsonObj, TripleCaptain.class);
        
        	return null;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return e;
    	}
	}
}
