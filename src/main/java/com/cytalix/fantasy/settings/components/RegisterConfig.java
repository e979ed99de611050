/*
 * Registration rules from configuration: the most players allowed from one team, the starting
 * bank, and the maximum and minimum count per position, each held as a Position.
 */
package com.cytalix.fantasy.settings.components;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class RegisterConfig extends JSONSerializable {
    @JsonSerializableField(type = JsonSerializableField.Type.INT, name = "maxFromOneTeam")
    public int mMaxFromOneTeam;
    @JsonSerializableField(type = JsonSerializableField.Type.DOUBLE, name = "startBank")
    public double mStartBank;
    @JsonSerializableField(type = JsonSerializableField.Type.JSON_OBJECT, name = "maxPositions")
    private Position mMaxPositions;
    @JsonSerializableField(type = JsonSerializableField.Type.JSON_OBJECT, name = "minPositions")
    private Position mMinPositions;

    public int getMaxFromOneTeam() {
        return mMaxFromOneTeam;
    }

    public double getStartBank() {
        // Rounds to one decimal place. 99.95 becomes 999.5, which rounds to 1000 and divides back
        // to 100.0; 100.04 becomes 1000.4, which rounds to 1000 and also gives 100.0. toString
        // prints the unrounded value.
        return ((double) Math.round(mStartBank * 10)) / 10;
    }

    public Position getMaxPositions() {
        return mMaxPositions;
    }

    public Position getMinPositions() {
        return mMinPositions;
    }

    @Override
    public String toString() {
        return "MaxFromOneTeam: " + mMaxFromOneTeam + "\nStartBank: " + mStartBank + "\nMaxPositions: " + mMaxPositions + "\nMinPositions: " + mMinPositions;
    }
}
