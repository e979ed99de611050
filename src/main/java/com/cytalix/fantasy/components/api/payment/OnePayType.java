/*
 * Models one selectable payment type as a JSON object with an id, a value under @sort, a type
 * string and a title. toString returns the title, so wherever the object is turned into text the
 * title appears. It returns null if the title was never set.
 */
package com.cytalix.fantasy.components.api.payment;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class OnePayType extends JSONSerializable
{
    @JsonSerializableField(name = "id", type = JsonSerializableField.Type.INT)
    private int mId;
    @JsonSerializableField(name = "@sort", type = JsonSerializableField.Type.INT)
    private int mSort;
    @JsonSerializableField(name = "type", type = JsonSerializableField.Type.STRING)
    private String mType;
    @JsonSerializableField(name = "title", type = JsonSerializableField.Type.STRING)
    private String mTitle;

    public int getSort() {
        return mSort;
    }

    public int getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString()
    {
        return mTitle;
    }
}
