/*
 * Holds a status string and a map of error messages keyed by name, read from the "status" and
 * "errors" keys of a response; STATUS_OK and STATUS_ERROR give the two status strings named here.
 */
package com.cytalix.fantasy.components.api;

import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField.Type;

import java.util.HashMap;

public class Status extends JSONSerializable {

	public static final String STATUS_OK = "ok";
	public static final String STATUS_ERROR = "error";

	@JsonSerializableField(name = "status", type = Type.STRING)
	private String mStatus;

	/**
	 * arraytype is not read for HASH_MAP fields; an errors value sent as a JSON array makes this
	 * null, so getErrors can return null.
	 */
	@JsonSerializableField(name = "errors", type = Type.HASH_MAP, arraytype = Type.STRING)
	private HashMap<String, String> mErrors;

	public String getStatus() {
		return mStatus;
	}

	public HashMap<String, String> getErrors() {
		return mErrors;
	}

}
