/*
 * Fetches the user's push-notification settings from "user/push-settings" and keeps them as a list
 * of PushSettingsItem, which callers read through getSettings after the task runs. The reply is
 * first parsed as a JSON array. If that fails, the same text is reparsed as an object and checked
 * for an API error "code" or a non-"ok" "status". A null return means no failure was found; an
 * exception is printed and returned rather than thrown.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.user.PushSettingsItem;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPushSettingsTask extends TaskBase<Void, Exception> {

	private Context mContext;
	/**
	 * Filled only when the reply parses as an array; stays null when the reply is an object, even
	 * an "ok" one.
	 */
	private List<PushSettingsItem> mSettings;
	private int mLeagueId;
    
    public List<PushSettingsItem> getSettings()
    {
    	return mSettings;
    }
    
    public UserPushSettingsTask(Context context)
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
            List<NameValuePair> nameValuePairsPost = new ArrayList<NameValuePair>();
            
            String accessToken = PublicSettings.getSecurePreferenseString("access_token", mContext);
            nameValuePairs.add(new NameValuePair("access-token", accessToken));
            // The league id is sent as its decimal string alongside the token.
            nameValuePairs.add(new NameValuePair("id", Integer.toString(mLeagueId)));
            
            String response = Requests.sendApiRequest("user/push-settings", nameValuePairs, nameValuePairsPost);     
            try
            {
            	// Successfully obtain information
            	JSONArray array = new JSONArray(response);
                // Each array element is deserialized as a PushSettingsItem object.
                mSettings = (List<PushSettingsItem>) JSONSerializable.deserializeArray(array, JsonSerializableField.Type.JSON_OBJECT, PushSettingsItem.class);
            } catch(Exception ex)
            {
            	// Fetch error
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
                else if (jobject.has("status"))
                {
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
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            return ex;
        }

        return null;
	}
}
