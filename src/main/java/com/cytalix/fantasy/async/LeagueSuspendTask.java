/*
 * Asks the league/suspend API endpoint to suspend one team in a league, on a background task. The
 * league id goes in the query with the access token, and the team id goes in the POST body. The
 * reply is only inspected for an API error object or a non-ok status, and either one becomes a
 * returned exception. getTeamId returns the team id given to the constructor, which the request
 * leaves unchanged.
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

public class LeagueSuspendTask extends TaskBase<Void, Exception> {
  private Context mContext;
  private int mLeagueId;
  private int mTeamId;

  public int getTeamId() {
    return mTeamId;
  }

  public LeagueSuspendTask(Context context, int leagueId, int teamId) {
    super(context.getResources());
    mContext = context;
    mLeagueId = leagueId;
    mTeamId = teamId;
  }

  @Override
  protected Exception doInBackground(Void... params) {
    // A task cancelled before it starts returns a cancellation exception and sends nothing.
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
      // The team id is sent as decimal text, so 42 becomes "42".
      postParams.add(new NameValuePair("team_id", Integer.toString(mTeamId)));

      String result = Requests.sendApiRequest("league/suspend", queryParams, postParams);
      
      JSONObject jsonResult = new JSONObject(result);
      
      // An API error object is turned into EplApiException; a "code" reply that cannot be
      // deserialized gives the "Invalid format" error instead.
      if (jsonResult.has("code")) {
        Error error = JSONSerializable.deserialize(jsonResult, Error.class);
        if (error != null) {
          throw new EplApiException(error);
        }
        throw new UnknownError("Invalid format");
      }
      else if (jsonResult.has("status")) {
        // Only the exact string "ok" passes; any other status throws EplException 2000, with the
        // server message when present and with the status text otherwise.
        String status = jsonResult.getString("status");
        if (!"ok".equals(status) && jsonResult.has("message")) {
          String message = jsonResult.getString("message");
          throw new EplException(2000, message);
        }
        else if (!"ok".equals(status)) {
          throw new EplException(2000, status);
        }
      }
      
      // Null tells the caller the suspension succeeded; this call has no result object.
      return null;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return ex;
    }
  }
}
