/*
 * Confirms the user's pending transfers via "team/transfer-approve", sending only the stored
 * access token. A reply with a "code" field is raised as an API error. Otherwise the status string
 * and the optional message are stored for getStrStatus and getMessage. A status other than "ok" is
 * not turned into an exception here, so callers must inspect getStrStatus themselves.
 * doInBackground returns null on success or the caught exception.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TeamTransfersApproveTask extends TaskBase<Void, Exception> {

    private Context mContext;
    /**
     * Null when the reply carries no "message".
     */
    private String mMessage;
    private String mStrStatus;

    public TeamTransfersApproveTask(final Context context) {
        super(context.getResources());
        mContext=context;
    }

    public String getMessage() { return mMessage; }
    public String getStrStatus() { return mStrStatus; }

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
            String token = PublicSettings.getSecurePreferenseString("access_token", mContext);
            get.add(new NameValuePair("access-token", token));

            // Send request to API.
            response = Requests.sendApiRequest("team/transfer-approve", get, post);
            obj = new JSONObject(response);

            if (obj.has("code")) {
                com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(obj, com.cytalix.fantasy.components.api.Error.class);
                if (error!=null) throw new EplApiException(error);
                else throw new UnknownError("Invalid format");
            }

            // If "status" is missing, getString throws and the task returns that exception instead
            // of null.
            mStrStatus = obj.getString("status");
            if (obj.has("message")) {
                mMessage= obj.getString("message");
            }

            // Null here means only that the reply was readable, not that the status was "ok".
            return null;

        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
    }
}
