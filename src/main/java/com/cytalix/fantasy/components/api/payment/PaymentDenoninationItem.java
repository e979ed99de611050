/*
 * Models one denomination entry as a JSON object with a price, a coin count and a name, read only
 * through getters.
 */
package com.cytalix.fantasy.components.api.payment;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class PaymentDenoninationItem extends JSONSerializable
{
    /**
     * The price here is a double, unlike the string price in Coins, so it can take part in
     * arithmetic but carries binary floating-point rounding.
     */
    @JsonSerializableField(name = "price", type = JsonSerializableField.Type.DOUBLE)
    private double mPrice;
    @JsonSerializableField(name = "coins", type = JsonSerializableField.Type.INT)
    private int mCoins;
    @JsonSerializableField(name = "name", type = JsonSerializableField.Type.STRING)
    private String mName;

    public double getPrice() {
        return mPrice;
    }

    public int getCoins() {
        return mCoins;
    }

    public String getName() {
        return mName;
    }
}
