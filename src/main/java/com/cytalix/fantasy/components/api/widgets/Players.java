/*
 * Holds one page of a player listing: the Player items, paging values (current page, page count
 * and a more flag), two sort strings and a Popup object. Getters read each field, and toString
 * prints the listing but leaves out the popup.
 */
package com.cytalix.fantasy.components.api.widgets;

import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.annotations.JsonSerializableField;
import com.cytalix.fantasy.components.api.widgets.players.Player;

import java.util.List;

public class Players extends JSONSerializable {
    @JsonSerializableField(arraytype = JsonSerializableField.Type.JSON_OBJECT,
        arraytypeclass = Player.class,
        name = "items", type = JsonSerializableField.Type.JSON_ARRAY)
    private List<Player> mItems;

    @JsonSerializableField(name = "pages", type = JsonSerializableField.Type.INT)
    private int mPages;

    @JsonSerializableField(name = "sortPostfix", type = JsonSerializableField.Type.STRING)
    private String mSortPostfix;

    @JsonSerializableField(name = "sortAbbr", type = JsonSerializableField.Type.STRING)
    private String mSortAbbr;

    /**
     * Read through hasMore rather than through a get-prefixed getter.
     */
    @JsonSerializableField(name = "more", type = JsonSerializableField.Type.BOOLEAN)
    private boolean mMore;

    @JsonSerializableField(name = "page", type = JsonSerializableField.Type.INT)
    private int mPage;

    /**
     * A single JSON_OBJECT field whose type, Popup, is a class in this same package.
     */
    @JsonSerializableField(name = "popup", type = JsonSerializableField.Type.JSON_OBJECT)
    private Popup mPopup;

    public List<Player> getItems() {
        return mItems;
    }

    public int getPage() {
        return mPage;
    }

    public int getPages() {
        return mPages;
    }

    public String getSortAbbr() {
        return mSortAbbr;
    }

    public String getSortPostfix() {
        return mSortPostfix;
    }

    public boolean hasMore() {
        return mMore;
    }

    public Popup getPopup() {
        return mPopup;
    }

    /**
     * Writes a "Player: " line per item, then sort postfix, sort abbr, pages, more and page, each
     * on its own line; the last line has no trailing newline. For example, two players on page 1
     * of 3 with more set to true give seven lines, ending in "Page: 1". mItems must be non-null,
     * since the loop iterates it directly, and mPopup is never printed.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        for(Player player : mItems) {
            builder.append("Player: ");
            builder.append(player);
            builder.append("\n");
        }

        builder.append("Sort postfix: ");
        builder.append(mSortPostfix);
        builder.append("\n");

        builder.append("Sort abbr: ");
        builder.append(mSortAbbr);
        builder.append("\n");

        builder.append("Pages: ");
        builder.append(mPages);
        builder.append("\n");

        builder.append("More: ");
        builder.append(mMore);
        builder.append("\n");

        builder.append("Page: ");
        builder.append(mPage);

        return builder.toString();
    }
}
