/*
 * Fetches a shareable link for the user's points from "share/points", authenticated with the
 * stored access token and optionally limited to one matchweek. The reply is checked in a fixed
 * order. A "code" field means an API error object. A "status" other than "ok" becomes an
 * EplException with code 2000. An "ok" status supplies the URL that getUrl returns. doInBackground
 * returns null on success and the caught exception otherwise.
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

public class SharePointsTask extends TaskBase<Void, Exception> {

    private String mUrl;
    private Context mContext;
    /**
     * When null, the matchweek parameter is left out of the request entirely.
     */
    private Integer mMatchweek;

    public String getUrl() {
        return mUrl;
    }

    public SharePointsTask(final Context context, Integer matchweek) {
        super(context.getResources());
        mContext = context;
        mMatchweek = matchweek;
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
            // The token comes from secure preferences under "access_token" and is sent as the
            // "access-token" query parameter.
            String token = PublicSettings.getSecurePreferenseString("access_token", mContext);
            get.add(new NameValuePair("access-token", token));

            // For example, a matchweek of 7 adds "matchweek" = "7"; a null matchweek leaves the
            // query holding only the token.
            if (mMatchweek!=null)
                get.add(new NameValuePair("matchweek", Integer.toString(mMatchweek)));

            // Send request to API.
            response = Requests.sendApiRequest("share/points", get, post);
            obj = new JSONObject(response);

            // The "code" check runs before the status check, so an error payload never reaches the
            // URL lookup.
            if (obj.has("code")) {
                com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(obj, com.cytalix.fantasy.components.api.Error.class);
                if (error!=null) throw new EplApiException(error);
                else throw new UnknownError("Invalid format");
            }

            if (obj.has("status")) {
                // The server's "message" is preferred as the exception text; the raw status string
                // is used only when no message is present.
                if (!"ok".equals(obj.getString("status"))) {
                    if (obj.has("message")) {
                        String message = obj.getString("message");
                        throw new EplException(2000, message);
                    }
                    throw new EplException(2000, obj.getString("status"));
                } else {
                    // If an "ok" reply lacks "url", getString throws and that exception is
                    // returned as the task's result.
                    mUrl = obj.getString("url");
                }
            }


            // A reply with neither "code" nor "status" still counts as success, and mUrl stays
            // null.
            return null;

        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
    }
}
