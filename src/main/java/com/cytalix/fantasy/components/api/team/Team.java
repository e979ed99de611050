/*
 * Holds a squad for one gameweek plus a pending transfer edit layered over it. addPlayer never
 * touches the squad lists in mPlayers; it records accepted signings in mAddedPlayers, while
 * removals show both in mDeletedPlayers and in each Player's deleted flag. hasPlayer, isDeleted
 * and addPlayer consult these sources to vet a signing, getTransfersIds merges them into the
 * resulting squad, and refresh throws the edit away. Every squad walk goes field goalkeepers,
 * defenders, midfielders, forwards, then bench goalkeepers, first, second, third, and dereferences
 * mPlayers, its bench and its field without null checks.
 */
package com.cytalix.fantasy.components.api.team;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.Popup;
import com.cytalix.fantasy.components.api.widgets.players.Player;

import java.util.ArrayList;
import java.util.List;

public class Team extends JSONSerializable {
    @JsonSerializableField(name = "deadline", type = JsonSerializableField.Type.STRING)
    private String mDeadline;

    @JsonSerializableField(name = "free-transfers", type = JsonSerializableField.Type.INT)
    private int mFreeTransfers;

    @JsonSerializableField(name = "gameweek", type = JsonSerializableField.Type.INT)
    private int mGameWeek;

    /**
     * Kept as the int the JSON carries; isTripleCaptain treats only exactly 1 as true, and
     * setTripleCaptain writes back 1 or 0.
     */
    @JsonSerializableField(name = "triple-captain", type = JsonSerializableField.Type.INT)
    private int mTripleCaptain;

    @JsonSerializableField(name = "news", type = JsonSerializableField.Type.JSON_ARRAY, arraytype = JsonSerializableField.Type.STRING)
    private List<String> mNews = new ArrayList<>();

    @JsonSerializableField(name = "players", type = JsonSerializableField.Type.JSON_OBJECT)
    private Players mPlayers;

    @JsonSerializableField(name = "popup", type = JsonSerializableField.Type.JSON_OBJECT)
    private Popup mPopup;

    /**
     * Not annotated, unlike the fields above. mAddedPlayers gets players that passed addPlayer's
     * checks; nothing in this class adds to mDeletedPlayers, so it is filled only through the live
     * list getDeletedPlayers returns.
     */
    private List<Player> mAddedPlayers = new ArrayList<>();
    private List<Player> mDeletedPlayers = new ArrayList<>();

    public String getDeadline() {
        return mDeadline;
    }

    public int getFreeTransfers() {
        return mFreeTransfers;
    }

    public void setFreeTransfers(int freeTransfers) {
        mFreeTransfers = freeTransfers;
    }

    public int getGameWeek() {
        return mGameWeek;
    }

    public List<String> getNews() {
        return mNews;
    }

    public Players getPlayers() {
        return mPlayers;
    }

    public boolean isTripleCaptain() {
        return mTripleCaptain==1;
    }

    public void setTripleCaptain(boolean tripleCaptain) {
        mTripleCaptain = (tripleCaptain?1:0);
    }

    /**
     * Searches only the field, in goalkeeper, defender, midfielder, forward order, and returns the
     * first player flagged captain; bench players are never considered, and null comes back when
     * no field player is captain.
     */
    public Player findCaptain() {
        for(Player player : mPlayers.getField().getGoalkeepers())
            if(player.isCaptain())
                return player;
        for(Player player : mPlayers.getField().getDefenders())
            if(player.isCaptain())
                return player;
        for(Player player : mPlayers.getField().getMidfielders())
            if(player.isCaptain())
                return player;
        for(Player player : mPlayers.getField().getForwards())
            if(player.isCaptain())
                return player;
        return null;
    }

