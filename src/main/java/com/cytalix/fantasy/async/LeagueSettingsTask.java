/*
 * Loads the settings of one league from the league/settings API endpoint on a background task.
 * doInBackground sends the stored access token and the league id as query parameters and parses
 * the JSON reply. When the reply is neither an error object nor a status reply, it is deserialized
 * into a Settings object that getSettings returns. Failures are returned as the task's Exception
 * result rather than thrown, and a null result means the call completed without an error.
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
import com.cytalix.fantasy.components.api.leagues.Settings;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LeagueSettingsTask extends TaskBase<Void, Exception> {
  private Context mContext;
  private int mLeagueId;
  /**
   * Holds a value only after doInBackground has parsed a data reply and returned null; otherwise
   * it stays null.
   */
  private Settings mSettings;

  public Settings getSettings() {
    return mSettings;
  }

  public LeagueSettingsTask(Context context, int leagueId) {
    super(context.getResources());
    mContext = context;
    mLeagueId = leagueId;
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

      String accessToken = PublicSettings.getSecurePreferenseString("access_token", mContext);
      queryParams.add(new NameValuePair("access-token", accessToken));
      // The league id goes in the query string, and the POST list stays empty for this call.
      queryParams.add(new NameValuePair("id", Integer.toString(mLeagueId)));

      String result = Requests.sendApiRequest("league/settings", queryParams, postParams);
      
      JSONObject jsonResult = new JSONObject(result);
      
      // The keys are checked in this order, so a reply that carries both "code" and "status" is
      // treated as an API error.
      if (jsonResult.has("code")) {
        Error error = JSONSerializable.deserialize(jsonResult, Error.class);
        if (error != null) {
          throw new EplApiException(error);
        }
        // Reached when a "code" reply does not deserialize into an Error, that is, when
        // deserialize returned null.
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
      else {
        // A status reply of "ok" skips this branch, so getSettings then returns null even though
        // the task result is also null.
        mSettings = JSONSerializable.deserialize(jsonResult, Settings.class);
      }
      
      return null;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return ex;
    }
  }
}
