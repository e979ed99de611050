package com.cytalix.fantasy.components.api.widgets.players;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

/**
 * One player as the lists, squads and points pages send it. The deleted flag is client-only and
 * marks a player sold in a pending transfer.
 */
public class Player extends JSONSerializable implements Cloneable {
    @JsonSerializableField(name = "id", type = JsonSerializableField.Type.INT)
    private int mId;

    @JsonSerializableField(name = "name", type = JsonSerializableField.Type.STRING)
    private String mName;

    /**
     * One of Goalkeeper, Defender, Midfielder, Forward; the is* checks compare it ignoring case.
     */
    @JsonSerializableField(name = "position", type = JsonSerializableField.Type.STRING)
    private String mPosition;

    @JsonSerializableField(name = "teamAlias", type = JsonSerializableField.Type.STRING)
    private String mTeamAlias;

    @JsonSerializableField(name = "teamName", type = JsonSerializableField.Type.STRING)
    private String mTeamName;

    @JsonSerializableField(name = "price", type = JsonSerializableField.Type.DOUBLE)
    private double mPrice;

    @JsonSerializableField(name = "status", type = JsonSerializableField.Type.STRING)
    private String mStatus;

    @JsonSerializableField(name = "nextGame", type = JsonSerializableField.Type.STRING)
    private String mNextGame;

    @JsonSerializableField(name = "totalScore", type = JsonSerializableField.Type.INT)
    private int mTotalScore;

    @JsonSerializableField(name = "score", type = JsonSerializableField.Type.DOUBLE)
    private double mScore;

    @JsonSerializableField(name = "minsPlayed", type = JsonSerializableField.Type.INT)
    private int mMinsPlayed;

    @JsonSerializableField(name = "captain", type = JsonSerializableField.Type.BOOLEAN)
    private boolean mCaptain;

    @JsonSerializableField(name = "tripleCaptain", type = JsonSerializableField.Type.INT)
    private int mTripleCaptain;

    /**
     * The bench slot: "gk", "first", "second" or "third"; empty or absent for field players.
     */
    @JsonSerializableField(name = "bench", type = JsonSerializableField.Type.STRING)
    private String mBench;

    /**
     * Display text of the value the list is sorted by; null when absent.
     */
    @JsonSerializableField(name = "sortValue", type = JsonSerializableField.Type.STRING)
    private String mSortValue;

    private boolean mDeleted;

    /**
     * A shallow copy; every field is a value or an immutable string.
     */
    @Override
    public Player clone() throws CloneNotSupportedException {
        return (Player) super.clone();
    }

    /**
     * Takes the other player's data. With keepPlace the slot stays as it was: bench slot, captain,
     * triple captain and deleted flag are not copied. That is how swaps and confirmed transfers
     * move a player into an existing slot. Without keepPlace everything is copied.
     */
    public void copy(Player player, boolean keepPlace) {
        mId = player.mId;
        mName = player.mName;
        mPosition = player.mPosition;
        mTeamAlias = player.mTeamAlias;
        mTeamName = player.mTeamName;
        mPrice = player.mPrice;
        mStatus = player.mStatus;
        mNextGame = player.mNextGame;
        mTotalScore = player.mTotalScore;
        mScore = player.mScore;
        mMinsPlayed = player.mMinsPlayed;
        mSortValue = player.mSortValue;

        if (!keepPlace) {
            mCaptain = player.mCaptain;
            mTripleCaptain = player.mTripleCaptain;
            mBench = player.mBench;
            mDeleted = player.mDeleted;
        }
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getPosition() {
        return mPosition;
    }

    public boolean isGoalkeeper() {
        return GOALKEEPER.equalsIgnoreCase(mPosition);
    }

    public boolean isDefender() {
        return DEFENDER.equalsIgnoreCase(mPosition);
    }

    public boolean isMidfielder() {
        return MIDFIELDER.equalsIgnoreCase(mPosition);
    }

    public boolean isForward() {
        return FORWARD.equalsIgnoreCase(mPosition);
    }

    public String getTeamAlias() {
        return mTeamAlias;
    }

    public String getTeamName() {
        return mTeamName;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getNextGame() {
        return mNextGame;
    }

    public int getTotalScore() {
        return mTotalScore;
    }

    public double getScore() {
        return mScore;
    }

    public int getMinsPlayed() {
        return mMinsPlayed;
    }

    public boolean isCaptain() {
        return mCaptain;
    }

    public void setCaptain(boolean captain) {
        mCaptain = captain;
    }

    public int getTripleCaptain() {
        return mTripleCaptain;
    }

    public String getBench() {
        return mBench;
    }

    public String getSortValue() {
        return mSortValue;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }
}
