/*
 * Maps each of the four positions to an abbreviation string read from JSON, and getAbbr picks one
 * of them by position name.
 */
package com.cytalix.fantasy.settings.components;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class PositionAbbr extends JSONSerializable {
    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "Goalkeeper")
    private String mGoalkeeper;
    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "Defender")
    private String mDefender;
    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "Midfielder")
    private String mMidfielder;
    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "Forward")
    private String mForward;

    public String getDefender() {
        return mDefender;
    }

    public String getForward() {
        return mForward;
    }

    public String getGoalkeeper() {
        return mGoalkeeper;
    }

    public String getMidfielder() {
        return mMidfielder;
    }

    /**
     * Matches field against the four JSON key names exactly and case-sensitively. "Defender"
     * returns the defender abbreviation, while "defender", an unknown name or null return the
     * empty string. A matched position whose value was never set returns null, not an empty
     * string.
     */
    public String getAbbr(String field) {
        if ("Defender".equals(field))
            return getDefender();
        if ("Forward".equals(field))
            return getForward();
        if ("Goalkeeper".equals(field))
            return getGoalkeeper();
        if ("Midfielder".equals(field))
            return getMidfielder();
        return "";
    }

    @Override
    public String toString() {
        return "Goalkeeper: " + mGoalkeeper + "\nDefender: " + mDefender + "\nMidfielder: " + mMidfielder + "\nForward: " + mForward;
    }
}
