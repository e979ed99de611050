/*
 * Groups a squad into its bench and its starting field, each read as a nested JSON object.
 */
package com.cytalix.fantasy.components.api.team;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class Players extends JSONSerializable {
    /**
     * Unlike the lists in Bench and Field these start null, and Team dereferences both without
     * checks.
     */
    @JsonSerializableField(name = "bench", type = JsonSerializableField.Type.JSON_OBJECT)
    private Bench mBench;

    @JsonSerializableField(name = "field", type = JsonSerializableField.Type.JSON_OBJECT)
    private Field mField;

    public Bench getBench() {
        return mBench;
    }

    public Field getField() {
        return mField;
    }
}
