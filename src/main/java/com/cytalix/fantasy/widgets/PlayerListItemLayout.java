/*
 * Binds one player row of a squad list. setPlayer looks up the child views once and fills in the
 * name, team, position and next game, bench slot, price, shirt image, points and status icon. It
 * also wires the overlay, captain and info clicks. setToChange, setChanging and setBlack toggle
 * overlays and badges on the same cached views, while setBench only records a flag that
 * setChanging reads. The cancel and captain listeners receive this layout, not the inner view that
 * was tapped.
 */
package com.cytalix.fantasy.widgets;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytalix.fantasy.PlayerInfoActivity;
import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.io.IOUtilities;

import java.util.Locale;

public class PlayerListItemLayout extends LinearLayout {
	private Player mPlayer;
	private boolean mToChange;
	private boolean mChanging;
	/**
	 * Storing the bench flag changes no view on its own; it only takes effect on the next
	 * setChanging call.
	 */
	private boolean mBench;
	private boolean mBlack;
	/**
	 * Child view references stay null until initViews finds them in the inflated layout.
	 */
	View black_screen;

	TextView player_bench;
	TextView name;
	TextView team;
	TextView next_game;
	TextView price;
	ImageView shirt;
	ImageView shirt_badge;
	ImageView info;
	TextView points;
	ImageView btn_captain;
	ImageView changing_badge;
	ImageView tochange;

	/**
	 * Listeners are read when the click happens, so they may be set before or after setPlayer
	 * wires the clicks.
	 */
	public void setOnCancelClickListener(OnClickListener onCancelClickListener) {
		this.mOnCancelClickListener = onCancelClickListener;
	}

	public void setOnCaptainClickListener(OnClickListener onCaptainClickListener) {
		this.mOnCaptainClickListener = onCaptainClickListener;
	}

	private OnClickListener mOnCancelClickListener;
	private OnClickListener mOnCaptainClickListener;

