/*
 * Fetches the signed-in user's TeamPoints from the "points" endpoint, optionally for one gameweek.
 * The access token and the optional gameweek go as headers with an empty parameter list. If the
 * first request throws, the same request is sent once more. The reply then goes through the same
 * checks as the other tasks: "code" means an API error, a "status" other than "ok" means a
 * failure, and a reply with no "status" is deserialized into the TeamPoints that getTeamPoints
 * returns. The task returns null on success and the caught exception on failure.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.points.TeamPoints;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PointsTask extends TaskBase<Void, Exception> {
	
	private Context mContext;
	private TeamPoints mTeamPoints;
	/**
	 * Null asks for no specific gameweek, and the header is then skipped.
	 */
	private Integer mGameweek;

	public TeamPoints getTeamPoints() {
		return mTeamPoints;
	}
	
	public Integer getGameweek() {
		return mGameweek;
	}
	
	public PointsTask(Context context, Integer gameweek) {
		super(context.getResources());
		mContext = context;
		mGameweek = gameweek;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		if (isCancelled()) {
			return new Exception(mResources.getString(R.string.task_cancelled));
		}

		try {
			publishProgress(mResources.getString(R.string.task_working));
			List<NameValuePair> requestHeaders = new ArrayList<NameValuePair>();
			ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
			String token = PublicSettings.getSecurePreferenseString("access_token", mContext);
			requestHeaders.add(new NameValuePair("access-token", token));
			if (mGameweek != null) {
				requestHeaders.add(new NameValuePair("gameweek", Integer.toString(mGameweek)));
			}

			String response;
			// The first failure is swallowed and exactly one more identical request is made. If
			// that second request also throws, its exception reaches the outer catch and is
			// returned, and the first exception is lost.
			try {
				response = Requests.sendApiRequest(
						"points", requestHeaders,
						requestParams);
			} catch (Exception e) {
				// retry again once
				response = Requests.sendApiRequest(
						"points", requestHeaders,
						requestParams);
			}
			JSONObject responseJson = new JSONObject(response);
			if (responseJson.has("code")) {
				com.cytalix.fantasy.components.api.Error error = JSONSerializable
						.deserialize(responseJson,
								com.cytalix.fantasy.components.api.Error.class);
				if (error != null) {
					throw new EplApiException(error);
				} else {
					throw new UnknownError("Invalid format");
				}
			}

			// An "ok" status throws nothing but also leaves mTeamPoints unset, because only the
			// else branch deserializes.
			if (responseJson.has("status")) {
				if (!"ok".equals(responseJson.getString("status"))) {
					if (responseJson.has("message")) {
						String errorMessage = responseJson
								.getString("message");
						throw new EplException(2000, errorMessage);
					} else {
						// With no "message" key, the status value becomes the error text.
						throw new EplException(2000, responseJson.getString("status"));
					}
				}
			} else {
				mTeamPoints = JSONSerializable.deserialize(
						responseJson, TeamPoints.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}

		return null;
	}

}
