/*
 * Represents one row of a standings table: id, name, alias, games, points, rank and a sort value,
 * all read-only through getters. The numeric fields are ints and the two text fields are strings.
 */
package com.cytalix.fantasy.components.api.widgets;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class Standing extends JSONSerializable {
    @JsonSerializableField(name = "@sort", type = JsonSerializableField.Type.INT)
    private int mSort;

    @JsonSerializableField(name = "alias", type = JsonSerializableField.Type.STRING)
    private String mAlias;

    @JsonSerializableField(name = "games", type = JsonSerializableField.Type.INT)
    private int mGames;

    @JsonSerializableField(name = "id", type = JsonSerializableField.Type.INT)
    private int mId;

    @JsonSerializableField(name = "name", type = JsonSerializableField.Type.STRING)
    private String mName;

    @JsonSerializableField(name = "points", type = JsonSerializableField.Type.INT)
    private int mPoints;

    @JsonSerializableField(name = "rank", type = JsonSerializableField.Type.INT)
    private int mRank;

    /**
     * The empty constructor leaves the ints at 0 and the strings null until they are assigned.
     */
    public Standing() {

    }

    public String getAlias() {
        return mAlias;
    }

    public int getGames() {
        return mGames;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getPoints() {
        return mPoints;
    }

    public int getRank() {
        return mRank;
    }

    public int getSort() {
        return mSort;
    }
}