	/**
	 * The item must be attached to a ViewGroup parent. black_screen must already have been looked
	 * up by an earlier setPlayer, setToChange or setChanging call.
	 */
	public void setBlack(boolean black) {
		this.mBlack = black;

		// The sibling right after this item gets a background matching the dimmed state
		ViewGroup parent = (ViewGroup)getParent();
		View underView = null;
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i).equals(this)) {
				// When this item is the last child there is no view below it, so only the overlay
				// changes.
				if (i + 1 < parent.getChildCount()) {
					underView = parent.getChildAt(i + 1);
					break;
				}
			}
		}
		if (mBlack) {
			black_screen.setVisibility(View.VISIBLE);
			if (underView != null)
				underView.setBackgroundResource(R.color.white_greyblue_20_black_50);
		} else {
			black_screen.setVisibility(View.GONE);
			if (underView != null)
				underView.setBackgroundResource(R.color.greyblue_20);
		}
	}

	public void setBench(boolean bench) {
		this.mBench = bench;
	}

	public void setToChange(boolean toChange) {
		this.mToChange = toChange;
		initViews();
		// If the badge view is missing, the failure is swallowed and only the flag is stored.
		try {
			if (mToChange) {
				tochange.setVisibility(View.VISIBLE);
			} else {
				tochange.setVisibility(View.GONE);
			}
		} catch (Exception e) {

		}
	}

	public void setChanging(boolean changing) {
		this.mChanging = changing;
		initViews();
		try {
			if (mChanging) {
				changing_badge.setVisibility(View.VISIBLE);
				// The captain button is offered only to starters being changed, so setBench must
				// be called before this for bench players to have it hidden.
				if (!mBench) {
					btn_captain.setVisibility(View.VISIBLE);
				} else {
					btn_captain.setVisibility(View.GONE);
				}
			} else {
				changing_badge.setVisibility(View.GONE);
				btn_captain.setVisibility(View.GONE);
			}
		} catch (Exception e) {

		}
	}

	public boolean isChanging() {
		return mChanging;
	}

	public PlayerListItemLayout(Context context) {
		super(context);
	}

	public PlayerListItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlayerListItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The player must be non-null, since every field is read from it directly. Click listeners are
	 * replaced on each bind, so rebinding a reused row does not stack them.
	 */
	public void setPlayer(Player player) {
		this.mPlayer = player;
		initViews();

		black_screen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnCancelClickListener != null)
					mOnCancelClickListener.onClick(PlayerListItemLayout.this);
			}
		});
		btn_captain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnCaptainClickListener != null)
					mOnCaptainClickListener.onClick(PlayerListItemLayout.this);
			}
		});

		name.setText(mPlayer.getName());
		team.setText("(" + mPlayer.getTeamAlias() + ")");

		// A triple captain is still a captain: the plain captain icon is set first, then replaced
		// by the x3 icon when the count is above zero.
		if (mPlayer.isCaptain()) {
			shirt_badge.setImageResource(R.drawable.ic_captain);
			if (mPlayer.getTripleCaptain() > 0) {
				shirt_badge.setImageResource(R.drawable.ic_captain_x3);
			}
		} else {
			shirt_badge.setImageDrawable(null);
		}
		CytaLixClient ec = CytaLixClient.getInstance(getContext());
		// Without a loaded configuration the abbreviation stays empty, so the line becomes " - "
		// followed by the next game.
		String position = "";
		if (ec.getConfiguration() != null) {
			position = ec.getConfiguration().getPositionAbbr().getAbbr(mPlayer.getPosition());
		}
		next_game.setText(position + " - " + mPlayer.getNextGame());
		// Bench values map to a label: "gk" to the gk string, "first" to 1, "second" to 2, "third"
		// to 3. An unknown value keeps the label's previous text but still makes it visible.
		if (!TextUtils.isEmpty(mPlayer.getBench())) {
			switch (mPlayer.getBench()) {
				case "gk":
					player_bench.setText(R.string.gk);
					break;
				case "first":
					player_bench.setText("1");
					break;
				case "second":
					player_bench.setText("2");
					break;
				case "third":
					player_bench.setText("3");
					break;
			}
			player_bench.setVisibility(View.VISIBLE);
		} else {
			player_bench.setVisibility(View.GONE);
		}

		price.setText(CytaLixClient.format(Locale.US, "£" + EPLFormat.formatDecimal(mPlayer.getPrice()) + "m"));
		// Goalkeepers get their own kit image path, and both paths are keyed by the team alias.
		if ("Goalkeeper".equalsIgnoreCase(mPlayer.getPosition())) {
			IOUtilities.setDrawableToImageView(getContext(), shirt, "https://static.kitstore.example/static/design/shirts/android/GK/" + mPlayer.getTeamAlias() + "@2x.png");
		} else {
			IOUtilities.setDrawableToImageView(getContext(), shirt, "https://static.kitstore.example/static/design/shirts/android/" + mPlayer.getTeamAlias() + "@2x.png");
		}
		points.setText(CytaLixClient.format(Locale.US, "Total points %dpts", mPlayer.getTotalScore()));

		// Any other status shows the layout's default icon, since rows are rebound.
		if ("normal".equalsIgnoreCase(mPlayer.getStatus())) {
			info.setImageResource(R.drawable.ic_info_blue);
		} else if ("injury".equalsIgnoreCase(mPlayer.getStatus())) {
			info.setImageResource(R.drawable.ic_info_red);
		} else if ("red".equalsIgnoreCase(mPlayer.getStatus())) {
			info.setImageResource(R.drawable.ic_info_suspend);
		} else {
			info.setImageResource(R.drawable.ic_info_blue);
		}

		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), PlayerInfoActivity.class);
				intent.putExtra("player_id", mPlayer.getId());
				getContext().startActivity(intent);
			}
		});
	}

	public Player getPlayer() {
		return mPlayer;
	}

	private void initViews() {
		// mInitialized becomes true only once every view is found, so the lookups are retried on
		// each call until the layout holds all its children.
		if (mInitialized) {
			return;
		}

		try {
			black_screen = findViewById(R.id.black_screen);
			tochange = (ImageView) findViewById(R.id.tochange);
			changing_badge = (ImageView) findViewById(R.id.changing_badge);
			btn_captain = (ImageView) findViewById(R.id.btn_captain);
			player_bench = (TextView) findViewById(R.id.player_bench);
			name = (TextView) findViewById(R.id.name);
			team = (TextView) findViewById(R.id.team);
			next_game = (TextView) findViewById(R.id.next_game);
			price = (TextView) findViewById(R.id.price);
			points = (TextView) findViewById(R.id.points);
			shirt = (ImageView) findViewById(R.id.shirt);
			shirt_badge = (ImageView) findViewById(R.id.shirt_badge);
			info = (ImageView) findViewById(R.id.info);

			mInitialized = black_screen != null && tochange != null && changing_badge != null && btn_captain != null
					&& player_bench != null && name != null && team != null && next_game != null && price != null
					&& points != null && shirt != null && shirt_badge != null && info != null;
		} catch (Exception e) {
			// A failed lookup, such as a cast to the wrong view type, is logged and leaves
			// mInitialized false.
			e.printStackTrace();
		}
	}

	private boolean mInitialized = false;

	/**
	 * Rebinds the stored player to refresh every field and listener; setPlayer must have been
	 * called once with a non-null player.
	 */
	public void updateView() {
		setPlayer(mPlayer);
	}
}
