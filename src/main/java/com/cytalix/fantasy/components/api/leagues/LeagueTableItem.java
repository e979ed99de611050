/*
 * Holds one row of a league table: team id and name, a sort value, round and total scores, current
 * and previous rank, a movement string and a country number. Each is read by
 * JSONSerializable.deserialize, with ints falling back to 0 and "null" strings becoming empty.
 */
package com.cytalix.fantasy.components.api.leagues;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField.Type;

public class LeagueTableItem extends JSONSerializable {

	@JsonSerializableField(name = "id", type = Type.INT)
	private int mId;

	@JsonSerializableField(name = "name", type = Type.STRING)
	private String mName;

	/**
	 * The JSON key really begins with @, as in Member and Prize.
	 */
	@JsonSerializableField(name = "@sort", type = Type.INT)
	private int mSort;

	@JsonSerializableField(name = "roundscore", type = Type.INT)
	private int mRoundScore;

	@JsonSerializableField(name = "total", type = Type.INT)
	private int mTotal;

	@JsonSerializableField(name = "rank", type = Type.INT)
	private int mRank;

	@JsonSerializableField(name = "movement", type = Type.STRING)
	private String mMovement;

	/**
	 * Read from rankLast but exposed through getLast.
	 */
	@JsonSerializableField(name = "rankLast", type = Type.INT)
	private int mLast;

	@JsonSerializableField(name = "country", type = Type.INT)
	private int mCountry;

	public int getCountry() {
		return mCountry;
	}

	public int getId() {
		return mId;
	}

	public int getLast() {
		return mLast;
	}

	public String getMovement() {
		return mMovement;
	}

	public String getName() {
		return mName;
	}

	public int getRank() {
		return mRank;
	}

	public int getRoundScore() {
		return mRoundScore;
	}

	public int getSort() {
		return mSort;
	}

	public int getTotal() {
		return mTotal;
	}

}
