/*
 * Creates a new team by posting its name and player ids to "team/newteam", with the stored access
 * token in the query. The reply is parsed into a Status, which getValidationStatus exposes. On
 * "ok" the task returns null. Otherwise it looks, in turn, for the first entry in the status
 * errors map, then a "name" string inside a "message" object, and finally falls back to the
 * generic unknown-error text. Any exception raised along the way is caught and returned as the
 * result.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TeamNewTeamTask extends TaskBase<Void, Exception> {

    private String mPhone;
    private String mName;
    /**
     * Must not be null: the loop reads its length, and the resulting exception would be returned
     * as the task result.
     */
    private int[] mPlayers;
    private com.cytalix.fantasy.components.api.Status mStatus;
    private static String message;
    private Context mContext;

    public String getPhone() {
        return mPhone;
    }

    public com.cytalix.fantasy.components.api.Status getValidationStatus() {
        return mStatus;
    }

    public static String getMessage() { return message; }

    public TeamNewTeamTask(final Context context, final String name, int[] players) {
        super(context.getResources());
        mContext=context;
        mName = name;
        mPlayers = players;
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        JSONObject obj;
        String response;

        if (isCancelled())
            return new Exception(mResources.getString(R.string.task_cancelled));

        try {
            publishProgress(mResources.getString(R.string.task_working));
            List<NameValuePair> get = new ArrayList<NameValuePair>();
            List<NameValuePair> post = new ArrayList<NameValuePair>();
            // The name and players go in the post body; only the token travels in the query.
            post.add(new NameValuePair("name", mName));
            String token = PublicSettings.getSecurePreferenseString("access_token", mContext);
            get.add(new NameValuePair("access-token", token));

            // Each id becomes its own "players[]" pair, in array order; for example {12, 40} posts
            // players[]=12 and players[]=40.
            for (int i=0; i<mPlayers.length; ++i ) {
                post.add(new NameValuePair("players[]", Integer.toString(mPlayers[i])));
            }

            // Send request to API.
            response = Requests.sendApiRequest("team/newteam", get, post);
            obj = new JSONObject(response);
            mStatus = JSONSerializable.deserialize(
                    obj, com.cytalix.fantasy.components.api.Status.class);
            if( "ok".equals( mStatus.getStatus() ) ) {
                return null;
            } else {
                if( mStatus.getErrors()!=null ) {
                    String err = "";
                    String[] keys = mStatus.getErrors().keySet().toArray(new String[0]);
                    // Only the first key's message is used; the order depends on the map's
                    // iteration.
                    if( keys.length > 0 ) err += mStatus.getErrors().get(keys[0]);
                    throw new Exception(err);
                } else {
                    // "message" is expected to be a JSON object; if it is a plain string,
                    // getJSONObject throws and that exception becomes the result.
                    if (obj.has("message"))  {
                        JSONObject msg = obj.getJSONObject("message");
                        if (msg.has("name")) {
                            throw new Exception(msg.getString("name"));
                        }
                    }


                    // Reached when the reply has no errors map and no usable name message.
                    throw new Exception(mContext.getString(R.string.unknown_error));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
    }
}
