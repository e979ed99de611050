/*
 * Holds a team's summary state as a JSONSerializable model. Each field carries a
 * JsonSerializableField annotation giving its JSON key and value type, and getters expose the
 * values. Several flags are declared as INT rather than BOOLEAN. Their accessors turn them into
 * booleans by testing for exactly 1, and the matching setters write 1 or 0 back. The three league
 * lists start empty and can be swapped together through setLeagueList. The list getters hand out
 * the stored list itself, so a caller that modifies one changes this object's state.
 */
package com.cytalix.fantasy.components.api.team;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.leagues.LeagueList;

import java.util.ArrayList;
import java.util.List;

public class TeamStatus extends JSONSerializable {

    @JsonSerializableField(name = "teamName", type = JsonSerializableField.Type.STRING)
    private String mTeamName;

    @JsonSerializableField(name = "facebookDeepLink", type = JsonSerializableField.Type.STRING)
    private String mFacebookDeepLink;

    @JsonSerializableField(name = "facebookLink", type = JsonSerializableField.Type.STRING)
    private String mFacebookLink;

    @JsonSerializableField(name = "unlimitedTransfersEnabled", type = JsonSerializableField.Type.BOOLEAN)
    private boolean mUnlimitedTransfersEnabled;

    /**
     * Kept as an int to match the INT key; isVip treats only the value 1 as true, so 0, 2 or -1
     * all read as false.
     */
    @JsonSerializableField(name = "isVip", type = JsonSerializableField.Type.INT)
    private int mIsVip;

    @JsonSerializableField(name = "gameClosed", type = JsonSerializableField.Type.BOOLEAN)
    private boolean mGameClosed;

    @JsonSerializableField(name = "noTeam", type = JsonSerializableField.Type.BOOLEAN)
    private boolean mNoTeam;

    @JsonSerializableField(name = "balance", type = JsonSerializableField.Type.DOUBLE)
    private double mBalance;

    @JsonSerializableField(name = "budgetEdgeUsed", type = JsonSerializableField.Type.INT)
    private int mBudgetEdgeUsed;

    @JsonSerializableField(name = "budgetIncrease", type = JsonSerializableField.Type.DOUBLE)
    private double mBudgetIncrease;

    @JsonSerializableField(name = "deadline", type = JsonSerializableField.Type.STRING)
    private String mDeadline;

    /**
     * Has no initializer, so this stays null until a value is assigned and getEdgePrices can
     * return null.
     */
    @JsonSerializableField(name = "edgePrices", type = JsonSerializableField.Type.JSON_OBJECT)
    private EdgePrices mEdgePrices;

    @JsonSerializableField(name = "freeTransfers", type = JsonSerializableField.Type.INT)
    private int mFreeTransfers;

    /**
     * Starts as an empty list, so getGlobalLeagues returns a non-null list before any data or
     * setLeagueList call has filled it.
     */
    @JsonSerializableField(
            arraytype = JsonSerializableField.Type.JSON_OBJECT,
            arraytypeclass = League.class,
            name = "globalLeagues",
            type = JsonSerializableField.Type.JSON_ARRAY
    )
    private List<League> mGlobalLeagues = new ArrayList<>();

    @JsonSerializableField(name = "hasPlayedOnce", type = JsonSerializableField.Type.INT)
    private int mHasPlayedOnce;

    @JsonSerializableField(name = "latestPoints", type = JsonSerializableField.Type.INT)
    private int mLatestPoints;

    @JsonSerializableField(name = "nextGameweek", type = JsonSerializableField.Type.INT)
    private int mNextGameWeek;

    @JsonSerializableField(name = "overallPoints", type = JsonSerializableField.Type.INT)
    private int mOverallPoints;

    @JsonSerializableField(
            arraytype = JsonSerializableField.Type.JSON_OBJECT,
            arraytypeclass = League.class,
            name = "privateLeagues",
            type = JsonSerializableField.Type.JSON_ARRAY
    )
    private List<League> mPrivateLeagues = new ArrayList<>();

    @JsonSerializableField(
            arraytype = JsonSerializableField.Type.JSON_OBJECT,
            arraytypeclass = League.class,
            name = "prizeLeagues",
            type = JsonSerializableField.Type.JSON_ARRAY
    )
    private List<League> mPrizeLeagues = new ArrayList<>();

    @JsonSerializableField(name = "showPointsAfterSignin", type = JsonSerializableField.Type.INT)
    private int mShowPointsAfterSignin;

    @JsonSerializableField(name = "teamBudget", type = JsonSerializableField.Type.DOUBLE)
    private double mTeamBudget;

    @JsonSerializableField(name = "teamLimitEdgeUsed", type = JsonSerializableField.Type.INT)
    private int mTeamLimitEdgeUsed;

