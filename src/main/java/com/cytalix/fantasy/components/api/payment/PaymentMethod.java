/*
 * Models one payment method as a JSON object: its coin bundles, its selectable types, an image
 * URL, title, type, carrier, an int under the key country, and a value under @sort. It sits
 * between PaymentCountry, which lists these objects, and Coins and OnePayType, which it lists in
 * turn. A full payment tree therefore reads the country data, then the methods, then their bundles
 * and types.
 */
package com.cytalix.fantasy.components.api.payment;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethod extends JSONSerializable
{
    @JsonSerializableField(name = "@sort", type = JsonSerializableField.Type.INT)
    private int mSort;
    /**
     * Both nested lists start empty rather than null. Their getters hand back the live list, so
     * any change a caller makes is seen by every other holder of this object.
     */
    @JsonSerializableField(name = "availableCoins", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass = Coins.class)
    private List<Coins> mAvailableCoins = new ArrayList<>();
    @JsonSerializableField(name = "availableTypes", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass = OnePayType.class)
    private List<OnePayType> mAvailableTypes = new ArrayList<>();

    @JsonSerializableField(name = "imageUrl", type = JsonSerializableField.Type.STRING)
    private String mImageUrl;
    @JsonSerializableField(name = "title", type = JsonSerializableField.Type.STRING)
    private String mTitle;
    @JsonSerializableField(name = "type", type = JsonSerializableField.Type.STRING)
    private String mType;
    @JsonSerializableField(name = "carrier", type = JsonSerializableField.Type.STRING)
    private String mCarrier;
    @JsonSerializableField(name = "country", type = JsonSerializableField.Type.INT)
    private int mCountry;

    public int getSort() {
        return mSort;
    }

    public List<Coins> getAvailableCoins() {
        return mAvailableCoins;
    }

    public List<OnePayType> getAvailableTypes() {
        return mAvailableTypes;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    public String getCarrier() {
        return mCarrier;
    }

    public int getCountry() {
        return mCountry;
    }
}
