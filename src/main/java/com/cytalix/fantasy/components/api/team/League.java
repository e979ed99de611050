/*
 * Describes one league entry: its id, name and type, the gameweek span it covers, an isAdmin flag
 * with an admin id, and its standing through score, rank, previous rank and a movement string.
 */
package com.cytalix.fantasy.components.api.team;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class League extends JSONSerializable {
    /**
     * Start and end gameweeks are stored as read, with no range check between them.
     */
    @JsonSerializableField(name = "start_gameweek", type = JsonSerializableField.Type.INT)
    private int mStartGameWeek;

    @JsonSerializableField(name = "end_gameweek", type = JsonSerializableField.Type.INT)
    private int mEndGameWeek;

    @JsonSerializableField(name = "isAdmin", type = JsonSerializableField.Type.BOOLEAN)
    private boolean mIsAdmin;

    /**
     * admin_id is a STRING while the league's own id is an INT, so the two are not directly
     * comparable.
     */
    @JsonSerializableField(name = "admin_id", type = JsonSerializableField.Type.STRING)
    private String mAdminId;

    @JsonSerializableField(name = "id", type = JsonSerializableField.Type.INT)
    private int mId;

    /**
     * movement is kept as free text; nothing here derives it from rank and rankLast.
     */
    @JsonSerializableField(name = "movement", type = JsonSerializableField.Type.STRING)
    private String mMovement;

    @JsonSerializableField(name = "name", type = JsonSerializableField.Type.STRING)
    private String mName;

    @JsonSerializableField(name = "rank", type = JsonSerializableField.Type.INT)
    private int mRank;

    @JsonSerializableField(name = "rankLast", type = JsonSerializableField.Type.INT)
    private int mRankLast;

    @JsonSerializableField(name = "score", type = JsonSerializableField.Type.INT)
    private int mScore;

    @JsonSerializableField(name = "type", type = JsonSerializableField.Type.STRING)
    private String mType;

    /**
     * Only getters are declared, so callers can read a League but not change it.
     */
    public int getStartGameWeek() {
        return mStartGameWeek;
    }

    public int getEndGameWeek() {
        return mEndGameWeek;
    }

    public boolean isAdmin() {
        return mIsAdmin;
    }

    public String getAdminId() {
        return mAdminId;
    }

    public int getId() {
        return mId;
    }

    public String getMovement() {
        return mMovement;
    }

    public String getName() {
        return mName;
    }

    public int getRank() {
        return mRank;
    }

    public int getRankLast() {
        return mRankLast;
    }

    public int getScore() {
        return mScore;
    }

    public String getType() {
        return mType;
    }
}
