/*
 * Fetches the current app version numbers from "version/app" and keeps the Android value for
 * getVersion. The request is tried once more if the first attempt throws. An error reply with
 * "code" becomes an EplApiException, and any other object must hold an integer "android" key.
 * Failures are printed and returned as the result; null means mVersion was set.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VersionAppTask extends TaskBase<Void, Exception> {

	private Context mContext;
	private static String message;
	/**
	 * Stays 0 until a successful reply is read.
	 */
	int mVersion;
	
	public int getVersion()
	{
		return mVersion;
	}	
	
	public static String getMessage()
	{
		return message;
	}
	
	public VersionAppTask(Context context)
	{
		super(context.getResources());
		mContext = context;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		
		if (isCancelled()) {
            return new Exception(mResources.getString(R.string.task_cancelled));
        }

        try {
            publishProgress(mResources.getString(R.string.task_working));
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        
            String response;
            try
            {
            	// No form list is passed, and no access token is added.
            	response = Requests.sendApiRequest("version/app", nameValuePairs, null);
            } catch (Exception ex)
            {
            	// Single retry: if this second call also throws, its exception goes to the outer
            	// catch and becomes the result.
            	response = Requests.sendApiRequest("version/app", nameValuePairs, null);
            }
            JSONObject jobject = new JSONObject(response);
            
            if (jobject.has("code"))
            {
            	// Error occur
            	com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(jobject, com.cytalix.fantasy.components.api.Error.class);
            	if (error != null)
            	{
            		throw new EplApiException(error);
            	}
            	else
            	{
            		throw new UnknownError("Invalid format");
            	}
            }
            else
            {
            	// getInt throws JSONException when "android" is absent or not convertible to an
            	// int, which ends the task as a failure.
            	mVersion = jobject.getInt("android");
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            return ex;
        }

        return null;
	}
}
