/*
 * Holds the lists of leagues found under the private, global, prize and prizeRecent keys, each
 * deserialized element by element into League objects, plus an optional Popup.
 */
package com.cytalix.fantasy.components.api.leagues;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField.Type;
import com.cytalix.fantasy.components.api.team.League;
import com.cytalix.fantasy.components.api.widgets.Popup;

import java.util.List;

public class LeagueList extends JSONSerializable {
	
	/**
	 * Each list is null when its key is absent and empty when the key holds []; a key holding
	 * anything other than an array makes deserialize throw.
	 */
	@JsonSerializableField(name = "private", type = Type.JSON_ARRAY, arraytype = Type.JSON_OBJECT, arraytypeclass = League.class)
	private List<League> mPrivateLeagues;
	
	@JsonSerializableField(name = "global", type = Type.JSON_ARRAY, arraytype = Type.JSON_OBJECT, arraytypeclass = League.class)
	private List<League> mGlobalLeagues;
	
	@JsonSerializableField(name = "prize", type = Type.JSON_ARRAY, arraytype = Type.JSON_OBJECT, arraytypeclass = League.class)
	private List<League> mPrizeLeagues;

	@JsonSerializableField(name = "prizeRecent", type = Type.JSON_ARRAY, arraytype = Type.JSON_OBJECT, arraytypeclass = League.class)
	private List<League> mPrizeRecentLeagues;
	
	/**
	 * Left null unless popup holds a JSON object.
	 */
	@JsonSerializableField(name = "popup", type = Type.JSON_OBJECT)
	private Popup mPopup;
	
	public List<League> getGlobalLeagues() {
		return mGlobalLeagues;
	}
	
	public List<League> getPrivateLeagues() {
		return mPrivateLeagues;
	}
	
	public List<League> getPrizeLeagues() {
		return mPrizeLeagues;
	}
	
	public List<League> getPrizeRecentLeagues() {
		return mPrizeRecentLeagues;
	}
	
	public Popup getPopup() {
		return mPopup;
	}
	
}
