/*
 * Signs a user in with email and password through the default/login API endpoint on a background
 * task. doInBackground posts the credentials, adds the device registration id and the current
 * language to the query, and deserializes the status from the reply. On an "ok" status it requires
 * an access token and a team name, and stores the token in secure preferences under
 * "access_token", where the league tasks read it. Otherwise it records the server's newUser flag.
 * Callers read getValidationStatus and isNewUser, and failures come back as the task's Exception.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.SplashScreen;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.Status;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginEmailTask extends TaskBase<Void, Exception> {
  private static String message;
  private Context mContext;
  private String mUsername;
  private String mPassword;
  /**
   * Stays false unless a non-ok reply carries newUser true; an ok login never changes it.
   */
  private boolean mNewUser = false;
  private com.cytalix.fantasy.components.api.Status mStatus;

  public String getUsername() {
    return mUsername;
  }

  public LoginEmailTask(Context context, String username, String password) {
    super(context.getResources());
    mContext = context;
    mUsername = username;
    mPassword = password;
  }

  public boolean isNewUser() {
    return mNewUser;
  }
  
  public com.cytalix.fantasy.components.api.Status getValidationStatus() {
    return mStatus;
  }
  
  public static String getMessage() {
    return message;
  }
  
  @Override
  protected Exception doInBackground(Void... params) {
    if (isCancelled()) {
      return new Exception(mResources.getString(R.string.task_cancelled));
    }
    
    try {
      publishProgress(new String[]{mResources.getString(R.string.task_working)});
      
      List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
      List<NameValuePair> postParams = new ArrayList<NameValuePair>();

      // The username value is posted under the "email" key.
      postParams.add(new NameValuePair("email", mUsername));
      postParams.add(new NameValuePair("password", mPassword));
      
      queryParams.add(new NameValuePair("udid", SplashScreen.getRegistrationId()));
      // The language falls back to "en" when no "curr_language" preference is set.
      queryParams.add(new NameValuePair("language", PublicSettings.getSharedPreferenseString("curr_language", "en", mContext)));

      String result = Requests.sendApiRequest("default/login", queryParams, postParams);
      
      JSONObject jsonResult = new JSONObject(result);
      
      mStatus = JSONSerializable.deserialize(jsonResult, com.cytalix.fantasy.components.api.Status.class);
      if ("ok".equals(mStatus.getStatus())) {
        // getString throws JSONException when the key is missing, and the catch below returns that
        // exception as the result.
        String accessToken = jsonResult.getString("access-token");
        // The response must contain a team name
        jsonResult.getString("team-name");

        // The token is saved only after both keys have been read, so a reply lacking team-name
        // stores no token.
        PublicSettings.setSecurePreferenseString("access_token", accessToken, mContext);
      }
      else {
        // getBoolean also throws when a non-ok reply has no newUser key, which turns that reply
        // into a returned exception.
        mNewUser = jsonResult.getBoolean("newUser");
      }

      return null;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return ex;
    }
  }
}
