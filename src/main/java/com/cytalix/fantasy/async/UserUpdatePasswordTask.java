/*
 * Changes the user's password by posting the current password, the new one and its repetition to
 * "user/update-password". A "code" key in the reply becomes an EplApiException. A non-"ok"
 * "status" becomes an EplException with code 2000, carrying the reply's message or else the status
 * text. Exceptions are printed and returned as the task's result, so null means the server
 * accepted the change.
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

public class UserUpdatePasswordTask extends TaskBase<Void, Exception> {

	private Context mContext;
	private String mCurrentPassword;
    private String mNewPassword;
    private String mRepeatPassword;
	
	/**
	 * Values are passed on as given; the task does no local check that the new and repeated
	 * passwords match.
	 */
	public UserUpdatePasswordTask(Context context, String currentPassword, String newPassword, String repeatPassword)
	{
		super(context.getResources());
		mContext = context;
		mCurrentPassword = currentPassword;
		mNewPassword = newPassword;
		mRepeatPassword = repeatPassword;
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
            // These three go in the form list under the keys password, newpassword and
            // password_repeat, while the token stays in the first list.
            nameValuePairsPost.add(new NameValuePair("password", mCurrentPassword));
            nameValuePairsPost.add(new NameValuePair("newpassword", mNewPassword));
            nameValuePairsPost.add(new NameValuePair("password_repeat", mRepeatPassword));
                        
            String response = Requests.sendApiRequest("user/update-password", nameValuePairs, nameValuePairsPost);        
            JSONObject jobject = new JSONObject(response);

            // An error object is recognised by "code" before "status" is considered.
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
            // The exception, including a JSON parse failure on a non-JSON reply, is logged and
            // returned instead of rethrown.
            ex.printStackTrace();

            return ex;
        }

        return null;
	}
}
