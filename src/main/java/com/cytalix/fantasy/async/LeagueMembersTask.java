/*
 * Fetches all members of one league as a list of Member objects. doInBackground sends the token
 * and league id, and treats a reply that parses and deserializes as a JSON array as success. When
 * the array path throws, it reparses the reply as a JSON object, turns error objects and non-ok
 * statuses into returned exceptions, and leaves the list null for any other object. Callers should
 * check getMembers for null even when the task returns null.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.leagues.Member;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeagueMembersTask extends TaskBase<Void, Exception> {

    private Context mContext;
    private int mLeagueId;
    /**
     * Set only on the array path, so it stays null after any object reply or failure.
     */
    private List<Member> mMembers;

    public List<Member> getMembers(){ return mMembers; }

    public LeagueMembersTask(Context context, int leagueId){
        super(context.getResources());
        mContext = context;
        mLeagueId = leagueId;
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

            // The league id goes in the same list as the access token.
            getParams.add(new NameValuePair("id", Integer.toString(mLeagueId)));
            String response = Requests.sendApiRequest("league/members", getParams, postParams);
            try{
                // The array attempt doubles as the success test. An error or status reply is a
                // JSON object, which makes this constructor throw and moves control to the
                // fallback.
                JSONArray jObject = new JSONArray(response);
                // If this deserialization throws, the fallback tries to read the array text as an
                // object. That fails with a JSONException, which ends up as the returned result.
                mMembers = (List<Member>)JSONSerializable.deserializeArray(jObject, JsonSerializableField.Type.JSON_OBJECT, Member.class);
            }
            catch (Exception e){
                // Not an array: the response is an error or status object
                JSONObject jObject = new JSONObject(response);
                // A "code" key is read as an API error. If it cannot be deserialized, the reply
                // counts as an invalid format.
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
                    // A status other than "ok" fails with code 2000 and the message or status
                    // text. "ok" returns null with no members.
                    if(!"ok".equals(success)){
                        if(jObject.has("message")){
                            String message = jObject.getString("message");
                            throw new EplException(2000, message);
                        }
                        throw new EplException(2000, success);
                    }
                }
            }

            return null;
        }
        catch(Exception e){
            // Exceptions from either path, including a reply that is neither an array nor an
            // object, are logged and returned.
            e.printStackTrace();
            return e;
        }
    }
}
