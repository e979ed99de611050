package com.cytalix.fantasy.components.api.widgets.players;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

import java.util.List;

/**
 * A player's points in one match week with the statistics behind them.
 */
public class PlayerMatchWeek extends JSONSerializable {
    @JsonSerializableField(name = "matchWeek", type = JsonSerializableField.Type.INT)
    private int mMatchWeek;

    @JsonSerializableField(name = "matchWeekPoints", type = JsonSerializableField.Type.INT)
    private int mMatchWeekPoints;

    @JsonSerializableField(name = "playerStatistics", type = JsonSerializableField.Type.JSON_ARRAY,
        arraytype = JsonSerializableField.Type.JSON_OBJECT,
        arraytypeclass = PlayerStatisticsItem.class)
    private List<PlayerStatisticsItem> mPlayerStatistics;

    public int getMatchWeek() {
        return mMatchWeek;
    }

    public int getMatchWeekPoints() {
        return mMatchWeekPoints;
    }

    public List<PlayerStatisticsItem> getPlayerStatistics() {
        return mPlayerStatistics;
    }
}
