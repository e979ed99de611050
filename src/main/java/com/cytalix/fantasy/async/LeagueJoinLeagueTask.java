/*
 * Asks to join the league with a given id and records how the server answered. doInBackground
 * sends the token and id, and stores the raw status string. A non-ok reply can end in one of three
 * ways. It can return null with mHasProfile false, so the caller can prompt for a profile. It can
 * throw an EplException with the server message, or it can return null with only the status kept.
 * Callers should inspect getJoinStatus and isHasProfile after a null result rather than treat null
 * as a successful join.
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

public class LeagueJoinLeagueTask extends TaskBase<Void, Exception> {

    private Context mContext;
    private int mLeagueId;
    /**
     * Defaults to false and is set only from a non-ok reply that has "hasProfile". An "ok" join
     * therefore also reads false here.
     */
    private boolean mHasProfile;
    /**
     * Holds the raw status string whenever the reply had "status", including "ok". It stays null
     * for error replies.
     */
    private String mJoinStatus;

    public int getLeagueId(){ return mLeagueId; }
    public boolean isHasProfile(){ return mHasProfile; }
    public String getJoinStatus(){ return mJoinStatus; }

    public LeagueJoinLeagueTask(Context context, int leagueId){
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
            String response = Requests.sendApiRequest("league/join-league", getParams, postParams);
            JSONObject jObject = new JSONObject(response);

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
                mJoinStatus = jObject.getString("status");
                // Non-ok statuses are not turned into errors directly; the profile flag and
                // message decide the outcome below.
                if(!"ok".equals(mJoinStatus)){
                    // A missing profile is reported through mHasProfile instead of an error
                    if(jObject.has("hasProfile")){
                        try{
                            // A "hasProfile" value that is not a boolean is only logged, and
                            // execution falls through to the message check.
                            mHasProfile = jObject.getBoolean("hasProfile");
                            // Returning null here lets the caller tell a missing profile apart
                            // from a failure, by reading mJoinStatus and mHasProfile.
                            if(!mHasProfile) return null;
                        }
                        catch(Exception e){ e.printStackTrace(); }
                    }

                    // Without a "message", a non-ok status whose profile flag is true or absent
                    // raises nothing, and the task returns null.
                    if(jObject.has("message")){
                        String message = jObject.getString("message");
                        throw new EplException(2000, message);
                    }
                }
            }

            // Null covers a successful join, a missing profile and an unexplained non-ok status
            // alike.
            return null;
        }
        catch(Exception e){
            e.printStackTrace();
            return e;
        }
    }
}
