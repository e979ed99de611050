package com.cytalix.fantasy.components.api.widgets.players;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

/**
 * One choice of a player filter (view, sort, max price), also used for the clubs list. The id is
 * what goes back to the server; the name is what the spinners show.
 */
public class FilterItem extends JSONSerializable {
    @JsonSerializableField(name = "id", type = JsonSerializableField.Type.STRING)
    private String mId;

    @JsonSerializableField(name = "name", type = JsonSerializableField.Type.STRING)
    private String mName;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Renders as the name alone, as list and spinner adapters show it.
     */
    @Override
    public String toString() {
        return mName;
    }
}
