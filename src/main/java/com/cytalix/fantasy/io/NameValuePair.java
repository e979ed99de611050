package com.cytalix.fantasy.io;

/**
 * One request parameter. Array parameters such as "players[]" are plain names that repeat.
 */
public class NameValuePair {
    private final String mName;
    private final String mValue;

    public NameValuePair(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
