/*
 * Fetches the prize league list from the league/prize-list API endpoint on a background task and
 * keeps the parsed PrizeLeagueList for the caller. doInBackground sends the stored access token,
 * parses the JSON reply and sorts it into one of three cases: an API error object, a status reply,
 * or the data itself. Only the data case fills the field read by getPrizeLeagueList. Errors are
 * returned rather than thrown, so a null result means success.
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
import com.cytalix.fantasy.components.api.leagues.PrizeLeagueList;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LeaguePrizeListTask extends TaskBase<Void, Exception> {
  private Context mContext;
  /**
   * Stays null until a reply with neither a "code" nor a "status" key is parsed, so it is still
   * null after any failure or after a plain "ok" status reply.
   */
  private PrizeLeagueList mPrizeLeagueList;

  public PrizeLeagueList getPrizeLeagueList() {
    return mPrizeLeagueList;
  }

  public LeaguePrizeListTask(Context context) {
    super(context.getResources());
    mContext = context;
  }

  @Override
  protected Exception doInBackground(Void... params) {
    // A task cancelled before it starts does no network work and reports an exception whose text
    // comes from a string resource.
    if (isCancelled()) {
      return new Exception(mResources.getString(R.string.task_cancelled));
    }
    
    try {
      publishProgress(new String[]{mResources.getString(R.string.task_working)});
      
      List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
      List<NameValuePair> postParams = new ArrayList<NameValuePair>();

      String accessToken = PublicSettings.getSecurePreferenseString("access_token", mContext);
      queryParams.add(new NameValuePair("access-token", accessToken));

      String result = Requests.sendApiRequest("league/prize-list", queryParams, postParams);
      
      JSONObject jsonResult = new JSONObject(result);
      
      // A "code" key marks an API error; Error here is the project's imported API class, not
      // java.lang.Error.
      if (jsonResult.has("code")) {
        Error error = JSONSerializable.deserialize(jsonResult, Error.class);
        if (error != null) {
          throw new EplApiException(error);
        }
        throw new UnknownError("Invalid format");
      }
      else if (jsonResult.has("status")) {
        String status = jsonResult.getString("status");
        // A non-ok status becomes EplException 2000 and carries the server message when there is
        // one: {"status":"fail","message":"x"} gives "x", while {"status":"fail"} gives "fail".
        if (!"ok".equals(status) && jsonResult.has("message")) {
          String message = jsonResult.getString("message");
          throw new EplException(2000, message);
        }
        else if (!"ok".equals(status)) {
          throw new EplException(2000, status);
        }
      }
      else {
        mPrizeLeagueList = JSONSerializable.deserialize(jsonResult, PrizeLeagueList.class);
      }
      
      return null;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return ex;
    }
  }
}
