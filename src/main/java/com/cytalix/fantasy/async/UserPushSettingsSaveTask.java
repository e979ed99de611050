/*
 * Sends the user's disabled push-notification types to the "user/push-settings-save" endpoint and
 * reports the outcome as the task's result. doInBackground reads the stored access token, builds
 * one form pair per disabled type, sends the request, then inspects the JSON reply. A "code" key
 * becomes an EplApiException and a "status" other than "ok" becomes an EplException. A null return
 * means success; a caught exception is printed and returned instead of thrown.
 */
package com.cytalix.fantasy.async;

import android.content.Context;
import android.util.Log;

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

public class UserPushSettingsSaveTask extends TaskBase<Void, Exception> {

	private Context mContext;
	/**
	 * Types to mark as disabled; may be null, in which case no types are sent and the request
	 * carries only the access token.
	 */
	private List<String> mDisabledSettings;
	private String mNewPassword;
    private String mRepeatPassword;
	
	public UserPushSettingsSaveTask(Context context, List<String> disabledSettings)
	{
		super(context.getResources());
		mContext = context;
		mDisabledSettings = disabledSettings;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		
		// A task cancelled before it starts returns an exception carrying the cancelled string
		// rather than contacting the server.
		if (isCancelled()) {
            return new Exception(mResources.getString(R.string.task_cancelled));
        }

        try {
            publishProgress(mResources.getString(R.string.task_working));
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            List<NameValuePair> nameValuePairsPost = new ArrayList<NameValuePair>();
            
            // Token read from secure preferences under "access_token"; it travels in the first
            // pair list, apart from the form fields.
            String accessToken = PublicSettings.getSecurePreferenseString("access_token", mContext);
            nameValuePairs.add(new NameValuePair("access-token", accessToken));
            
            if (mDisabledSettings != null)
            {
            	for (String item : mDisabledSettings)
                {
            		Log.d("types[]", item);
            		// Each type becomes its own indexed key with the value "1"; for example the
            		// list [goal, news] yields types[goal]=1 and types[news]=1. A duplicate item
            		// adds the same key twice.
            		nameValuePairsPost.add(new NameValuePair("types[" + item + "]", "1"));
                }
            }
            
            String response = Requests.sendApiRequest("user/push-settings-save", nameValuePairs, nameValuePairsPost);        
            JSONObject jobject = new JSONObject(response);

            // An error reply is recognised by the presence of "code", which is checked before
            // "status".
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
            else if (jobject.has("status"))
            {
            	// A non-"ok" status is a failure, with or without a "message". A reply carrying
            	// neither "code" nor "status" ends as success.
            	if (!"ok".equals(jobject.getString("status")))
            	{
            		if (jobject.has("message"))
            		{
            			String message = jobject.getString("message");
            			throw new EplException(2000, message);
            		}
            		throw new EplException(2000, jobject.getString("status"));
            	}
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            return ex;
        }

        return null;
	}
}
