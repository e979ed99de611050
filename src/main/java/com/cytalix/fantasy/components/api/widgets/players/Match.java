package com.cytalix.fantasy.components.api.widgets.players;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

import java.util.Date;

/**
 * An upcoming match of a player's club: the match day, the opponent's alias and the side, "H" or
 * "A".
 */
public class Match extends JSONSerializable {
    @JsonSerializableField(name = "matchDay", type = JsonSerializableField.Type.INT)
    private int mMatchDay;

    @JsonSerializableField(name = "teamAlias", type = JsonSerializableField.Type.STRING)
    private String mTeamAlias;

    @JsonSerializableField(name = "side", type = JsonSerializableField.Type.STRING)
    private String mSide;

    /**
     * Kick-off as epoch milliseconds.
     */
    @JsonSerializableField(name = "date", type = JsonSerializableField.Type.LONG)
    private long mDate;

    public int getMatchDay() {
        return mMatchDay;
    }

    public String getTeamAlias() {
        return mTeamAlias;
    }

    public String getSide() {
        return mSide;
    }

    public Date getDate() {
        return new Date(mDate);
    }
}
