/*
 * Loads the league standings from "widgets/standings" as a JSON array of Standing objects, sending
 * only the stored language ("en" by default). doInBackground returns null on success, with
 * getStandings holding the list, or else the caught Exception. Parsing first assumes an array.
 * Only if that fails is the text read as an object and checked for an API error.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.Standing;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetsGetStandingsTask extends TaskBase<Void, Exception> {
	
	private Context mContext;
	private List<Standing> mStandings; 
	
	public List<Standing> getStandings() {
		return mStandings;
	}
	
	public WidgetsGetStandingsTask(Context context) {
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
				jsonString = Requests.sendApiRequest("widgets/standings", params);			
			} catch (Exception ex) {
				// A second failure escapes this block and is returned by the outer catch.
				jsonString = Requests.sendApiRequest("widgets/standings", params);			
			}
			
			try {
				// A response that is not a JSON array makes this throw, which sends control to the
				// object fallback below.
				JSONArray jsonArray = new JSONArray(jsonString);
				mStandings = (List<Standing>) JSONSerializable.deserializeArray(jsonArray,
						JsonSerializableField.Type.JSON_OBJECT, Standing.class);
			} catch (Exception ex) {
				// Not an array: the response may be an error object
				JSONObject json = new JSONObject(jsonString);
				// Only "code" is checked. A valid object without it ends the method with null
				// returned and mStandings still null, so a null result does not guarantee a list.
				// If the text is not an object either, the JSONException reaches the outer catch.
				if (json.has("code")) {
					com.cytalix.fantasy.components.api.Error err = JSONSerializable.deserialize(json,
							com.cytalix.fantasy.components.api.Error.class);
					if (err != null) {
						throw new EplApiException(err);
					} else {
						throw new UnknownError("Invalid format");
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
