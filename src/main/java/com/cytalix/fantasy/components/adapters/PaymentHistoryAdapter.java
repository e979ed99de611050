package com.cytalix.fantasy.components.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.api.balance.HistoryItem;

import java.util.List;

/**
 * Lists balance history entries with date, comment, signed amount and the balance after it.
 */
public class PaymentHistoryAdapter extends ArrayAdapter<HistoryItem> {

    /**
     * @param context The context
     * @param textViewResourceId The resource ID
     * @param objects The objects to represent in the ListView
     */
    public PaymentHistoryAdapter(Context context, int textViewResourceId, List<HistoryItem> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        TextView date, comment, amount, balance;

        if (convertView == null) {
            view = inflater.inflate(R.layout.balance_history_item, null);
        } else {
            view = convertView;
        }

        final HistoryItem item = getItem(position);

        // Get list item views
        date = view.findViewById(R.id.date);
        comment = view.findViewById(R.id.comment);
        amount = view.findViewById(R.id.amount);
        balance = view.findViewById(R.id.balance);

        // Set text to views
        date.setText(item.getDate());
        comment.setText(item.getComment());
        // The type is the sign, "+" or "-", so 100 with "-" shows "-100".
        amount.setText(item.getType() + item.getAmount());
        balance.setText(Integer.toString(item.getBalance()));

        return view;
    }
}
