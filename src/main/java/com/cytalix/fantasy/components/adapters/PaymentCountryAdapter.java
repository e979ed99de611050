package com.cytalix.fantasy.components.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.api.widgets.countries.Country;

import java.io.InputStream;
import java.util.List;

/**
 * Shows each payment country as a spinner row with its flag and name, in the same rows as the
 * sign-up country spinners.
 */
public class PaymentCountryAdapter extends ArrayAdapter<Country> {

    /**
     * @param context The context
     * @param textViewResourceId The resource ID
     * @param objects The objects to represent in the ListView
     */
    public PaymentCountryAdapter(Context context, int textViewResourceId, List<Country> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCountryView(position, convertView, R.layout.country_list_item_with_name);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCountryView(position, convertView, R.layout.country_list_dropdown_item);
    }

    private View getCountryView(int position, View convertView, int layout) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        TextView name;
        ImageView flag;

        if (convertView == null) {
            view = inflater.inflate(layout, null);
        } else {
            view = convertView;
        }

        final Country item = getItem(position);

        // Get list item views
        name = view.findViewById(R.id.name);
        flag = view.findViewById(R.id.flag);

        // Set text to views
        name.setText(item.getName());

        // Flags are read from assets at flags/<id>.png. The flag is cleared first, so a missing
        // file leaves it empty rather than showing a recycled row's flag.
        flag.setImageDrawable(null);
        try (InputStream stream = getContext().getResources().getAssets().open("flags/" + item.getId() + ".png")) {
            flag.setImageDrawable(Drawable.createFromStream(stream, null));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }
}
