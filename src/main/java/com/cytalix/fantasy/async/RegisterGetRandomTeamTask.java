/*
 * Requests a Team from "register/random-team" and stores it for getTeam. Each player id passed to
 * the constructor is sent as a separate "picked[]" parameter, and no headers or access token are
 * sent. A reply with "code" becomes an EplApiException. Any other reply is deserialized into Team.
 * The task returns null on success and returns the caught exception otherwise.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.widgets.Team;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RegisterGetRandomTeamTask extends TaskBase<Void, Exception> {

	private Context mContext;
	private int[] mPicked;
	private Team mTeam;
	private static String message;

	public Team getTeam() {
		return mTeam;
	}
	
	public static String getMessage() {
		return message;
	}

	/**
	 * Because the ids are varargs, a call with no ids gives an empty array, and the request then
	 * carries no "picked[]" parameters.
	 */
	public RegisterGetRandomTeamTask(Context context, int... picked) {
		super(context.getResources());
		mContext = context;
		mPicked = picked;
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
			for (int playerId : mPicked)
				requestParams.add(new NameValuePair("picked[]", Integer.toString(playerId)));
					
			String response = Requests.sendApiRequest(
					"register/random-team", requestHeaders,
					requestParams);
			JSONObject json = new JSONObject(response);
			// The error check comes first, so mTeam is assigned only from a reply without "code".
			if (json.has("code")) {
				com.cytalix.fantasy.components.api.Error error = JSONSerializable
						.deserialize(json,
								com.cytalix.fantasy.components.api.Error.class);
				if (error != null) {
					throw new EplApiException(error);
				} else {
					throw new UnknownError("Invalid format");
				}
			}
			// There is no "status" check here: the whole reply object is mapped onto Team.
			mTeam = JSONSerializable.deserialize(json, Team.class);
		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}

		return null;
	}

}
