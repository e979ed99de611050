/*
 * Fetches version settings from the "version" endpoint and uses their cache number to decide
 * whether to wipe the stored image cache. It then puts the settings on the shared CytaLixClient
 * instance. LanguageTranslationsTask reads them there to decide whether its cached translations
 * are stale, so that check applies only after this task has succeeded.
 */
package com.cytalix.fantasy.async;

import android.content.Context;
import android.util.Log;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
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

public class GetVersionTask extends TaskBase<Void, Exception>{
	
	private VersionSettings mSettings;
	private static String message;
	
	public VersionSettings getVersionSettings(){
		return mSettings;
	}
	
	public static String getMessage(){
		return message;
	}
	
	private Context mContext;
	
	public GetVersionTask(Context context){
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
			String url = "version";
			
			String result = null;
			
			result =  Requests.sendApiRequest(url, params);
			
			JSONObject obj = new JSONObject(result);
			
			if(obj.has("code")){
				Object res = JSONSerializable.deserialize(obj, Error.class);
				if(res != null)
					throw new EplApiException((Error)res);
				else
					throw new UnknownError("Invalid format");				
			}

			mSettings = JSONSerializable.deserialize(obj, VersionSettings.class);
			
			// Clear the image cache when the server reports a newer cache version
			if(PublicSettings.getSharedPreferenseInt("cache_version", -1, mContext) < mSettings.getCache()){		
				// The stored value defaults to -1, e.g. stored 3 and server 4 wipes the cache,
				// while stored 4 and server 4 leaves it alone.
				try{
					File file = new File(mContext.getFilesDir(),"/cache/images");
					// mkdirs makes sure the path exists as a directory before DeleteRecursive
					// removes it, contents and directory alike. cache_version is written only
					// after the deletion, so if anything here throws, the version is not advanced
					// and the wipe is tried again on the next run.
					file.mkdirs();
					
					DeleteRecursive(file);
					
					PublicSettings.setSharedPreferenseInt("cache_version", mSettings.getCache(), mContext);	
					Log.i("DELETE CACHE", "Success");
				}catch(Exception e){
					// Cache failures are only logged; the settings are still handed to the client
					// and the task can succeed.
					e.printStackTrace();
				}				
			}			
			
			// This runs whether or not a wipe was needed, so every successful reply refreshes the
			// shared settings.
			CytaLixClient.getInstance(mContext).setVersionSettings(
					mSettings);
		}
		catch (Exception e) {
			ex = e;
			e.printStackTrace();
		}

		return ex;
	}

	/**
	 * Deletes depth-first, so each directory is deleted after its children are gone.
	 */
	void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();
	}
	
}
