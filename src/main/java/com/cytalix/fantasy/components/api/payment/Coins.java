/*
 * Models one coin bundle as a JSON object: an id, a coin amount, a price kept as text, a value
 * under the key @sort, and two carrier-specific pairs of short number and SMS text. The getters
 * return the fields unchanged. toString returns only the price string, so wherever a bundle is
 * turned into text it shows as its price.
 */
package com.cytalix.fantasy.components.api.payment;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class Coins extends JSONSerializable
{
    @JsonSerializableField(name = "id", type = JsonSerializableField.Type.INT)
    private int mId;
    @JsonSerializableField(name = "amount", type = JsonSerializableField.Type.INT)
    private int mAmount;
    /**
     * The price is a string rather than a number, so no arithmetic is done on it here and it is
     * passed through as held.
     */
    @JsonSerializableField(name = "price", type = JsonSerializableField.Type.STRING)
    private String mPrice;
    @JsonSerializableField(name = "@sort", type = JsonSerializableField.Type.INT)
    private int mSort;

    /**
     * The four SMS strings have no initializer and read null when unset.
     */
    @JsonSerializableField(name = "mobifone-short-number", type = JsonSerializableField.Type.STRING)
    private String mMobifoneShortNumber;
    @JsonSerializableField(name = "mobifone-sms-text", type = JsonSerializableField.Type.STRING)
    private String mMobifoneSmsText;
    @JsonSerializableField(name = "viettel-short-number", type = JsonSerializableField.Type.STRING)
    private String mViettelShortNumber;
    @JsonSerializableField(name = "viettel-sms-text", type = JsonSerializableField.Type.STRING)
    private String mViettelSmsText;

    public int getSort() {
        return mSort;
    }

    public int getAmount() {
        return mAmount;
    }

    public int getId() {
        return mId;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getMobifoneShortNumber() {
        return mMobifoneShortNumber;
    }

    public String getMobifoneSmsText() {
        return mMobifoneSmsText;
    }

    public String getViettelShortNumber() {
        return mViettelShortNumber;
    }

    public String getViettelSmsText() {
        return mViettelSmsText;
    }

    @Override
    public String toString() {
        return mPrice;
    }
}
