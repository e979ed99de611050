/*
 * Holds an error reported in a JSON response, filled by JSONSerializable.deserialize from the keys
 * type, message, name, status and code. A key that is absent leaves its field at null or 0, and a
 * status or code that cannot be read as an int becomes 0.
 */
package com.cytalix.fantasy.components.api;

import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField.Type;

public class Error extends JSONSerializable {

	@JsonSerializableField(name = "type", type = Type.STRING)
	private String mType;

	@JsonSerializableField(name = "message", type = Type.STRING)
	private String mMessage;

	@JsonSerializableField(name = "name", type = Type.STRING)
	private String mName;

	@JsonSerializableField(name = "status", type = Type.INT)
	private int mStatus;

	@JsonSerializableField(name = "code", type = Type.INT)
	private int mCode;

	public int getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getName() {
		return mName;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getType() {
		return mType;
	}

}
