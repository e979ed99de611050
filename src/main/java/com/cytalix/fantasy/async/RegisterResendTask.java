/*
 * Asks the API to resend the registration message for one phone number, sent as the "phone" query
 * parameter to "register/resend". doInBackground parses the reply into a Status: on "ok" it stores
 * the reply's "left" count and returns null, otherwise it turns the first listed error into an
 * exception. Exceptions raised during the request or the parsing are caught and returned as the
 * task result rather than thrown. Callers read getLeft and getValidationStatus only after the task
 * has finished.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RegisterResendTask extends TaskBase<Void, Exception> {

    private String mPhone;
    private com.cytalix.fantasy.components.api.Status mStatus;
    /**
     * Read from the reply's "left" field only when the status is "ok"; it keeps its default of 0
     * on any other outcome.
     */
    private int mLeft;
    private static String message;
    private Context mContext;

    public String getPhone() {
        return mPhone;
    }

    public int getLeft() {
        return mLeft;
    }

    public com.cytalix.fantasy.components.api.Status getValidationStatus() {
        return mStatus;
    }

    public static String getMessage() { return message; }

    public RegisterResendTask(final Context context, final String phone) {
        super(context.getResources());
        mContext=context;
        mPhone = phone;
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        JSONObject obj;
        String response;

        // Cancellation is checked once, before the request; a cancel that arrives later does not
        // stop the call already in flight.
        if (isCancelled())
            return new Exception(mResources.getString(R.string.task_cancelled));

        try {
            publishProgress(mResources.getString(R.string.task_working));
            List<NameValuePair> get = new ArrayList<NameValuePair>();
            List<NameValuePair> post = new ArrayList<NameValuePair>();
            get.add(new NameValuePair("phone", mPhone));

            // Send request to API.
            response = Requests.sendApiRequest("register/resend", get, post);
            obj = new JSONObject(response);
            mStatus = JSONSerializable.deserialize(
                    obj, com.cytalix.fantasy.components.api.Status.class);
            // Putting the literal first means a missing status string counts as a failure instead
            // of throwing.
            if( "ok".equals( mStatus.getStatus() ) ) {
                mLeft = obj.getInt("left");
                return null;
            } else {
                if( mStatus.getErrors()!=null ) {
                    String err = "";
                    // Only the first key's message is reported, and which key comes first depends
                    // on the map's iteration order; a reply with errors for two fields surfaces
                    // just one of them.
                    String[] keys = mStatus.getErrors().keySet().toArray(new String[0]);
                    if( keys.length > 0 ) err += mStatus.getErrors().get(keys[0]);
                    throw new Exception(err);
                } else throw new Exception(mContext.getString(R.string.unknown_error));
            }

        } catch (Exception e) {
            // Returning the exception instead of rethrowing it lets the caller tell success (null)
            // from failure on the result alone.
            e.printStackTrace();
            return e;
        }
    }
}
