/*
 * Downloads the list of countries from "widgets/country-list", deserializes it into a CountryList
 * for getCountryList and writes the raw reply to the country_list.json file. The request is
 * retried once after a thrown exception. An error reply carrying "code" becomes an EplApiException
 * instead of a list. The cache is written only after deserialization succeeds, so an error reply
 * is never saved. Failures are printed and returned as the result; null means success.
 */
package com.cytalix.fantasy.async;

import android.content.Context;
import android.text.TextUtils;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.widgets.CountryList;
import com.cytalix.fantasy.io.IOUtilities;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WidgetsGetCountryListTask extends TaskBase<Void, Exception> {

	private Context mContext;
	private CountryList mCountryList;
	private static String message;
	/**
	 * File name shared by the read and the save below.
	 */
	public static String FILE_NAME = "country_list.json";
	
	public CountryList getCountryList()
	{
		return mCountryList;
	}
	
	public static String getMessage()
	{
		return message;
	}
	
	public WidgetsGetCountryListTask(Context context)
	{
		super(context.getResources());
		mContext = context;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		
		if (isCancelled()) {
            return new Exception(mResources.getString(R.string.task_cancelled));
        }

        try {
            publishProgress(mResources.getString(R.string.task_working));
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Controls whether the reply is written to the cache file after parsing.
            boolean saveToCache = true;
                        
            // The cached text is read but not used; the list is always fetched from the server
            IOUtilities.getJSONTextFromFile(mContext, FILE_NAME);
            String response = "";
            if (TextUtils.isEmpty(""))
            {
            	try
            	{
            		// Two-argument form of sendApiRequest, with no separate form list; the pair
            		// list here is empty.
            		response = Requests.sendApiRequest("widgets/country-list", nameValuePairs);
            	} catch (Exception ex)
            	{
            		// If this retry also throws, the exception reaches the outer catch.
            		response = Requests.sendApiRequest("widgets/country-list", nameValuePairs);
            	}
            }
            else
            {
            	saveToCache = false;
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
            	mCountryList = JSONSerializable.deserialize(jobject, CountryList.class);
            	
            	// Save to cache
            	if (saveToCache)
            	{
            		// The unparsed response text is saved, not a re-serialized CountryList.
            		IOUtilities.saveJSONTextToFile(mContext, response, FILE_NAME);
            	}
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            return ex;
        }

        return null;
	}
}
