/*
 * Holds one set of fixtures: a list of GameWeek objects from "games", the gameweek number, and the
 * "next" and "previous" values, each read through a getter.
 */
package com.cytalix.fantasy.components.api.widgets;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.fixtures.GameWeek;

import java.util.List;

public class Fixtures extends JSONSerializable {
    @JsonSerializableField(arraytype = JsonSerializableField.Type.JSON_OBJECT,
        arraytypeclass = GameWeek.class,
        name = "games", type = JsonSerializableField.Type.JSON_ARRAY)
    private List<GameWeek> mGames;

    /**
     * next and previous are kept as strings while gameweek is an int; getNext and getPrevious
     * return them unchanged, or null if they were never set.
     */
    @JsonSerializableField(name = "next", type = JsonSerializableField.Type.STRING)
    private String mNext;

    @JsonSerializableField(name = "previous", type = JsonSerializableField.Type.STRING)
    private String mPrevious;

    @JsonSerializableField(name = "gameweek", type = JsonSerializableField.Type.INT)
    private int mGameWeek;

    public List<GameWeek> getGames() {
        return mGames;
    }

    public int getGameWeek() {
        return mGameWeek;
    }

    public String getNext() {
        return mNext;
    }

    public String getPrevious() {
        return mPrevious;
    }
}
