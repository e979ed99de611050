/*
 * Saves a league's name, start gameweek and closed flag through the league/settings-save API
 * endpoint on a background task. The constructor captures every value. doInBackground puts the
 * access token and league id in the query and the settings in the POST body. The reply is only
 * checked for errors: an API error object or a non-ok status becomes an exception, and anything
 * else counts as success. The caller reads the outcome from the returned Exception, which is null
 * when the save succeeded.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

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

import org.json.JSONObject;

public class LeagueSettingsSaveTask extends TaskBase<Void, Exception> {
  private Context mContext;
  private int mLeagueId;
  private String mName;
  private int mStartGameweek;
  /**
   * Sent as "1" when true and "0" when false, because every request parameter is a string.
   */
  private boolean mClosed;

  public LeagueSettingsSaveTask(Context context, int leagueId, String name, int startGameweek, boolean closed) {
    super(context.getResources());
    mContext = context;
    mLeagueId = leagueId;
    mName = name;
    mStartGameweek = startGameweek;
    mClosed = closed;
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

      // Reads the token that the login tasks store under the same "access_token" key.
      String accessToken = PublicSettings.getSecurePreferenseString("access_token", mContext);
      queryParams.add(new NameValuePair("access-token", accessToken));
      queryParams.add(new NameValuePair("id", Integer.toString(mLeagueId)));
      postParams.add(new NameValuePair("name", mName));
      postParams.add(new NameValuePair("start_gameweek", Integer.toString(mStartGameweek)));
      postParams.add(new NameValuePair("closed", (mClosed ? "1" : "0")));

      String result = Requests.sendApiRequest("league/settings-save", queryParams, postParams);
      
      JSONObject jsonResult = new JSONObject(result);
      
      if (jsonResult.has("code")) {
        Error error = JSONSerializable.deserialize(jsonResult, Error.class);
        if (error != null) {
          throw new EplApiException(error);
        }
        throw new UnknownError("Invalid format");
      }
      else if (jsonResult.has("status")) {
        String status = jsonResult.getString("status");
        if (!"ok".equals(status) && jsonResult.has("message")) {
          String message = jsonResult.getString("message");
          throw new EplException(2000, message);
        }
        else if (!"ok".equals(status)) {
          throw new EplException(2000, status);
        }
      }
      
      return null;
    }
    catch (Exception ex) {
      // The EplApiException and EplException thrown above, and any JSON parse failure, are logged
      // and handed back as the result instead of propagating.
      ex.printStackTrace();
      return ex;
    }
  }
}
