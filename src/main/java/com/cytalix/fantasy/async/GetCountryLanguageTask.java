/*
 * Fetches a suggested language from default/country-language. It stores that language in the
 * "curr_language" shared preference only if the preference is still empty, so a language already
 * chosen is kept. The reply is checked for an error object first, and any failure is returned from
 * doInBackground rather than thrown. The outcome is kept in shared preferences rather than in task
 * fields.
 */
package com.cytalix.fantasy.async;

import android.content.Context;
import android.text.TextUtils;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.Error;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;
import com.cytalix.fantasy.settings.VersionSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetCountryLanguageTask extends TaskBase<Void, Exception>{
	
	private VersionSettings mSettings;
	private static String message;
	
	public VersionSettings getVersionSettings(){
		return mSettings;
	}
	
	public static String getMessage(){
		return message;
	}
	
	private Context mContext;
	
	public GetCountryLanguageTask(Context context){
		super(context.getResources());
		mContext = context;		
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
			String url = "default/country-language";
			
			String result = null;
			
			// The two-argument sendApiRequest is used, so neither a POST body nor an access token
			// is sent.
			result =  Requests.sendApiRequest(url, params);
			
			JSONObject obj = new JSONObject(result);
			
			if(obj.has("code")){
				Object res = JSONSerializable.deserialize(obj, Error.class);
				if(res != null)
					throw new EplApiException((Error)res);
				else
					throw new UnknownError("Invalid format");				
			}

			// Only set the server-suggested language when the user has not chosen one yet
			if(obj.has("language")){
				if(TextUtils.isEmpty(PublicSettings.getSharedPreferenseString("curr_language", mContext))){
					// A failure while saving is only logged, so the task still returns null in
					// that case.
					try{
						PublicSettings.setSharedPreferenseString("curr_language", obj.getString("language"), mContext);
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}	
			}
		}
		catch (Exception e) {
			ex = e;
			e.printStackTrace();
		}

		return ex;
	}

	/**
	 * Deletes depth-first, removing children before their directory, because File.delete removes a
	 * directory only when it is empty.
	 */
	void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();
	}

}
