/*
 * Joins a league by a code the user enters, and reports only failure. doInBackground sends the
 * access token with the code, parses the JSON reply, and returns an exception for an error object
 * or a non-ok status. It keeps no league data from the reply. A null result is the only sign of
 * success.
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

public class LeagueJoinByCodeTask extends TaskBase<Void, Exception> {

    private Context mContext;
    private String mCode;

    public LeagueJoinByCodeTask(Context context, String code){
        super(context.getResources());
        mContext = context;
        // The code is sent unchanged, so any trimming or validation must happen before
        // construction.
        mCode = code;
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

            // The join code goes in the same list that the create task uses for its form values,
            // apart from the token list.
            postParams.add(new NameValuePair("code", mCode));
            String response = Requests.sendApiRequest("league/join-by-code", getParams, postParams);
            JSONObject jObject = new JSONObject(response);

            // Here "code" marks a server error object. It is unrelated to the join code that was
            // sent.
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
                // Any status other than "ok" fails with code 2000 and the reply's "message" or,
                // without one, the status itself.
                if(!"ok".equals(success)){
                    if(jObject.has("message")){
                        String message = jObject.getString("message");
                        throw new EplException(2000, message);
                    }
                    throw new EplException(2000, success);
                }
            }

            // Also reached when the reply has neither "code" nor "status", which is treated as
            // success.
            return null;
        }
        catch(Exception e){
            e.printStackTrace();
            return e;
        }
    }
}
