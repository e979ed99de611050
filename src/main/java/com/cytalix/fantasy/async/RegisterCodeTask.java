/*
 * Submits a code and a phone number to "register/code", with the device registration id as the
 * "udid" header. The JSON reply is mapped onto a Status that getValidationStatus exposes. When
 * that status is "ok", the reply's "access-token" value is stored securely under "access_token",
 * the key the other tasks read when they authenticate. Otherwise the task throws, and then
 * returns, an exception built from the first server error or from a generic resource string.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.SplashScreen;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RegisterCodeTask extends TaskBase<Void, Exception> {
	
	private com.cytalix.fantasy.components.api.Status mStatus;
	private Context mContext;
	private String mCode;
	private String mPhone;
	private static String message;

	public com.cytalix.fantasy.components.api.Status getValidationStatus() {
		return mStatus;
	}
	
	public static String getMessage() {
		return message;
	}
	
	public String getCode() {
		return mCode;
	}
	
	public RegisterCodeTask(Context context, String code, String phone) {
		super(context.getResources());
		mContext = context;
		mCode = code;
		mPhone = phone;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		if (isCancelled()) {
			return new Exception(mResources.getString(R.string.task_cancelled));
		}
		
		try {
			publishProgress(mResources.getString(R.string.task_working));
			List<NameValuePair> requestHeaders = new ArrayList<NameValuePair>();
			List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
			requestParams.add(new NameValuePair("code", mCode));
			requestParams.add(new NameValuePair("phone", mPhone));
			
			requestHeaders.add(new NameValuePair("udid", SplashScreen.getRegistrationId()));
			String response = Requests.sendApiRequest("register/code", requestHeaders, requestParams);
			JSONObject json = new JSONObject(response);
		
			// mStatus is assigned before the outcome check, so getValidationStatus still reflects
			// the server reply when the task fails.
			mStatus = JSONSerializable.deserialize(json, com.cytalix.fantasy.components.api.Status.class);
			if ("ok".equals(mStatus.getStatus())) {
				// getString throws if "access-token" is absent from an "ok" reply, and that
				// exception becomes the returned result.
				String token = json.getString("access-token");
				PublicSettings.setSecurePreferenseString("access_token", token, mContext);
			} else {
				if (mStatus.getErrors() != null) {
					// Only the first key in the map's iteration order is used. For example, errors
					// {"phone":"Invalid"} produce the message "Invalid". An empty map produces an
					// exception with an empty message.
					String[] errorKeys = mStatus.getErrors().keySet().toArray(new String[0]);
					String errorStr = "";
					if (errorKeys.length > 0)
						errorStr += mStatus.getErrors().get(errorKeys[0]);
					throw new Exception(errorStr);
				} else {
					// This branch runs when the reply has a non-"ok" status but no errors map.
					throw new Exception(mContext.getString(R.string.unknown_error));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}

		return null;
	}
	
}
