/*
 * Process-wide holder of the signed-in user's game data and the translation table. Loaders store
 * results through the setters and call performPlayerFilterLoaded or performFixturesLoaded to
 * notify registered listeners. Screens read the cached objects back through the getters.
 * approveTrasfer and the swap methods change the cached team and status in place. translate and
 * the static format helpers pass display strings through the translation table. logout drops the
 * per-user data but keeps configuration, filters, clubs, countries and translations.
 */
package com.cytalix.fantasy.components;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;

import com.cytalix.fantasy.components.api.balance.PaymentHistory;
import com.cytalix.fantasy.components.api.leagues.LeagueList;
import com.cytalix.fantasy.components.api.points.TeamPoints;
import com.cytalix.fantasy.components.api.team.Team;
import com.cytalix.fantasy.components.api.team.TeamStatus;
import com.cytalix.fantasy.components.api.team.TransferChip;
import com.cytalix.fantasy.components.api.team.TransferInfo;
import com.cytalix.fantasy.components.api.team.TransferPlayer;
import com.cytalix.fantasy.components.api.widgets.CountryList;
import com.cytalix.fantasy.components.api.widgets.Fixtures;
import com.cytalix.fantasy.components.api.widgets.PlayerFilter;
import com.cytalix.fantasy.components.api.widgets.Standing;
import com.cytalix.fantasy.components.api.widgets.players.FilterItem;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.settings.Configuration;
import com.cytalix.fantasy.settings.VersionSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CytaLixClient {
    private static CytaLixClient m_Instance;

    private Uri mFBDeepLinkData;
    private Context mContext;

    public void setFBDeepLinkData(Uri data) {
        mFBDeepLinkData = data;
    }

    public Uri getFBDeepLinkData() {
        return mFBDeepLinkData;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Starts with no listeners and an empty widgets team. The cached data fields stay null until
     * their setters are called.
     */
    private CytaLixClient(Context context) {
        mContext = context;
        mOnDataLoadedListeners = new ArrayList<OnDataLoadedListener>();
        mTeam = new com.cytalix.fantasy.components.api.widgets.Team();
    }

    /**
     * The first call creates the instance with whatever context it gets, even null. Later calls
     * never replace a context, but a non-null one fills in a missing one. Callers that pass null,
     * such as translate, just get the existing instance.
     */
    public static CytaLixClient getInstance(Context context){
        if(m_Instance==null){
            synchronized(CytaLixClient.class) {
                if (m_Instance == null)
                    m_Instance = new CytaLixClient(context);
            }
        }

        if (m_Instance.getContext() == null && context != null){
            m_Instance.mContext = context;
        }
        return m_Instance;
    }

    private Configuration mConfiguration;
    private Fixtures mFixtures;
    private PlayerFilter mPlayerFilter;
    private PlayerFilter mPlayerFilterFull;
    private List<Standing> mStandings;
    private CountryList mCountryList;
    private Team mGameTeam;
    private List<FilterItem> mClubs;
    private JSONObject mTranslations;
    private List<OnDataLoadedListener> mOnDataLoadedListeners;
    private TeamStatus mTeamStatus;
    boolean mFbShowed;
    private OnTeamUpdateListener mOnTeamUpdateListener;
    private VersionSettings mVersionSettings;
    private PaymentHistory mPaymentHistory;


    public PaymentHistory getPaymentHistory() {
        return mPaymentHistory;
    }

    public void setPaymentHistory(PaymentHistory history) {
        mPaymentHistory = history;
    }

    /**
     * Getter for property 'mFbShowed'.
     *
     * @return Value for property 'mFbShowed'.
     */
    public boolean isFbShowed() {
        return mFbShowed;
    }

    /**
     * Setter for property 'mFbShowed'.
     *
     * @param fbShowed Value to set for property 'mFbShowed'.
     */
    public void setFbShowed(boolean fbShowed) {
        mFbShowed = fbShowed;
    }

    private TeamPoints mTeamPoints;
    private LeagueList mLeagueList;

    public VersionSettings getVersionSettings() {
        return mVersionSettings;
    }

    public void setVersionSettings(VersionSettings versionSettings) {
        mVersionSettings = versionSettings;
    }

    public void setTranslations(JSONObject translations) {
        mTranslations = translations;
    }

    public List<FilterItem> getClubs() {
        return mClubs;
    }

    public void setClubs(List<FilterItem> clubs) {
        mClubs = clubs;
    }

    public LeagueList getLeagueList() {
        return mLeagueList;
    }

    public void setLeagueList(LeagueList leagueList) {
        mLeagueList = leagueList;
    }

    public TeamPoints getTeamPoints() {
        return mTeamPoints;
    }

    public void setTeamPoints(TeamPoints teamPoints) {
        mTeamPoints = teamPoints;
    }

    public PlayerFilter getPlayerFilterFull() {
        return mPlayerFilterFull;
    }

    public void setPlayerFilterFull(PlayerFilter playerFilterFull) {
        mPlayerFilterFull = playerFilterFull;
    }

    public TeamStatus getTeamStatus() {
        return mTeamStatus;
    }

    public void setTeamStatus(TeamStatus teamStatus) {
        mTeamStatus = teamStatus;
    }

    /**
     * Applies a transfer to the cached status and team, so both must already be loaded. Free
     * transfers drop by the transfer's count unless it is unlimited, and the cost comes off the
     * balance. A bank chip marks that edge used and raises the team budget by the budget increase.
     * A teamlimit chip only marks its edge used.
     */
    public void approveTrasfer(TransferInfo transferInfo) {
        if (!transferInfo.isUnlimited())
            mTeamStatus.setFreeTransfers(mTeamStatus.getFreeTransfers() - transferInfo.getFreeTransfers());

        mTeamStatus.setBalance(mTeamStatus.getBalance() - transferInfo.getCost());

        for (TransferChip chip : transferInfo.getChips()) {
            if (chip.getType().equals("bank")) {
                mTeamStatus.setBudgetEdgeUsed(true);
                mTeamStatus.setTeamBudget(mTeamStatus.getTeamBudget() + mTeamStatus.getBudgetIncrease());
            } else if (chip.getType().equals("teamlimit"))
                mTeamStatus.setTeamLimitEdgeUsed(true);
        }

        double difference = 0d;

        // Each outgoing player is matched by name to an entry in the deleted list. It is then
        // matched to an added entry with its replacement's name and the deleted player's position.
        // A pair missing either side is skipped and stays in both lists.
        for (TransferPlayer player : transferInfo.getPlayers()) {
            boolean playerFound = false;
            Player deletedPlayer = null;
            for (Player p : mGameTeam.getDeletedPlayers()) {
                if (p.getName().equals(player.getName())){
                    playerFound = true;
                    deletedPlayer = p;
                    break;
                }
            }
            if (!playerFound)
                continue;

            boolean found = false;
            Player addedPlayer = null;
            for (Player p : mGameTeam.getAddedPlayers()) {
                if (p.getName().equals(player.getReplacedBy().getName()) &&
                        p.getPosition().equals(deletedPlayer.getPosition())) {
                    found = true;
                    addedPlayer = p;
                    break;
                }
            }

            if (!found)
                continue;

            deletedPlayer.setDeleted(false);
            mGameTeam.getDeletedPlayers().remove(deletedPlayer);
            mGameTeam.getAddedPlayers().remove(addedPlayer);

            // copy is applied to the existing deleted-player object instead of swapping
            // references, so the lists that hold that object keep holding it.
            deletedPlayer.copy(addedPlayer, true);
            // Example: a player out at 5.0 and in at 6.5 adds 1.5, so the team budget falls by 1.5
            // and the team value rises by 1.5.
            difference += player.getReplacedBy().getPrice() - player.getPrice();
        }

        mTeamStatus.setTeamBudget(mTeamStatus.getTeamBudget() - difference);
        mTeamStatus.setTeamValue(mTeamStatus.getTeamValue() + difference);

        if (mOnTeamUpdateListener != null)
            mOnTeamUpdateListener.onTeamUpdate();
    }

    public void setOnTeamUpdateListener(OnTeamUpdateListener onTeamUpdateListener) {
        this.mOnTeamUpdateListener = onTeamUpdateListener;
    }

    public Team getGameTeam() {
        return mGameTeam;
    }

    public void setGameTeam(Team gameTeam) {
        mGameTeam = gameTeam;
    }

    /**
     * Swaps the two players' data between their objects, so each object keeps its place in the
     * field or bench lists.
     */
    public void swapPlayersFeildBench(Player fieldPlayer, Player benchPlayer) {
        try {
            // The field snapshot must be taken before the field object is overwritten, or the
            // bench object would get its own data back. If cloning fails, both objects stay
            // unchanged.
            Player fTemp = fieldPlayer.clone();
            fieldPlayer.copy(benchPlayer.clone(), true);
            benchPlayer.copy(fTemp, true);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        // After the swap the field object carries the bench player's position. If that differs,
        // the object is removed from the defender, midfielder and forward field lists and appended
        // to the list for its new position.
        if (!fieldPlayer.getPosition().equals(benchPlayer.getPosition())) {
            getGameTeam().getPlayers().getField().getDefenders().remove(fieldPlayer);
            getGameTeam().getPlayers().getField().getMidfielders().remove(fieldPlayer);
            getGameTeam().getPlayers().getField().getForwards().remove(fieldPlayer);
            if (fieldPlayer.isMidfielder())
                getGameTeam().getPlayers().getField().getMidfielders().add(fieldPlayer);
            else if (fieldPlayer.isDefender())
                getGameTeam().getPlayers().getField().getDefenders().add(fieldPlayer);
            else if (fieldPlayer.isForward())
                getGameTeam().getPlayers().getField().getForwards().add(fieldPlayer);
        }
    }

    /**
     * The same data swap for two bench objects. No position lists are regrouped.
     */
    public void swapPlayersBenchBench(Player benchPlayer1, Player benchPlayer2) {
        try {
            Player fTemp = benchPlayer1.clone();
            benchPlayer1.copy(benchPlayer2.clone(), true);
            benchPlayer2.copy(fTemp, true);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listeners run in registration order on the caller's thread. They must not register or
     * unregister from inside the callback, because the list is being iterated.
     */
    public void performPlayerFilterLoaded(){
        for (OnDataLoadedListener l : mOnDataLoadedListeners) {
            l.onPlayerFiltersLoaded();
        }
    }

    public void performFixturesLoaded(){
        for (OnDataLoadedListener l : mOnDataLoadedListeners) {
            l.onFixturesLoaded();
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is called twice until it is removed
     * twice.
     */
    public void addOnDataLoadedListener(OnDataLoadedListener listener){
        mOnDataLoadedListeners.add(listener);
    }

    public void removeOnDataLoadedListener(OnDataLoadedListener listener){
        mOnDataLoadedListeners.remove(listener);
    }

    public com.cytalix.fantasy.components.api.widgets.Team getTeam() {
        return mTeam;
    }

    public Fixtures getFixtures() {
        return mFixtures;
    }

    public void setFixtures(Fixtures fixtures) {
        this.mFixtures = fixtures;
    }

    public PlayerFilter getPlayerFilter() {
        return mPlayerFilter;
    }

    public void setPlayerFilter(PlayerFilter playerFilter) {
        this.mPlayerFilter = playerFilter;
    }

    public CountryList getCountryList() {
        return mCountryList;
    }

    public void setCountryList(CountryList countryList) {
        this.mCountryList = countryList;
    }

    public Configuration getConfiguration() {
        return mConfiguration;
    }

    public void setConfiguration(Configuration configuration) {
        this.mConfiguration = configuration;
    }

    /**
     * Returns the translation of text, or text itself when no translation applies. Null is
     * returned unchanged, and any exception falls back to the original text.
     */
    public CharSequence translate(CharSequence text){
        if (text == null)
            return text;

        try {
            String val = text.toString();
            SpannedString spannedString = new SpannedString(text);
            SpannableString spannableString = new SpannableString(text);
            Spanned spanned = spannedString;
            // Styled text is rendered as HTML so underline, link or bold markup can be part of the
            // lookup key. The paragraph wrapper and outer spaces are stripped, and a space just
            // inside an opening u or b tag moves before it. For example, an underlined " here"
            // becomes the key "<u>here</u>". Plain text keeps its own string as the key.
            String newString = Html.toHtml(spanned);

            if (newString.contains("</u>") || newString.contains("</a>") || newString.contains("</b>")) {
                newString = newString.replace("<p dir=ltr>", "");
                newString = newString.replace("<p dir=\"ltr\">", "");
                newString = newString.replace("</p>", "");
                newString = newString.replace("<u> ", " <u>");
                newString = newString.replace("<b> ", " <b>");
                newString = newString.trim();
                val = newString;
            }
        if (mTranslations != null && mTranslations.has(val))
            try {
                // On a hit, "%@" and the pound-millions placeholder become "%s" and "%ld" becomes
                // "%d", then the HTML is parsed, so the result can feed String.format.
                return Html.fromHtml(mTranslations.getString(val).replace("%@", "%s").replace("£%0.1fm", "%s").replace("%ld", "%d"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // On a miss, only a String input gets the placeholder rewrite; for example "%@ points"
            // becomes "%s points". Styled input is returned unchanged.
            if (text instanceof String) {
                return val.replace("%@", "%s").replace("£%0.1fm", "%s").replace("%ld", "%d");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Translates the pattern before formatting, so the arguments fill the translated text's
     * placeholders. This variant uses the given locale.
     */
    public static String format(Locale l, String format, Object... args){
        return String.format(l, getInstance(null).translate(format).toString(), args);
    }

    /**
     * Uses Locale.US so numbers always format with a dot as the decimal separator.
     */
    public static String format(String format, Object... args){
        String val = getInstance(null).translate(format).toString();
        return String.format(Locale.US, val, args);
    }


    /**
     * Getter for property 'mStandings'.
     *
     * @return Value for property 'mStandings'.
     */
    public List<Standing> getStandings() {
        return mStandings;
    }

    /**
     * Setter for property 'mStandings'.
     *
     * @param standings Value to set for property 'mStandings'.
     */
    public void setStandings(List<Standing> standings) {
        mStandings = standings;
    }

    /**
     * Clears listeners and the per-user caches and installs a fresh empty widgets team.
     * Configuration, version settings, translations, player filters, clubs, country list, deep
     * link data, context and the team update listener are kept.
     */
    public void logout() {
        mOnDataLoadedListeners.clear();
        mLeagueList = null;
        mFixtures = null;
        mStandings = null;
        mPaymentHistory = null;
        mFbShowed = false;
        mTeam = new com.cytalix.fantasy.components.api.widgets.Team();
        mGameTeam = null;
        mTeamStatus = null;
        mTeamPoints = null;
        mLeagueList = null;
    }

    /**
     * Set in the constructor and replaced on logout, never set to null, so getTeam always returns
     * a team.
     */
    private com.cytalix.fantasy.components.api.widgets.Team mTeam;

    public interface OnTeamUpdateListener{
        public void onTeamUpdate();
    }



}
