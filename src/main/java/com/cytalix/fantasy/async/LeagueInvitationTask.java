/*
 * Fetches the invitation for one league, in the current app language, and keeps it for the caller.
 * doInBackground sends the token, the league id and a language code, then sorts the JSON reply
 * into one of three shapes: an error object, a status object or an invitation object. Only the
 * third shape fills mInvitation. The first two either throw internally and return the exception,
 * or return null with no invitation. Callers must therefore check getInvitation for null even
 * after a null result.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.leagues.Invitation;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LeagueInvitationTask extends TaskBase<Void, Exception> {

    private Context mContext;
    private int mLeagueId;
    /**
     * Null until a reply carrying neither "status" nor a bare error "code" has been deserialized.
     */
    private Invitation mInvitation;

    public Invitation getInvitation(){ return mInvitation; }

    public LeagueInvitationTask(Context context, int leagueId){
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

            getParams.add(new NameValuePair("id", Integer.toString(mLeagueId)));
            // The language is read from shared preferences under "curr_language" and falls back to
            // "en" when it is unset.
            getParams.add(new NameValuePair("language", PublicSettings.getSharedPreferenseString("curr_language", "en", mContext)));
            String response = Requests.sendApiRequest("league/invitation", getParams, postParams);
            JSONObject jObject = new JSONObject(response);

            // An invitation payload may carry its own "code" next to "url"
            if(jObject.has("code") && !jObject.has("url")){
                // Reached only for a "code" without "url", for example {"code":5,"message":"x"}; a
                // reply such as {"code":"abc","url":"..."} goes on to the other branches.
                com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(jObject, com.cytalix.fantasy.components.api.Error.class);
                if(error != null){
                    throw new EplApiException(error);
                }
                else{
                    throw new UnknownError("Invalid format");
                }
            }
            else if(jObject.has("status")){
                // Any status reply, even "ok", ends with mInvitation still null. A non-ok status
                // fails with code 2000.
                String success = jObject.getString("status");
                if(!"ok".equals(success)){
                    if(jObject.has("message")){
                        String message = jObject.getString("message");
                        throw new EplException(2000, message);
                    }
                    throw new EplException(2000, success);
                }
            }
            else{
                // Used for every object with no "status" key whose "code" check did not match, so
                // an invitation's own "code" field passes through here.
                mInvitation = JSONSerializable.deserialize(jObject, Invitation.class);
            }

            return null;
        }
        catch(Exception e){
            e.printStackTrace();
            return e;
        }
    }
}
