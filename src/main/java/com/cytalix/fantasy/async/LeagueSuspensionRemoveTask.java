/*
 * Lifts the suspension of one or more teams in a league through the league/suspension-remove API
 * endpoint, on a background task. The constructor takes the team ids as varargs. doInBackground
 * adds one repeated "teams[]" POST pair per id, and puts the access token and league id in the
 * query. The reply is checked only for an API error object or a non-ok status. Failures come back
 * as the returned Exception, and getTeams returns the ids that were sent.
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

public class LeagueSuspensionRemoveTask extends TaskBase<Void, Exception> {
  private Context mContext;
  private int mLeagueId;
  /**
   * Holds the array passed to the constructor itself, not a copy, so changes the caller makes to
   * it before the task runs change what is sent.
   */
  private int[] mTeams;

  /**
   * Calling with no team ids gives an empty array rather than null.
   */
  public LeagueSuspensionRemoveTask(Context context, int leagueId, int... teams) {
    super(context.getResources());
    mContext = context;
    mLeagueId = leagueId;
    mTeams = teams;
  }
  
  public int[] getTeams() {
    return mTeams;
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
      queryParams.add(new NameValuePair("id", Integer.toString(mLeagueId)));
      // Each id adds its own "teams[]" pair, so teams 3 and 7 send teams[]=3 and teams[]=7. An
      // empty array sends the request with no team pairs.
      for (int id : mTeams) {
        postParams.add(new NameValuePair("teams[]", Integer.toString(id)));
      }

      String result = Requests.sendApiRequest("league/suspension-remove", queryParams, postParams);
      
      JSONObject jsonResult = new JSONObject(result);
      
      if (jsonResult.has("code")) {
        Error error = JSONSerializable.deserialize(jsonResult, Error.class);
        if (error != null) {
          throw new EplApiException(error);
        }
        throw new UnknownError("Invalid format");
      }
      else if (jsonResult.has("status")) {
        // A status of "ok", or a reply with neither key, leaves the task returning null as
        // success.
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
      // Exceptions from the request, the JSON parsing and the API checks above are logged and
      // returned as the result.
      ex.printStackTrace();
      return ex;
    }
  }
}
