/*
 * Keeps a fantasy squad as four position groups, each held twice: an annotated list that
 * JSONSerializable maps to and from JSON, and a fixed-size slot array of the kind a squad screen
 * would index into. init(Context) sizes the arrays from the client's configured position maximums
 * and copies the lists into the leading slots. Every mutator, addTeam, reset and the per-slot
 * removers all index those arrays, so init must run after the lists are filled and before any of
 * them. The add methods check position, capacity, per-club limit, duplicates and budget before
 * touching state, and report a rejected player by throwing EplException.
 */
package com.cytalix.fantasy.components.api.widgets;

import android.content.Context;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.players.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Each list holds the players of one position in the order they were added, while the matching
 * array can leave null gaps at the slot indices chosen by the caller.
 */
public class Team extends JSONSerializable {
    /**
     * Serialized under the key "Goalkeeper" as a JSON array of Player objects; the other three
     * lists follow the same pattern under their own position names.
     */
    @JsonSerializableField(name = "Goalkeeper", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass = Player.class)
    private List<Player> mGoalkeepers = new ArrayList<>();
    @JsonSerializableField(name = "Defender", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass = Player.class)
    private List<Player> mDefenders = new ArrayList<>();
    @JsonSerializableField(name = "Midfielder", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass = Player.class)
    private List<Player> mMidfielders = new ArrayList<>();
    @JsonSerializableField(name = "Forward", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.JSON_OBJECT, arraytypeclass = Player.class)
    private List<Player> mForwards = new ArrayList<>();
    /**
     * The arrays carry no serialization annotation, so they stay null until init builds them from
     * the configuration.
     */
    private Player[] mGoalkeepersArr;
    private Player[] mDefendersArr;
    private Player[] mMidfieldersArr;
    private Player[] mForwardsArr;

    public Player[] getForwardsArr() {
        return mForwardsArr;
    }

    public Player[] getDefendersArr() {
        return mDefendersArr;
    }

    public Player[] getGoalkeepersArr() {
        return mGoalkeepersArr;
    }

    public Player[] getMidfieldersArr() {
        return mMidfieldersArr;
    }

    /**
     * Copies each player of the given team into the first free (null) slot of the matching array
     * here, and into the list only when a slot was found. Players beyond the free capacity are
     * skipped without error. Only the other team's lists are read, so its arrays need not be
     * initialised, but this team's must be. No price, club or duplicate checks are made.
     */
    public void addTeam(Team team) {
        for (Player player : team.mGoalkeepers) {
            for (int i = 0; i < mGoalkeepersArr.length; i++) {
                if (mGoalkeepersArr[i] == null) {
                    mGoalkeepersArr[i] = player;
                    mGoalkeepers.add(player);
                    break;
                }
            }
        }
        for (Player player : team.mDefenders) {
            for (int i = 0; i < mDefendersArr.length; i++) {
                if (mDefendersArr[i] == null) {
                    mDefendersArr[i] = player;
                    mDefenders.add(player);
                    break;
                }
            }
        }
        for (Player player : team.mMidfielders) {
            for (int i = 0; i < mMidfieldersArr.length; i++) {
                if (mMidfieldersArr[i] == null) {
                    mMidfieldersArr[i] = player;
                    mMidfielders.add(player);
                    break;
                }
            }
        }
        for (Player player : team.mForwards) {
            for (int i = 0; i < mForwardsArr.length; i++) {
                if (mForwardsArr[i] == null) {
                    mForwardsArr[i] = player;
                    mForwards.add(player);
                    break;
                }
            }
        }

    }

