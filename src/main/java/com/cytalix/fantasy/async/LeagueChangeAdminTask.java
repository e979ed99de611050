/*
 * Asks the server to set a new admin for a league. It sends the stored access token and the league
 * id as query values, and the new admin's id in the POST body, to league/change-admin. The reply
 * is checked for an error object by its "code" key and then for a status other than "ok".
 * doInBackground returns null on success and the caught exception otherwise, which the caller must
 * inspect.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.Error;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LeagueChangeAdminTask extends TaskBase<Void, Exception> {

	private int mLeagueId;
	private Context mContext;
	private int mAdminId;

	/**
	 * Ids are kept as ints and turned into decimal strings only when the request is built, e.g.
	 * league 12 gives id=12.
	 */
	public LeagueChangeAdminTask(Context context, int league_id, int admin_id) {
		super(context.getResources());
		mContext = context;
		mLeagueId = league_id;
		mAdminId = admin_id;
	}

	@Override
	protected Exception doInBackground(Void... v) {
		if (isCancelled()) {
			return new Exception(mResources.getString(R.string.task_cancelled));
		}
		Exception ex = null;

		try {

			publishProgress(mResources.getString(R.string.task_working));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// The token is read on each run, so a token stored after construction is still used.
			String token = PublicSettings.getSecurePreferenseString(
					"access_token", mContext);

			params.add(new NameValuePair("access-token", token));
			params.add(new NameValuePair("id", Integer.toString(mLeagueId)));

			postParams.add(new NameValuePair("admin_id", Integer
					.toString(mAdminId)));

			String url = "league/change-admin";
			String result = Requests.sendApiRequest(url, params, postParams);

			JSONObject obj = new JSONObject(result);

			// Any reply carrying "code" is treated as an error. A malformed one raises
			// UnknownError, a java.lang.Error that the catch below does not intercept.
			if (obj.has("code")) {
				Object res = JSONSerializable.deserialize(obj, Error.class);
				if (res != null)
					throw new EplApiException((Error) res);
				else
					throw new UnknownError("Invalid format");
			}

			// A missing status is treated as success.
			if (obj.has("status")) {
				// When both are present, the server's message is preferred over the raw status
				// text.
				if (!"ok".equals(obj.getString("status"))) {
					if (obj.has("message")) {
						String message = obj.getString("message");
						throw new EplException(2000, message);
					}
					throw new EplException(2000, obj.getString("status"));
				}
			}
		} catch (Exception e) {
			// Exceptions from the request, the JSON parsing or the status check all end here and
			// are returned, not thrown.
			ex = e;
			e.printStackTrace();
		}

		return ex;
	}

}
