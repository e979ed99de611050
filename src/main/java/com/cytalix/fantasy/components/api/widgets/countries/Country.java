package com.cytalix.fantasy.components.api.widgets.countries;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

/**
 * A country: its id (also the flag asset flags/<id>.png), name and dialling prefix without the
 * "+".
 */
public class Country extends JSONSerializable {
    @JsonSerializableField(name = "id", type = JsonSerializableField.Type.INT)
    private int mId;

    @JsonSerializableField(name = "name", type = JsonSerializableField.Type.STRING)
    private String mName;

    @JsonSerializableField(name = "prefix", type = JsonSerializableField.Type.STRING)
    private String mPrefix;

    /**
     * The key starts with "@". CountryList's "active" is compared with this value, not with the
     * id.
     */
    @JsonSerializableField(name = "@sort", type = JsonSerializableField.Type.INT)
    private int mSort;

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public int getSort() {
        return mSort;
    }
}
