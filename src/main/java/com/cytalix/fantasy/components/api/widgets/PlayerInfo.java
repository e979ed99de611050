/*
 * Gathers the data for one player: a single PlayerDetails object under "player", plain news text,
 * and three lists holding upcoming matches, latest match week entries and history items. Each JSON
 * key maps to one field and one getter; nothing here combines or changes the values.
 */
package com.cytalix.fantasy.components.api.widgets;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.players.Match;
import com.cytalix.fantasy.components.api.widgets.players.PlayerDetails;
import com.cytalix.fantasy.components.api.widgets.players.PlayerHistoryItem;
import com.cytalix.fantasy.components.api.widgets.players.PlayerMatchWeek;

import java.util.List;

public class PlayerInfo extends JSONSerializable {
    /**
     * Declared as a single JSON_OBJECT with no arraytypeclass, unlike the three list fields, which
     * each name their element class.
     */
    @JsonSerializableField(name = "player",
        type = JsonSerializableField.Type.JSON_OBJECT)
    private PlayerDetails mPlayer;

    @JsonSerializableField(name = "upcomingMatches",
        type = JsonSerializableField.Type.JSON_ARRAY,
        arraytypeclass = Match.class,
        arraytype = JsonSerializableField.Type.JSON_OBJECT)
    private List<Match> mUpcomingMatches;

    @JsonSerializableField(name = "news",
        type = JsonSerializableField.Type.STRING)
    private String mNews;

    /**
     * The key "latestMatchweek" maps to a list of PlayerMatchWeek rather than one object, and
     * getLatestMatchWeek returns that list.
     */
    @JsonSerializableField(name = "latestMatchweek",
        type = JsonSerializableField.Type.JSON_ARRAY,
        arraytype = JsonSerializableField.Type.JSON_OBJECT,
        arraytypeclass = PlayerMatchWeek.class)
    private List<PlayerMatchWeek> mLatestMatchWeek;

    @JsonSerializableField(name = "history", type = JsonSerializableField.Type.JSON_ARRAY,
        arraytype = JsonSerializableField.Type.JSON_OBJECT,
        arraytypeclass = PlayerHistoryItem.class)
    private List<PlayerHistoryItem> mHistory;

    public List<PlayerHistoryItem> getHistory() {
        return mHistory;
    }

    public List<PlayerMatchWeek> getLatestMatchWeek() {
        return mLatestMatchWeek;
    }

    public String getNews() {
        return mNews;
    }

    public PlayerDetails getPlayer() {
        return mPlayer;
    }

    public List<Match> getUpcomingMatches() {
        return mUpcomingMatches;
    }
}