    @JsonSerializableField(name = "teamValue", type = JsonSerializableField.Type.DOUBLE)
    private double mTeamValue;

    @JsonSerializableField(name = "tripleCaptainEdgeUsed", type = JsonSerializableField.Type.INT)
    private int mTripleCaptainEdgeUsed;

    /**
     * Takes no arguments and sets nothing, so every field keeps its declared default: null strings
     * and EdgePrices, 0 for numbers and int flags, false for booleans, and empty league lists.
     */
    public TeamStatus() {
    }

    public String getTeamName() {
        return mTeamName;
    }

    public String getFacebookDeepLink() {
        return mFacebookDeepLink;
    }

    public String getFacebookLink() {
        return mFacebookLink;
    }

    public boolean isUnlimitedTransfersEnabled() {
        return mUnlimitedTransfersEnabled;
    }

    public boolean isVip() {
        return (mIsVip == 1);
    }

    public boolean isGameClosed() {
        return mGameClosed;
    }

    public boolean isNoTeam() {
        return mNoTeam;
    }

    public double getBalance() {
        return mBalance;
    }

    public void setBalance(double balance) {
        mBalance = balance;
    }

    public boolean isBudgetEdgeUsed() {
        return (mBudgetEdgeUsed == 1);
    }

    /**
     * Stores 1 for true and 0 for false, so isBudgetEdgeUsed reads back exactly the value that was
     * set.
     */
    public void setBudgetEdgeUsed(boolean budgetEdgeUsed) {
        mBudgetEdgeUsed = (budgetEdgeUsed) ? 1 : 0;
    }

    public double getBudgetIncrease() {
        return mBudgetIncrease;
    }

    public String getDeadline() {
        return mDeadline;
    }

    public EdgePrices getEdgePrices() {
        return mEdgePrices;
    }

    public int getFreeTransfers() {
        return mFreeTransfers;
    }

    public void setFreeTransfers(int freeTransfers) {
        mFreeTransfers = freeTransfers;
    }

    /**
     * Returns the stored list, not a copy, so adding or removing items through it changes what
     * later calls see.
     */
    public List<League> getGlobalLeagues() {
        return mGlobalLeagues;
    }

    public boolean hasPlayedOnce() {
        return (mHasPlayedOnce == 1);
    }

    public int getLatestPoints() {
        return mLatestPoints;
    }

    public int getNextGameWeek() {
        return mNextGameWeek;
    }

    public int getOverallPoints() {
        return mOverallPoints;
    }

    public List<League> getPrivateLeagues() {
        return mPrivateLeagues;
    }

    public List<League> getPrizeLeagues() {
        return mPrizeLeagues;
    }

    public boolean showPointsAfterSignin() {
        return (mShowPointsAfterSignin == 1);
    }

    /**
     * Follows the same INT encoding as the other flags: true becomes 1 and false becomes 0, which
     * showPointsAfterSignin reads back as the same boolean.
     */
    public void setShowPointsAfterSignin(boolean b) {
        mShowPointsAfterSignin = (b) ? 1 : 0;
    }

    public double getTeamBudget() {
        return mTeamBudget;
    }

    public boolean isTeamLimitEdgeUsed() {
        return (mTeamLimitEdgeUsed == 1);
    }

    /**
     * Takes a boxed Boolean, so a null argument throws NullPointerException when the ternary
     * unboxes it, leaving the field unchanged.
     */
    public void setTeamLimitEdgeUsed(Boolean teamLimitEdgeUsed) {
        mTeamLimitEdgeUsed = (teamLimitEdgeUsed) ? 1 : 0;
    }

    public double getTeamValue() {
        return mTeamValue;
    }

    public void setTeamValue(double value) {
        mTeamValue = value;
    }

    public void setTeamBudget(double teamBudget) {
        mTeamBudget = teamBudget;
    }

    public boolean isTripleCaptainEdgeUsed() {
        return (mTripleCaptainEdgeUsed == 1);
    }

    public void setTripleCaptainEdgeUsed(boolean tripleCaptainEdgeUsed) {
        mTripleCaptainEdgeUsed = (tripleCaptainEdgeUsed) ? 1 : 0;
    }

    /**
     * Replaces the three league lists with whatever the LeagueList getters return, without copying
     * them here. A null leagues throws NullPointerException on the first getter call, before any
     * list is replaced.
     */
    public void setLeagueList(LeagueList leagues) {
        mPrivateLeagues = leagues.getPrivateLeagues();
        mGlobalLeagues = leagues.getGlobalLeagues();
        mPrizeLeagues = leagues.getPrizeLeagues();
    }
}
