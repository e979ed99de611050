/*
 * Holds the option lists for filtering players: three lists of FilterItem under "view", "sort" and
 * "maxprice", readable through getters, plus a toString that prints every item of all three.
 */
package com.cytalix.fantasy.components.api.widgets;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.players.FilterItem;

import java.util.List;

public class PlayerFilter extends JSONSerializable {
    @JsonSerializableField(name = "view", type = JsonSerializableField.Type.JSON_ARRAY,
        arraytype = JsonSerializableField.Type.JSON_OBJECT,
        arraytypeclass = FilterItem.class)
    private List<FilterItem> mView;

    @JsonSerializableField(name = "sort", type = JsonSerializableField.Type.JSON_ARRAY,
        arraytype = JsonSerializableField.Type.JSON_OBJECT,
        arraytypeclass = FilterItem.class)
    private List<FilterItem> mSort;

    @JsonSerializableField(name = "maxprice", type = JsonSerializableField.Type.JSON_ARRAY,
        arraytype = JsonSerializableField.Type.JSON_OBJECT,
        arraytypeclass = FilterItem.class)
    private List<FilterItem> mMaxPrice;

    public PlayerFilter() {

    }

    public List<FilterItem> getView() {
        return mView;
    }

    public List<FilterItem> getSort() {
        return mSort;
    }

    public List<FilterItem> getMaxPrice() {
        return mMaxPrice;
    }

    /**
     * Builds one line per item, prefixed by its list's label and ending in a newline, in the fixed
     * order view, sort, max price; each item is shown through its own toString. For example, one
     * view item, two sort items and an empty maxprice list give three lines: "View: …", "Sort: …",
     * "Sort: …". All three lists must be non-null here, since each for loop iterates its list
     * directly.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        //Iterate through all properties to print
        for(FilterItem filterItem : mView) {
            builder.append("View: ");
            builder.append(filterItem);
            builder.append("\n");
        }

        for(FilterItem filterItem : mSort) {
            builder.append("Sort: ");
            builder.append(filterItem);
            builder.append("\n");
        }

        for(FilterItem filterItem : mMaxPrice) {
            builder.append("MaxPrice: ");
            builder.append(filterItem);
            builder.append("\n");
        }

        return builder.toString();
    }
}
