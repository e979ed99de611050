/*
 * Marks a field for JSONSerializable.deserialize, naming the JSON key and how to convert it;
 * runtime retention is what lets the reflection in deserialize see it.
 */
package com.cytalix.fantasy.components.api.annotations;

import com.cytalix.fantasy.components.api.JSONSerializable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JsonSerializableField {

	public enum Type {
		JSON_OBJECT, 
		JSON_ARRAY, 
		INT, 
		LONG,
		BOOLEAN,
		DOUBLE,
		STRING,
		HASH_MAP
	};

	public String name();

	public Type type() default Type.JSON_OBJECT;

	/**
	 * Element type for JSON_ARRAY fields; arraytypeclass gives the element class and is used only
	 * when this is JSON_OBJECT.
	 */
	public Type arraytype() default Type.JSON_OBJECT;

	public Class<? extends JSONSerializable> arraytypeclass() default JSONSerializable.class;

}
