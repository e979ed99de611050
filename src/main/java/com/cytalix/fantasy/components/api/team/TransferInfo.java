/*
 * Bundles a team's transfer situation: whether transfers are allowed, their cost, free and extra
 * transfer counts, and an unlimited flag. It also holds two nested lists of TransferChip and
 * TransferPlayer objects, declared as JSON arrays of objects. The class offers getters only.
 */
package com.cytalix.fantasy.components.api.team;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

import java.util.ArrayList;
import java.util.List;

public class TransferInfo extends JSONSerializable {

    /**
     * Stored as an int for the INT key; isAllowed returns true only when it is exactly 1, so any
     * other number, including 2, means not allowed.
     */
    @JsonSerializableField(name = "allowed", type = JsonSerializableField.Type.INT)
    private int mAllowed;

    /**
     * The arraytypeclass names TransferChip as the element type. The list starts empty, so
     * getChips returns an empty list rather than null when no chips are present.
     */
    @JsonSerializableField(  arraytype = JsonSerializableField.Type.JSON_OBJECT,
                             arraytypeclass = TransferChip.class,
                             name = "chips",
                             type = JsonSerializableField.Type.JSON_ARRAY )
    private List<TransferChip> mChips = new ArrayList<>();

    @JsonSerializableField(name = "cost", type = JsonSerializableField.Type.DOUBLE)
    private double mCost;

    @JsonSerializableField(name = "extraTransfers", type = JsonSerializableField.Type.INT)
    private int mExtraTransfers;

    @JsonSerializableField(name = "extraTransfersCost", type = JsonSerializableField.Type.DOUBLE)
    private double mExtraTransfersCost;

    @JsonSerializableField(name = "freeTransfers", type = JsonSerializableField.Type.INT)
    private int mFreeTransfers;

    /**
     * The element type is TransferPlayer; like mChips, the list starts empty and getPlayers
     * returns this same list object.
     */
    @JsonSerializableField(  arraytype = JsonSerializableField.Type.JSON_OBJECT,
                             arraytypeclass = TransferPlayer.class,
                             name = "players",
                             type = JsonSerializableField.Type.JSON_ARRAY )
    private List<TransferPlayer> mPlayers = new ArrayList<>();

    @JsonSerializableField(name = "unlimited", type = JsonSerializableField.Type.BOOLEAN)
    private boolean mUnlimited;

    public TransferInfo() {
    }

    public boolean isAllowed() {
        return (mAllowed == 1);
    }

    public List<TransferChip> getChips() {
        return mChips;
    }

    public double getCost() {
        return mCost;
    }

    public int getExtraTransfers() {
        return mExtraTransfers;
    }

    public double getExtraTransfersCost() {
        return mExtraTransfersCost;
    }

    public int getFreeTransfers() {
        return mFreeTransfers;
    }

    public List<TransferPlayer> getPlayers() {
        return mPlayers;
    }

    public boolean isUnlimited() {
        return mUnlimited;
    }
}
