package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.Error;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.leagues.LeagueTable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Loads one page of a league's standings from the league/table API endpoint on a background task.
 * doInBackground sends the stored access token, the league id and the page number as query
 * parameters. It then sorts the JSON reply into an API error, a status reply or table data. Only
 * table data is deserialized into the LeagueTable that getLeagueTable returns, so that field stays
 * null after any failure. Errors are returned as the task's Exception, and null means the request
 * completed.
 */
public class LeagueTableTask extends TaskBase<Void, Exception> {
  private Context mContext;
  private int mLeagueId;
  /**
   * The page number is passed to the server as the "page" query parameter; the code puts no range
   * on it.
   */
  private int mPage;
  private LeagueTable mLeagueTable;

  public LeagueTable getLeagueTable() {
    return mLeagueTable;
  }

  public LeagueTableTask(Context context, int leagueId, int page) {
    super(context.getResources());
    mContext = context;
    mLeagueId = leagueId;
    mPage = page;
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
      // For example, league 12 and page 2 add id=12 and page=2 after the access token.
      queryParams.add(new NameValuePair("page", Integer.toString(mPage)));

      String result = Requests.sendApiRequest("league/table", queryParams, postParams);
      
      JSONObject jsonResult = new JSONObject(result);
      
      // A "code" key means the server returned an error object, and this check comes before the
      // status check.
      if (jsonResult.has("code")) {
        Error error = JSONSerializable.deserialize(jsonResult, Error.class);
        if (error != null) {
          throw new EplApiException(error);
        }
        throw new UnknownError("Invalid format");
      }
      else if (jsonResult.has("status")) {
        String status = jsonResult.getString("status");
        // A non-ok status throws EplException 2000 with the server message if present, and with
        // the status text otherwise.
        if (!"ok".equals(status) && jsonResult.has("message")) {
          String message = jsonResult.getString("message");
          throw new EplException(2000, message);
        }
        else if (!"ok".equals(status)) {
          throw new EplException(2000, status);
        }
      }
      else {
        // Reached only when the reply has neither "code" nor "status"; a plain "ok" status reply
        // leaves the table null.
        mLeagueTable = JSONSerializable.deserialize(jsonResult, LeagueTable.class);
      }
      
      return null;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // The caught exception is returned, not rethrown, so callers must check the result before
      // reading getLeagueTable.
      return ex;
    }
  }
}
