/*
 * Holds the details of a prize league: texts such as the name, image url, error message and
 * additional info, plus the id, first and last gameweek, team count and limit. It also carries the
 * list of Prize entries and two flags. canJoin and showNotice arrive as ints, and only the value 1
 * counts as true.
 */
package com.cytalix.fantasy.components.api.leagues;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField.Type;

import java.util.List;

public class PrizeLeague extends JSONSerializable {

	@JsonSerializableField(name = "errorMessage", type = Type.STRING)
	private String mErrorMessage;

	@JsonSerializableField(name = "additionalInfo", type = Type.STRING)
	private String mAdditionalInfo;

	@JsonSerializableField(name = "name", type = Type.STRING)
	private String mName;

	@JsonSerializableField(name = "imageUrl", type = Type.STRING)
	private String mImageUrl;

	@JsonSerializableField(name = "id", type = Type.INT)
	private int mId;

	/**
	 * These two keys use snake_case, unlike the camelCase keys of the other fields.
	 */
	@JsonSerializableField(name = "start_gameweek", type = Type.INT)
	private int mStartGameWeek;
	
	@JsonSerializableField(name = "end_gameweek", type = Type.INT)
	private int mEndGameweek;
	
	@JsonSerializableField(name = "canJoin", type = Type.INT)
	private int mCanJoin;
	
	@JsonSerializableField(name = "totalTeams", type = Type.INT)
	private int mTotalTeams;

	@JsonSerializableField(name = "limit", type = Type.INT)
	private int mLimit;

	/**
	 * Null when absent; each element must be an object and becomes a Prize.
	 */
	@JsonSerializableField(name = "prize", type = Type.JSON_ARRAY, arraytype = Type.JSON_OBJECT, arraytypeclass = Prize.class)
	private List<Prize> mPrize;

	@JsonSerializableField(name = "showNotice", type = Type.INT)
	private int mShowNotice;

	public String getAdditionalInfo() {
		return mAdditionalInfo;
	}

	public int getEndGameweek() {
		return mEndGameweek;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public int getId() {
		return mId;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public int getLimit() {
		return mLimit;
	}

	public String getName() {
		return mName;
	}
	
	public List<Prize> getPrize() {
		return mPrize;
	}

	public int getStartGameWeek() {
		return mStartGameWeek;
	}
	
	public int getTotalTeams() {
		return mTotalTeams;
	}
	
	/**
	 * Only 1 means joinable; 0, any other number or a missing key give false.
	 */
	public boolean canJoin() {
		return mCanJoin == 1;
	}
	
	public boolean isShowNotice() {
		return mShowNotice == 1;
	}

}
