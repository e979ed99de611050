package com.cytalix.fantasy.components.adapters;

import android.content.Context;

import com.cytalix.fantasy.components.api.widgets.players.FilterItem;

import java.util.List;

/**
 * Shows each club as a spinner row holding its name, as FilterAdapter does. The caller puts the
 * "select club" placeholder first, with an empty id.
 */
public class FavClubsAdapter extends FilterAdapter {

    /**
     * @param context The context
     * @param textViewResourceId The resource ID
     * @param objects The objects to represent in the ListView
     */
    public FavClubsAdapter(Context context, int textViewResourceId, List<FilterItem> objects) {
        super(context, textViewResourceId, objects);
    }
}
