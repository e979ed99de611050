/*
 * Loads the translation table for a language. It prefers the file translations.json in app storage
 * and downloads from language/translations only when that file is empty or its stored lang_version
 * no longer matches the language number in the client's version settings. The parsed object is set
 * on the shared CytaLixClient. A download is also written back to the file together with the new
 * lang_version, so the next run can reuse it. If the client has no version settings yet, a
 * non-empty cached file is used as it is.
 */
package com.cytalix.fantasy.async;

import android.content.Context;
import android.text.TextUtils;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.Error;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.IOUtilities;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LanguageTranslationsTask extends TaskBase<Void, Exception>{
	

	/**
	 * Name of the cache file in app storage; it is public static and not final, so any code can
	 * reassign it.
	 */
	public static String FILE_NAME = "translations.json";
	private JSONObject mTranslations;
	private static String message;
	/**
	 * Shared client instance fetched once in the constructor; it supplies the version settings and
	 * receives the parsed translations.
	 */
	CytaLixClient mClient;
	
	public JSONObject getTranslations(){
		return mTranslations;
	}
	
	public static String getMessage(){
		return message;
	}
	
	private Context mContext;
	private String mLanguage;
	
	public LanguageTranslationsTask(Context context, String language){
		super(context.getResources());
		mContext = context;	
		mLanguage = language;
		
		mClient = CytaLixClient.getInstance(context);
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
			String url = "language/translations";
			
			String result = IOUtilities.getJSONTextFromFile(mContext, FILE_NAME);
			int lang_version = PublicSettings.getSharedPreferenseInt("lang_version", -1, mContext);
			
			boolean reload = false;
			
			// With a null language no request is made, so the cached file text is parsed as it is,
			// and an empty file makes the parse fail and the exception be returned.
			if(mLanguage !=null){
				
				// Drop the cached translations when the server's language version differs
				if(mClient.getVersionSettings() != null && lang_version != mClient.getVersionSettings().getLanguage()){
					// Clearing the text forces the download below, e.g. stored 2 and server 3
					// downloads, while stored 3 and server 3 reuses the file.
					result = "";
				}
				
				if(TextUtils.isEmpty(result)){
					reload= true;
					params.add(new NameValuePair("language", mLanguage));
					result =  Requests.sendApiRequest(url, params);
				} 
			}
			
			
			
			JSONObject tmp = new JSONObject(result);
			
			// Checked before anything is stored, so an error reply is never set on the client or
			// written to the file.
			if(tmp.has("code")){
				Object res = JSONSerializable.deserialize(tmp, Error.class);
				if(res != null)
					throw new EplApiException((Error)res);
				else
					throw new UnknownError("Invalid format");				
			}
			
			mTranslations = tmp;
			mClient.setTranslations(mTranslations);
			
			// Only downloaded text is saved, so a run that read from the file does not rewrite it.
			if(reload){
				
				IOUtilities.saveJSONTextToFile(mContext, result, FILE_NAME);
				
				// Without version settings the file is still saved, but the previous lang_version
				// stays in place.
				if(mClient.getVersionSettings()!= null)
					PublicSettings.setSharedPreferenseInt("lang_version", mClient.getVersionSettings().getLanguage(), mContext);	
			}
		}
		catch (Exception e) {
			ex = e;
			e.printStackTrace();
		}

		return ex;
	}

}