    /**
     * Every failure is thrown as an EplException rather than returned as false, so when this
     * method returns at all it returns true after appending to mAddedPlayers.
     */
    public boolean addPlayer(Player newPlayer, int maxPlayersFromTeam) throws EplException {
        CytaLixClient client = CytaLixClient.getInstance(null);

        // A player already present and not flagged deleted, or already signed, is rejected first;
        // then one whose id sits in mDeletedPlayers is rejected too, so a removed player cannot be
        // signed again until refresh.
        if(hasPlayer(newPlayer)) {
            throw new EplException(EplException.ERROR_CODE_PLAYER_ALREADY_IN_TEAM, client.getContext().getString(R.string.e_player_already_in_team));
        }
        if(isDeleted(newPlayer)) {
            throw new EplException(103, client.getContext().getString(R.string.e_player_removed));
        }

        // Find same teams amount
        int samePlayers = 0;

        for(Player player : mPlayers.getField().getGoalkeepers())
            if(newPlayer.getTeamAlias().equals(player.getTeamAlias()))
                ++samePlayers;
        for(Player player : mPlayers.getField().getDefenders())
            if(newPlayer.getTeamAlias().equals(player.getTeamAlias()))
                ++samePlayers;
        for(Player player : mPlayers.getField().getMidfielders())
            if(newPlayer.getTeamAlias().equals(player.getTeamAlias()))
                ++samePlayers;
        for(Player player : mPlayers.getField().getForwards())
            if(newPlayer.getTeamAlias().equals(player.getTeamAlias()))
                ++samePlayers;

        for(Player player : mPlayers.getBench().getGoalkeepers())
            if(newPlayer.getTeamAlias().equals(player.getTeamAlias()))
                ++samePlayers;
        for(Player player : mPlayers.getBench().getFirst())
            if(newPlayer.getTeamAlias().equals(player.getTeamAlias()))
                ++samePlayers;
        for(Player player : mPlayers.getBench().getSecond())
            if(newPlayer.getTeamAlias().equals(player.getTeamAlias()))
                ++samePlayers;
        for(Player player : mPlayers.getBench().getThird())
            if(newPlayer.getTeamAlias().equals(player.getTeamAlias()))
                ++samePlayers;

        for(Player player : mAddedPlayers)
            if(newPlayer.getTeamAlias().equals(player.getTeamAlias()))
                ++samePlayers;

        // Example: with maxPlayersFromTeam 3 and a squad holding three players of one club, one of
        // them removed, the count is 3 - 1 = 2, so a new player of that club is accepted; a second
        // such signing then counts 3 and is refused.
        for(Player player : mDeletedPlayers)
            if(newPlayer.getTeamAlias().equals(player.getTeamAlias()))
                --samePlayers;

        // The test is >=, so the limit is the number allowed including the newcomer; a limit of 0
        // refuses everyone.
        if(samePlayers >= maxPlayersFromTeam) {
            throw new EplException(1, CytaLixClient.format(client.getContext().getString(R.string.e_max_from_one_team), newPlayer.getTeamName()));
        }
        mAddedPlayers.add(newPlayer);
        return true;
    }

    /**
     * Returns the ids of the squad as loaded, ignoring pending signings and deleted flags; the
     * array is sized from all eight lists first, then filled in the fixed walk order, field before
     * bench.
     */
    public int[] getPlayersIds() {
        int[] playersIds = new int[mPlayers.getBench().getGoalkeepers().size() +
                mPlayers.getBench().getFirst().size() +
                mPlayers.getBench().getSecond().size() +
                mPlayers.getBench().getThird().size() +
                mPlayers.getField().getGoalkeepers().size() +
                mPlayers.getField().getDefenders().size() +
                mPlayers.getField().getMidfielders().size() +
                mPlayers.getField().getForwards().size()];
        
        int index = 0;
        
        for(Player player : mPlayers.getField().getGoalkeepers())
            playersIds[index++] = player.getId();
        for(Player player : mPlayers.getField().getDefenders())
            playersIds[index++] = player.getId();
        for(Player player : mPlayers.getField().getMidfielders())
            playersIds[index++] = player.getId();
        for(Player player : mPlayers.getField().getForwards())
            playersIds[index++] = player.getId();

        for(Player player : mPlayers.getBench().getGoalkeepers())
            playersIds[index++] = player.getId();
        for(Player player : mPlayers.getBench().getFirst())
            playersIds[index++] = player.getId();
        for(Player player : mPlayers.getBench().getSecond())
            playersIds[index++] = player.getId();
        for(Player player : mPlayers.getBench().getThird())
            playersIds[index++] = player.getId();

        return playersIds;
    }

    public List<Player> getAddedPlayers() {
        return mAddedPlayers;
    }

    /**
     * Flags on removed players must be cleared before their list is emptied, otherwise those
     * Player objects would stay marked deleted with no list left to find them.
     */
    public void refresh() {
        mAddedPlayers.clear();

        for(Player player : mDeletedPlayers) {
            player.setDeleted(false);
        }

        mDeletedPlayers.clear();
    }