    /**
     * With no configuration loaded it returns at once, leaving the arrays as they were, which is
     * null on a fresh instance.
     */
    public void init(Context context) {
        CytaLixClient client = CytaLixClient.getInstance(context);
        if (client.getConfiguration() == null)return;
        // Array lengths come from the configured maximum per position, e.g. a goalkeeper maximum
        // of 2 gives two slots.
        mGoalkeepersArr = new Player[client.getConfiguration().getRegisterConfig().getMaxPositions().getGoalkeeper()];
        mDefendersArr = new Player[client.getConfiguration().getRegisterConfig().getMaxPositions().getDefender()];
        mMidfieldersArr = new Player[client.getConfiguration().getRegisterConfig().getMaxPositions().getMidfielder()];
        mForwardsArr = new Player[client.getConfiguration().getRegisterConfig().getMaxPositions().getForward()];
        // Players fill slots 0..size-1 in list order, so each list must not be longer than its
        // configured maximum or the array store goes out of range.
        for (int i = 0; i< mGoalkeepers.size(); i++) {
            mGoalkeepersArr[i] = mGoalkeepers.get(i);
        }
        for (int i = 0; i< mDefenders.size(); i++) {
            mDefendersArr[i] = mDefenders.get(i);
        }
        for (int i = 0; i< mMidfielders.size(); i++) {
            mMidfieldersArr[i] = mMidfielders.get(i);
        }
        for (int i = 0; i< mForwards.size(); i++) {
            mForwardsArr[i] = mForwards.get(i);
        }
    }

