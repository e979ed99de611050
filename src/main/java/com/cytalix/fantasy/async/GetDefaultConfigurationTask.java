/*
 * Downloads the app configuration from default/config and deserializes the whole reply into a
 * Configuration. Callers read it through getConfiguration once the task has returned null. Any
 * failure leaves mConfig null and comes back as the returned exception.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.api.Error;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;
import com.cytalix.fantasy.settings.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetDefaultConfigurationTask extends TaskBase<Void, Exception>{
	
	/**
	 * Null until a successful run; it is built from the full reply object, not from a nested
	 * field.
	 */
	private Configuration mConfig;
	private static String message;
	
	public Configuration getConfiguration(){
		return mConfig;
	}
	
	public static String getMessage(){
		return message;
	}
	
	private Context mContext;
	
	public GetDefaultConfigurationTask(Context context){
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
			String url = "default/config";
			
			String result = null;
			
			// The two-argument call sends no parameters and no POST body.
			result =  Requests.sendApiRequest(url, params);
			
			JSONObject obj = new JSONObject(result);
			
			if(obj.has("code")){
				Object res = JSONSerializable.deserialize(obj, Error.class);
				if(res != null)
					throw new EplApiException((Error)res);
				else
					throw new UnknownError("Invalid format");				
			}
			
			// Reached only when the reply has no "code" key. There is no status check, so any
			// other JSON object goes to the deserializer.
			mConfig = JSONSerializable.deserialize(obj, Configuration.class);
			
		}
		catch (Exception e) {
			ex = e;
			e.printStackTrace();
		}

		return ex;
	}

}
