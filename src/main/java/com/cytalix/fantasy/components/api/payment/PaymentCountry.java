/*
 * Models a JSON object grouping the available payment methods, a current id and a list of
 * countries. Both list fields start as empty ArrayLists, so their getters return an empty list
 * rather than null when the data never sets them. This differs from list fields left without an
 * initializer elsewhere in this package.
 */
package com.cytalix.fantasy.components.api.payment;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.countries.Country;

import java.util.ArrayList;
import java.util.List;

public class PaymentCountry extends JSONSerializable
{
    @JsonSerializableField(name = "available", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass = PaymentMethod.class)
    private List<PaymentMethod> mAvailablePaymentMethods = new ArrayList<>();

    /**
     * As an int, currentId reads 0 when never set.
     */
    @JsonSerializableField(name = "currentId", type = JsonSerializableField.Type.INT)
    private int mCurrentId;

    @JsonSerializableField(name = "countries", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass = Country.class)
    private List<Country> mCountries = new ArrayList<>();

    public int getCurrentId() {
        return mCurrentId;
    }

    public List<Country> getCountries() {
        return mCountries;
    }

    public List<PaymentMethod> getAvailablePaymentMethods() {
        return mAvailablePaymentMethods;
    }
}