    /**
     * Ids are returned in group order, goalkeepers, then defenders, midfielders and forwards,
     * gathered as boxed Integers first because the final count is not known until all four lists
     * are read.
     */
    public int[] getIds() {
        List<Integer> ids = new ArrayList<>();
        for (Player goal : mGoalkeepers) {
            ids.add(goal.getId());
        }
        for (Player def : mDefenders) {
            ids.add(def.getId());
        }
        for (Player mid : mMidfielders) {
            ids.add(mid.getId());
        }
        for (Player fwd : mForwards) {
            ids.add(fwd.getId());
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    /**
     * Prices are summed from the lists, not the slot arrays, and rounded to one decimal place to
     * absorb floating-point drift.
     */
    public double getTotalPrice() {
        double sum = 0.0;
        for (Player goal : mGoalkeepers) {
            sum += goal.getPrice();
        }
        for (Player def : mDefenders) {
            sum += def.getPrice();
        }
        for (Player mid : mMidfielders) {
            sum += mid.getPrice();
        }
        for (Player fwd : mForwards) {
            sum += fwd.getPrice();
        }
        // For example a raw sum of 12.3499999 becomes 123.499999, rounds to 123 and returns 12.3.
        return Math.round(sum * 10.0) / 10.0;
    }

    /**
     * Counts list entries, so empty array slots do not count.
     */
    public int getCount() {
        return mGoalkeepers.size() + mDefenders.size() + mForwards.size() + mMidfielders.size();
    }

    /**
     * Counts players in all four groups who share the candidate's team alias and returns true
     * while there is room for one more. With a limit of 3, two matching players give 2 < 3 and
     * pass; three give false. A candidate already in the squad is counted too.
     */
    public boolean checkMaxFromOneTeam(Player player, int maxfromOneTeam) {
        int i = 0;
        for (Player goal : mGoalkeepers) {
            if (goal.getTeamAlias().equals(player.getTeamAlias())) {
                i++;
            }
        }
        for (Player def : mDefenders) {
            if (def.getTeamAlias().equals(player.getTeamAlias())) {
                i++;
            }
        }
        for (Player mid : mMidfielders) {
            if (mid.getTeamAlias().equals(player.getTeamAlias())) {
                i++;
            }
        }
        for (Player fwd : mForwards) {
            if (fwd.getTeamAlias().equals(player.getTeamAlias())) {
                i++;
            }
        }
        return (i < maxfromOneTeam);
    }

    /**
     * Matches by id rather than by object, across all four groups; a null player is simply not
     * present.
     */
    public boolean hasPlayer(Player player) {
        if (player == null)return false;
        for (Player goal : mGoalkeepers) {
            if (goal.getId() == player.getId())return true;
        }
        for (Player def : mDefenders) {
            if (def.getId() == player.getId())return true;
        }
        for (Player mid : mMidfielders) {
            if (mid.getId() == player.getId())return true;
        }
        for (Player fwd : mForwards) {
            if (fwd.getId() == player.getId())return true;
        }
        return false;
    }

    /**
     * Checks run in a fixed order so the first failing rule picks the error code: position name
     * (case-insensitive), position capacity, per-club limit, duplicate id within goalkeepers only,
     * then budget. A missing configuration returns false instead of throwing. The player is only
     * stored once every check has passed.
     */
    public boolean addGoalkeeper(Context context, Player player, int inx) throws EplException {
        CytaLixClient client = CytaLixClient.getInstance(context);
        if (client.getConfiguration() == null)return false;
        if (!"Goalkeeper".equalsIgnoreCase(player.getPosition())) {
            throw new EplException(EplException.ERROR_CODE_WRONG_POSITION, context.getString(R.string.e_wrong_player_position));
        }else if (client.getConfiguration().getRegisterConfig().getMaxPositions().getGoalkeeper() <= mGoalkeepers.size()) {
            throw new EplException(EplException.ERROR_CODE_MAX_POSITION, context.getString(R.string.e_max_from_position));
        }else if (!checkMaxFromOneTeam(player, client.getConfiguration().getRegisterConfig().mMaxFromOneTeam)) {
            throw new EplException(EplException.ERROR_CODE_MAX_FROM_ONE_TEAM, CytaLixClient.format(context.getString(R.string.e_max_from_one_team), player.getTeamName()));
        }
        for (Player goal : mGoalkeepers) {
            if (goal.getId() == player.getId()) {
                throw new EplException(EplException.ERROR_CODE_PLAYER_ALREADY_IN_TEAM, context.getString(R.string.e_player_already_in_team));
            }
        }
        // The new total is rounded to one decimal before comparing, and only a total strictly
        // above the start bank fails: with 95.3 spent and a bank of 100.0, a 4.7 player reaches
        // exactly 100.0 and is accepted, while a 4.8 player gives 100.1 and is rejected.
        if ((Math.round((getTotalPrice() + player.getPrice()) * 10.0) / 10.0) > client.getConfiguration().getRegisterConfig().getStartBank()) {
            throw new EplException(EplException.ERROR_CODE_NO_ENOUGH_MONEY, context.getString(R.string.e_not_enough_money));
        }
        mGoalkeepers.add(player);
        // The slot at inx is overwritten without checking it is empty, so the caller must pass a
        // free index within the array that init built.
        mGoalkeepersArr[inx] = player;
        return true;
    }

    /**
     * Same sequence of checks as addGoalkeeper, applied to the defender list, limit and slots; the
     * duplicate check only looks at defenders.
     */
    public boolean addDefender(Context context, Player player, int inx) throws EplException {
        CytaLixClient client = CytaLixClient.getInstance(context);
        if (client.getConfiguration() == null)return false;
        if (!"Defender".equalsIgnoreCase(player.getPosition())) {
            throw new EplException(EplException.ERROR_CODE_WRONG_POSITION, context.getString(R.string.e_wrong_player_position));
        }else if (client.getConfiguration().getRegisterConfig().getMaxPositions().getDefender() <= mDefenders.size()) {
            throw new EplException(EplException.ERROR_CODE_MAX_POSITION, context.getString(R.string.e_max_from_position));
        }else if (!checkMaxFromOneTeam(player, client.getConfiguration().getRegisterConfig().getMaxFromOneTeam())) {
            throw new EplException(EplException.ERROR_CODE_MAX_FROM_ONE_TEAM, CytaLixClient.format(context.getString(R.string.e_max_from_one_team), player.getTeamName()));
        }
        for (Player def : mDefenders) {
            if (def.getId() == player.getId()) {
                throw new EplException(EplException.ERROR_CODE_PLAYER_ALREADY_IN_TEAM, context.getString(R.string.e_player_already_in_team));
            }
        }
        if ((Math.round((getTotalPrice() + player.getPrice()) * 10.0) / 10.0) > client.getConfiguration().getRegisterConfig().getStartBank()) {
            throw new EplException(EplException.ERROR_CODE_NO_ENOUGH_MONEY, context.getString(R.string.e_not_enough_money));
        }
        mDefenders.add(player);
        mDefendersArr[inx] = player;
        return true;
    }

    /**
     * Same sequence of checks as addGoalkeeper, applied to midfielders; duplicates are only
     * searched among midfielders.
     */
    public boolean addMidfielder(Context context, Player player, int inx) throws EplException {
        CytaLixClient client = CytaLixClient.getInstance(context);
        if (client.getConfiguration() == null)return false;
        if (!"Midfielder".equalsIgnoreCase(player.getPosition())) {
            throw new EplException(EplException.ERROR_CODE_WRONG_POSITION, context.getString(R.string.e_wrong_player_position));
        }else if (client.getConfiguration().getRegisterConfig().getMaxPositions().getMidfielder() <= mMidfielders.size()) {
            throw new EplException(EplException.ERROR_CODE_MAX_POSITION, context.getString(R.string.e_max_from_position));
        }else if (!checkMaxFromOneTeam(player, client.getConfiguration().getRegisterConfig().mMaxFromOneTeam)) {
            throw new EplException(EplException.ERROR_CODE_MAX_FROM_ONE_TEAM, CytaLixClient.format(context.getString(R.string.e_max_from_one_team), player.getTeamName()));
        }
        for (Player mid : mMidfielders) {
            if (mid.getId() == player.getId()) {
                throw new EplException(EplException.ERROR_CODE_PLAYER_ALREADY_IN_TEAM, context.getString(R.string.e_player_already_in_team));
            }
        }
        if ((Math.round((getTotalPrice() + player.getPrice()) * 10.0) / 10.0) > client.getConfiguration().getRegisterConfig().getStartBank()) {
            throw new EplException(EplException.ERROR_CODE_NO_ENOUGH_MONEY, context.getString(R.string.e_not_enough_money));
        }
        mMidfielders.add(player);
        mMidfieldersArr[inx] = player;
        return true;
    }

    /**
     * Same sequence of checks as addGoalkeeper, applied to forwards; duplicates are only searched
     * among forwards.
     */
    public boolean addForward(Context context, Player player, int inx) throws EplException {
        CytaLixClient client = CytaLixClient.getInstance(context);
        if (client.getConfiguration() == null)return false;
        if (!"Forward".equalsIgnoreCase(player.getPosition())) {
            throw new EplException(EplException.ERROR_CODE_WRONG_POSITION, context.getString(R.string.e_wrong_player_position));
        }else if (client.getConfiguration().getRegisterConfig().getMaxPositions().getForward() <= mForwards.size()) {
            throw new EplException(EplException.ERROR_CODE_MAX_POSITION, context.getString(R.string.e_max_from_position));
        }else if (!checkMaxFromOneTeam(player, client.getConfiguration().getRegisterConfig().mMaxFromOneTeam)) {
            throw new EplException(EplException.ERROR_CODE_MAX_FROM_ONE_TEAM, CytaLixClient.format(context.getString(R.string.e_max_from_one_team), player.getTeamName()));
        }
        for (Player fwd : mForwards) {
            if (fwd.getId() == player.getId()) {
                throw new EplException(EplException.ERROR_CODE_PLAYER_ALREADY_IN_TEAM, context.getString(R.string.e_player_already_in_team));
            }
        }
        // Same one-decimal rounding and strict greater-than comparison against the start bank as
        // in the other add methods.
        if ((Math.round((getTotalPrice() + player.getPrice()) * 10.0) / 10.0) > client.getConfiguration().getRegisterConfig().getStartBank()) {
            throw new EplException(EplException.ERROR_CODE_NO_ENOUGH_MONEY, context.getString(R.string.e_not_enough_money));
        }
        mForwards.add(player);
        mForwardsArr[inx] = player;
        return true;
    }

    /**
     * List.remove(Object) drops the first element that is equal by Player.equals, and the loop
     * then clears only the first matching slot. The player argument must not be null, since equals
     * is called on it.
     */
    public void removeGoalkeeper(Player player) {
        mGoalkeepers.remove(player);
        for (int i = 0; i< mGoalkeepersArr.length; i++) {
            if (player.equals(mGoalkeepersArr[i])) {
                mGoalkeepersArr[i] = null;
                return;
            }
        }
    }

    /**
     * Same two-step removal as removeGoalkeeper, applied to the defender list and slots.
     */
    public void removeDefender(Player player) {
        mDefenders.remove(player);
        for (int i = 0; i< mDefendersArr.length; i++) {
            if (player.equals(mDefendersArr[i])) {
                mDefendersArr[i] = null;
                return;
            }
        }
    }

    /**
     * Same two-step removal as removeGoalkeeper, applied to the midfielder list and slots.
     */
    public void removeMidfielder(Player player) {
        mMidfielders.remove(player);
        for (int i = 0; i< mMidfieldersArr.length; i++) {
            if (player.equals(mMidfieldersArr[i])) {
                mMidfieldersArr[i] = null;
                return;
            }
        }
    }

    /**
     * Same two-step removal as removeGoalkeeper, applied to the forward list and slots.
     */
    public void removeForward(Player player) {
        mForwards.remove(player);
        for (int i = 0; i< mForwardsArr.length; i++) {
            if (player.equals(mForwardsArr[i])) {
                mForwardsArr[i] = null;
                return;
            }
        }
    }

    /**
     * Removes the player in the given slot from both structures. Because the local is typed
     * Player, List.remove(Object) is used rather than remove(int). An empty slot yields null, so
     * the list is left unchanged and the slot stays null.
     */
    public void removeGoalkeeper(int index) {
        Player player = mGoalkeepersArr[index];
        mGoalkeepers.remove(player);
        mGoalkeepersArr[index] = null;
    }

    /**
     * Same slot-based removal as removeGoalkeeper(int), applied to defenders.
     */
    public void removeDefender(int index) {
        Player player = mDefendersArr[index];
        mDefenders.remove(player);
        mDefendersArr[index] = null;
    }

    /**
     * Same slot-based removal as removeGoalkeeper(int), applied to midfielders.
     */
    public void removeMidfielder(int index) {
        Player player = mMidfieldersArr[index];
        mMidfielders.remove(player);
        mMidfieldersArr[index] = null;
    }

    /**
     * Same slot-based removal as removeGoalkeeper(int), applied to forwards.
     */
    public void removeForward(int index) {
        Player player = mForwardsArr[index];
        mForwards.remove(player);
        mForwardsArr[index] = null;
    }

    /**
     * Empties all lists and nulls every slot while keeping the array lengths from init, so later
     * adds can reuse the same indices; the arrays must already exist.
     */
    public void reset() {
        mDefenders.clear();
        mGoalkeepers.clear();
        mForwards.clear();
        mMidfielders.clear();
        for (int i = 0; i < mGoalkeepersArr.length; i++) {
            mGoalkeepersArr[i] = null;
        }
        for (int i = 0; i < mDefendersArr.length; i++) {
            mDefendersArr[i] = null;
        }
        for (int i = 0; i < mMidfieldersArr.length; i++) {
            mMidfieldersArr[i] = null;
        }
        for (int i = 0; i < mForwardsArr.length; i++) {
            mForwardsArr[i] = null;
        }
    }

    /**
     * The squad is complete only when every position list holds exactly its configured maximum;
     * any shortfall, or a missing configuration, gives false.
     */
    public boolean isCompleted(Context context) {
        CytaLixClient client = CytaLixClient.getInstance(context);
        if (client.getConfiguration() == null)return false;
        if (mGoalkeepers.size() != client.getConfiguration().getRegisterConfig().getMaxPositions().getGoalkeeper())return false;
        if (mMidfielders.size() != client.getConfiguration().getRegisterConfig().getMaxPositions().getMidfielder())return false;
        if (mDefenders.size() != client.getConfiguration().getRegisterConfig().getMaxPositions().getDefender())return false;
        if (mForwards.size() != client.getConfiguration().getRegisterConfig().getMaxPositions().getForward())return false;
        return true;
    }
}
