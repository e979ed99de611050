/*
 * Holds the app configuration read from JSON: an API version, a list of languages, position
 * abbreviations and registration rules. Each field is bound by its annotation to a JSON key and a
 * value type. The nested Language, PositionAbbr and RegisterConfig types are themselves
 * JSONSerializable, so one JSON object maps to the whole tree. The getters return the stored
 * references, and toString prints one line per part.
 */
package com.cytalix.fantasy.settings;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.settings.components.Language;
import com.cytalix.fantasy.settings.components.PositionAbbr;
import com.cytalix.fantasy.settings.components.RegisterConfig;

import java.util.List;

public class Configuration extends JSONSerializable {
    @JsonSerializableField(type = JsonSerializableField.Type.INT, name = "apiVersion")
    private int mApiVersion;
    /**
     * Each element of the "languages" JSON array is a JSON object that maps to one Language.
     */
    @JsonSerializableField(type = JsonSerializableField.Type.JSON_ARRAY, name = "languages", arraytypeclass = Language.class, arraytype = JsonSerializableField.Type.JSON_OBJECT)
    private List<Language> mLanguages;
    @JsonSerializableField(type = JsonSerializableField.Type.JSON_OBJECT, name = "positionAbbr")
    private PositionAbbr mPositionAbbr;
    /**
     * This key is hyphenated, unlike the camel-case keys around it, so it must stay exactly
     * "register-config".
     */
    @JsonSerializableField(type = JsonSerializableField.Type.JSON_OBJECT, name = "register-config")
    private RegisterConfig mRegisterConfig;

    public int getApiVersion() {
        return mApiVersion;
    }

    public List<Language> getLanguages() {
        return mLanguages;
    }

    public PositionAbbr getPositionAbbr() {
        return mPositionAbbr;
    }

    public RegisterConfig getRegisterConfig() {
        return mRegisterConfig;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("API Version: ").append(mApiVersion).append("\n");
        sb.append("Register configuration: ").append(mRegisterConfig).append("\n");
        sb.append("Position abbr: ").append(mPositionAbbr).append("\n");
        // Prints one "Language:" line per entry, and each Language's own toString spans two lines.
        for (Language lang : mLanguages)
            sb.append("Language: ").append(lang).append("\n");
        return sb.toString();
    }
}
