/*
 * Shows each OnePayType as one line of translated text in a spinner or list. A recycled row is
 * reused when the caller passes one, and spinner_view_item is inflated only when there is none.
 * Each call fills only the text view with id text.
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
import com.cytalix.fantasy.components.api.payment.OnePayType;

import java.util.List;

public class PaymentOnePayTypeAdapter extends ArrayAdapter<OnePayType> {

    /**
     * @param context The context
     * @param textViewResourceId The resource ID
     * @param objects The objects to represent in the ListView
     */
    public PaymentOnePayTypeAdapter(Context context, int textViewResourceId, List<OnePayType> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is looked up from the adapter's context on every call, even when a recycled
        // row makes it unnecessary.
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

        // The displayed text is the item's title passed through the shared client's translate. The
        // client instance is fetched from the context on each call.
        final OnePayType item = getItem(position);

        // Get list item views
        countryName = view.findViewById(R.id.text);

        // Set text to views
        countryName.setText(CytaLixClient.getInstance(getContext()).translate(item.getTitle()));

        return view;
    }
}
