/*
 * Models a league's settings as a JSON object: a starting gameweek number, a name and a closed
 * flag, read through getters only. Unset fields keep Java defaults of 0, null and false, so
 * isClosed returns false when the flag was never set.
 */
package com.cytalix.fantasy.components.api.leagues;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class Settings extends JSONSerializable
{
    @JsonSerializableField(name = "start_gameweek", type = JsonSerializableField.Type.INT)
    private int mStartGameweek;
    @JsonSerializableField(name = "name", type = JsonSerializableField.Type.STRING)
    private String mName;
    @JsonSerializableField(name = "closed", type = JsonSerializableField.Type.BOOLEAN)
    private boolean mClosed;

    public String getName() {
        return mName;
    }

    public int getStartGameweek() {
        return mStartGameweek;
    }

    public boolean isClosed() {
        return mClosed;
    }
}
