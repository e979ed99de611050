/*
 * Keeps two version numbers, cache and language, in one shared instance backed by shared
 * preferences. getVersionSettings creates that instance once and reloads both values from storage
 * on every call, with 0 as the default. Values set through the setters live only in memory until
 * saveSettings writes them. Any getVersionSettings call made before saving replaces them with the
 * stored values.
 */
package com.cytalix.fantasy.settings;

import android.content.Context;

import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

import java.util.Locale;

public class VersionSettings extends JSONSerializable {
    /**
     * These names are both the JSON keys and the preference keys, so renaming one changes where
     * the value is stored as well as how it is serialized.
     */
    public static final String FIELD_CACHE = "cache";
    public static final String FIELD_LANGUAGE = "language";

    private static VersionSettings mVersionSettings;

    @JsonSerializableField(type = JsonSerializableField.Type.INT, name = FIELD_CACHE)
    private int mCache;
    @JsonSerializableField(type = JsonSerializableField.Type.INT, name = FIELD_LANGUAGE)
    private int mLanguage;

    public static VersionSettings getVersionSettings(Context context) {
        if (mVersionSettings == null)
            mVersionSettings = new VersionSettings();
        mVersionSettings.mCache = PublicSettings.getSharedPreferenseInt(FIELD_CACHE, 0, context);
        mVersionSettings.mLanguage = PublicSettings.getSharedPreferenseInt(FIELD_LANGUAGE, 0, context);
        return mVersionSettings;
    }

    public void setCache(int version) {
        mCache = version;
    }

    public void setLanguage(int version) {
        mLanguage = version;
    }

    public int getCache() {
        return mCache;
    }

    public int getLanguage() {
        return mLanguage;
    }

    public VersionSettings saveSettings(Context context) {
        PublicSettings.setSharedPreferenseInt(FIELD_CACHE, mCache, context);
        PublicSettings.setSharedPreferenseInt(FIELD_LANGUAGE, mLanguage, context);
        // Reloads from storage and returns the shared instance. When saveSettings is called on an
        // instance created some other way, the returned object is a different one.
        return getVersionSettings(context);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Cache version: %d\nLanguage version: %d", mCache, mLanguage);
    }
}
