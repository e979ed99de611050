/*
 * Holds one page of balance history: page and pages numbers, a more flag and the list of
 * HistoryItem entries, all filled by JSONSerializable.deserialize. The two setters let a caller
 * override page and more after parsing.
 */
package com.cytalix.fantasy.components.api.balance;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField.Type;

import java.util.ArrayList;
import java.util.List;

public class PaymentHistory extends JSONSerializable {

	@JsonSerializableField(name = "page", type = Type.INT)
	private int mPage;

	@JsonSerializableField(name = "pages", type = Type.INT)
	private int mPages;

	/**
	 * Read as BOOLEAN, so the string "true" or "1" sets it.
	 */
	@JsonSerializableField(name = "more", type = Type.BOOLEAN)
	private boolean mMore;

	@JsonSerializableField(name = "data", type = Type.JSON_ARRAY, arraytype = Type.JSON_OBJECT, arraytypeclass = HistoryItem.class)
	private List<HistoryItem> mData = new ArrayList<HistoryItem>();

	public int getPage() {
		return mPage;
	}

	public int getPages() {
		return mPages;
	}

	public List<HistoryItem> getData() {
		return mData;
	}

	public boolean hasMore() {
		return mMore;
	}

	public void setPage(int page) {
		this.mPage = page;
	}

	public void setMore(boolean more) {
		this.mMore = more;
	}

}
