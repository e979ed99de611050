/*
 * Models a JSON object with a list of prize leagues, a list of integers under the key inPrize, a
 * prize count and a popup. Each field is tagged with the JSON key and type it maps to. The class
 * declares only getters, and each returns the stored reference as is.
 */
package com.cytalix.fantasy.components.api.leagues;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.Popup;

import java.util.List;

public class PrizeLeagueList extends JSONSerializable
{
    /**
     * Neither list has an initializer, so both getters return null until something assigns the
     * fields, not an empty list.
     */
    @JsonSerializableField(name = "inPrize", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.INT)
    private List<Integer> mInPrize;
    @JsonSerializableField(name = "leagues", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass = PrizeLeague.class)
    private List<PrizeLeague> mLeagues;

    @JsonSerializableField(name = "prizeCount", type = JsonSerializableField.Type.INT)
    private int mPrizeCount;

    @JsonSerializableField(name = "popup", type = JsonSerializableField.Type.JSON_OBJECT)
    private Popup mPopup;

    public List<Integer> getInPrize() {
        return mInPrize;
    }

    public List<PrizeLeague> getLeagues() {
        return mLeagues;
    }

    public int getPrizeCount() {
        return mPrizeCount;
    }

    public Popup getPopup() {
        return mPopup;
    }
}
