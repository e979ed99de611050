package com.cytalix.fantasy.components.api.widgets.players;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

import java.util.List;

/**
 * A past match week of a player, with the game's name. Sorts by match week, lowest first.
 */
public class PlayerHistoryItem extends JSONSerializable implements Comparable<PlayerHistoryItem> {
    @JsonSerializableField(name = "matchWeek", type = JsonSerializableField.Type.INT)
    private int mMatchWeek;

    @JsonSerializableField(name = "matchWeekPoints", type = JsonSerializableField.Type.INT)
    private int mMatchWeekPoints;

    @JsonSerializableField(name = "gameName", type = JsonSerializableField.Type.STRING)
    private String mGameName;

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

    public String getGameName() {
        return mGameName;
    }

    public List<PlayerStatisticsItem> getPlayerStatistics() {
        return mPlayerStatistics;
    }

    @Override
    public int compareTo(PlayerHistoryItem another) {
        return Integer.compare(mMatchWeek, another.mMatchWeek);
    }
}
