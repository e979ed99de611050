/*
 * Holds the data for inviting others to a league: a code, email and short message texts, a url and
 * an optional Popup, each read by JSONSerializable.deserialize from the key of the same name.
 */
package com.cytalix.fantasy.components.api.leagues;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField.Type;
import com.cytalix.fantasy.components.api.widgets.Popup;

public class Invitation extends JSONSerializable {

	@JsonSerializableField(name = "code", type = Type.STRING)
	private String mCode;
	
	@JsonSerializableField(name = "emailContent", type = Type.STRING)
	private String mEmailContent;
	
	@JsonSerializableField(name = "shortContent", type = Type.STRING)
	private String mShortContent;
	
	@JsonSerializableField(name = "url", type = Type.STRING)
	private String mUrl;
	
	/**
	 * Set only when popup holds a JSON object; otherwise getPopup returns null.
	 */
	@JsonSerializableField(name = "popup", type = Type.JSON_OBJECT)
	private Popup mPopup;
	
	public String getCode() {
		return mCode;
	}
	
	public String getEmailContent() {
		return mEmailContent;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public Popup getPopup() {
		return mPopup;
	}
	
	public String getShortContent() {
		return mShortContent;
	}
	
}
