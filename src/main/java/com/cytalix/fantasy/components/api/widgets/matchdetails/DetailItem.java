package com.cytalix.fantasy.components.api.widgets.matchdetails;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of match details for one side, e.g. a title "Goals" with the scorers' names.
 */
public class DetailItem extends JSONSerializable {
    @JsonSerializableField(name = "title", type = JsonSerializableField.Type.STRING)
    private String mTitle;

    @JsonSerializableField(name = "players", type = JsonSerializableField.Type.JSON_ARRAY,
        arraytype = JsonSerializableField.Type.STRING)
    private List<String> mPlayers = new ArrayList<>();

    public String getTitle() {
        return mTitle;
    }

    public List<String> getPlayers() {
        return mPlayers;
    }
}
