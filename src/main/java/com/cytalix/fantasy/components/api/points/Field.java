/*
 * Models the players on the field as a JSON object split into four lists of Player, keyed Forward,
 * Defender, Midfielder and Goalkeeper. Each list starts as an empty ArrayList, so a position
 * absent from the data yields an empty list from its getter instead of null. The getters return
 * the live lists rather than copies. Players wraps one Field together with a separate bench list.
 */
package com.cytalix.fantasy.components.api.points;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.players.Player;

import java.util.ArrayList;
import java.util.List;

public class Field extends JSONSerializable
{
    @JsonSerializableField(name = "Forward", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass = Player.class)
    private List<Player> mForwards = new ArrayList<>();
    @JsonSerializableField(name = "Defender", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass = Player.class)
    private List<Player> mDefenders = new ArrayList<>();
    @JsonSerializableField(name = "Midfielder", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass = Player.class)
    private List<Player> mMidfielders = new ArrayList<>();
    @JsonSerializableField(name = "Goalkeeper", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass = Player.class)
    private List<Player> mGoalkeepers = new ArrayList<>();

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
