/*
 * Splits a match's detail items into two lists of DetailItem, one under the "home" key and one
 * under the "away" key. Both fields carry the same annotation shape, so both sides are described
 * the same way, and only getters are offered.
 */
package com.cytalix.fantasy.components.api.widgets;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.matchdetails.DetailItem;

import java.util.List;

public class MatchDetails extends JSONSerializable {
    @JsonSerializableField(name = "home", type = JsonSerializableField.Type.JSON_ARRAY,
        arraytype = JsonSerializableField.Type.JSON_OBJECT,
        arraytypeclass = DetailItem.class)
    private List<DetailItem> mHome;

    @JsonSerializableField(name = "away", type = JsonSerializableField.Type.JSON_ARRAY,
        arraytype = JsonSerializableField.Type.JSON_OBJECT,
        arraytypeclass = DetailItem.class)
    private List<DetailItem> mAway;

    public List<DetailItem> getHome() {
        return mHome;
    }

    public List<DetailItem> getAway() {
        return mAway;
    }
}
