/*
 * Saves the user's line-up through "team/pick-team". It posts the optional captain id and the slot
 * of every player in the supplied team, with the stored access token in the query. The reply can
 * take three forms. A "code" field is raised as an API error. A "status" field is an
 * acknowledgment, and anything but "ok" becomes an EplException with code 2000. Any other body is
 * deserialized as the updated Team for getTeam. With neither a captain nor a team given, only the
 * token is sent.
 */
package com.cytalix.fantasy.async;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EplApiException;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.team.Team;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TeamPickTeamTask extends TaskBase<Void, Exception> {

    private Team mTeam;
    private static String message;
    private Context mContext;
    /**
     * When null, no captain field is posted.
     */
    private Integer mCaptain;
    /**
     * The line-up to submit; when null, no player entries are posted.
     */
    private Team mTeamUpd;

    public Team getTeam() {
        return mTeam;
    }

    public static String getMessage() { return message; }

    public TeamPickTeamTask(final Context context, Integer captain, Team teamUpd) {
        super(context.getResources());
        mContext=context;
        mCaptain = captain;
        mTeamUpd = teamUpd;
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

            String token = PublicSettings.getSecurePreferenseString("access_token", mContext);
            get.add(new NameValuePair("access-token", token));

            if (mCaptain!=null)
                post.add(new NameValuePair("captain", Integer.toString(mCaptain)));

            // Each player is keyed by id as "players[<id>]", so the slot is carried by the value
            // rather than by the order of the pairs.
            if (mTeamUpd!=null) {
                // Starting players are posted with an empty value; for example, field player 15
                // becomes players[15] with an empty value.
                for (Player player: mTeamUpd.getPlayers().getField().getGoalkeepers())
                    post.add(new NameValuePair("players[" + player.getId() + "]", ""));

                 for (Player player: mTeamUpd.getPlayers().getField().getDefenders())
                    post.add(new NameValuePair("players[" + player.getId() + "]", ""));

                for (Player player: mTeamUpd.getPlayers().getField().getMidfielders())
                    post.add(new NameValuePair("players[" + player.getId() + "]", ""));

                for (Player player: mTeamUpd.getPlayers().getField().getForwards())
                    post.add(new NameValuePair("players[" + player.getId() + "]", ""));


                // Bench players carry the name of the list that holds them: "gk" for the bench
                // goalkeeper and "first", "second" or "third" for the outfield order; for example,
                // id 22 in the second list becomes players[22]=second.
                for (Player player: mTeamUpd.getPlayers().getBench().getGoalkeepers())
                    post.add(new NameValuePair("players[" + player.getId() + "]", "gk"));

                // If the same id appears in more than one list, two pairs with the same key are
                // posted.
                for (Player player: mTeamUpd.getPlayers().getBench().getFirst())
                    post.add(new NameValuePair("players[" + player.getId() + "]", "first"));

                for (Player player: mTeamUpd.getPlayers().getBench().getSecond())
                    post.add(new NameValuePair("players[" + player.getId() + "]", "second"));

                for (Player player: mTeamUpd.getPlayers().getBench().getThird())
                    post.add(new NameValuePair("players[" + player.getId() + "]", "third"));

            }

            // Send request to API.
            response = Requests.sendApiRequest("team/pick-team", get, post);
            obj = new JSONObject(response);

            // Checked first, so an error payload is never mistaken for a status or a team.
            if (obj.has("code")) {
                com.cytalix.fantasy.components.api.Error error = JSONSerializable.deserialize(obj, com.cytalix.fantasy.components.api.Error.class);
                if (error!=null) throw new EplApiException(error);
                else throw new UnknownError("Invalid format");
            }

            // A "status" reply is an acknowledgment, not a team, so mTeam stays null even on "ok".
            if (obj.has("status")) {
                if (!"ok".equals(obj.getString("status"))) {
                    // The server's "message" is used when present; otherwise the raw status string
                    // becomes the exception text.
                    if (obj.has("message")) {
                        String message = obj.getString("message");
                        throw new EplException(2000, message);
                    }
                    throw new EplException(2000, obj.getString("status"));
                }
            } else {
                // The reply has no "code" and no "status", so it is taken to be the updated team.
                mTeam = JSONSerializable.deserialize(obj, Team.class);
            }

            return null;

        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
    }
}
