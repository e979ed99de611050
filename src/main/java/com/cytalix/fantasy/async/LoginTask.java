/*
 * Signs a user in with a country id, username and password through the default/login API endpoint
 * on a background task. doInBackground posts the three credentials and adds the device
 * registration id and current language to the query. The status deserialized from the reply
 * decides the rest. On "ok", the reply must hold an access token and a team name, and the token is
 * stored in secure preferences under "access_token" for the league tasks. Otherwise the reply's
 * newUser flag is recorded. getPhone rebuilds the number the user entered, and failures come back
 * as the returned Exception.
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

public class LoginTask extends TaskBase<Void, Exception> {
  private static String message;
  private Context mContext;
  private String mUsername;
  private String mPassword;
  private boolean mNewUser = false;
  private int mCountryId;
  private com.cytalix.fantasy.components.api.Status mStatus;

  /**
   * Joins the country id and the username with a hyphen, so country 44 and username "7700900" give
   * "44-7700900".
   */
  public String getPhone() {
    return mCountryId + "-" + mUsername;
  }

  public LoginTask(Context context, int countryId, String username, String password) {
    super(context.getResources());
    mContext = context;
    mCountryId = countryId;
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

      // The country id is sent as decimal text together with the username and password.
      postParams.add(new NameValuePair("country", Integer.toString(mCountryId)));
      postParams.add(new NameValuePair("username", mUsername));
      postParams.add(new NameValuePair("password", mPassword));
      
      // The registration id is taken from SplashScreen at the moment the request is built.
      queryParams.add(new NameValuePair("udid", SplashScreen.getRegistrationId()));
      queryParams.add(new NameValuePair("language", PublicSettings.getSharedPreferenseString("curr_language", "en", mContext)));

      String result = Requests.sendApiRequest("default/login", queryParams, postParams);
      
      JSONObject jsonResult = new JSONObject(result);
      
      // The Status is read from the whole reply, and its status string decides which further keys
      // must be present.
      mStatus = JSONSerializable.deserialize(jsonResult, com.cytalix.fantasy.components.api.Status.class);
      if ("ok".equals(mStatus.getStatus())) {
        String accessToken = jsonResult.getString("access-token");
        // The response must contain a team name
        jsonResult.getString("team-name");

        // The token is written only after both getString calls succeed, so a reply lacking
        // team-name leaves the stored token untouched.
        PublicSettings.setSecurePreferenseString("access_token", accessToken, mContext);
      }
      else {
        // This runs for every non-ok status, and getBoolean throws if the reply has no newUser
        // key.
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
