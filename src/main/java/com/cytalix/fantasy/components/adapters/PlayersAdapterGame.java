/*
 * Renders each Player as a player_item_game row with the same fields as the plain player list.
 * Membership is checked against the client's game team rather than its team. Instead of a
 * highlighted background, a used icon shows one of three states: selected, deleted, or not
 * selected. The sort code and postfix from the setters are read on every getView. Tapping the info
 * icon opens PlayerInfoActivity with the player's id.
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
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.io.IOUtilities;

import java.util.List;
import java.util.Locale;

public class PlayersAdapterGame extends ArrayAdapter<Player> {

    /**
     * Short sort code that getSortPrefix turns into the label shown before each row's sort value.
     */
    private String mSortAbbr;
    /**
     * Text appended directly after the sort value in the points column.
     */
    private String mSortPostFix;
    /**
     * @param context The context
     * @param textViewResourceId The resource ID
     * @param objects The objects to represent in the ListView
     */
    public PlayersAdapterGame(Context context, int textViewResourceId, List<Player> objects) {
        super(context, textViewResourceId, objects);
    }

    public void setSortAbbr(String sortAbbr) {
        this.mSortAbbr = sortAbbr;
    }

    public void setSortPostFix(String sortPostFix) { this.mSortPostFix = sortPostFix; }

    /**
     * Maps the sort code to its label, returning "Sort" for any code not listed. For example,
     * "TSB" with sort value 12.5 and postfix "%" prints "Selected by 12.5%".
     */
    private String getSortPrefix() {
        switch(mSortAbbr){
            case "TP":
                return "Total points";
            case "MP":
                return "Matchweek points";
            case "P":
                return "Price";
            case "GS":
                return "Goals scored";
            case "CS":
                return "Clean sheets";
            case "A":
                return "Assists";
            case "RC":
                return "Red cards";
            case "YC":
                return "Yellow cards";
            case "S":
                return "Saves";
            case "TSB":
                return "Selected by";
        }

        return "Sort";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CytaLixClient model = CytaLixClient.getInstance(getContext());
        View view;
        TextView playerName, playerTeam, playerNextGame, playerPrice, playerPoints;
        ImageView team, infoImage, usedImage;

        // Recycled rows are reused unchanged, so every view below is set on each call to clear the
        // previous player's text and icons.
        if (convertView == null) {
            view = inflater.inflate(R.layout.player_item_game, null);
        } else {
            view = convertView;
        }

        final Player item = getItem(position);

        // Get list item views
        playerName = view.findViewById(R.id.name);
        playerTeam = view.findViewById(R.id.team);
        playerNextGame = view.findViewById(R.id.next_game);
        playerPrice = view.findViewById(R.id.price);
        playerPoints = view.findViewById(R.id.points);
        team = view.findViewById(R.id.shirt);
        infoImage = view.findViewById(R.id.info);
        usedImage = view.findViewById(R.id.used);

        // Set text to views
        playerName.setText(item.getName());
        playerTeam.setText("("+ item.getTeamAlias() +")");
        // Stays empty when the client has no configuration, leaving " - " before the next game.
        String position_abbr = "";
        if(model.getConfiguration() != null)
            position_abbr = model.getConfiguration().getPositionAbbr().getAbbr(item.getPosition());
        playerNextGame.setText(position_abbr + " - " + item.getNextGame());
        // Holding the player is checked before deletion. A player the game team both holds and
        // reports as deleted therefore shows the selected check, and only players not held can
        // show the cancel icon.
        if(model.getGameTeam().hasPlayer(item)) {
            usedImage.setImageResource(R.drawable.check_selected);
        } else {
            if(model.getGameTeam().isDeleted(item)) {
                usedImage.setImageResource(R.drawable.ic_cancel);
            } else {
                usedImage.setImageResource(R.drawable.check_nonselected);
            }
        }

        // Formats the price through EPLFormat.formatDecimal under the US locale, wrapped as pounds
        // with an "m" suffix.
        playerPrice.setText(CytaLixClient.format(Locale.US, "£" + EPLFormat.formatDecimal(item.getPrice()) + "m"));
        // The position is compared ignoring case. Goalkeepers get the shirt from the GK image
        // folder, and others from the shared one. Both are named by team alias.
        if("Goalkeeper".equalsIgnoreCase(item.getPosition())) {
            IOUtilities.setDrawableToImageView(getContext(), team, "https://cdn.example/static/design/shirts/android/GK/" + item.getTeamAlias() + "@2x.png");
        } else {
            IOUtilities.setDrawableToImageView(getContext(), team, "https://cdn.example/static/design/shirts/android/" + item.getTeamAlias() + "@2x.png");
        }
        // A null sort value prints as "-". The postfix is appended directly after the value.
        playerPoints.setText(CytaLixClient.format("%s %s%s",getSortPrefix(), item.getSortValue() == null ? "-" : item.getSortValue(), mSortPostFix));

        // The status is matched ignoring case. Any other status shows the layout's default icon.
        if("normal".equalsIgnoreCase(item.getStatus())) {
            infoImage.setImageResource(R.drawable.ic_info_blue);
        } else if("injury".equalsIgnoreCase(item.getStatus())) {
            infoImage.setImageResource(R.drawable.ic_info_red);
        } else if("red".equalsIgnoreCase(item.getStatus())) {
            infoImage.setImageResource(R.drawable.ic_info_suspend);
        } else {
            infoImage.setImageResource(R.drawable.ic_info_blue);
        }
        // The listener is replaced on every bind, so a recycled row opens the info screen for its
        // current player, not an earlier one.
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
