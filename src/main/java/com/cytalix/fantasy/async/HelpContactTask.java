/*
 * Sends a support message. The name, subject, body and email are checked in that order, and the
 * first one that is empty or badly formed stops the task with its own localized message. All four
 * values are then posted to help/contact, with the stored access token as a query value. The reply
 * is checked for an error object and then for a status other than "ok"; the returned exception
 * gives the outcome, with null meaning success. validate and its pattern are public static, so
 * other code can apply the same email check.
 */
package com.cytalix.fantasy.async;

import android.content.Context;
import android.text.TextUtils;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.Error;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class HelpContactTask extends TaskBase<Void, Exception>{
	
	private String mName;
	private String mSubject;
	private String mBody;
	private String mEmail;
	private Context mContext;
	
	public HelpContactTask(Context context, String name, String subject, String body, String email){
		super(context.getResources());
		mContext = context;
		mName = name;
		mSubject = subject;
		mBody = body;		
		mEmail = email;
	}
	
	public final static Pattern VALID_EMAIL_ADDRESS_REGEX = 
		    Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

	/**
	 * With the ^ and $ anchors, find has to match the whole string. A null argument makes matcher
	 * throw, which doInBackground avoids by checking emptiness first.
	 */
	public static boolean validate(String emailStr) {
	        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
	        return matcher.find();
	}
	
	@Override
	protected Exception doInBackground(Void... v) {
		if (isCancelled()) {
			return new Exception(mResources.getString(R.string.task_cancelled));
		}
		Exception ex = null;
		
		try {
			
			// Only the first failing check is reported, in the order name, subject, body, email,
			// then email format.
			if (TextUtils.isEmpty(mName)) {
				throw new Exception(mContext.getString(R.string.e_name));
			} else 
			if (TextUtils.isEmpty(mSubject)) {
				throw new Exception(mContext.getString(R.string.e_subj));
			} else 
			if (TextUtils.isEmpty(mBody)) {
				throw new Exception(mContext.getString(R.string.e_message));
			} else 
			if (TextUtils.isEmpty(mEmail)) {
				throw new Exception(mContext.getString(R.string.e_email));
			} else 
			if (!validate(mEmail)) {
				throw new Exception(mContext.getString(R.string.e_email_val));
			}
						
			publishProgress(mResources.getString(R.string.task_working));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// The token goes in the query as access-token, while the form fields go in the POST
			// body.
			String token = PublicSettings.getSecurePreferenseString("access_token", mContext);
			params.add(new NameValuePair("access-token", token));
			
			postParams.add(new NameValuePair("name", mName));
			postParams.add(new NameValuePair("subject", mSubject));
			postParams.add(new NameValuePair("body", mBody));
			postParams.add(new NameValuePair("email", mEmail));
			String url = "help/contact";
			String result =  Requests.sendApiRequest(url, params, postParams);
			
			JSONObject obj = new JSONObject(result);
			
			if(obj.has("code")){
				Object res = JSONSerializable.deserialize(obj, Error.class);
				if(res != null)
					throw new EplApiException((Error)res);
				else
					throw new UnknownError("Invalid format");				
			}
			
			// A reply with no status key is taken as delivered.
			if(obj.has("status")){				
				if(!"ok".equals(obj.getString("status"))){
					if(obj.has("message")){
						String message = obj.getString("message");
						throw new EplException(2000, message);
					}
					throw new EplException(2000, obj.getString("status"));
				}
			}
		}
		catch (Exception e) {
			ex = e;
			e.printStackTrace();
		}

		return ex;
	}
	
}
