package com.cytalix.fantasy.components.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.api.widgets.players.FilterItem;

import java.util.List;

/**
 * Shows each player filter option (view, max price or sort) as a spinner row holding its name.
 * The open list uses the row layout passed in, where FilterItem prints as its name.
 */
public class FilterAdapter extends ArrayAdapter<FilterItem> {

    /**
     * @param context The context
     * @param textViewResourceId The resource ID
     * @param objects The objects to represent in the ListView
     */
    public FilterAdapter(Context context, int textViewResourceId, List<FilterItem> objects) {
        super(context, textViewResourceId, objects);
    }

    /**
     * @param context The context
     * @param textViewResourceId The resource ID
     * @param objects The objects to represent in the ListView
     * @param statistics true when the spinner belongs to the statistics screen; rows look the same
     */
    public FilterAdapter(Context context, int textViewResourceId, List<FilterItem> objects, boolean statistics) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        TextView filterName;

        // Inflates a new row only when no recycled view is passed in.
        if (convertView == null) {
            view = inflater.inflate(R.layout.spinner_view_item, null);
        } else {
            view = convertView;
        }

        final FilterItem item = getItem(position);

        // Get list item views
        filterName = view.findViewById(R.id.text);

        // Set text to views
        filterName.setText(item.getName());

        return view;
    }
}
