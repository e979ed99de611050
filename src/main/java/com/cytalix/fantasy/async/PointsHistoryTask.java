/*
 * Fetches the points of one team, given by id and optionally limited to a gameweek, from
 * "points/history". The team id, the gameweek and the access token all travel as request headers,
 * and the parameter list is sent empty. A reply with "code" becomes an API exception, and a reply
 * whose "status" is not "ok" becomes an EplException. Only a reply with no "status" key is
 * deserialized into the TeamPoints that getTeamPoints returns. The task returns null when no
 * exception occurs and returns the caught exception otherwise.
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

public class PointsHistoryTask extends TaskBase<Void, Exception> {
	
	private int mTeamId;
	private Context mContext;
	private TeamPoints mTeamPoints;
	/**
	 * Null means no particular gameweek, and the "gameweek" header is then left out.
	 */
	private Integer mGameweek;

	public TeamPoints getTeamPoints() {
		return mTeamPoints;
	}
	
	public Integer getGameweek() {
		return mGameweek;
	}
	
	public PointsHistoryTask(Context context, int teamId, Integer gameweek) {
		super(context.getResources());
		mContext = context;
		mTeamId = teamId;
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
			// The team id is sent as a header, not in requestParams.
			requestHeaders.add(new NameValuePair("id", Integer
					.toString(mTeamId)));
			if (mGameweek != null) {
				requestHeaders.add(new NameValuePair("gameweek", Integer.toString(mGameweek)));
			}

			String response = Requests.sendApiRequest(
					"points/history", requestHeaders,
					requestParams);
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

			if (responseJson.has("status")) {
				// A "status" of "ok" throws nothing here and also leaves mTeamPoints unassigned.
				if (!"ok".equals(responseJson.getString("status"))) {
					if (responseJson.has("message")) {
						String errorMessage = responseJson
								.getString("message");
						throw new EplException(2000, errorMessage);
					}
					// Without a "message" key, the status text itself becomes the exception
					// message. For example, {"status":"fail"} yields the message "fail".
					throw new EplException(2000, responseJson.getString("status"));
				}
			} else {
				// The whole top-level object is mapped onto TeamPoints, so the points data is read
				// from the root of the reply and not from a wrapper key.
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
