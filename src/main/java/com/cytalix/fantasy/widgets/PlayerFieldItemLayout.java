/*
 * Shows one player slot on the field: a shirt image, the player's name, one text line chosen by
 * the display mode, a captain badge and a background colored by status. Child views are looked up
 * by id lazily on first use, so the children must already be inflated. A slot can also show a
 * removed player in grey, show a cancel button while it is being changed, and hold a link to a
 * related slot. setMode rewrites the text line for the current player only, while setPlayer and
 * setDeletedPlayer read whatever mode is already set.
 */
package com.cytalix.fantasy.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytalix.fantasy.R;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.io.IOUtilities;

public class PlayerFieldItemLayout extends LinearLayout {
    /**
     * Any other mode value, including the initial 0, shows the price.
     */
    public static final int MODE_SHOW_POINTS = 1;
    public static final int MODE_SHOW_NEXT_MATCHES = 2;

    View player_info;
    ImageView shirt, badge_captain, btn_cancel;
    TextView price, name;
    private boolean mInitialized = false;
    private CytaLixClient mClient;
    /**
     * mDeletedPlayer is a removed player drawn in grey; setting a non-null player clears it.
     */
    private Player mPlayer, mDeletedPlayer;
    private boolean mChanging;
    private View.OnClickListener mOnCancelClickListener;
    /**
     * This class only stores and returns the related slot; callers decide how slots are paired.
     */
    private PlayerFieldItemLayout mRelatedView;
    int mMode;

    public PlayerFieldItemLayout(Context context) {
        super(context);
    }

