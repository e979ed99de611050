/*
 * Holds whether the triple-captain option is allowed and its price, read from the "allow" and
 * "price" JSON keys and exposed only through getters.
 */
package com.cytalix.fantasy.components.api.team;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class TripleCaptain extends JSONSerializable {

    @JsonSerializableField(name = "allow", type = JsonSerializableField.Type.BOOLEAN)
    private boolean mAllow;

    @JsonSerializableField(name = "price", type = JsonSerializableField.Type.DOUBLE)
    private double mPrice;

    public TripleCaptain() {

    }

    public double getPrice() {
        return mPrice;
    }

    public boolean isAllow() {
        return mAllow;
    }
}
