/*
 * Fetches the team's unlimited transfers data using the stored access token as a header and no
 * form content. The reply is deserialized into an UnlimitedTransfers object for
 * getUnlimitedTransfers. doInBackground returns null once the body parsed without an error code
 * and returns the caught Exception otherwise, so the getter is null after a failure or before the
 * task has run.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.team.UnlimitedTransfers;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TeamUnlimitedTransfersTask extends TaskBase<Void, Exception> {

	private Context mContext;
	
	private UnlimitedTransfers mUnlimitedTransfers;
	
	public UnlimitedTransfers getUnlimitedTransfers() {
		return mUnlimitedTransfers;
	}
	
	public TeamUnlimitedTransfersTask(Context context){
		super(context.getResources());
		mContext = context;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		// Cancellation is detected only before the request starts, and it is reported by returning
		// an Exception with a localized message, not by throwing.
		if(isCancelled()){
    		return new Exception(mResources.getString(R.string.task_cancelled));
    	}
		
    	try{
    		publishProgress(mResources.getString(R.string.task_working));
    		
    		List<NameValuePair> headerItems = new ArrayList<NameValuePair>();
       		String access_token = PublicSettings.getSecurePreferenseString("access_token", mContext);
       		headerItems.add(new NameValuePair("access-token", access_token));
       		
       		// A null content list is passed, because this read request sends no form pairs.
       		String response = Requests.sendApiRequest("team/unlimited-transfers", headerItems, null);

        	JSONObject jsonObj = new JSONObject(response);
            	
        	// An object with "code" is an error reply: it is thrown as EplApiException if it maps
        	// to Error and as UnknownError otherwise.
        	if(jsonObj.has("code")){
				//error occured
				com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(jsonObj, com.cytalix.fantasy.components.api.Error.class);
				if(error != null){
					throw new EplApiException(error);
				}
				throw new UnknownError("Invalid format");
			}
        	
        	mUnlimitedTransfers = JSONSerializable.deserialize(jsonObj, UnlimitedTransfers.class);
        
        	return null;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return e;
    	}
	}
}
