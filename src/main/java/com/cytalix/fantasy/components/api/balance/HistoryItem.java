/*
 * Holds one entry of a balance history, built from a JSON object by JSONSerializable.deserialize,
 * as an element of PaymentHistory's data list. Date, type and comment stay raw strings, while
 * amount and balance are ints that fall back to 0 when missing or unreadable.
 */
package com.cytalix.fantasy.components.api.balance;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField.Type;

public class HistoryItem extends JSONSerializable {

	@JsonSerializableField(name = "date", type = Type.STRING)
	private String mDate;

	@JsonSerializableField(name = "type", type = Type.STRING)
	private String mType;

	@JsonSerializableField(name = "comment", type = Type.STRING)
	private String mComment;

	@JsonSerializableField(name = "amount", type = Type.INT)
	private int mAmount;

	@JsonSerializableField(name = "balance", type = Type.INT)
	private int mBalance;

	public int getAmount() {
		return mAmount;
	}

	public int getBalance() {
		return mBalance;
	}

	public String getComment() {
		return mComment;
	}

	public String getDate() {
		return mDate;
	}

	public String getType() {
		return mType;
	}

}
