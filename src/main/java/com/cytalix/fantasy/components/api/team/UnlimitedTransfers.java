/*
 * Holds whether unlimited transfers are allowed and their price. It uses the same two keys and
 * types as TripleCaptain, declared in the opposite order, and offers getters only.
 */
package com.cytalix.fantasy.components.api.team;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class UnlimitedTransfers extends JSONSerializable {

    @JsonSerializableField(name = "price", type = JsonSerializableField.Type.DOUBLE)
    private double mPrice;

    @JsonSerializableField(name = "allow", type = JsonSerializableField.Type.BOOLEAN)
    private boolean mAllow;

    public UnlimitedTransfers() {

    }

    public double getPrice() {
        return mPrice;
    }

    public boolean isAllow() {
        return mAllow;
    }
}
