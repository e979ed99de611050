/*
 * Turns org.json objects into instances of annotated classes by reflection. deserialize builds the
 * target through its no-argument constructor, then visits the class's own declared fields. For
 * each field carrying JsonSerializableField, it reads the named key and converts it according to
 * the annotation's type. Nested objects recurse into deserialize, and arrays go through
 * deserializeArray, which picks a list builder by element type. The class is also the supertype
 * every target must extend, and it holds shared constants for values found in responses.
 */
package com.cytalix.fantasy.components.api;

import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField.Type;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONSerializable {

	public static final String PROFILE_SEX_MALE = "male";
	public static final String PROFILE_SEX_FEMALE = "female";

	public static final String GOALKEEPER = "Goalkeeper";
	public static final String DEFENDER = "Defender";
	public static final String MIDFIELDER = "Midfielder";
	public static final String FORWARD = "Forward";

	public static final String BENCH_FIRST = "first";
	public static final String BENCH_SECOND = "second";
	public static final String BENCH_THIRD = "third";
	public static final String BENCH_GK = "gk";

	public static final String PERIOD_PRE_MATCH = "PreMatch";
	public static final String PERIOD_FULL_TIME = "FullTime";
	public static final String PERIOD_POSTPONED = "Postponed";

	public static final String BALANCE_TYPE_PLUS = "+";
	public static final String BALANCE_TYPE_MINUS = "-";

	public static final String RANK_MOVEMENT_UP = "up";
	public static final String RANK_MOVEMENT_DOWN = "down";
	public static final String RANK_MOVEMENT_NEUTRAL = "neutral";

	/**
	 * League types are ints 0, 1 and 2, unlike the string constants above.
	 */
	public static final int LEAGUE_TYPE_PRIVATE = 0;
	public static final int LEAGUE_TYPE_PRIZE = 1;
	public static final int LEAGUE_TYPE_GLOBAL = 2;

	public static <T> T deserialize(JSONObject json, Class<T> clazz) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, JSONException {
		// Requires an accessible no-argument constructor; a class that does not extend
		// JSONSerializable is rejected only after it has been constructed.
		Object obj = clazz.newInstance();

		if (!(obj instanceof JSONSerializable)) {
			throw new JSONException("Ivalid class");
		}

		// getDeclaredFields returns only fields declared on clazz itself, so annotated fields
		// inherited from a superclass are not filled.
		for (Field field : clazz.getDeclaredFields()) {
			JsonSerializableField ann = field.getAnnotation(JsonSerializableField.class);

			if (ann == null) {
				continue;
			}

			String key = ann.name();

			// Absent keys are skipped, so the field keeps its default or initializer value, such
			// as PaymentHistory's empty list.
			if (!json.has(key)) {
				continue;
			}

			field.setAccessible(true);

			switch (ann.type()) {
			case STRING:
				String value = json.getString(key);
				// A string that is exactly "null" is stored as an empty string.
				field.set(obj, "null".equals(value) ? "" : value);
				break;
			case INT:
				int valueInt;

				// Any read failure falls back to 0 instead of aborting the whole object; LONG and
				// DOUBLE below follow the same rule.
				try {
					valueInt = json.getInt(key);
				} catch (Exception e) {
					valueInt = 0;
				}

				field.setInt(obj, valueInt);
				break;
			case BOOLEAN:
				boolean valueBool;

				try {
					String boolRaw = json.getString(key);
					// Only the strings "true" and "1" give true; "0", "false", anything else, or a
					// failed string read give false.
					valueBool = (boolRaw.equals("true") || boolRaw.equals("1"));
				} catch (Exception e) {
					valueBool = false;
				}

				field.setBoolean(obj, valueBool);
				break;
			case JSON_ARRAY:
				// Unlike the scalar cases, there is no fallback here: a value that is not an
				// array, or an element of the wrong kind, throws out of deserialize.
				field.set(obj, deserializeArray(json.getJSONArray(key), ann.arraytype(), ann.arraytypeclass()));
				break;
			case JSON_OBJECT:
				// A non-object value, such as a JSON null, leaves the field untouched; otherwise
				// this recurses, using the field's declared type as the target class.
				if (json.get(key) instanceof JSONObject) {
					field.set(obj, deserialize(json.getJSONObject(key), field.getType()));
				}
				break;
			case LONG:
				long valueLong;

				try {
					valueLong = json.getLong(key);
				} catch (Exception e) {
					valueLong = 0;
				}

				field.setLong(obj, valueLong);
				break;
			case DOUBLE:
				double valueDouble;

				try {
					valueDouble = json.getDouble(key);
				} catch (Exception e) {
					valueDouble = 0;
				}

				field.setDouble(obj, valueDouble);
				break;
			case HASH_MAP:
				Object hm = json.get(key);

				// An array value, for instance an empty [] where a map is expected, sets the field
				// to null.
				if (hm instanceof JSONArray) {
					field.set(obj, null);
					break;
				}

				// Any other non-object value leaves the field as it was.
				if (!(hm instanceof JSONObject)) {
					break;
				}

				JSONObject hmJson = (JSONObject) hm;
				HashMap<String, String> hmHash = new HashMap<String, String>();

				// Each value is read as a string, with "null" mapped to empty as for STRING
				// fields; for example, {"email":"bad","name":"null"} gives {email=bad, name=}.
				for (int i = 0; i < hmJson.length(); i++) {
					String hmKey = hmJson.names().getString(i);
					String hmValue = hmJson.getString(hmKey);
					hmHash.put(hmKey, "null".equals(hmValue) ? "" : hmValue);
				}

				field.set(obj, hmHash);
				break;
			}
		}

		return clazz.cast(obj);
	}

	public static List<?> deserializeArray(JSONArray json, Type tp, Class<? extends JSONSerializable> objType) throws JSONException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		switch (tp) {
		case INT:
			return deserializeArrayInteger(json);
		case LONG:
			return deserializeArrayLong(json);
		case BOOLEAN:
			return deserializeArrayBoolean(json);
		case DOUBLE:
			return deserializeArrayDouble(json);
		case STRING:
			return deserializeArrayString(json);
		case JSON_OBJECT:
			// objType is consulted only in this case.
			return deserializeArrayObject(json, objType);
		}

		// JSON_ARRAY and HASH_MAP elements have no case, so nested arrays and maps end here with a
		// JSONException.
		throw new JSONException("Invalid class format");
	}

	private static List<JSONSerializable> deserializeArrayObject(JSONArray json, Class<? extends JSONSerializable> type) throws JSONException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		List<JSONSerializable> result = new ArrayList<JSONSerializable>();

		for (int i = 0; i < json.length(); i++) {
			// Each element must be a JSON object, and each is deserialized into type.
			result.add(deserialize(json.getJSONObject(i), type));
		}

		return result;
	}

	private static List<Integer> deserializeArrayInteger(JSONArray json) throws JSONException {
		List<Integer> result = new ArrayList<Integer>();

		for (int i = 0; i < json.length(); i++) {
			result.add(json.getInt(i));
		}

		return result;
	}
	
	private static List<Long> deserializeArrayLong(JSONArray json) throws JSONException {
		List<Long> result = new ArrayList<Long>();

		for (int i = 0; i < json.length(); i++) {
			result.add(json.getLong(i));
		}

		return result;
	}

	private static List<Boolean> deserializeArrayBoolean(JSONArray json) throws JSONException {
		List<Boolean> result = new ArrayList<Boolean>();

		for (int i = 0; i < json.length(); i++) {
			// Elements are read with getBoolean, so the "1" handling that BOOLEAN fields get does
			// not apply to boolean arrays.
			result.add(json.getBoolean(i));
		}

		return result;
	}
	
	private static List<Double> deserializeArrayDouble(JSONArray json) throws JSONException {
		List<Double> result = new ArrayList<Double>();

		for (int i = 0; i < json.length(); i++) {
			result.add(json.getDouble(i));
		}

		return result;
	}

	private static List<String> deserializeArrayString(JSONArray json) throws JSONException {
		List<String> result = new ArrayList<String>();

		for (int i = 0; i < json.length(); i++) {
			String str = json.getString(i);
			// Same "null" to empty-string mapping as STRING fields.
			result.add("null".equals(str) ? "" : str);
		}

		return result;
	}

}