    public List<Player> getDeletedPlayers() {
        return mDeletedPlayers;
    }

    /**
     * Matches by id, not by object, and looks only at mDeletedPlayers, not at the deleted flag
     * that hasPlayer uses.
     */
    public boolean isDeleted(Player checkPlayer) {
        for(Player player : mDeletedPlayers) {
            if(player.getId() == checkPlayer.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first id match decides: a squad player counts as present only while not flagged deleted,
     * and that answer is returned before pending signings are checked, so an id among the signings
     * matters only when no squad list holds it.
     */
    public boolean hasPlayer(Player newPlayer) {
        for(Player player : mPlayers.getField().getGoalkeepers())
            if(player.getId() == newPlayer.getId())
                return !player.isDeleted();
        for(Player player : mPlayers.getField().getDefenders())
            if(player.getId() == newPlayer.getId())
                return !player.isDeleted();
        for(Player player : mPlayers.getField().getMidfielders())
            if(player.getId() == newPlayer.getId())
                return !player.isDeleted();
        for(Player player : mPlayers.getField().getForwards())
            if(player.getId() == newPlayer.getId())
                return !player.isDeleted();

        for(Player player : mPlayers.getBench().getGoalkeepers())
            if(player.getId() == newPlayer.getId())
                return !player.isDeleted();
        for(Player player : mPlayers.getBench().getFirst())
            if(player.getId() == newPlayer.getId())
                return !player.isDeleted();
        for(Player player : mPlayers.getBench().getSecond())
            if(player.getId() == newPlayer.getId())
                return !player.isDeleted();
        for(Player player : mPlayers.getBench().getThird())
            if(player.getId() == newPlayer.getId())
                return !player.isDeleted();

        for(Player player : mAddedPlayers)
            if(player.getId() == newPlayer.getId())
                return true;

        return false;
    }

    /**
     * Builds the squad the edit would produce: squad players not flagged deleted, in the fixed
     * walk order, then every pending signing; for example 15 squad players with 2 flagged and 2
     * signed give 15 ids, copied into an int array once the count is known.
     */
    public int[] getTransfersIds() {
        List<Integer> playersIds = new ArrayList<>();

        for(Player player : mPlayers.getField().getGoalkeepers())
            if(!player.isDeleted())
                playersIds.add(player.getId());
        for(Player player : mPlayers.getField().getDefenders())
            if(!player.isDeleted())
                playersIds.add(player.getId());
        for(Player player : mPlayers.getField().getMidfielders())
            if(!player.isDeleted())
                playersIds.add(player.getId());
        for(Player player : mPlayers.getField().getForwards())
            if(!player.isDeleted())
                playersIds.add(player.getId());

        for(Player player : mPlayers.getBench().getGoalkeepers())
            if(!player.isDeleted())
                playersIds.add(player.getId());
        for(Player player : mPlayers.getBench().getFirst())
            if(!player.isDeleted())
                playersIds.add(player.getId());
        for(Player player : mPlayers.getBench().getSecond())
            if(!player.isDeleted())
                playersIds.add(player.getId());
        for(Player player : mPlayers.getBench().getThird())
            if(!player.isDeleted())
                playersIds.add(player.getId());

        for(Player player : mAddedPlayers)
            playersIds.add(player.getId());

        int[] transferIds = new int[playersIds.size()];
        for(int i = 0; i < transferIds.length; ++i) {
            transferIds[i] = playersIds.get(i);
        }
        return transferIds;
    }

    /**
     * Searches only the goalkeeper lists, bench first then field, and on the first id match
     * overwrites that Player in place through copy(newPlayer, false), so the list keeps its slot
     * and size; an oldPlayer found in neither list leaves the team unchanged.
     */
    public void replace(Player oldPlayer, Player newPlayer) {
        for(Player player : getPlayers().getBench().getGoalkeepers())
            if(player.getId() == oldPlayer.getId()) {
                player.copy(newPlayer,false);
                return;
            }

        for(Player player : getPlayers().getField().getGoalkeepers())
            if(player.getId() == oldPlayer.getId()) {
                player.copy(newPlayer,false);
                return;
            }
    }

    public Popup getPopup() {
        return mPopup;
    }
}
