/*
 * Models a team's points view as a JSON object and is the root of a nested tree. The points key
 * holds a Points object, and field-bench holds Players, which in turn holds a Field and a bench.
 * The available key holds a Gameweeks pair of min and max. The object also carries the current
 * gameweek number, a popup and a flag under show-popup.
 */
package com.cytalix.fantasy.components.api.points;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.Popup;

public class TeamPoints extends JSONSerializable
{
    /**
     * Gameweeks is a static nested class, so it can be created without an enclosing TeamPoints.
     * Its two int bounds, min and max, each read 0 when unset.
     */
    public static class Gameweeks extends JSONSerializable
    {
        @JsonSerializableField(name = "min", type = JsonSerializableField.Type.INT)
        private int mMin;
        @JsonSerializableField(name = "max", type = JsonSerializableField.Type.INT)
        private int mMax;

        public int getMax() {
            return mMax;
        }

        public int getMin() {
            return mMin;
        }
    }

    @JsonSerializableField(name = "popup", type = JsonSerializableField.Type.JSON_OBJECT)
    private Popup mPopup;
    /**
     * showPopup returns false when the flag was never set, the Java default for boolean.
     */
    @JsonSerializableField(name = "show-popup", type = JsonSerializableField.Type.BOOLEAN)
    private boolean mShowPopup;
    @JsonSerializableField(name = "available", type = JsonSerializableField.Type.JSON_OBJECT)
    private Gameweeks mAvailable;
    @JsonSerializableField(name = "points", type = JsonSerializableField.Type.JSON_OBJECT)
    private Points mPoints;
    @JsonSerializableField(name = "gameweek", type = JsonSerializableField.Type.INT)
    private int mGameWeek;
    @JsonSerializableField(name = "field-bench", type = JsonSerializableField.Type.JSON_OBJECT)
    private Players mPlayers;

    public boolean showPopup() {
        return mShowPopup;
    }

    public Gameweeks getAvailable() {
        return mAvailable;
    }

    public int getGameWeek() {
        return mGameWeek;
    }

    public Players getPlayers() {
        return mPlayers;
    }

    public Points getPoints() {
        return mPoints;
    }

    public Popup getPopup() {
        return mPopup;
    }
}
