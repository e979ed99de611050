/*
 * Describes one transfer chip as a cost and a type string, both read from annotated JSON fields
 * and exposed read-only.
 */
package com.cytalix.fantasy.components.api.team;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class TransferChip extends JSONSerializable {

    /**
     * These are the two type values this class names; getType returns the raw string, so compare
     * it with equals against these constants.
     */
    public static final String TYPE_BANK = "bank";
    public static final String TYPE_TEAM_LIMIT = "teamlimit";

    @JsonSerializableField(name = "cost", type = JsonSerializableField.Type.DOUBLE)
    private double mCost;

    @JsonSerializableField(name = "type", type = JsonSerializableField.Type.STRING)
    private String mType;

    public TransferChip() {

    }

    public String getType() {
        return mType;
    }

    public double getCost() {
        return mCost;
    }
}
