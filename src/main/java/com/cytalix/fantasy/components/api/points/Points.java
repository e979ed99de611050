/*
 * Models four point figures as a JSON object of ints under the keys best, gwrank, average and
 * score, read through getters. All are whole numbers, so a fractional average cannot be held, and
 * any figure never set reads as 0.
 */
package com.cytalix.fantasy.components.api.points;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class Points extends JSONSerializable
{
    @JsonSerializableField(name = "best", type = JsonSerializableField.Type.INT)
    private int mBest;
    @JsonSerializableField(name = "gwrank", type = JsonSerializableField.Type.INT)
    private int mGwRank;
    @JsonSerializableField(name = "average", type = JsonSerializableField.Type.INT)
    private int mAverage;
    @JsonSerializableField(name = "score", type = JsonSerializableField.Type.INT)
    private int mScore;

    public int getAverage() {
        return mAverage;
    }

    public int getBest() {
        return mBest;
    }

    public int getGwRank() {
        return mGwRank;
    }

    public int getScore() {
        return mScore;
    }
}
