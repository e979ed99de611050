/*
 * Holds a user's profile as a set of fields, each tagged with the JSON key it pairs with and a
 * declared value type, and offers getters but no setters. Only the id is an int; every other field
 * is kept as a string, including the birth date, the club id and both timestamps, so any parsing
 * into dates or numbers happens in callers.
 */
package com.cytalix.fantasy.components.api.user;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class Profile extends JSONSerializable {
    /**
     * Declared INT, while club_id below is declared STRING, so the two ids come out of the getters
     * as different Java types.
     */
    @JsonSerializableField(type = JsonSerializableField.Type.INT, name = "id")
    private int mId;

    /**
     * login_email and email are separate keys read into separate fields, so getLoginEmail and
     * getEmail can return different values.
     */
    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "login_email")
    private String mLoginEmail;

    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "email")
    private String mEmail;

    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "phone")
    private String mPhone;

    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "sex")
    private String mSex;

    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "birth_date")
    private String mBirthDate;

    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "first_name")
    private String mFirstName;

    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "last_name")
    private String mLastName;

    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "club_id")
    private String mClubId;

    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "appSource")
    private String mAppSource;

    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "created_at")
    private String mCreatedAt;

    @JsonSerializableField(type = JsonSerializableField.Type.STRING, name = "updated_at")
    private String mUpdatedAt;

    /**
     * The empty constructor leaves each field at its Java default, 0 for the id and null for the
     * strings, until something assigns it.
     */
    public Profile() {

    }

    public String getLoginEmail() {
        return mLoginEmail;
    }

    public String getAppSource() {
        return mAppSource;
    }

    public String getBirthDate() {
        return mBirthDate;
    }

    public String getClubId() {
        return mClubId;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public int getId() {
        return mId;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getSex() {
        return mSex;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }
}
