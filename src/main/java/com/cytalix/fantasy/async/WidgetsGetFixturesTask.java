/*
 * Loads the fixture list from "widgets/fixtures", optionally for one game week and in the user's
 * chosen language, and keeps the parsed Fixtures for getFixtures. The request is retried once when
 * the first call throws. An error reply with "code" becomes an EplApiException; otherwise the
 * whole object is deserialized. Exceptions are printed and returned as the task's result, so null
 * means mFixtures was set.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.widgets.Fixtures;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WidgetsGetFixturesTask extends TaskBase<Void, Exception> {

	private Context mContext;
	/**
	 * Null means no game week parameter is sent.
	 */
	private Integer mGameWeek;
	private Fixtures mFixtures;
	private static String message;
	
	public Fixtures getFixtures()
	{
		return mFixtures;
	}
	
	public static String getMessage()
	{
		return message;
	}
	
	public WidgetsGetFixturesTask(Context context, Integer gameweek)
	{
		super(context.getResources());
		mContext = context;
		mGameWeek = gameweek;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		
		if (isCancelled()) {
            return new Exception(mResources.getString(R.string.task_cancelled));
        }

        try {
            publishProgress(mResources.getString(R.string.task_working));
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            
            if (mGameWeek != null)
            {
            	// For example, game week 12 adds gameweek=12.
            	nameValuePairs.add(new NameValuePair("gameweek", mGameWeek.toString()));
            }
            // Add EPL language for fantasy
            nameValuePairs.add(new NameValuePair("language", PublicSettings.getSharedPreferenseString("curr_language", "en", mContext)));
            String response;
            
            try
            {
            	response = Requests.sendApiRequest("widgets/fixtures", nameValuePairs);
            } catch(Exception ex)
            {
            	// The retry sends the same parameters; a second exception goes to the outer catch.
            	response = Requests.sendApiRequest("widgets/fixtures", nameValuePairs);
            }          
            JSONObject jobject = new JSONObject(response);
            
            if (jobject.has("code"))
            {
            	// Error occur
            	com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(jobject, com.cytalix.fantasy.components.api.Error.class);
            	if (error != null)
            	{
            		throw new EplApiException(error);
            	}
            	else
            	{
            		throw new UnknownError("Invalid format");
            	}
            }
            else
            {
            	mFixtures = JSONSerializable.deserialize(jobject, Fixtures.class);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            return ex;
        }

        return null;
	}
}
