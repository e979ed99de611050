/*
 * Fetches one player's info from the "widgets/player-info" endpoint and keeps the parsed
 * PlayerInfo for getPlayerInfo. doInBackground returns null on success, after which the getter
 * holds the result. On failure it returns the caught Exception and the field stays unset. The
 * request carries the player id and the language stored under "curr_language", with "en" as the
 * default.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.widgets.PlayerInfo;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WidgetsGetPlayerInfoTask extends TaskBase<Void, Exception> {
	
	private static String message;
	
	private Context mContext;
	private PlayerInfo mPlayerInfo; 
	private int mId;
	
	public PlayerInfo getPlayerInfo() {
		return mPlayerInfo;
	}
	
	public static String getMessage() {
		return message;
	}
	
	public WidgetsGetPlayerInfoTask(Context context, int id) {
		super(context.getResources());
		mContext = context;
		mId = id;
	}
	
	@Override
	protected Exception doInBackground(Void... voids) {
	
		// Cancellation is checked only once, before any work, so a cancel that arrives during the
		// request does not stop it.
		if (isCancelled())
			return (new Exception(mResources.getString(R.string.task_cancelled)));
		
		try {
			
			publishProgress(mResources.getString(R.string.task_working));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair("id", Integer.toString(mId)));
			params.add(new NameValuePair("language", PublicSettings.getSharedPreferenseString("curr_language", "en", mContext)));
			
			// A failed request is retried once
			String jsonString = null;
			try {
				jsonString = Requests.sendApiRequest("widgets/player-info", params);			
			} catch (Exception ex) {
				// This second call sits outside the inner try, so if it also fails, its exception
				// goes to the outer catch and is returned.
				jsonString = Requests.sendApiRequest("widgets/player-info", params);			
			}	
				
			JSONObject json = new JSONObject(jsonString);
			// A response holding "code" is read as an error object instead of player data, and
			// becomes an EplApiException when it deserializes.
			if (json.has("code")) {
				com.cytalix.fantasy.components.api.Error err = JSONSerializable.deserialize(json,
						com.cytalix.fantasy.components.api.Error.class);
				if (err != null) {
					throw new EplApiException(err);
				} else {
					throw new UnknownError("Invalid format");
				}
			}

			mPlayerInfo = JSONSerializable.deserialize(json, PlayerInfo.class);						
		} catch (Exception e) {
			e.printStackTrace();	
			return e;
		}
			
		return null;	
	}
}
