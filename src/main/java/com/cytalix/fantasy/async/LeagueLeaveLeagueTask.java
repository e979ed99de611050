/*
 * Asks the server to remove the user from the league with the given id. doInBackground sends the
 * token and id, parses the JSON reply, and returns an exception for an error object or a non-ok
 * status. Nothing from the reply is kept, so a null result is the caller's only sign that leaving
 * succeeded.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LeagueLeaveLeagueTask extends TaskBase<Void, Exception> {

    private Context mContext;
    private int mLeagueId;

    public LeagueLeaveLeagueTask(Context context, int leagueId){
        super(context.getResources());
        mContext = context;
        // One league id per task instance, sent as text in the token's list.
        mLeagueId = leagueId;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // The single cancellation check comes before any network work.
        if (isCancelled()) {
            return new Exception(mResources.getString(R.string.task_cancelled));
        }

        try{
            publishProgress(mResources.getString(R.string.task_working));
            List<NameValuePair> getParams = new ArrayList();
            List<NameValuePair> postParams = new ArrayList();

            String token = PublicSettings.getSecurePreferenseString("access_token", mContext);
            getParams.add(new NameValuePair("access-token", token));

            getParams.add(new NameValuePair("id", Integer.toString(mLeagueId)));
            String response = Requests.sendApiRequest("league/leave-league", getParams, postParams);
            JSONObject jObject = new JSONObject(response);

            // An error object is detected by its "code" key. A reply that has that key but cannot
            // be deserialized raises an invalid-format error.
            if(jObject.has("code")){
                com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(jObject, com.cytalix.fantasy.components.api.Error.class);
                if(error != null){
                    throw new EplApiException(error);
                }
                else{
                    throw new UnknownError("Invalid format");
                }
            }
            else if(jObject.has("status")){
                String success = jObject.getString("status");
                // A non-ok status fails with code 2000, preferring "message" over the status text.
                // Replies with neither key pass as success.
                if(!"ok".equals(success)){
                    if(jObject.has("message")){
                        String message = jObject.getString("message");
                        throw new EplException(2000, message);
                    }
                    throw new EplException(2000, success);
                }
            }

            return null;
        }
        catch(Exception e){
            // Every Exception raised, including a reply that is not valid JSON, becomes the
            // returned result.
            e.printStackTrace();
            return e;
        }
    }
}
