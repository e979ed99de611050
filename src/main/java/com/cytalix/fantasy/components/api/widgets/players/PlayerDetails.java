package com.cytalix.fantasy.components.api.widgets.players;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

/**
 * The player block of the player info reply. "selected" is the share of teams that picked the
 * player, in percent.
 */
public class PlayerDetails extends JSONSerializable {
    @JsonSerializableField(name = "name", type = JsonSerializableField.Type.STRING)
    private String mName;

    @JsonSerializableField(name = "club", type = JsonSerializableField.Type.STRING)
    private String mClub;

    @JsonSerializableField(name = "position", type = JsonSerializableField.Type.STRING)
    private String mPosition;

    @JsonSerializableField(name = "teamAlias", type = JsonSerializableField.Type.STRING)
    private String mTeamAlias;

    @JsonSerializableField(name = "price", type = JsonSerializableField.Type.DOUBLE)
    private double mPrice;

    @JsonSerializableField(name = "selected", type = JsonSerializableField.Type.DOUBLE)
    private double mSelected;

    @JsonSerializableField(name = "totalScore", type = JsonSerializableField.Type.INT)
    private int mTotalScore;

    public String getName() {
        return mName;
    }

    public String getClub() {
        return mClub;
    }

    public String getPosition() {
        return mPosition;
    }

    public String getTeamAlias() {
        return mTeamAlias;
    }

    public double getPrice() {
        return mPrice;
    }

    public double getSelected() {
        return mSelected;
    }

    public int getTotalScore() {
        return mTotalScore;
    }
}
