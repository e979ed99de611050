/*
 * Asks the server to create a league from a name and a start gameweek, and keeps the new league's
 * id. doInBackground sends the stored access token with the two values, parses the reply as a JSON
 * object and turns error or non-ok replies into exceptions. It returns those exceptions as its
 * result instead of throwing them, so a null result means no failure was found. Callers should
 * read getLeagueId only after a null result.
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

public class LeagueCreateLeagueTask extends TaskBase<Void, Exception> {

    /**
     * Stays 0 until an "ok" reply supplies "id". A reply with neither "code" nor "status" also
     * leaves it at 0 while the task still returns null.
     */
    private int mLeagueId;
    private Context mContext;
    private String mName;
    private int mStartGameweek;

    public int getLeagueId(){ return mLeagueId; }

    /**
     * The context is kept because the token lookup in doInBackground needs it. Only its resources
     * go to the base class.
     */
    public LeagueCreateLeagueTask(Context context, String name, int startGameweek){
        super(context.getResources());
        mContext = context;
        mName = name;
        mStartGameweek = startGameweek;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // Cancellation is checked only here, before the request, so a task cancelled after this
        // point still sends the request and parses the reply.
        if (isCancelled()) {
            return new Exception(mResources.getString(R.string.task_cancelled));
        }

        try{
            publishProgress(mResources.getString(R.string.task_working));
            List<NameValuePair> getParams = new ArrayList();
            List<NameValuePair> postParams = new ArrayList();

            String token = PublicSettings.getSecurePreferenseString("access_token", mContext);
            getParams.add(new NameValuePair("access-token", token));

            postParams.add(new NameValuePair("name", mName));
            // The gameweek goes out as decimal text, so 3 is sent as "3".
            postParams.add(new NameValuePair("start_gameweek", Integer.toString(mStartGameweek)));
            String response = Requests.sendApiRequest("league/create-league", getParams, postParams);
            JSONObject jObject = new JSONObject(response);

            // A "code" key marks an API error object. If that object cannot be deserialized, the
            // reply is reported as an invalid format instead.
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
                // Only an exact "ok" stores the id. Any other status becomes an EplException with
                // code 2000 that carries the "message" text when present, or else the status
                // string itself.
                if("ok".equals(success)){
                    mLeagueId = jObject.getInt("id");
                }
                else{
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
            // Any Exception raised above is returned as the task result rather than propagated,
            // including a JSONException from a reply that is not a JSON object.
            e.printStackTrace();
            return e;
        }
    }
}
