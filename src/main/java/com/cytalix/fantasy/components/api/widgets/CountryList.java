/*
 * Wraps a JSON array of Country objects under the key "items" and an int under "active"; both are
 * only read, through getters.
 */
package com.cytalix.fantasy.components.api.widgets;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.countries.Country;

import java.util.List;

public class CountryList extends JSONSerializable {
    /**
     * arraytype and arraytypeclass state that each element of the "items" array is a JSON object
     * of type Country.
     */
    @JsonSerializableField(name = "items", type = JsonSerializableField.Type.JSON_ARRAY,
        arraytype = JsonSerializableField.Type.JSON_OBJECT,
        arraytypeclass = Country.class
    )
    private List<Country> mItems;

    @JsonSerializableField(name = "active", type = JsonSerializableField.Type.INT)
    private int mActive;

    public int getActive() {
        return mActive;
    }

    public List<Country> getItems() {
        return mItems;
    }
}
