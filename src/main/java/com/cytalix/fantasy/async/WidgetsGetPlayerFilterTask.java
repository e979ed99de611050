/*
 * Fetches player filter data from "widgets/player-filter", keeps it for getPlayerFilter and hands
 * it to the CytaLixClient instance. The register flag chooses both the request parameter and where
 * the result is stored: setPlayerFilter when true, setPlayerFilterFull when false. In both cases
 * performPlayerFilterLoaded follows. The request is retried once on a thrown exception, and an
 * error reply with "code" becomes an EplApiException. Failures are printed and returned as the
 * result; null means the filter was stored.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.widgets.PlayerFilter;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WidgetsGetPlayerFilterTask extends TaskBase<Void, Exception> {

	private Context mContext;
	private PlayerFilter mFilter;
	private boolean mRegister;
	private static String message;
	
	public PlayerFilter getPlayerFilter()
	{
		return mFilter;
	}
	
	public static String getMessage()
	{
		return message;
	}
	
	public WidgetsGetPlayerFilterTask(Context context, boolean register)
	{
		super(context.getResources());
		mContext = context;
		mRegister = register;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		
		if (isCancelled()) {
            return new Exception(mResources.getString(R.string.task_cancelled));
        }

        try {
            publishProgress(mResources.getString(R.string.task_working));
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            
            if (mRegister)
            {
            	// Only a true flag is sent, as register=true; when false the parameter is left out
            	// entirely.
            	nameValuePairs.add(new NameValuePair("register", Boolean.toString(mRegister)));
            }
            // Add EPL language for fantasy
            nameValuePairs.add(new NameValuePair("language", PublicSettings.getSharedPreferenseString("curr_language", "en", mContext)));
            String response;
            
            try
            {
            	response = Requests.sendApiRequest("widgets/player-filter", nameValuePairs);
            } catch(Exception ex)
            {
            	response = Requests.sendApiRequest("widgets/player-filter", nameValuePairs);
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
            	// The client is fetched before deserialization, so a deserialize failure leaves
            	// its stored filters unchanged.
            	CytaLixClient client = CytaLixClient.getInstance(mContext);
            	mFilter = JSONSerializable.deserialize(jobject, PlayerFilter.class);
            	if (mRegister)
            	{
            		client.setPlayerFilter(mFilter);
            	}
            	else
            	{
            		client.setPlayerFilterFull(mFilter);
            	}
            	// Called only after the filter is stored in the client, in either branch.
            	client.performPlayerFilterLoaded();
            	
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            return ex;
        }

        return null;
	}
}