    public PlayerFieldItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerFieldItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * mInitialized is set only after every lookup succeeds, so a cast exception leaves it false
     * and the next call tries again.
     */
    private void initViews() {
        if (mInitialized)
            return;
        mClient = CytaLixClient.getInstance(getContext());
        try {
            price = (TextView) findViewById(R.id.price);
            btn_cancel = (ImageView) findViewById(R.id.btn_cancel);
            player_info = findViewById(R.id.player_info);
            name = (TextView) findViewById(R.id.name);
            shirt = (ImageView) findViewById(R.id.shirt);
            badge_captain = (ImageView) findViewById(R.id.badge_captain);
            mInitialized = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setMode(int mode) {
        mMode = mode;
        initViews();
        if (mPlayer != null) {
            switch (mMode) {
                case MODE_SHOW_POINTS:
                    price.setText(EPLFormat.formatDecimal(mPlayer.getScore()));
                    // When score and minutes played are both 0, "-" is shown instead of a
                    // formatted zero. A zero score with minutes played still shows the number.
                    if (mPlayer.getScore() == 0 && mPlayer.getMinsPlayed() == 0)
                        price.setText("-");
                    break;
                case MODE_SHOW_NEXT_MATCHES:
                    price.setText(mPlayer.getNextGame());
                    break;
                default:
                    price.setText(CytaLixClient.format(getResources().getString(R.string.price_format), mPlayer.getPrice()));
                    break;
            }
        }
    }

    public void setOnCancelClickListener(OnClickListener onCancelClickListener) {
        mOnCancelClickListener = onCancelClickListener;
    }

    public void setChanging(boolean isChanging) {
        initViews();
        mChanging = isChanging;
        try {
            if (isChanging) {
                btn_cancel.setVisibility(VISIBLE);
                btn_cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hides the button before notifying the listener. The listener receives
                        // this whole slot as its view, not the cancel button.
                        setChanging(false);
                        if (mOnCancelClickListener != null)
                            mOnCancelClickListener.onClick(PlayerFieldItemLayout.this);
                    }
                });
            } else
                btn_cancel.setVisibility(GONE);
        } catch (Exception ex) {
        }
    }

    public boolean isChanging() {
        return mChanging;
    }

    public PlayerFieldItemLayout getRelatedView() {
        return mRelatedView;
    }

    public void setRelatedView(PlayerFieldItemLayout relatedView) {
        mRelatedView = relatedView;
    }

    public Player getDeletedPlayer() {
        return mDeletedPlayer;
    }

    /**
     * A null player only clears the field and leaves the views as they are. Otherwise the slot
     * gets the empty shirt, the removed player's name and text line, and a grey background.
     */
    public void setDeletedPlayer(Player deletedPlayer) {
        mDeletedPlayer = deletedPlayer;
        if (mDeletedPlayer == null)
            return;
        initViews();
        IOUtilities.setDrawableToImageView(getContext(), shirt, "https://static.shirts-cdn.example/static/design/shirts/android/EMPTY@2x.png");
        name.setText(mDeletedPlayer.getName());
        switch (mMode) {
            case MODE_SHOW_POINTS:
                price.setText(EPLFormat.formatDecimal(mDeletedPlayer.getScore()));
                if (mDeletedPlayer.getScore() == 0 && mDeletedPlayer.getMinsPlayed() == 0)
                    price.setText("-");
                break;
            case MODE_SHOW_NEXT_MATCHES:
                price.setText(mDeletedPlayer.getNextGame());
                break;
            default:
                price.setText(CytaLixClient.format(getResources().getString(R.string.price_format), mDeletedPlayer.getPrice()));
                break;
        }
        player_info.setBackgroundResource(R.drawable.rectangle_player_gray);
        player_info.setVisibility(VISIBLE);
    }

    public void update() {
        // For a non-null player, setPlayer clears mDeletedPlayer, so the second call returns at
        // once. Only with no current player is the removed player drawn over the emptied slot,
        // which makes the info panel visible again.
        setPlayer(mPlayer);
        setDeletedPlayer(mDeletedPlayer);
    }

    public void setPlayer(Player player) {
        initViews();
        mPlayer = player;
        if (player != null) {
            mDeletedPlayer = null;
            // A deleted player gets the empty shirt and grey background but still shows name, text
            // line and captain badge.
            if (mPlayer.isDeleted()) {
                IOUtilities.setDrawableToImageView(getContext(), shirt, "https://static.shirts-cdn.example/static/design/shirts/android/EMPTY@2x.png");
                player_info.setBackgroundResource(R.drawable.rectangle_player_gray);
            } else {
                if (mPlayer.isGoalkeeper())
                    IOUtilities.setDrawableToImageView(getContext(), shirt, "https://static.shirts-cdn.example/static/design/shirts/android/GK/" + mPlayer.getTeamAlias() + "@2x.png");
                else
                    IOUtilities.setDrawableToImageView(getContext(), shirt, "https://static.shirts-cdn.example/static/design/shirts/android/" + mPlayer.getTeamAlias() + "@2x.png");
                // Status is compared ignoring case: "normal" gives green, and "injury" or "red"
                // gives red. Any other status keeps the background set earlier.
                if ("normal".equalsIgnoreCase(mPlayer.getStatus()))
                    player_info.setBackgroundResource(R.drawable.rectangle_player_green);
                else if ("injury".equalsIgnoreCase(mPlayer.getStatus()))
                    player_info.setBackgroundResource(R.drawable.rectangle_player_red);
                else if ("red".equalsIgnoreCase(mPlayer.getStatus()))
                    player_info.setBackgroundResource(R.drawable.rectangle_player_red);
            }
            name.setText(mPlayer.getName());
            switch (mMode) {
                case MODE_SHOW_POINTS:
                    price.setText(EPLFormat.formatDecimal(mPlayer.getScore()));
                    if (mPlayer.getScore() == 0 && mPlayer.getMinsPlayed() == 0)
                        price.setText("-");
                    break;
                case MODE_SHOW_NEXT_MATCHES:
                    price.setText(mPlayer.getNextGame());
                    break;
                default:
                    price.setText(CytaLixClient.format(getResources().getString(R.string.price_format), mPlayer.getPrice()));
                    break;
            }
            player_info.setVisibility(VISIBLE);
            if (mPlayer.isCaptain()) {
                badge_captain.setImageResource(R.drawable.ic_captain);
                // A triple-captain value above 0 replaces the plain captain icon with the x3 icon.
                if (mPlayer.getTripleCaptain() > 0)
                    badge_captain.setImageResource(R.drawable.ic_captain_x3);
            } else
                badge_captain.setImageDrawable(null);
        } else {
            // With no player, the slot is emptied and the info panel hidden, but mDeletedPlayer is
            // left as it was.
            IOUtilities.setDrawableToImageView(getContext(), shirt, "https://static.shirts-cdn.example/static/design/shirts/android/EMPTY@2x.png");
            badge_captain.setImageDrawable(null);
            name.setText("");
            price.setText("");
            player_info.setVisibility(GONE);
        }
    }

    public Player getPlayer() {
        return mPlayer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only react to touches within a 100dp wide band around the horizontal center
        int radius = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
        // Both halves use integer division. At density 3.0 the radius is 300 px; with a 1080 px
        // width the center is 540, so a touch at x 700 is 160 px away, more than 150. That returns
        // false, and the view does not handle the touch.
        if (Math.abs(getWidth() / 2 - event.getX()) > radius / 2)
            return false;
        return super.onTouchEvent(event);
    }
}
