/*
 * Fetches the club list from "widgets/list-teams" as FilterItem entries, sending the stored
 * language. It keeps the list for getTeams and also hands it to the shared CytaLixClient instance
 * through setClubs. doInBackground returns null on success or the caught Exception on failure. If
 * the body is not a parsable array, it is read as an object and checked first for an API error
 * under "code", then for a "status" other than "ok" with a "message".
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.players.FilterItem;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetsListTeamsTask extends TaskBase<Void, Exception> {
	
	private Context mContext;
	private List<FilterItem> mTeams; 
	
	public List<FilterItem> getTeams() {
		return mTeams;
	}
	
	public WidgetsListTeamsTask(Context context) {
		super(context.getResources());
		mContext = context;
	}
	
	@Override
	protected Exception doInBackground(Void... voids) {
	
		if (isCancelled())
			return (new Exception(mResources.getString(R.string.task_cancelled)));
		
		try {
			
			publishProgress(mResources.getString(R.string.task_working));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair("language", PublicSettings.getSharedPreferenseString("curr_language", "en", mContext)));
			
			// A failed request is retried once
			String jsonString = null;
			try {
				// The trailing null selects the three-argument sendApiRequest, which the players
				// and standings tasks do not use.
				jsonString = Requests.sendApiRequest("widgets/list-teams", params, null);			
			} catch (Exception ex) {
				jsonString = Requests.sendApiRequest("widgets/list-teams", params, null);			
			}
			
			try {
				JSONArray jsonArray = new JSONArray(jsonString);
				mTeams = (List<FilterItem>) JSONSerializable.deserializeArray(jsonArray,
						JsonSerializableField.Type.JSON_OBJECT, FilterItem.class);
				// This runs only after the array parsed. If setClubs throws, mTeams is already
				// set, yet the fallback below still runs on the same text.
				CytaLixClient.getInstance(mContext).setClubs(mTeams);
			} catch (Exception ex) {
				// Not an array: the response may be an error object
				JSONObject json = new JSONObject(jsonString);
				if (json.has("code")) {
					com.cytalix.fantasy.components.api.Error err = JSONSerializable.deserialize(json,
							com.cytalix.fantasy.components.api.Error.class);
					if (err != null) {
						throw new EplApiException(err);
					} else {
						throw new UnknownError("Invalid format");
					}
				} else if (json.has("status")) {
					// A status other than "ok" fails only when a message is present; for example,
					// {"status":"error","message":"x"} throws EplException(2000, "x"). Without a
					// message, or with status "ok", the method returns null.
					if (!("ok".equals(json.getString("status")))) {
						if (json.has("message")) {
							throw new EplException(2000, json.getString("message"));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();	
			return e;
		}
			
		return null;	
	}

	
}
