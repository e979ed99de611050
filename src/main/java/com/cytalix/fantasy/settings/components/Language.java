/*
 * One language entry from configuration: a key, a display value and a flag id, each read from the
 * JSON key named in its annotation.
 */
package com.cytalix.fantasy.settings.components;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class Language extends JSONSerializable {
    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "key")
    private String mKey;
    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "value")
    private String mValue;
    @JsonSerializableField(type = JsonSerializableField.Type.INT, name = "flagId")
    private int mFlagId;

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public int getFlagId() {
        return mFlagId;
    }

    @Override
    public String toString() {
        // The flag id is left out, so two entries that differ only in flag print the same.
        return "Key: " + mKey + "\nValue: " + mValue;
    }
}
