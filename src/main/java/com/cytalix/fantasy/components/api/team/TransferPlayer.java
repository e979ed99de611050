/*
 * Describes a player in a transfer by name and price, with an optional link to another
 * TransferPlayer, so a chain of replacements can be followed through getReplacedBy.
 */
package com.cytalix.fantasy.components.api.team;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class TransferPlayer extends JSONSerializable {

    @JsonSerializableField(name = "name", type = JsonSerializableField.Type.STRING)
    private String mName;

    @JsonSerializableField(name = "price", type = JsonSerializableField.Type.DOUBLE)
    private double mPrice;

    /**
     * Has no initializer, so getReplacedBy returns null when no replacement has been set.
     */
    @JsonSerializableField(name = "replacedBy", type = JsonSerializableField.Type.JSON_OBJECT)
    private TransferPlayer mReplacedBy;

    public TransferPlayer() {

    }
    public String getName() {
        return mName;
    }

    public double getPrice() {
        return mPrice;
    }

    public TransferPlayer getReplacedBy() {
        return mReplacedBy;
    }
}
