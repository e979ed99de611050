/*
 * Shows each matchweek number in a spinner or list by formatting the matchweek_n string resource
 * with that number. A recycled row is reused when given, and spinner_view_item is inflated
 * otherwise.
 */
package com.cytalix.fantasy.components.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.CytaLixClient;

import java.util.List;

public class SpinnerMatchweekAdapter extends ArrayAdapter<Integer> {

    /**
     * @param context The context
     * @param textViewResourceId The resource ID
     * @param objects The objects to represent in the ListView
     */
    public SpinnerMatchweekAdapter(Context context, int textViewResourceId, List<Integer> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        TextView countryName;

        if (convertView == null) {
            view = inflater.inflate(R.layout.spinner_view_item, null);
        } else {
            view = convertView;
        }

        // A negative position returns the row unfilled, so getItem is never asked for an index
        // below zero.
        if (position < 0)
            return view;

        // The Integer is passed as the argument to the localized matchweek_n pattern. The wording
        // around the number therefore comes from resources, and only the number comes from the
        // list.
        final Integer item = getItem(position);

        // Get list item views
        countryName = view.findViewById(R.id.text);

        // Set text to views
        countryName.setText(CytaLixClient.format(getContext().getResources().getString(R.string.matchweek_n), item));

        return view;
    }
}
