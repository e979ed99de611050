/*
 * Renders each Player as a player_item_statistics row. A row shows the name, the team name in
 * parentheses, the position abbreviation with the price, a shirt image chosen by team name, the
 * sort value with its postfix, and a status icon. The row is highlighted only when the client has
 * a game team that holds the player. Unlike the other player adapters, no sort label precedes the
 * value. Tapping the info icon opens PlayerInfoActivity with the player's id.
 */
package com.cytalix.fantasy.components.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytalix.fantasy.PlayerInfoActivity;
import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.io.IOUtilities;

import java.util.List;
import java.util.Locale;

public class PlayersStatisticsAdapter extends ArrayAdapter<Player> {

    /**
     * Starts empty, so a row drawn before any setter call shows no unit after the sort value.
     */
    private String mSortAbbr = "";
    /**
     * Appended directly after the sort value. For example, " PTS" with value 40 prints "40 PTS".
     */
    private String mSortPostFix = "";
    /**
     * @param context The context
     * @param textViewResourceId The resource ID
     * @param objects The objects to represent in the ListView
     */
    public PlayersStatisticsAdapter(Context context, int textViewResourceId, List<Player> objects) {
        super(context, textViewResourceId, objects);
    }

    public String getSortAbbr() {
        return mSortAbbr;
    }

    public void setSortAbbr(String sortAbbr) {
        this.mSortAbbr = sortAbbr;
    }

    public String getSortPostFix() {
        return mSortPostFix;
    }

    public void setSortPostFix(String mSortPostFix) {
        this.mSortPostFix = mSortPostFix;
    }

    private String getSortPostAbbr() {
        switch(mSortAbbr){
            case "TP":
                return "PTS";
            case "MP":
                return "PTS";
            case "TSB":
                return "%";
            default:
                return "";
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CytaLixClient model = CytaLixClient.getInstance(getContext());
        View view;
        TextView playerName, playerTeam, playerNextGame, playerPoints;
        ImageView team, infoImage;

        if (convertView == null) {
            view = inflater.inflate(R.layout.player_item_statistics, null);
        } else {
            view = convertView;
        }

        final Player item = getItem(position);

        // Get list item views
        playerName = view.findViewById(R.id.name);
        playerTeam = view.findViewById(R.id.team);
        playerNextGame = view.findViewById(R.id.next_game);
        playerPoints = view.findViewById(R.id.points);
        team = view.findViewById(R.id.shirt);
        infoImage = view.findViewById(R.id.info);

        // Set text to views
        playerName.setText(item.getName());
        playerTeam.setText("("+ item.getTeamName() +")");
        String position_abbr = "";
        if(model.getConfiguration() != null)
            position_abbr = model.getConfiguration().getPositionAbbr().getAbbr(item.getPosition());
        // The price is boxed as a Double and formatted with the price_format string resource, so
        // the price's display pattern comes from resources. The position abbreviation stays empty
        // when the client has no configuration.
        playerNextGame.setText(position_abbr + " - " + CytaLixClient.format(getContext().getResources().getString(R.string.price_format), Double.valueOf(item.getPrice())));

        // The null check lets rows draw when the client has no game team; in that case no row is
        // highlighted. Both branches set the background, so a recycled row loses an earlier
        // highlight.
        if(model.getGameTeam() != null && model.getGameTeam().hasPlayer(item)) {
            view.setBackgroundResource(R.color.selected_player_highlight);
        } else {
            view.setBackgroundDrawable(null);
        }

        // The position is compared ignoring case. Goalkeepers use the GK shirt folder and others
        // the shared one. The image name here is the team name, not the alias.
        if("Goalkeeper".equalsIgnoreCase(item.getPosition())) {
            IOUtilities.setDrawableToImageView(getContext(), team, "https://cdn.example/static/design/shirts/android/GK/" + item.getTeamName() + "@2x.png");
        } else {
            IOUtilities.setDrawableToImageView(getContext(), team, "https://cdn.example/static/design/shirts/android/" + item.getTeamName() + "@2x.png");
        }
        // Uses the US locale, so numbers keep a dot separator regardless of device settings. A
        // null sort value prints as "-".
        playerPoints.setText(CytaLixClient.format(Locale.US, "%s%s", item.getSortValue() == null ? "-" : item.getSortValue(), mSortPostFix));

        // Case-insensitive status match: "injury" shows the red icon and "red" shows the suspended
        // icon. "normal" and any other status show the blue icon.
        if("normal".equalsIgnoreCase(item.getStatus())) {
            infoImage.setImageResource(R.drawable.ic_info_blue);
        } else if("injury".equalsIgnoreCase(item.getStatus())) {
            infoImage.setImageResource(R.drawable.ic_info_red);
        } else if("red".equalsIgnoreCase(item.getStatus())) {
            infoImage.setImageResource(R.drawable.ic_info_suspend);
        } else {
            infoImage.setImageResource(R.drawable.ic_info_blue);
        }
        // The listener is replaced on every bind, so a recycled row opens the info screen for the
        // player it now shows.
        infoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PlayerInfoActivity.class);
                intent.putExtra("player_id", item.getId());
                getContext().startActivity(intent);
            }
        });

        return view;
    }
}
