/*
 * Carries prices under the keys bank, teamlimit, transfer and triple-captain, plus an
 * unlimited-transfers value, and exposes them for reading only.
 */
package com.cytalix.fantasy.components.api.team;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class EdgePrices extends JSONSerializable {
    /**
     * Declared INT, unlike the four DOUBLE prices below, so it holds whole numbers only.
     */
    @JsonSerializableField(name = "unlimited-transfers", type = JsonSerializableField.Type.INT)
    private int	mUnlimitedTransfers;

    @JsonSerializableField(name = "bank",type = JsonSerializableField.Type.DOUBLE)
    private double	mBankPrice;

    @JsonSerializableField(name = "teamlimit",type = JsonSerializableField.Type.DOUBLE)
    private double	mTeamLimitPrice;

    @JsonSerializableField(name = "transfer",type = JsonSerializableField.Type.DOUBLE)
    private double	mTransferPrice;

    @JsonSerializableField(name = "triple-captain",type = JsonSerializableField.Type.DOUBLE)
    private double	mTripleCaptainPrice;

    /**
     * No setters are declared, so callers can only read these values.
     */
    public int getUnlimitedTransfers() {
        return mUnlimitedTransfers;
    }

    public double getBankPrice() {
        return mBankPrice;
    }

    public double getTeamLimitPrice() {
        return mTeamLimitPrice;
    }

    public double getTransferPrice() {
        return mTransferPrice;
    }

    public double getTripleCaptainPrice() {
        return mTripleCaptainPrice;
    }
}
