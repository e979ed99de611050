/*
 * Carries the content of a popup: a prompt flag, a confirm title, a link, an image URL, a title
 * and body text, each read-only through a getter.
 */
package com.cytalix.fantasy.components.api.widgets;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;

public class Popup extends JSONSerializable {
    @JsonSerializableField(name = "prompt", type = JsonSerializableField.Type.BOOLEAN)
    private boolean mPrompt;

    /**
     * The annotation key is "confirmtTitle", spelled differently from the field and getter, so a
     * search by getter name will not find the key.
     */
    @JsonSerializableField(name = "confirmtTitle", type = JsonSerializableField.Type.STRING)
    private String mConfirmTitle;

    @JsonSerializableField(name = "link", type = JsonSerializableField.Type.STRING)
    private String mLink;

    @JsonSerializableField(name = "imageUrl", type = JsonSerializableField.Type.STRING)
    private String mImageUrl;

    @JsonSerializableField(name = "title", type = JsonSerializableField.Type.STRING)
    private String mTitle;

    @JsonSerializableField(name = "text", type = JsonSerializableField.Type.STRING)
    private String mText;

    /**
     * Returns the boolean prompt flag, which is false until it is set.
     */
    public boolean isPrompt() {
        return mPrompt;
    }

    public String getConfirmTitle() {
        return mConfirmTitle;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getLink() {
        return mLink;
    }

    public String getText() {
        return mText;
    }

    public String getTitle() {
        return mTitle;
    }
}
