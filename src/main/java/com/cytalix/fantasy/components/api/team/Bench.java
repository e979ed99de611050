/*
 * Holds a team's substitutes as four player lists keyed gk, first, second and third, each declared
 * through JsonSerializableField as a JSON array of Player objects. Team walks these lists in that
 * order, goalkeepers first, when it counts clubs, collects ids or looks players up.
 */
package com.cytalix.fantasy.components.api.team;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.players.Player;

import java.util.ArrayList;
import java.util.List;

public class Bench extends JSONSerializable {
    /**
     * Each list starts empty, so a Bench built without data gives empty lists rather than null.
     */
    @JsonSerializableField(name = "gk", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass=Player.class)
    List<Player> mGoalkeepers = new ArrayList<>();

    @JsonSerializableField(name = "first", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass=Player.class)
    List<Player> mFirst = new ArrayList<>();

    @JsonSerializableField(name = "second", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass=Player.class)
    List<Player> mSecond = new ArrayList<>();

    @JsonSerializableField(name = "third", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass=Player.class)
    List<Player> mThird = new ArrayList<>();

    /**
     * Getters hand out the live lists, so changes made by a caller change this bench.
     */
    public List<Player> getFirst() {
        return mFirst;
    }

    public List<Player> getGoalkeepers() {
        return mGoalkeepers;
    }

    public List<Player> getSecond() {
        return mSecond;
    }

    public List<Player> getThird() {
        return mThird;
    }
}
