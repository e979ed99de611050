/*
 * Notifies "share/reward" that the user has shared, sending only the stored access token, and
 * keeps no data from the reply. A reply carrying "code" is deserialized into an API Error and
 * thrown as an EplApiException. A "status" other than "ok" that comes with a "message" is thrown
 * as an EplException with code 2000. doInBackground returns null on success or the caught
 * exception, so callers only need to check the result for null.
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

public class ShareRewardTask extends TaskBase<Void, Exception> {

    private Context mContext;

    public ShareRewardTask(final Context context) {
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
            // No form fields are added, so the request goes out with an empty post list.
            List<NameValuePair> post = new ArrayList<NameValuePair>();
            String token = PublicSettings.getSecurePreferenseString("access_token", mContext);
            get.add(new NameValuePair("access-token", token));

            // Send request to API.
            response = Requests.sendApiRequest("share/reward", get, post);
            obj = new JSONObject(response);

            // A "code" key marks an error payload; if it cannot be deserialized, "Invalid format"
            // is raised instead.
            if (obj.has("code")) {
                com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(obj, com.cytalix.fantasy.components.api.Error.class);
                if (error!=null) throw new EplApiException(error);
                else throw new UnknownError("Invalid format");
            }

            if (obj.has("status")) {
                // A non-"ok" status that has no "message" throws nothing here, so it falls through
                // to the null (success) result.
                if (!"ok".equals(obj.getString("status"))) {
                    if (obj.has("message")) {
                        String message = obj.getString("message");
                        throw new EplException(2000, message);
                    }
                }
            }


            return null;

        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
    }
}
