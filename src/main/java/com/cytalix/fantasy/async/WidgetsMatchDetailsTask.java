/*
 * Fetches the details of one match from "widgets/match-details" by id and language, and keeps the
 * parsed MatchDetails for getMatchDetails. doInBackground returns null on success. Otherwise it
 * returns the caught Exception and leaves the field unset. The request goes through the
 * three-argument sendApiRequest with null as the last argument.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.widgets.MatchDetails;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WidgetsMatchDetailsTask extends TaskBase<Void, Exception> {
	
	private static String message;
	
	private Context mContext;
	private MatchDetails mMatchDetails; 
	private int mId;
	
	public MatchDetails getMatchDetails() {
		return mMatchDetails;
	}
	
	public static String getMessage() {
		return message;
	}
	
	public WidgetsMatchDetailsTask(Context context, int id) {
		super(context.getResources());
		mContext = context;
		mId = id;
	}
	
	@Override
	protected Exception doInBackground(Void... voids) {
	
		// Cancellation is checked only here, so a task cancelled mid-request still finishes its
		// request.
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
				jsonString = Requests.sendApiRequest("widgets/match-details", params, null);			
			} catch (Exception ex) {
				// If this second call fails, its exception is caught by the outer handler and
				// returned like any other failure.
				jsonString = Requests.sendApiRequest("widgets/match-details", params, null);			
			}	
				
			JSONObject json = new JSONObject(jsonString);
			// Any object with a "code" key counts as an error reply. If it cannot be read as an
			// Error, an UnknownError("Invalid format") is thrown instead.
			if (json.has("code")) {
				com.cytalix.fantasy.components.api.Error err = JSONSerializable.deserialize(json,
						com.cytalix.fantasy.components.api.Error.class);
				if (err != null) {
					throw new EplApiException(err);
				} else {
					throw new UnknownError("Invalid format");
				}
			}

			mMatchDetails = JSONSerializable.deserialize(json, MatchDetails.class);						
		} catch (Exception e) {
			// The stack trace is printed and the exception is handed back as the task result
			// rather than rethrown.
			e.printStackTrace();	
			return e;
		}
			
		return null;	
	}
}
