package com.cytalix.fantasy.components.api.widgets.players;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

/**
 * One statistic line: its title, the raw value and the points it earned.
 */
public class PlayerStatisticsItem extends JSONSerializable {
    @JsonSerializableField(name = "title", type = JsonSerializableField.Type.STRING)
    private String mTitle;

    @JsonSerializableField(name = "value", type = JsonSerializableField.Type.INT)
    private int mValue;

    @JsonSerializableField(name = "score", type = JsonSerializableField.Type.INT)
    private int mScore;

    public String getTitle() {
        return mTitle;
    }

    public int getValue() {
        return mValue;
    }

    public int getScore() {
        return mScore;
    }
}
