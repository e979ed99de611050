/*
 * Registers a new team with email and password by posting the name, email, country, password and
 * picked player ids to "register/create-team". Stored install-referrer data adds "media_source"
 * and "campaign" when it parses. The reply is read as a Status. On "ok", its "access-token" value
 * becomes the stored access_token that the other tasks authenticate with. Otherwise the first
 * server error message is thrown and returned. The stored referrer is cleared only after a
 * successful registration.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RegisterCreateTeamTask extends TaskBase<Void, Exception> {
	private Context mContext;
	/**
	 * The name and email can be read back through their getters, for example to show them after
	 * registration.
	 */
	private String mName;
	private String mEmail;
	private String mCountry;
	private String mPassword;
	private com.cytalix.fantasy.components.api.Status mStatus;
	private int[] mPlayers;
	private static String message;

	public String getEmail() {
		return mEmail;
	}
	
	public String getName() {
		return mName;
	}

	public com.cytalix.fantasy.components.api.Status getValidationStatus() {
		return mStatus;
	}
	
	public static String getMessage() {
		return message;
	}

	public RegisterCreateTeamTask(Context context, String name, String email,
			String country, String password, int[] players) {
		super(context.getResources());
		mContext = context;
		mName = name;
		mEmail = email;
		mCountry = country;
		mPassword = password;
		mPlayers = players;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		if (isCancelled()) {
			return new Exception(mResources.getString(R.string.task_cancelled));
		}

		try {
			publishProgress(mResources.getString(R.string.task_working));
			ArrayList<NameValuePair> requestHeaders = new ArrayList<NameValuePair>();
			List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
			requestParams.add(new NameValuePair("name", mName));
			requestParams.add(new NameValuePair("email", mEmail));
			requestParams.add(new NameValuePair("country", mCountry));
			requestParams.add(new NameValuePair("password", mPassword));
			
			// Parses the stored referrer the same way as the social sign-up.
			// "utm_source=a&utm_medium=b" yields media_source "a" and campaign "b". A pair
			// without "=" gets an empty value.
			String installReferrer = PublicSettings
					.getSharedPreferenseString("install_referrer", mContext.getApplicationContext());
			if (installReferrer != null) {
				// Any exception while splitting or decoding is dropped, so the registration
				// request is still sent without attribution.
				try {
					String[] keys = installReferrer.split("&");
					HashMap<String, String> map = new HashMap<String, String>();

					for (String key : keys) {
						// Only the first two pieces of each split are used. A value containing
						// "=", such as "x=1=2", keeps just "1".
						String[] pair = key.split("=");
						// Percent-escapes and "+" are decoded as UTF-8, so "spring%2Bsale" becomes
						// "spring+sale".
						String k = URLDecoder.decode(pair[0], "UTF-8");
						String v = URLDecoder.decode(pair.length > 1 ? pair[1] : "", "UTF-8");
						// A repeated key keeps its last value.
						map.put(k, v);
					}

					// A missing "utm_source" or "utm_medium" gives a null value for that
					// parameter.
					requestParams.add(new NameValuePair("media_source", map
							.get("utm_source")));
					requestParams.add(new NameValuePair("campaign", map
							.get("utm_medium")));
				} catch (Exception e) {
				}
			}
			
			// The player ids are sent as repeated "players[]" entries in array order, one per
			// element.
			for (int i = 0; i < mPlayers.length; i++) {
				requestParams.add(new NameValuePair("players[]",
						Integer.toString(mPlayers[i])));
			}
			String response = Requests.sendApiRequest(
					"register/create-team", requestHeaders,
					requestParams);
			JSONObject json = new JSONObject(response);

			// The Status is kept even when registration fails, so getValidationStatus can expose
			// the server errors.
			mStatus = JSONSerializable.deserialize(json,
					com.cytalix.fantasy.components.api.Status.class);
			if ("ok".equals(mStatus.getStatus())) {
				// getString throws if an "ok" reply lacks "access-token", and that exception is
				// returned as the failure.
				String token = json.getString("access-token");
				PublicSettings.setSecurePreferenseString("access_token",
						token, mContext);
			} else {
				if (mStatus.getErrors() != null) {
					// The message comes from the first key in the map's iteration order. An empty
					// map yields an empty message.
					String[] errorKeys = mStatus.getErrors().keySet()
							.toArray(new String[0]);
					String errorStr = "";
					if (errorKeys.length > 0)
						errorStr += mStatus.getErrors().get(
								errorKeys[0]);
					throw new Exception(errorStr);
				} else {
					throw new Exception(
							mContext.getString(R.string.unknown_error));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}
		
		// This line runs only after success, because the catch above returns on any failure. A
		// failure to clear the referrer is ignored.
		try {
			PublicSettings.setSharedPreferenseString("install_referrer", null, mContext.getApplicationContext());
		} catch (Exception e) {}

		return null;
	}

}
