/*
 * Holds one prize of a prize league, made of a description, a label and an "@sort" value, and
 * deserialized as an element of PrizeLeague's prize array.
 */
package com.cytalix.fantasy.components.api.leagues;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField.Type;

public class Prize extends JSONSerializable {

	@JsonSerializableField(name = "description", type = Type.STRING)
	private String mDescription;

	@JsonSerializableField(name = "label", type = Type.STRING)
	private String mLabel;
	
	@JsonSerializableField(name = "@sort", type = Type.INT)
	private int mSort;
	
	public String getDescription() {
		return mDescription;
	}

	public String getLabel() {
		return mLabel;
	}
	
	public int getSort() {
		return mSort;
	}

}
