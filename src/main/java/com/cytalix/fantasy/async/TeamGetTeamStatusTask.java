/*
 * Loads the signed-in user's team status from "team/status", authenticated by the stored access
 * token, into the TeamStatus returned by getTeamStatus. The request carries no post list and is
 * attempted at most twice. A reply with a "code" field becomes an EplApiException. doInBackground
 * returns null on success or the caught exception on failure.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.team.TeamStatus;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TeamGetTeamStatusTask extends TaskBase<Void, Exception> {

    /**
     * Null until a successful reply has been deserialized.
     */
    private TeamStatus mTeamStatus;
    private Context mContext;

    public TeamStatus getTeamStatus() {
        return mTeamStatus;
    }

    public TeamGetTeamStatusTask(final Context context) {
        super(context.getResources());
        mContext = context;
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
            String token = PublicSettings.getSecurePreferenseString("access_token", mContext);
            get.add(new NameValuePair("access-token", token));

            // Send request to API, retrying once on failure.
            try {
                // The retry below runs only when this call throws; a reply that arrives carrying
                // an error code is not retried.
                response = Requests.sendApiRequest("team/status", get, null);
            } catch (Exception e) {
                // The second attempt reuses the same parameters; if it also throws, that exception
                // goes to the outer catch and becomes the task result.
                response = Requests.sendApiRequest("team/status", get, null);
            }
            obj = new JSONObject(response);

            // An error payload is detected by its "code" key before the reply is read as a
            // TeamStatus.
            if (obj.has("code")) {
                com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(obj, com.cytalix.fantasy.components.api.Error.class);
                if (error!=null) throw new EplApiException(error);
                else throw new UnknownError("Invalid format");
            }

            mTeamStatus = JSONSerializable.deserialize(obj, TeamStatus.class);

            return null;

        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
    }
}
