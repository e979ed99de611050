/*
 * Shows one transfer slot in one of two states. Empty, it shows its position label; filled, it
 * shows a player's name and a line made of the position abbreviation, team alias and price.
 * setPosition stores the label and empties the slot. setPlayer swaps the two child groups and
 * mirrors the filled state in the view's activated state.
 */
package com.cytalix.fantasy.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.widgets.players.Player;

public class PlayerTransferItemLayout extends LinearLayout {
	private String mPosition;
	private Player mPlayer;
	int mMode;

	public void setMode(int mode) {
		this.mMode = mode;
	}

	/**
	 * Changing the position always empties the slot, so any player must be set again afterwards.
	 */
	public void setPosition(String position) {
		this.mPosition = position;
		this.setPlayer(null);
	}

	public String getPosition() {
		return mPosition;
	}

	public void setPlayer(Player player) {
		this.mPlayer = player;
		View noPlayer = findViewById(R.id.no_player);
		View hasPlayer = findViewById(R.id.has_player);

		TextView position = (TextView) findViewById(R.id.position);
		TextView playerName = (TextView) findViewById(R.id.player_name);
		TextView playerPos = (TextView) findViewById(R.id.player_pos);

		// A null player means an empty slot: the position label shows and the activated state is
		// cleared.
		if (mPlayer == null) {
			noPlayer.setVisibility(VISIBLE);
			hasPlayer.setVisibility(GONE);
			setActivated(false);
			position.setText(mPosition);
		} else {
			noPlayer.setVisibility(GONE);
			hasPlayer.setVisibility(VISIBLE);
			setActivated(true);

			playerName.setText(mPlayer.getName());
			// The client's configuration must already be loaded here, because it is dereferenced
			// without a check.
			playerPos.setText(
					CytaLixClient.format(
							"%s %s %s",
							CytaLixClient.getInstance(null).getConfiguration().getPositionAbbr().getAbbr(mPlayer.getPosition()),
							mPlayer.getTeamAlias(),
							EPLFormat.formatPrice(mPlayer.getPrice())
					)
			);
		}
	}

	public Player getPlayer() {
		return mPlayer;
	}

	public PlayerTransferItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PlayerTransferItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlayerTransferItemLayout(Context context) {
		super(context);
	}
}
