/*
 * Checks a proposed team name, first locally and then with the "register/validate-name" endpoint,
 * and keeps the server's Status for getValidationStatus. Local rules reject an empty name, one
 * under 3 characters and one over 25 before any request is sent. If the server's status is not
 * "ok", the message of the first entry in its errors map becomes the thrown exception's text.
 * Failures are printed and returned as the result; null means the name passed both checks.
 */
package com.cytalix.fantasy.async;

import android.content.Context;
import android.text.TextUtils;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.Status;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ValidateNameTask extends TaskBase<Void, Exception> {

	private Context mContext;
	private String mName;
	/**
	 * Set from each server reply, including failing ones, so callers can inspect the errors after
	 * a failure; stays null when a local check fails.
	 */
	private com.cytalix.fantasy.components.api.Status mStatus;
	private static String message;
	
	public com.cytalix.fantasy.components.api.Status getValidationStatus()
	{
		return mStatus;
	}
	
	public static String getMessage()
	{
		return message;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public ValidateNameTask(Context context, String name)
	{
		super(context.getResources());
		mContext = context;
		mName = name;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		
		if (isCancelled()) {
            return new Exception(mResources.getString(R.string.task_cancelled));
        }

        try {
        	// Simple validation before send the request
            if (TextUtils.isEmpty(mName)) throw new Exception(mContext.getResources().getString(R.string.confirm_team_error_name_empty));
            if (mName.length() < 3) throw new Exception(mContext.getResources().getString(R.string.confirm_team_error_name_short));
            if (mName.length() > 25) throw new Exception(mContext.getResources().getString(R.string.confirm_team_error_name_long));
            
            publishProgress(mResources.getString(R.string.task_working));
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            List<NameValuePair> nameValuePairsPost = new ArrayList<NameValuePair>();
            
            // Only the name is posted; unlike the user tasks, no access token is sent.
            nameValuePairsPost.add(new NameValuePair("name", mName));
                        
            String response = Requests.sendApiRequest("register/validate-name", nameValuePairs, nameValuePairsPost);        
            JSONObject jobject = new JSONObject(response);
            
            mStatus = JSONSerializable.deserialize(jobject, com.cytalix.fantasy.components.api.Status.class);            
            if (!"ok".equals(mStatus.getStatus()))
            {
            	// All errors saved in member
            	if (mStatus.getErrors() != null)
            	{
            		// Get first message
	            	String msg = "";
	                // The first key follows the map's key-set iteration order, so which error is
	                // reported depends on that order.
	                String[] fields = mStatus.getErrors().keySet().toArray(new String[0]);
	            
	            	// An empty errors map leaves msg as "", so the exception carries an empty
	            	// message.
	            	if(fields.length > 0)
	                {
	                	msg += mStatus.getErrors().get(fields[0]);
	                }
	            
	                throw new Exception(msg);            	
            	}
                // Reached only when the status is not ok and the reply carries no errors map.
                throw new Exception("Unknown error"); 
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            return ex;
        }

        return null;
	}
}
