/*
 * Shows one transfer row with the outgoing and incoming player names and a free or extra transfer
 * label. Each setter stores its value and then redraws the whole row, so they can be called in any
 * order. A TransferPlayer, when set, takes priority over separately set in and out players.
 */
package com.cytalix.fantasy.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.api.team.TransferPlayer;
import com.cytalix.fantasy.components.api.widgets.players.Player;

public class TransferPlayersItemLayout extends LinearLayout {
	/**
	 * These are the values for setTransferType; any other value leaves the label's text and color
	 * as they were.
	 */
	public final static int TRANSFER_TYPE_FREE_TRANSFER = 0;
	public final static int TRANSFER_TYPE_EXTRA_TRANSFER = 1;

	private TransferPlayer mTransferPlayer;

	private Player mPlayerIn;
	private Player mPlayerOut;
	int mTransferType;

	public void setTransferPlayer(TransferPlayer transferPlayer) {
		mTransferPlayer = transferPlayer;
		updatePlayers();
	}

	public void setTransferType(int type) {
		mTransferType = type;
		updatePlayers();
	}

	public void setPlayerIn(Player playerIn) {
		this.mPlayerIn = playerIn;
		updatePlayers();
	}

	public void setPlayerOut(Player playerOut) {
		this.mPlayerOut = playerOut;
		updatePlayers();
	}

	private void updatePlayers() {
		TextView playerIn = (TextView) findViewById(R.id.player_in);
		TextView playerOut = (TextView) findViewById(R.id.player_out);
		TextView transferType = (TextView) findViewById(R.id.transfer_type);
		// The transfer player is the one going out, and its getReplacedBy result, which must be
		// non-null, supplies the incoming name.
		if (mTransferPlayer != null) {
			playerOut.setText(mTransferPlayer.getName());
			playerIn.setText(mTransferPlayer.getReplacedBy().getName());
		} else {
			// A null player leaves that name's previous text in place rather than blanking it.
			if (mPlayerIn != null) {
				playerIn.setText(mPlayerIn.getName());
			}
			if (mPlayerOut != null) {
				playerOut.setText(mPlayerOut.getName());
			}
		}
		// An unset type is 0, so a new row shows the free transfer label on its first update.
		switch (mTransferType) {
			case TRANSFER_TYPE_FREE_TRANSFER:
				transferType.setText(R.string.ft);
				transferType.setTextColor(getResources().getColor(R.color.green));
				break;
			case TRANSFER_TYPE_EXTRA_TRANSFER:
				transferType.setText(R.string.et);
				transferType.setTextColor(getResources().getColor(R.color.faded_red_two));
				break;
		}
	}

	public Player getPlayerIn() {
		return mPlayerIn;
	}

	public Player getPlayerOut() {
		return mPlayerOut;
	}

	public TransferPlayersItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TransferPlayersItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TransferPlayersItemLayout(Context context) {
		super(context);
	}
}
