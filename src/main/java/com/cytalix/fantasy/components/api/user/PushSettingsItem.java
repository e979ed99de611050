/*
 * Describes one push notification setting: description, type and name are read-only strings, and
 * the disabled flag is the one value callers can change, through setDisabled.
 */
package com.cytalix.fantasy.components.api.user;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class PushSettingsItem extends JSONSerializable {
    @JsonSerializableField(name = "description", type = JsonSerializableField.Type.STRING)
    private String mDescription;

    @JsonSerializableField(name = "type", type = JsonSerializableField.Type.STRING)
    private String mType;

    @JsonSerializableField(name = "name", type = JsonSerializableField.Type.STRING)
    private String mName;

    /**
     * Declared BOOLEAN, so isDisabled reads false until the flag is set.
     */
    @JsonSerializableField(name = "disabled", type = JsonSerializableField.Type.BOOLEAN)
    private boolean mDisabled;

    public PushSettingsItem() {

    }

    public String getType() {
        return mType;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getName() {
        return mName;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    /**
     * Changes only the flag held in this object; nothing in this class passes the new value on.
     */
    public void setDisabled(boolean mDisabled) {
        this.mDisabled = mDisabled;
    }
}
