package com.cytalix.fantasy.components.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.api.leagues.Member;

import java.util.List;

/**
 * Lists league members by team name.
 */
public class LeagueMembersAdapter extends ArrayAdapter<Member> {

    /**
     * @param context The context
     * @param textViewResourceId The resource ID
     * @param objects The objects to represent in the ListView
     */
    public LeagueMembersAdapter(Context context, int textViewResourceId, List<Member> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        TextView memberName;

        if (convertView == null) {
            view = inflater.inflate(R.layout.league_member_item, null);
        } else {
            view = convertView;
        }

        final Member item = getItem(position);

        // Get list item views
        memberName = view.findViewById(R.id.name);

        // Set text to views
        memberName.setText(item.getName());

        return view;
    }
}
