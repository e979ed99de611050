/*
 * Registers a new team through a social sign-in by posting the name, country, social source,
 * social id, social access token and chosen player ids to "register/create-team-social". When
 * install-referrer data is stored, it adds "media_source" and "campaign" parameters. The reply
 * becomes a Status. On "ok", the reply's "token" is saved as the app's access_token. Otherwise the
 * first server error is thrown and returned as the task result.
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

public class RegisterCreateTeamSocialTask extends TaskBase<Void, Exception> {
	private Context mContext;
	private String mName;
	private String mCountry;
	/**
	 * The registration id, its source and the social access token are fixed at construction and
	 * sent as "reg_id", "reg_source" and "accessToken".
	 */
	private final String mRegId;
	private final String mRegSource;
	private final String mAccessToken;
	private com.cytalix.fantasy.components.api.Status mStatus;
	/**
	 * Each element becomes its own "players[]" parameter in array order. For example, {3, 7} adds
	 * two entries, "3" and "7".
	 */
	private int[] mPlayers;
	private static String message;
	private int mLeft;

	public int getLeft() {
		return mLeft;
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

	public RegisterCreateTeamSocialTask(Context context, String name,
			String country, String regSource, String regId, String accessToken,
			int[] players) {
		super(context.getResources());
		mContext = context;
		mName = name;
		mCountry = country;
		mRegId = regId;
		mRegSource = regSource;
		mAccessToken = accessToken;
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
			requestParams.add(new NameValuePair("country", mCountry));
			requestParams.add(new NameValuePair("reg_id", mRegId));
			requestParams.add(new NameValuePair("reg_source", mRegSource));
			requestParams.add(new NameValuePair("accessToken", mAccessToken));
			
			// install_referrer holds a query-style string. For example,
			// "utm_source=a&utm_medium=b" sends media_source "a" and campaign "b". A pair with no
			// "=" gets an empty value. A missing key sends a null value.
			String installReferrer = PublicSettings
					.getSharedPreferenseString("install_referrer", mContext.getApplicationContext());
			if (installReferrer != null) {
				// A parsing or decoding failure is swallowed, so the registration continues
				// without the attribution parameters it had not yet added.
				try {
					String[] keys = installReferrer.split("&");
					HashMap<String, String> map = new HashMap<String, String>();

					for (String key : keys) {
						// The pair is split on every "=", but only the first two pieces are read.
						// For example, "a=b=c" stores "b" under "a".
						String[] pair = key.split("=");
						// URLDecoder turns "%20" and "+" into spaces. For example, "my%20app" is
						// stored as "my app".
						String k = URLDecoder.decode(pair[0], "UTF-8");
						String v = URLDecoder.decode(pair.length > 1 ? pair[1] : "", "UTF-8");
						// If a key repeats, the later value overwrites the earlier one in the map.
						map.put(k, v);
					}

					requestParams.add(new NameValuePair("media_source", map
							.get("utm_source")));
					requestParams.add(new NameValuePair("campaign", map
							.get("utm_medium")));
				} catch (Exception e) {
				}
			}
			
			for (int i = 0; i < mPlayers.length; i++) {
				requestParams.add(new NameValuePair("players[]",
						Integer.toString(mPlayers[i])));
			}
			String response = Requests.sendApiRequest(
					"register/create-team-social", requestHeaders,
					requestParams);
			JSONObject json = new JSONObject(response);

			mStatus = JSONSerializable.deserialize(json,
					com.cytalix.fantasy.components.api.Status.class);
			// mStatus stays set after a failure, so the caller can inspect the server's validation
			// errors.
			if ("ok".equals(mStatus.getStatus())) {
				// This endpoint returns the new credential under "token", not "access-token" as
				// the other registration replies do.
				String token = json.getString("token");
				PublicSettings.setSecurePreferenseString("access_token",
						token, mContext);
			} else {
				if (mStatus.getErrors() != null) {
					// Only the first error message is used. An empty errors map gives an exception
					// with an empty message.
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
		
		// This line is reached only when no exception occurred, because every failure returns from
		// the catch above. A failed sign-up therefore keeps the referrer for a later attempt.
		// Errors while clearing it are ignored, so success is still reported.
		try {
			PublicSettings.setSharedPreferenseString("install_referrer", null, mContext.getApplicationContext());
		} catch (Exception e) {}

		return null;
	}

}
