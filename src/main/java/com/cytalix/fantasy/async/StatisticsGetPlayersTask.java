/*
 * Fetches one page of player statistics from "statistics/players" and deserializes it into the
 * Players object returned by getPlayers. The query is built in order from the access token, the
 * current language, the optional view, sort and maximum price, one "filter[]" pair per filter, and
 * the page number. The request uses the variant of sendApiRequest that takes no post list. A reply
 * with a "code" field is raised as an API error. Every caught exception becomes the task result,
 * and null means success.
 */
package com.cytalix.fantasy.async;

import android.content.Context;
import android.text.TextUtils;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.widgets.Players;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StatisticsGetPlayersTask extends TaskBase<Void, Exception> {

    /**
     * Stays null until a reply without an error code has been deserialized.
     */
    private Players mPlayers;
    private static String message;
    private Context mContext;
    private String mView;
    private String mSort;
    private String mMaxPrice;
    /**
     * May be null, in which case no filter parameters are sent.
     */
    private String[] mFilters;
    private int mPage;

    public Players getPlayers() {
        return mPlayers;
    }

    public static String getMessage() { return message; }

    public StatisticsGetPlayersTask(final Context context, final String view, final String sort,
            final String maxPrice, final String[] filters, final int page) {
        super(context.getResources());
        mContext=context;
        mView=view;
        mSort=sort;
        mMaxPrice=maxPrice;
        mFilters=filters;
        mPage=page;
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

            // The language code comes from shared preferences under "curr_language", with "en"
            // passed as the fallback value.
            String lang = PublicSettings.getSharedPreferenseString("curr_language", "en", mContext);
            get.add(new NameValuePair("language", lang));

            // TextUtils.isEmpty is true for both null and "", so either case omits the parameter
            // instead of sending an empty value.
            if (!TextUtils.isEmpty(mView)) get.add(new NameValuePair("view", mView));
            if (!TextUtils.isEmpty(mSort)) get.add(new NameValuePair("sort", mSort));
            if (!TextUtils.isEmpty(mMaxPrice)) get.add(new NameValuePair("maxprice", mMaxPrice));

            if (mFilters!=null) {
                // Each filter becomes its own pair under the same "filter[]" key, in array order,
                // with duplicates kept; for example {"a","b"} adds filter[]=a and filter[]=b.
                for (String s: mFilters) {
                    get.add(new NameValuePair("filter[]", s));
                }
            }

            // The page number is always sent, even when it is 0.
            get.add(new NameValuePair("page", Integer.toString(mPage)));
            // Send request to API.
            response = Requests.sendApiRequest("statistics/players", get);

            obj = new JSONObject(response);

            // The error check must come before deserializing into Players, otherwise an error body
            // would be read as an empty player list.
            if (obj.has("code")) {
                com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(obj, com.cytalix.fantasy.components.api.Error.class);
                if (error!=null) throw new EplApiException(error);
                else throw new UnknownError("Invalid format");
            }

            // Any reply without "code" is treated as player data.
            mPlayers = JSONSerializable.deserialize(obj, Players.class);

            return null;

        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
    }
}
