/*
 * Holds one count per position (Goalkeeper, Defender, Midfielder and Forward) under JSON keys with
 * exactly those names, and can total them.
 */
package com.cytalix.fantasy.settings.components;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class Position extends JSONSerializable {
    @JsonSerializableField(type = JsonSerializableField.Type.INT, name = "Goalkeeper")
    private int mGoalkeeper;
    @JsonSerializableField(type = JsonSerializableField.Type.INT, name = "Defender")
    private int mDefender;
    @JsonSerializableField(type = JsonSerializableField.Type.INT, name = "Midfielder")
    private int mMidfielder;
    @JsonSerializableField(type = JsonSerializableField.Type.INT, name = "Forward")
    private int mForward;

    public int getDefender() {
        return mDefender;
    }

    public int getForward() {
        return mForward;
    }

    public int getGoalkeeper() {
        return mGoalkeeper;
    }

    public int getMidfielder() {
        return mMidfielder;
    }

    /**
     * Adds all four counts, so a 2-5-5-3 split gives 15. A count that is never set stays at the
     * int default of 0 and adds nothing.
     */
    public int getCount(){
        return mGoalkeeper+mDefender+mMidfielder+mForward;
    }

    @Override
    public String toString() {
        return "Goalkeeper: " + mGoalkeeper + "\nDefender: " + mDefender + "\nMidfielder: " + mMidfielder + "\nForward: " + mForward;
    }
}
