/*
 * Loads the user's leagues from the server and keeps them as a LeagueList. doInBackground sends
 * only the access token, parses the reply as a JSON object, and picks one of three shapes: an
 * error object, a status object or a list object. Only the list shape fills mLeagueList. A status
 * reply, even "ok", returns null with no list, so callers should check getLeagueList for null even
 * when no exception was returned.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.leagues.LeagueList;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LeagueListTask extends TaskBase<Void, Exception> {

    /**
     * Stays null unless the reply has neither "code" nor "status" and deserializes into a
     * LeagueList.
     */
    private LeagueList mLeagueList;
    private Context mContext;

    public LeagueList getLeagueList(){ return mLeagueList; }

    public LeagueListTask(Context context){
        super(context.getResources());
        mContext = context;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        if (isCancelled()) {
            return new Exception(mResources.getString(R.string.task_cancelled));
        }

        try{
            publishProgress(mResources.getString(R.string.task_working));
            List<NameValuePair> getParams = new ArrayList();
            List<NameValuePair> postParams = new ArrayList();

            String token = PublicSettings.getSecurePreferenseString("access_token", mContext);
            getParams.add(new NameValuePair("access-token", token));

            // The token is the only value sent, so the list is whatever the server links to that
            // token.
            String response = Requests.sendApiRequest("league/list", getParams, postParams);
            JSONObject jObject = new JSONObject(response);

            // A "code" key means an API error. An undecodable one is reported as an invalid
            // format.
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
                // A non-ok status becomes an EplException with code 2000, carrying the message or
                // status text.
                if(!"ok".equals(success)){
                    if(jObject.has("message")){
                        String message = jObject.getString("message");
                        throw new EplException(2000, message);
                    }
                    throw new EplException(2000, success);
                }
            }
            else{
                // Any object lacking both "code" and "status" is taken as the list itself. A list
                // payload must therefore contain neither key at its top level.
                mLeagueList = JSONSerializable.deserialize(jObject, LeagueList.class);
            }

            return null;
        }
        catch(Exception e){
            // Failures are logged and returned as the task's result.
            e.printStackTrace();
            return e;
        }
    }
}
