/*
 * Asks the server, via "user/request-phone-code", to send a code to a phone number, and records
 * what the server reports back. The country and phone go as form fields next to the access token.
 * On an "ok" status the reply's "phone" replaces the stored number and "left" is kept for getLeft.
 * Errors in the reply become EplApiException or EplException, which, like request failures, are
 * printed and returned as the task result; null means success.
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

public class UserRequestPhoneCodeTask extends TaskBase<Void, Exception> {

	private Context mContext;
	private int mCountry;
	private String mPhone;
	/**
	 * Stays 0 unless an "ok" reply supplies "left".
	 */
	private int mLeft;
	
	public int getLeft()
	{
		return mLeft;
	}
	
	/**
	 * Returns the caller's number until an "ok" reply overwrites it with the server's value.
	 */
	public String getPhone()
	{
		return mPhone;
	}
	
	public UserRequestPhoneCodeTask(Context context, int country, String phone)
	{
		super(context.getResources());
		mContext = context;
		mCountry = country;
		mPhone = phone;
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
            // Country is sent as a decimal string, e.g. 44 becomes "44".
            nameValuePairsPost.add(new NameValuePair("country", Integer.toString(mCountry)));
            nameValuePairsPost.add(new NameValuePair("phone", mPhone));
                        
            String response = Requests.sendApiRequest("user/request-phone-code", nameValuePairs, nameValuePairsPost);        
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
            	else
            	{
            		// getString and getInt throw JSONException when a key is missing, and that
            		// exception is returned as the failure even though the status was ok. Phone is
            		// assigned before left, so a missing "left" leaves the server's phone already
            		// stored.
            		mPhone = jobject.getString("phone");
            		mLeft = jobject.getInt("left");
            	}
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            return ex;
        }

        // A reply with neither "code" nor "status" also reaches here, leaving phone and left
        // unchanged.
        return null;
	}
}
