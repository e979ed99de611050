/*
 * Holds one page of a league's standings: the caller's own row, matchweek numbers, paging data,
 * the table rows as LeagueTableItem, an admin flag and a teamsToBeAdded string. The flags arrive
 * as INT fields, and the getters turn them into booleans.
 */
package com.cytalix.fantasy.components.api.leagues;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField.Type;

import java.util.List;

public class LeagueTable extends JSONSerializable {

	@JsonSerializableField(name = "myTeam", type = Type.JSON_OBJECT)
	private LeagueTableItem mMyTeam;

	@JsonSerializableField(name = "currentMatchweek", type = Type.INT)
	private int mCurrentMatchweek;

	/**
	 * Read from "startMatchweek".
	 */
	@JsonSerializableField(name = "startMatchweek", type = Type.INT)
	private int mStartMatchweek;

	@JsonSerializableField(name = "page", type = Type.INT)
	private int mPage;

	@JsonSerializableField(name = "pages", type = Type.INT)
	private int mPages;

	/**
	 * Stored as an int rather than a BOOLEAN, so only exactly 1 means more; 0, 2 or a missing key
	 * give false.
	 */
	@JsonSerializableField(name = "more", type = Type.INT)
	private int mMore;

	@JsonSerializableField(name = "table", type = Type.JSON_ARRAY, arraytype = Type.JSON_OBJECT, arraytypeclass = LeagueTableItem.class)
	private List<LeagueTableItem> mTable;

	/**
	 * Follows the same 1-only rule as mMore and is read through isAdmin.
	 */
	@JsonSerializableField(name = "isAdmin", type = Type.INT)
	private int mAdmin;

	@JsonSerializableField(name = "teamsToBeAdded", type = Type.STRING)
	private String mTeamsToBeAdded;

	public LeagueTableItem getMyTeam() {
		return mMyTeam;
	}

	public int getCurrentMatchweek() {
		return mCurrentMatchweek;
	}

	public boolean hasMore() {
		return mMore == 1;
	}

	public int getPage() {
		return mPage;
	}

	public int getPages() {
		return mPages;
	}

	public int getStartMatchweek() {
		return mStartMatchweek;
	}

	public List<LeagueTableItem> getTable() {
		return mTable;
	}

	public String getTeamsToBeAdded() {
		return mTeamsToBeAdded;
	}

	public boolean isAdmin() {
		return mAdmin == 1;
	}

	public void setPage(int page) {
		this.mPage = page;
	}
	
	public void setMore(boolean more) {
		// Stores 1 or 0 so that hasMore returns what was set.
		this.mMore = more ? 1 : 0;
	}

}
