/*
 * Asks the server to approve the unlimited transfers chip for the signed-in team and keeps the
 * reply's status and optional message. The request sends the stored access token as a header with
 * an empty form list. doInBackground returns null on success and the caught Exception on any
 * failure, so getStrStatus and getMessage are only filled after a null result.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TeamUnlimitedTransfersApproveTask extends TaskBase<Void, Exception> {

	private Context mContext;
	
	private String mStrStatus;

    public String getStrStatus() {
        return mStrStatus;
    }
	
	private String mMessage;
	
	public String getMessage() {
		return mMessage;
	}

	
	public TeamUnlimitedTransfersApproveTask(Context context){
		super(context.getResources());
		mContext = context;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		// Checked once before the request, so cancelling after this point does not stop the call
		// already under way.
		if(isCancelled()){
    		return new Exception(mResources.getString(R.string.task_cancelled));
    	}
		
    	try{
    		publishProgress(mResources.getString(R.string.task_working));
    		
    		List<NameValuePair> headerItems = new ArrayList<NameValuePair>();
       		List<NameValuePair> contentItems = new ArrayList<NameValuePair>();
       		
       		String access_token = PublicSettings.getSecurePreferenseString("access_token", mContext);
       		
       		headerItems.add(new NameValuePair("access-token", access_token));
       		
       		String response = Requests.sendApiRequest("team/unlimited-transfers-approve", headerItems, contentItems);

        	JSONObject jsonObj = new JSONObject(response);
            	
        	// A "code" key marks an error body. It is thrown as EplApiException when it
        	// deserializes into Error and as UnknownError otherwise.
        	if(jsonObj.has("code")){
				//error occured
				com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(jsonObj, com.cytalix.fantasy.components.api.Error.class);
				if(error != null){
					throw new EplApiException(error);
				}
				throw new UnknownError("Invalid format");
			}

            // A missing "status" key makes getString throw JSONException, which is returned as the
            // failure. The message stays null when the reply has none.
            mStrStatus = jsonObj.getString("status");
        	
        	if(jsonObj.has("message")){
        		mMessage = jsonObj.getString("message");
        	}
        
        	return null;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return e;
    	}
	}
}
