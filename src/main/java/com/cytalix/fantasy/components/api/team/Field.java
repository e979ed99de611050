/*
 * Holds the starting players split into four position lists keyed Forward, Defender, Midfielder
 * and Goalkeeper, each a JSON array of Player objects. Team reads them in the order goalkeepers,
 * defenders, midfielders, forwards, which differs from the declaration order here, to find the
 * captain, count players per club and build id arrays.
 */
package com.cytalix.fantasy.components.api.team;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.players.Player;

import java.util.ArrayList;
import java.util.List;

public class Field extends JSONSerializable {
    /**
     * Keys are capitalized position names, unlike the lowercase keys Bench uses; each list starts
     * empty so a freshly built Field gives empty lists rather than null.
     */
    @JsonSerializableField(name = "Forward", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass=Player.class)
    private List<Player> mForwards = new ArrayList<>();

    @JsonSerializableField(name = "Defender", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass=Player.class)
    private List<Player> mDefenders = new ArrayList<>();

    @JsonSerializableField(name = "Midfielder", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass=Player.class)
    private List<Player> mMidfielders = new ArrayList<>();

    @JsonSerializableField(name = "Goalkeeper", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass=Player.class)
    private List<Player> mGoalkeepers = new ArrayList<>();

    /**
     * Returned lists are the live ones, and Team iterates them directly.
     */
    public List<Player> getDefenders() {
        return mDefenders;
    }

    public List<Player> getForwards() {
        return mForwards;
    }

    public List<Player> getGoalkeepers() {
        return mGoalkeepers;
    }

    public List<Player> getMidfielders() {
        return mMidfielders;
    }
}
