/*
 * Holds a league member's id, name and "@sort" value read from a JSON object; missing or
 * unreadable ints become 0, and a name of "null" becomes empty.
 */
package com.cytalix.fantasy.components.api.leagues;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField.Type;

public class Member extends JSONSerializable {

	@JsonSerializableField(name = "id", type = Type.INT)
	private int mId;

	@JsonSerializableField(name = "name", type = Type.STRING)
	private String mName;

	@JsonSerializableField(name = "@sort", type = Type.INT)
	private int mSort;

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public int getSort() {
		return mSort;
	}

}
