/*
 * Signs a user in with a social account through the default/login-social API endpoint on a
 * background task. The constructor takes the source name, the id and token from that source, and
 * an email. doInBackground posts these four values and adds the device registration id and current
 * language to the query. When the deserialized status is "ok", it requires a token and a team name
 * and saves the token under "access_token" for later API tasks. Otherwise it records the reply's
 * newUser flag. The outcome is read through getValidationStatus, isNewUser and the returned
 * Exception.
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

public class LoginSocialTask extends TaskBase<Void, Exception> {
  private static String message;
  private Context mContext;
  private String mSourceId;
  private String mAccessToken;
  private String mEmail;
  /**
   * Posted as "source" alongside "source_id"; the code accepts any string here.
   */
  private String mSource;
  private String mPassword;
  private boolean mNewUser = false;
  private com.cytalix.fantasy.components.api.Status mStatus;

  public LoginSocialTask(Context context, String source, String sourceId, String accessToken, String email) {
    super(context.getResources());
    mContext = context;
    mSourceId = sourceId;
    mAccessToken = accessToken;
    mEmail = email;
    mSource = source;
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

      postParams.add(new NameValuePair("email", mEmail));
      postParams.add(new NameValuePair("source", mSource));
      postParams.add(new NameValuePair("source_id", mSourceId));
      // The social account's token is posted as "accessToken" and is separate from the API token
      // read from the reply's "token" key.
      postParams.add(new NameValuePair("accessToken", mAccessToken));
      
      queryParams.add(new NameValuePair("udid", SplashScreen.getRegistrationId()));
      // The language falls back to "en" when the "curr_language" preference is absent.
      queryParams.add(new NameValuePair("language", PublicSettings.getSharedPreferenseString("curr_language", "en", mContext)));

      String result = Requests.sendApiRequest("default/login-social", queryParams, postParams);
      
      JSONObject jsonResult = new JSONObject(result);
      
      mStatus = JSONSerializable.deserialize(jsonResult, com.cytalix.fantasy.components.api.Status.class);
      if ("ok".equals(mStatus.getStatus())) {
        // This endpoint returns the API token under "token", unlike the "access-token" key read by
        // the other login tasks.
        String accessToken = jsonResult.getString("token");
        // The response must contain a team name
        jsonResult.getString("team-name");

        // The token is stored only after "team-name" was found; a missing key throws first, so
        // nothing is saved.
        PublicSettings.setSecurePreferenseString("access_token", accessToken, mContext);
      }
      else {
        // A non-ok reply without a newUser key makes getBoolean throw, and that exception becomes
        // the task result.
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
