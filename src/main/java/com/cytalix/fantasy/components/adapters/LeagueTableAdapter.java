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
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.leagues.LeagueTableItem;

import java.io.InputStream;
import java.util.List;

/**
 * Lists league table rows with rank, movement arrow, country flag, team name, matchweek points and
 * total points. The row is the same layout LeagueTableActivity pins for the user's own team.
 */
public class LeagueTableAdapter extends ArrayAdapter<LeagueTableItem> {

    /**
     * @param context The context
     * @param textViewResourceId The resource ID
     * @param objects The objects to represent in the ListView
     */
    public LeagueTableAdapter(Context context, int textViewResourceId, List<LeagueTableItem> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        TextView name, rank, roundScore, total;
        ImageView flag, movement;

        if (convertView == null) {
            view = inflater.inflate(R.layout.league_table_item, null);
        } else {
            view = convertView;
        }

        final LeagueTableItem item = getItem(position);

        // Get list item views
        name = view.findViewById(R.id.name);
        rank = view.findViewById(R.id.sort);
        roundScore = view.findViewById(R.id.roundscore);
        total = view.findViewById(R.id.total);
        flag = view.findViewById(R.id.flag);
        movement = view.findViewById(R.id.movement_icon);

        // Set text to views
        name.setText(item.getName());
        rank.setText(CytaLixClient.format("%d", item.getRank()));
        roundScore.setText(CytaLixClient.format("%d", item.getRoundScore()));
        total.setText(CytaLixClient.format("%d", item.getTotal()));

        // Cleared first so a recycled row never keeps the previous team's flag when
        // flags/<country>.png can't be opened.
        flag.setImageDrawable(null);
        try (InputStream stream = getContext().getResources().getAssets().open("flags/" + item.getCountry() + ".png")) {
            flag.setImageDrawable(Drawable.createFromStream(stream, null));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only "up" and "down" get arrows; any other movement value shows the neutral icon.
        if ("up".equals(item.getMovement())) {
            movement.setImageResource(R.drawable.rank_up);
        } else if ("down".equals(item.getMovement())) {
            movement.setImageResource(R.drawable.rank_down);
        } else {
            movement.setImageResource(R.drawable.rank_neutral);
        }

        return view;
    }
}
