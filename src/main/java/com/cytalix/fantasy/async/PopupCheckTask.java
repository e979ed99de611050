/*
 * Fetches a Popup description from "popup/check" and keeps it for getPopup. Only the access-token
 * header is sent, with no request parameters. A reply containing "code" becomes an
 * EplApiException. Any other reply is deserialized whole into Popup, with no "status" check. The
 * task returns null on success and returns the caught exception on failure.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.widgets.Popup;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PopupCheckTask extends TaskBase<Void, Exception> {
	
	private Context mContext;
	private Popup mPopup;
	private static String message;

	public Popup getPopup() {
		return mPopup;
	}
	
	public static String getMessage() {
		return message;
	}
	
	public PopupCheckTask(Context context) {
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
			List<NameValuePair> requestHeaders = new ArrayList<NameValuePair>();
			String token = PublicSettings.getSecurePreferenseString("access_token", mContext);
			requestHeaders.add(new NameValuePair("access-token", token));
			
			// This call uses the two-argument form because the endpoint takes headers only.
			String response = Requests.sendApiRequest("popup/check", requestHeaders);
			JSONObject json = new JSONObject(response);
			
			if (json.has("code")) {
				com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(json, com.cytalix.fantasy.components.api.Error.class);
				if (error != null) {
					throw new EplApiException(error);
				} else {
					throw new UnknownError("Invalid format");
				}
			}
		
			// There is no "status" handling here: any reply without "code" goes straight to Popup
			// deserialization.
			mPopup = JSONSerializable.deserialize(json, Popup.class);
		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}

		return null;
	}
	
	/**
	 * Children are deleted before their parent because File.delete removes a directory only when
	 * it is empty. The recursion goes depth-first through nested folders. The boolean results of
	 * delete are not checked.
	 */
	void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	        	DeleteRecursive(child);
	    fileOrDirectory.delete();
	}
}
