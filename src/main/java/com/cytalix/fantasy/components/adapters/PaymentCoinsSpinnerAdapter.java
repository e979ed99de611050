package com.cytalix.fantasy.components.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.api.payment.Coins;

import java.util.List;

/**
 * Shows each coin package as one spinner row holding its price. The open list shows the same
 * text, because Coins prints as its price.
 */
public class PaymentCoinsSpinnerAdapter extends ArrayAdapter<Coins> {

    /**
     * @param context The context
     * @param textViewResourceId The resource ID
     * @param objects The objects to represent in the ListView
     */
    public PaymentCoinsSpinnerAdapter(Context context, int textViewResourceId, List<Coins> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        TextView coinsPrice;

        // Inflates a new row only when no recycled view is passed in.
        if (convertView == null) {
            view = inflater.inflate(R.layout.spinner_view_item, null);
        } else {
            view = convertView;
        }

        final Coins item = getItem(position);

        // Get list item views
        coinsPrice = view.findViewById(R.id.text);

        // Set text to views
        coinsPrice.setText(item.getPrice());

        return view;
    }
}
