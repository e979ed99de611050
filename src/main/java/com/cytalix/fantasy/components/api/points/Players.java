/*
 * Models a lineup as a JSON object holding a Field, with players grouped by position, and a
 * separate bench list of Player. Neither field is initialized, so both getters return null until
 * the fields are set.
 */
package com.cytalix.fantasy.components.api.points;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.players.Player;

import java.util.List;

public class Players extends JSONSerializable
{
    @JsonSerializableField(name = "field", type = JsonSerializableField.Type.JSON_OBJECT)
    private Field mField;
    @JsonSerializableField(name = "bench", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass = Player.class)
    private List<Player> mBench;

    public List<Player> getBench() {
        return mBench;
    }

    public Field getField() {
        return mField;
    }
}
