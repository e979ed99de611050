/*
 * Builds the pick-team pitch screen from the shared client: the team's players go into goalkeeper,
 * defender, midfielder and forward rows plus a bench, and the fixtures list sits below them. A tap
 * on a player opens a small popup, and a long press starts a drag. Both paths copy the chosen
 * player and every eligible swap partner onto an overlay (mPopupScreen), placed over the
 * originals, which are hidden. Tapping or dropping on a copy calls the client's swap methods and
 * then removePopupScreen, which reveals the originals, moves any view whose position changed into
 * the matching row and empties the overlay. The parent fragment is then flagged to refresh, and
 * the activity's load callbacks rebuild rows or fixtures from the client's data.
 */
package com.cytalix.fantasy;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cytalix.fantasy.async.WidgetsMatchDetailsTask;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.team.Team;
import com.cytalix.fantasy.components.api.widgets.Fixtures;
import com.cytalix.fantasy.components.api.widgets.MatchDetails;
import com.cytalix.fantasy.components.api.widgets.fixtures.Game;
import com.cytalix.fantasy.components.api.widgets.fixtures.GameWeek;
import com.cytalix.fantasy.components.api.widgets.matchdetails.DetailItem;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.io.IOUtilities;
import com.cytalix.fantasy.widgets.PlayerFieldItemLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;

/**
 * Handles the host activity's data-loaded and popup-removal callbacks. It must sit inside a
 * PickTeamGameActivityFragment, because the swap and captain handlers cast getParentFragment() to
 * that type. onAttach also looks for a ViewPager with id content in the parent's view.
 */
public class PickTeamGameFieldFragment extends Fragment implements PickTeamGameActivity.OnDataLoadedListener,
    GameActivity.OnPopuMustBeRemovedListener {


  /**
   * The row containers below are found once in onCreateView. Their child counts are compared with
   * the configured minimum per position to decide which swaps are offered.
   */
  private ViewGroup mGoalkeepers;
  private ViewGroup mDefenders;
  private ViewGroup mMidfielders;
  private ViewGroup mForwards;
  /**
   * Bench row. Its children are compared by reference in onPlayerClick to pick the bench popup
   * over the field popup.
   */
  private ViewGroup mBench;
  private ViewGroup mFixturesLayout;
  /**
   * Overlay that holds temporary player copies during a tap popup or a drag. It is GONE whenever
   * no selection is in progress, and a tap on its background closes everything.
   */
  private ViewGroup mPopupScreen;
  /**
   * Scroll view whose offset is compared with scrollY, so that a scroll is not read as a tap or a
   * long press.
   */
  private ScrollView mScrollView;
  /**
   * Stored in onCreateView and used by every view builder in this class, so none of them may run
   * before onCreateView.
   */
  LayoutInflater mInflater;

  /**
   * Records the scroll offset when a finger goes down. On release it consumes the event (returns
   * true) if the content moved by more than 10 pixels, so the click listener does not fire.
   * Example: down at scrollY 300 and up at 320 gives a difference of 20, so the tap is ignored.
   * Returning false leaves normal click and long-click handling in place.
   */
  private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // Stored in the shared field so that both long-click listeners can measure movement
          // since this down event.
          scrollY = mScrollView.getScrollY();
          Log.d("SCROLL", "DOWN " + scrollY);
          break;
        case MotionEvent.ACTION_UP:
          Log.d("SCROLL", "UP " + scrollY + " " + (scrollY - mScrollView.getScrollY()));
          // A touch that ended a scroll is not treated as a click
          if (Math.abs(scrollY - mScrollView.getScrollY()) > 10) {
            return true;
          }
          break;
      }

      return false;
    }
  };

  /**
   * Long press on a bench player. After the scroll check it shows the overlay and copies the
   * pressed player. It then adds copies of the allowed field targets with dragListener and of the
   * other bench outfielders with benchDragListener, and starts a drag from the pressed player's
   * copy. A drop on a target performs the swap, and the source copy's ACTION_DRAG_ENDED clears the
   * overlay either way.
   */
  private View.OnLongClickListener onPlayerBenchLongClick = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View view) {
      Log.d("SCROLL", "LONG " + scrollY + " " + (scrollY - mScrollView.getScrollY()));
      // More than 10 pixels of scrolling since ACTION_DOWN means the press was part of a scroll.
      // Returning false starts no drag and leaves the overlay untouched.
      if (Math.abs(scrollY - mScrollView.getScrollY()) > 10) {
        return false;
      }
      mPopupScreen.setVisibility(View.VISIBLE);

      // Copy of the pressed bench player. The original is hidden by addTempPlayerToPopupScreen,
      // and every drop handler below reads the dragged player from this copy.
      final PlayerFieldItemLayout playerView = addTempPlayerToPopupScreen((PlayerFieldItemLayout) view);

      // Listener for field-player targets. On a drop it swaps the target field player (first
      // argument) with the dragged bench player (second argument), closes the overlay, then marks
      // the parent's list stale and redraws the target.
      final View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(final View v, DragEvent event) {
          int action = event.getAction();
          switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
              // do nothing
              break;
            case DragEvent.ACTION_DRAG_LOCATION:
              break;
            case DragEvent.ACTION_DROP:
              // Dropped, swap the two players
              try {
                // The view receiving the drop is always an overlay copy, so the cast holds and its
                // player is the one shown at that spot.
                PlayerFieldItemLayout toPlayerView = (PlayerFieldItemLayout) v;
                final Player toPlayer = toPlayerView.getPlayer();
                final Player fromPlayer = playerView.getPlayer();
                mClient.swapPlayersFeildBench(toPlayer, fromPlayer);
                // The overlay is closed before the parent is flagged, so the originals are visible
                // and already moved into their new rows when the parent refreshes.
                removePopupScreen();
                final PickTeamGameActivityFragment fragment = (PickTeamGameActivityFragment) getParentFragment();
                fragment.setNeedUpdateList(true);
                v.invalidate();
              } catch (ConcurrentModificationException e) {
                e.printStackTrace();
                v.post(new Runnable() {
                  @Override
                  public void run() {
                    PlayerFieldItemLayout toPlayerView = (PlayerFieldItemLayout) v;
                    final Player toPlayer = toPlayerView.getPlayer();
                    final Player fromPlayer = playerView.getPlayer();
                    mClient.swapPlayersFeildBench(toPlayer, fromPlayer);
                    removePopupScreen();
                    final PickTeamGameActivityFragment fragment = (PickTeamGameActivityFragment) getParentFragment();
                    fragment.setNeedUpdateList(true);
                    v.invalidate();
                  }

                });
              }
              break;

            // True here tells the framework this target still takes part in the drag.
            case DragEvent.ACTION_DRAG_ENDED:
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:
              return true;

            default:
              return false;
          }
          // ACTION_DRAG_STARTED, ACTION_DRAG_LOCATION and ACTION_DROP end up here. True on STARTED
          // is what registers this view to receive the later events of the same drag.
          return true;
        }
      };

      // Listener for other bench players as targets. It works like dragListener but calls
      // swapPlayersBenchBench(target, dragged), which reorders the bench instead of changing the
      // starting line-up.
      final View.OnDragListener benchDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(final View v, DragEvent event) {
          int action = event.getAction();
          switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
              // do nothing
              break;
            case DragEvent.ACTION_DRAG_LOCATION:
              break;
            case DragEvent.ACTION_DROP:
              // Dropped, swap the two bench players
              try {
                PlayerFieldItemLayout toPlayerView = (PlayerFieldItemLayout) v;
                final Player toPlayer = toPlayerView.getPlayer();
                final Player fromPlayer = playerView.getPlayer();
                mClient.swapPlayersBenchBench(toPlayer, fromPlayer);
                removePopupScreen();
                final PickTeamGameActivityFragment fragment = (PickTeamGameActivityFragment) getParentFragment();
                fragment.setNeedUpdateList(true);
                v.invalidate();
              } catch (ConcurrentModificationException e) {
                e.printStackTrace();
                v.post(new Runnable() {
                  @Override
                  public void run() {
                    PlayerFieldItemLayout toPlayerView = (PlayerFieldItemLayout) v;
                    final Player toPlayer = toPlayerView.getPlayer();
                    final Player fromPlayer = playerView.getPlayer();
                    mClient.swapPlayersBenchBench(toPlayer, fromPlayer);
                    removePopupScreen();
                    final PickTeamGameActivityFragment fragment = (PickTeamGameActivityFragment) getParentFragment();
                    fragment.setNeedUpdateList(true);
                    v.invalidate();
                  }

                });
              }
              break;

            case DragEvent.ACTION_DRAG_ENDED:
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:
              return true;

            default:
              return false;
          }
          return true;
        }
      };

      // A row counts as full when its child count equals the configured minimum for that position.
      // A bench player of another position may only replace someone in a row that is above its
      // minimum, because the swap takes one player out of that row. Example: with a minimum of 3
      // defenders and 3 in mDefenders, a bench midfielder is not offered any defender. Overlay
      // copies go to mPopupScreen, so they never change these counts.
      final boolean midfieldersFull = mMidfielders.getChildCount() == mClient
          .getConfiguration().getRegisterConfig().getMinPositions().getMidfielder();
      final boolean defendersFull = mDefenders.getChildCount() == mClient
          .getConfiguration().getRegisterConfig().getMinPositions().getDefender();
      final boolean forwardsFull = mForwards.getChildCount() == mClient
          .getConfiguration().getRegisterConfig().getMinPositions().getForward();

      final PlayerFieldItemLayout viewLayout = (PlayerFieldItemLayout) view;

      // A goalkeeper is only offered the field goalkeepers. Rows of the dragged player's own
      // position are always offered; the other outfield rows only when they are not full.
      if (viewLayout.getPlayer().isGoalkeeper()) {
        for (int i = 0; i < mGoalkeepers.getChildCount(); i++) {
          PlayerFieldItemLayout playerView1 = (PlayerFieldItemLayout) mGoalkeepers.getChildAt(i);
          PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView1);
          fieldView.setOnDragListener(dragListener);
        }
      } else if (viewLayout.getPlayer().isDefender()) {
        for (int i = 0; i < mDefenders.getChildCount(); i++) {
          PlayerFieldItemLayout playerView1 = (PlayerFieldItemLayout) mDefenders.getChildAt(i);
          PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView1);
          fieldView.setOnDragListener(dragListener);
        }
        if (!midfieldersFull) {
          for (int i = 0; i < mMidfielders.getChildCount(); i++) {
            PlayerFieldItemLayout playerView1 = (PlayerFieldItemLayout) mMidfielders.getChildAt(i);
            PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView1);
            fieldView.setOnDragListener(dragListener);
          }
        }
        if (!forwardsFull) {
          for (int i = 0; i < mForwards.getChildCount(); i++) {
            PlayerFieldItemLayout playerView1 = (PlayerFieldItemLayout) mForwards.getChildAt(i);
            PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView1);
            fieldView.setOnDragListener(dragListener);
          }
        }
      } else if (viewLayout.getPlayer().isMidfielder()) {
        for (int i = 0; i < mMidfielders.getChildCount(); i++) {
          PlayerFieldItemLayout playerView1 = (PlayerFieldItemLayout) mMidfielders.getChildAt(i);
          PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView1);
          fieldView.setOnDragListener(dragListener);
        }
        if (!defendersFull) {
          for (int i = 0; i < mDefenders.getChildCount(); i++) {
            PlayerFieldItemLayout playerView1 = (PlayerFieldItemLayout) mDefenders.getChildAt(i);
            PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView1);
            fieldView.setOnDragListener(dragListener);
          }
        }
        if (!forwardsFull) {
          for (int i = 0; i < mForwards.getChildCount(); i++) {
            PlayerFieldItemLayout playerView1 = (PlayerFieldItemLayout) mForwards.getChildAt(i);
            PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView1);
            fieldView.setOnDragListener(dragListener);
          }
        }
      } else if (viewLayout.getPlayer().isForward()) {
        for (int i = 0; i < mForwards.getChildCount(); i++) {
          PlayerFieldItemLayout playerView1 = (PlayerFieldItemLayout) mForwards.getChildAt(i);
          PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView1);
          fieldView.setOnDragListener(dragListener);
        }
        if (!midfieldersFull) {
          for (int i = 0; i < mMidfielders.getChildCount(); i++) {
            PlayerFieldItemLayout playerView1 = (PlayerFieldItemLayout) mMidfielders.getChildAt(i);
            PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView1);
            fieldView.setOnDragListener(dragListener);
          }
        }
        if (!defendersFull) {
          for (int i = 0; i < mDefenders.getChildCount(); i++) {
            PlayerFieldItemLayout playerView1 = (PlayerFieldItemLayout) mDefenders.getChildAt(i);
            PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView1);
            fieldView.setOnDragListener(dragListener);
          }
        }
      }

      // Bench-to-bench targets leave out goalkeepers and the dragged player, matched by id. A
      // dragged goalkeeper gets no bench targets at all.
      if (!viewLayout.getPlayer().isGoalkeeper()) {
        for (int i = 0; i < mBench.getChildCount(); i++) {
          PlayerFieldItemLayout playerView1 = (PlayerFieldItemLayout) mBench.getChildAt(i);
          Player player = playerView1.getPlayer();
          if (player.isGoalkeeper() || player.getId() == viewLayout.getPlayer().getId()) {
            continue;
          }
          PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView1);
          fieldView.setOnDragListener(benchDragListener);
        }
      }

      // The clip carries the player id as plain text. The drop handlers here still identify the
      // dragged player through the captured playerView.
      ClipData.Item item = new ClipData.Item(Integer.toString(viewLayout.getPlayer().getId()));
      ClipData dragData = new ClipData(Integer.toString(viewLayout.getPlayer().getId()),
              new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
              item);
      // The drag shadow is a snapshot of the original pressed view, built while that view still
      // has its laid-out size.
      View.DragShadowBuilder myShadow = new MyDragShadowBuilder(view);
      // Source listener on the dragged copy. Accepting ACTION_DRAG_STARTED makes it receive
      // ACTION_DRAG_ENDED, which arrives whether or not the drop hit a target. The posted
      // removePopupScreen then clears the overlay. If a drop already cleared it, the overlay is
      // empty and is simply hidden again.
      playerView.setOnDragListener(new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
          int action = event.getAction();
          switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
              return true;

            case DragEvent.ACTION_DRAG_ENTERED:
              break;

            case DragEvent.ACTION_DRAG_EXITED:
              break;

            case DragEvent.ACTION_DROP:
              break;

            case DragEvent.ACTION_DRAG_ENDED:
              v.post(new Runnable() {
                @Override
                public void run() {
                  removePopupScreen();
                }
              });
              return true;

            default:
              break;
          }
          return false;
        }
      });
      // The drag starts on a later main-thread turn, after the overlay changes made above.
      // startDragAndDrop is used from API 24 (N) on and startDrag before that, with no local state
      // and no flags.
      playerView.post(new Runnable() {
        @Override
        public void run() {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            playerView.startDragAndDrop(dragData, myShadow, null, 0);
          } else {
            playerView.startDrag(dragData, myShadow, null, 0);
          }
        }
      });
      // Consumes the long press so that no click fires once a drag has been set up.
      return true;
    }
  };

  /**
   * Long press on a field player; getPlayerView installs it when the player's bench value is
   * empty. Only bench players are offered as targets, and each drop calls swapPlayersFeildBench
   * with the dragged field player first and the bench player second. Goalkeepers see only the
   * first bench goalkeeper. Outfield players see bench players of their own position, plus other
   * outfield positions while their own row is above its minimum.
   */
  private View.OnLongClickListener onPlayerLongClick = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View view) {
      Log.d("SCROLL", "LONG " + scrollY + " " + (scrollY - mScrollView.getScrollY()));
      // Same scroll guard as the bench long press: more than 10 pixels of movement since
      // ACTION_DOWN cancels the drag.
      if (Math.abs(scrollY - mScrollView.getScrollY()) > 10) {
        return false;
      }
      mPopupScreen.setVisibility(View.VISIBLE);

      final PlayerFieldItemLayout playerView = addTempPlayerToPopupScreen((PlayerFieldItemLayout) view);

      // Drop target listener for bench copies. The dragged field player is passed first, so in
      // every swapPlayersFeildBench call in this class the field player comes first and the bench
      // player second.
      final View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(final View v, DragEvent event) {
          int action = event.getAction();
          switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
              // do nothing
              break;
            case DragEvent.ACTION_DRAG_LOCATION:
              break;
            case DragEvent.ACTION_DROP:
              // Dropped, swap the two players
              try {
                PlayerFieldItemLayout toPlayerView = (PlayerFieldItemLayout) v;
                final Player toPlayer = toPlayerView.getPlayer();
                final Player fromPlayer = playerView.getPlayer();
                mClient.swapPlayersFeildBench(fromPlayer, toPlayer);
                removePopupScreen();
                final PickTeamGameActivityFragment fragment = (PickTeamGameActivityFragment) getParentFragment();
                fragment.setNeedUpdateList(true);
                v.invalidate();
              } catch (ConcurrentModificationException e) {
                e.printStackTrace();
                // Retry of the same swap on a later main-thread turn if the first attempt throws
                // ConcurrentModificationException.
                v.post(new Runnable() {
                  @Override
                  public void run() {
                    PlayerFieldItemLayout toPlayerView = (PlayerFieldItemLayout) v;
                    final Player toPlayer = toPlayerView.getPlayer();
                    final Player fromPlayer = playerView.getPlayer();
                    mClient.swapPlayersFeildBench(fromPlayer, toPlayer);
                    removePopupScreen();
                    final PickTeamGameActivityFragment fragment = (PickTeamGameActivityFragment) getParentFragment();
                    fragment.setNeedUpdateList(true);
                    v.invalidate();
                  }

                });
              }
              break;

            case DragEvent.ACTION_DRAG_ENDED:
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:
              return true;

            default:
              return false;
          }
          return true;
        }
      };

      final PlayerFieldItemLayout viewLayout = (PlayerFieldItemLayout) view;

      // Only the first bench goalkeeper found becomes a target, because of the break below.
      if (viewLayout.getPlayer().isGoalkeeper()) {
        for (int i = 0; i < mBench.getChildCount(); i++) {
          PlayerFieldItemLayout playerView1 = (PlayerFieldItemLayout) mBench.getChildAt(i);
          Player player = playerView1.getPlayer();
          if (!player.isGoalkeeper()) {
            continue;
          }
          PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView1);
          fieldView.setOnDragListener(dragListener);
          break;
        }
      } else if (viewLayout.getPlayer().isDefender()) {
        // When the defenders row is at its minimum, moving a defender out would leave it short.
        // Only bench defenders are then offered; otherwise any bench outfielder is.
        final boolean defendersFull = mDefenders.getChildCount() == mClient
            .getConfiguration().getRegisterConfig().getMinPositions().getDefender();
        for (int i = 0; i < mBench.getChildCount(); i++) {
          PlayerFieldItemLayout playerView1 = (PlayerFieldItemLayout) mBench.getChildAt(i);
          Player player = playerView1.getPlayer();
          // Bench goalkeepers are always skipped for an outfield player.
          if (player.isGoalkeeper()  || (!player.isDefender() && defendersFull)) {
            continue;
          }
          PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView1);
          fieldView.setOnDragListener(dragListener);
        }
      } else if (viewLayout.getPlayer().isMidfielder()) {
        // Same rule for midfielders. Example: minimum 3 and 4 in the row, so midFull is false and
        // bench defenders and forwards are offered too.
        final boolean midFull = mMidfielders.getChildCount() == mClient
            .getConfiguration().getRegisterConfig().getMinPositions().getMidfielder();
        for (int i = 0; i < mBench.getChildCount(); i++) {
          PlayerFieldItemLayout playerView1 = (PlayerFieldItemLayout) mBench.getChildAt(i);
          Player player = playerView1.getPlayer();
          if (player.isGoalkeeper()  || (!player.isMidfielder() && midFull)) {
            continue;
          }
          PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView1);
          fieldView.setOnDragListener(dragListener);
        }
      } else if (viewLayout.getPlayer().isForward()) {
        // Same rule for forwards. Example: minimum 1 and one forward on the field, so only bench
        // forwards are offered.
        final boolean forwardsFull = mForwards.getChildCount() == mClient
            .getConfiguration().getRegisterConfig().getMinPositions().getForward();
        for (int i = 0; i < mBench.getChildCount(); i++) {
          PlayerFieldItemLayout playerView1 = (PlayerFieldItemLayout) mBench.getChildAt(i);
          Player player = playerView1.getPlayer();
          if (player.isGoalkeeper() || (!player.isForward() && forwardsFull)) {
            continue;
          }
          PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView1);
          fieldView.setOnDragListener(dragListener);
        }
      }

      ClipData.Item item = new ClipData.Item(Integer.toString(viewLayout.getPlayer().getId()));
      ClipData dragData = new ClipData(Integer.toString(viewLayout.getPlayer().getId()),
          new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
          item);
      View.DragShadowBuilder myShadow = new MyDragShadowBuilder(view);
      // Source listener, as in the bench long press: ACTION_DRAG_ENDED always posts
      // removePopupScreen, so a drop outside any target still restores the originals.
      playerView.setOnDragListener(new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
          int action = event.getAction();
          switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
              return true;

            case DragEvent.ACTION_DRAG_ENTERED:
              break;

            case DragEvent.ACTION_DRAG_EXITED:
              break;

            case DragEvent.ACTION_DROP:
              break;

            case DragEvent.ACTION_DRAG_ENDED:
              v.post(new Runnable() {
                @Override
                public void run() {
                  removePopupScreen();
                }
              });
              return true;

            default:
              break;
          }
          return false;
        }
      });
      // The drag is started on a later main-thread turn, choosing the API by SDK level as above.
      playerView.post(new Runnable() {
        @Override
        public void run() {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            playerView.startDragAndDrop(dragData, myShadow, null, 0);
          } else {
            playerView.startDrag(dragData, myShadow, null, 0);
          }
        }
      });
      return true;
    }
  };

  /**
   * Drag shadow showing a bitmap snapshot of the pressed view. The drawable is a static field, so
   * each new builder replaces the image that the previous one set.
   */
  private static class MyDragShadowBuilder extends View.DragShadowBuilder {

    private static Drawable shadow;

    public MyDragShadowBuilder(View v) {
      super(v);

      shadow = new ColorDrawable(Color.LTGRAY);
      // The bitmap takes the view's current width and height. Bitmap.createBitmap rejects a zero
      // size, so the view must have been laid out.
      Bitmap bitmap = Bitmap.createBitmap(v.getWidth(),  v.getHeight(),
              Bitmap.Config.ARGB_8888);

      Canvas canvas = new Canvas(bitmap);
      // Draws the view into the bitmap, so the shadow looks like the player card.
      v.draw(canvas);
      shadow = new BitmapDrawable(v.getResources(), bitmap);
    }

    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
      int width = getView().getWidth();
      int height = getView().getHeight();

      shadow.setBounds(0, 0, width, height);
      size.set(width, height);
      touch.set(width / 2, height / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
      shadow.draw(canvas);
    }
  }

  /**
   * Scroll offset at the last ACTION_DOWN, written by mOnTouchListener and read by both long-click
   * listeners. It starts at 0.
   */
  int scrollY = 0;



  /**
   * Copies a player view onto the overlay at the same on-screen spot and hides the original with
   * INVISIBLE. The copy keeps a link to the original through setRelatedView, so removePopupScreen
   * can restore it. The position is the view's own top/left plus that of each ancestor up to, but
   * not including, the view with id field_layout. Example: left 20 in a row whose left is 16
   * inside field_layout gives a left of 36.
   */
  private PlayerFieldItemLayout addTempPlayerToPopupScreen(View view) {
    int width = view.getWidth();
    int height = view.getHeight();
    int top = view.getTop();
    int left = view.getLeft();
    PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) view;
    PlayerFieldItemLayout fieldView = getTempPlayerView(playerView.getPlayer());
    // Copies always show next matches, whatever mode the original had.
    fieldView.setMode(PlayerFieldItemLayout.MODE_SHOW_NEXT_MATCHES);
    fieldView.setRelatedView(playerView);
    View parent = (View) view.getParent();
    // Adds up offsets through the parents until field_layout is reached; that view's own offset is
    // not included.
    while (parent != null) {
      if (parent.getId() == R.id.field_layout) {
        break;
      }
      top += parent.getTop();
      left += parent.getLeft();
      parent = (View) parent.getParent();
    }
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
    // The margins place the copy when the overlay lays out. setLeft and setTop also place it right
    // away, before the next layout pass.
    params.setMargins(left, top, 0, 0);
    fieldView.setLayoutParams(params);
    fieldView.setLeft(left);
    fieldView.setTop(top);
    mPopupScreen.addView(fieldView);
    // INVISIBLE rather than GONE keeps the row's layout unchanged, so the positions already
    // computed for other copies in the same row stay correct.
    view.setVisibility(View.INVISIBLE);
    return fieldView;
  }

  /**
   * Closing is routed through the overlay's click listener, which calls removePopupScreen. The
   * null check covers calls made before onCreateView has created the overlay.
   */
  @Override
  public void onPopupRemove() {
    if (mPopupScreen != null) {
      mPopupScreen.performClick();
    }
  }

  /**
   * Closes the current selection. For each overlay copy it refreshes the copy and its original,
   * shows the original again, and checks whether the original's player still fits the row it sits
   * in. A swap can leave a midfielders, defenders or forwards row holding a player of another
   * position. That view is then moved to the end of the matching row, using the position strings
   * "Defender", "Midfielder" and "Forward". Goalkeeper and bench rows are not checked. The overlay
   * is emptied only after the loop, so indices stay valid while iterating.
   */
  private void removePopupScreen() {
    for (int i = 0; i < mPopupScreen.getChildCount(); i++) {
      PlayerFieldItemLayout fieldView = (PlayerFieldItemLayout) mPopupScreen.getChildAt(i);
      // update() runs on both views so that they show whatever the client's swap changed.
      fieldView.update();
      fieldView.getRelatedView().setVisibility(View.VISIBLE);
      fieldView.getRelatedView().update();
      PlayerFieldItemLayout playerView = fieldView.getRelatedView();
      Player updatedPlayer = playerView.getPlayer();
      // The row is read from the original's current parent, which may already differ from its row
      // when the popup opened.
      final ViewGroup playerParent = (ViewGroup) playerView.getParent();

      if (playerParent.getId() == R.id.midfielders) {
        if (!updatedPlayer.isMidfielder()) {
          playerParent.removeView(playerView);
          switch (updatedPlayer.getPosition()) {
            case "Defender":
              mDefenders.addView(playerView);
              break;
            case "Forward":
              mForwards.addView(playerView);
              break;
            default:
              break;
          }

        }
      } else if (playerParent.getId() == R.id.defenders) {
        if (!updatedPlayer.isDefender()) {
          playerParent.removeView(playerView);
          switch (updatedPlayer.getPosition()) {
            case "Midfielder":
              mMidfielders.addView(playerView);
              break;
            case "Forward":
              mForwards.addView(playerView);
              break;
            default:
              break;
          }

        }
      } else if (playerParent.getId() == R.id.forwards) {
        if (!updatedPlayer.isForward()) {
          playerParent.removeView(playerView);
          switch (updatedPlayer.getPosition()) {
            case "Midfielder":
              mMidfielders.addView(playerView);
              break;
            case "Defender":
              mDefenders.addView(playerView);
              break;
            default:
              break;
          }

        }
      }
    }
    mPopupScreen.removeAllViews();
    // GONE takes the overlay out of touch dispatch, so the rows below receive taps again.
    mPopupScreen.setVisibility(View.GONE);
  }

  /**
   * A tap on any player shows the overlay, copies the tapped player and opens the bench or the
   * field popup next to the copy. The width is read before the copy is made and is used to centre
   * the popup.
   */
  View.OnClickListener onPlayerClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      mPopupScreen.setVisibility(View.VISIBLE);
      int width = v.getWidth();
      PlayerFieldItemLayout view = addTempPlayerToPopupScreen(v);
      if (v.getParent().equals(mBench)) {
        showPopoupBench(view, width);
      } else {
        showPopoup(view, width);
      }
    }
  };

  /**
   * A tap on the overlay outside any copy closes the whole selection.
   */
  private View.OnClickListener onPopupScreenClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      removePopupScreen();
    }
  };

  /**
   * Shared client singleton. It holds the team, the configuration with the minimum players per
   * position, the fixtures, and the swap operations used above.
   */
  CytaLixClient mClient = CytaLixClient.getInstance(null);

  /**
   * Popup for a field player with info, change and captain buttons, anchored under the player's
   * copy on the overlay. It closes itself once the scroll view's offset passes the copy's bottom
   * edge. Example: a copy at y 500 with height 150 is dismissed once scrollY exceeds 650. The
   * scroll listener is removed again when the popup is dismissed.
   */
  private void showPopoup(final PlayerFieldItemLayout view, int width) {
    final PopupWindow popup = new PopupWindow(getContext());
    View layout = mInflater.inflate(R.layout.player_popup, null);
    ImageView change = (ImageView) layout.findViewById(R.id.change);
    ImageView info = (ImageView) layout.findViewById(R.id.info);
    ImageView captain = (ImageView) layout.findViewById(R.id.captain);
    final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scroll);
    final ViewTreeObserver.OnScrollChangedListener onScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
      @Override
      public void onScrollChanged() {
        if (scrollView.getScrollY() > view.getY() + view.getHeight()) {
          popup.dismiss();
        }
      }
    };
    scrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollListener);
    // Removing the scroll listener on dismiss keeps listeners from piling up on the shared tree
    // observer across popups.
    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollListener);
      }
    });
    // The copy's cancel control closes the whole selection, not just the popup.
    view.setOnCancelClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removePopupScreen();
      }
    });
    // The info icon turns red for an "injury" status and uses the suspension icon for "red". Any
    // other status keeps the icon from the layout.
    if ("injury".equals(view.getPlayer().getStatus())) {
      info.setImageResource(R.drawable.ic_info_red);
    } else if ("red".equals(view.getPlayer().getStatus())) {
      info.setImageResource(R.drawable.ic_info_suspend);
    }
    info.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the player's info screen with the player id as the "player_id" extra.
        Intent intent = new Intent(getContext(), PlayerInfoActivity.class);
        intent.putExtra("player_id", view.getPlayer().getId());
        getContext().startActivity(intent);
      }
    });
    // Change: marks the copy as changing, closes the popup and adds copies of the eligible bench
    // players to the overlay. The rules match the field-player long press: goalkeepers get the
    // first bench goalkeeper, and outfielders get their own position plus others while their row
    // is above its minimum. Tapping one of these copies performs the swap.
    change.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // setChanging(true) runs before the targets are added, so the selected player's copy shows
        // its changing state alongside them.
        view.setChanging(true);
        popup.dismiss();
        if (view.getPlayer().isGoalkeeper()) {
          for (int i = 0; i < mBench.getChildCount(); i++) {
            PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mBench.getChildAt(i);
            if (!playerView.getPlayer().isGoalkeeper()) {
              continue;
            }
            PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView);
            fieldView.setOnClickListener(onTempPlayerToChangeClick);
            break;
          }
        } else if (view.getPlayer().isDefender()) {
          final boolean defendersFull = mDefenders.getChildCount() == mClient
              .getConfiguration().getRegisterConfig().getMinPositions().getDefender();
          for (int i = 0; i < mBench.getChildCount(); i++) {
            PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mBench.getChildAt(i);
            Player player = playerView.getPlayer();
            if (player.isGoalkeeper()  || (!player.isDefender() && defendersFull)) {
              continue;
            }
            PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView);
            fieldView.setOnClickListener(onTempPlayerToChangeClick);
          }
        } else if (view.getPlayer().isMidfielder()) {
          final boolean midFull = mMidfielders.getChildCount() == mClient
              .getConfiguration().getRegisterConfig().getMinPositions().getMidfielder();
          for (int i = 0; i < mBench.getChildCount(); i++) {
            PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mBench.getChildAt(i);
            Player player = playerView.getPlayer();
            if (player.isGoalkeeper()  || (!player.isMidfielder() && midFull)) {
              continue;
            }
            PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView);
            fieldView.setOnClickListener(onTempPlayerToChangeClick);
          }
        } else if (view.getPlayer().isForward()) {
          final boolean forwardsFull = mForwards.getChildCount() == mClient
              .getConfiguration().getRegisterConfig().getMinPositions().getForward();
          for (int i = 0; i < mBench.getChildCount(); i++) {
            PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mBench.getChildAt(i);
            Player player = playerView.getPlayer();
            if (player.isGoalkeeper() || (!player.isForward() && forwardsFull)) {
              continue;
            }
            PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView);
            fieldView.setOnClickListener(onTempPlayerToChangeClick);
          }
        }
      }

      // Tap on a bench copy: swaps the selected field player (first argument) with the tapped
      // bench player, then closes the overlay and flags the parent's list.
      private View.OnClickListener onTempPlayerToChangeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          PlayerFieldItemLayout benchPlayerView = (PlayerFieldItemLayout) v;
          Player player = benchPlayerView.getPlayer();
          Player changePlayer = view.getPlayer();
          mClient.swapPlayersFeildBench(changePlayer, player);

          removePopupScreen();

          final PickTeamGameActivityFragment fragment = (PickTeamGameActivityFragment) getParentFragment();
          fragment.setNeedUpdateList(true);
        }
      };
    });
    // Captain: if the player is not captain yet, marks them, re-binds both the copy and the
    // original, and clears the flag on the first other captain found. The search runs through
    // goalkeepers, then defenders, midfielders and forwards, and stops at the first match. Bench
    // players are not searched. If the player is already captain, the overlay just closes.
    captain.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        popup.dismiss();
        if (!view.getPlayer().isCaptain()) {
          view.getPlayer().setCaptain(true);
          // Re-binding the same Player object makes the view redraw with the new captain state.
          view.setPlayer(view.getPlayer());
          view.getRelatedView().setPlayer(view.getPlayer());
          boolean oldFound = false;
          for (int i = 0; i < mGoalkeepers.getChildCount(); i++) {
            PlayerFieldItemLayout fieldView = (PlayerFieldItemLayout) mGoalkeepers.getChildAt(i);
            // Matching by id skips the new captain, whose flag was set just above.
            if (fieldView.getPlayer().isCaptain() && fieldView.getPlayer().getId() != view.getPlayer().getId()) {
              fieldView.getPlayer().setCaptain(false);
              fieldView.setPlayer(fieldView.getPlayer());
              oldFound = true;
              break;
            }
          }
          if (!oldFound) {
            for (int i = 0; i < mDefenders.getChildCount(); i++) {
              PlayerFieldItemLayout fieldView = (PlayerFieldItemLayout) mDefenders.getChildAt(i);
              if (fieldView.getPlayer().isCaptain() && fieldView.getPlayer().getId() != view.getPlayer().getId()) {
                fieldView.getPlayer().setCaptain(false);
                fieldView.setPlayer(fieldView.getPlayer());
                oldFound = true;
                break;
              }
            }
          }
          if (!oldFound) {
            for (int i = 0; i < mMidfielders.getChildCount(); i++) {
              PlayerFieldItemLayout fieldView = (PlayerFieldItemLayout) mMidfielders.getChildAt(i);
              if (fieldView.getPlayer().isCaptain() && fieldView.getPlayer().getId() != view.getPlayer().getId()) {
                fieldView.getPlayer().setCaptain(false);
                fieldView.setPlayer(fieldView.getPlayer());
                oldFound = true;
                break;
              }
            }
          }
          if (!oldFound) {
            for (int i = 0; i < mForwards.getChildCount(); i++) {
              PlayerFieldItemLayout fieldView = (PlayerFieldItemLayout) mForwards.getChildAt(i);
              if (fieldView.getPlayer().isCaptain() && fieldView.getPlayer().getId() != view.getPlayer().getId()) {
                fieldView.getPlayer().setCaptain(false);
                fieldView.setPlayer(fieldView.getPlayer());
                break;
              }
            }
          }
          removePopupScreen();

          // The parent's list is marked stale only when the captain actually changed.
          final PickTeamGameActivityFragment fragment = (PickTeamGameActivityFragment) getParentFragment();
          fragment.setNeedUpdateList(true);
        } else {
          removePopupScreen();
        }
      }
    });
    popup.setContentView(layout);
    // The popup's background drawable is set explicitly.
    popup.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.player_popup_back));
    // The popup is 125dp wide and 42dp high, converted to pixels for the current display density.
    int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, getContext().getResources().getDisplayMetrics()));
    int popWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getContext().getResources().getDisplayMetrics()));
    popup.setWidth(popWidth);
    popup.setHeight(height);

    int offsetX = 0;
    // Centres the popup over the player. Example: at density 2 the popup is 250px and a 150px
    // player gives an offset of -50.
    offsetX -= (popWidth - width) / 2;
    int offsetY = 0;
    // A negative 8dp vertical offset pulls the popup up so it overlaps the bottom edge of the
    // player card.
    offsetY -= Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));

    int right = view.getLeft() + offsetX + popWidth;
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    // Shifts the popup left if it would pass the screen's right edge. Example: left 900, offset
    // -50 and width 250 reach 1100 on a 1080px screen, so the offset becomes -71 and the right
    // edge lands at 1079.
    if (right > size.x) {
      offsetX -= (right - size.x + 1);
    }

    popup.showAsDropDown(view, offsetX, offsetY);

    // Once the copy leaves the window (the overlay was cleared), the popup is dismissed too. Any
    // exception raised by that dismiss is ignored.
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {

      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        try {
          popup.dismiss();
        } catch (Exception e) {
          // Ignore
        }
      }
    });
  }

  /**
   * Popup for a bench player, with info and change buttons and an 85dp width. Its change button
   * mirrors the bench long press. Field targets come from the player's own row and from other
   * outfield rows that are not at their minimum, and a tap swaps with that field player. Other
   * bench outfielders are also offered, and a tap reorders the bench.
   */
  private void showPopoupBench(final PlayerFieldItemLayout view, int width) {
    final PopupWindow popup = new PopupWindow(getContext());
    View layout = mInflater.inflate(R.layout.player_popup_bench, null);
    ImageView change = (ImageView) layout.findViewById(R.id.change);
    ImageView info = (ImageView) layout.findViewById(R.id.info);
    final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scroll);
    final ViewTreeObserver.OnScrollChangedListener onScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
      @Override
      public void onScrollChanged() {
        if (scrollView.getScrollY() > view.getY() + view.getHeight()) {
          popup.dismiss();
        }
      }
    };
    // Same scroll-past dismissal as the field popup, removed again on dismiss.
    scrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollListener);
    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollListener);
      }
    });
    view.setOnCancelClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removePopupScreen();
      }
    });
    if ("injury".equals(view.getPlayer().getStatus())) {
      info.setImageResource(R.drawable.ic_info_red);
    } else if ("red".equals(view.getPlayer().getStatus())) {
      info.setImageResource(R.drawable.ic_info_suspend);
    }
    info.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getContext(), PlayerInfoActivity.class);
        intent.putExtra("player_id", view.getPlayer().getId());
        getContext().startActivity(intent);
      }
    });
    change.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        view.setChanging(true);
        popup.dismiss();
        // The full flags are taken when the change button is pressed, from the rows' current child
        // counts.
        final boolean midfieldersFull = mMidfielders.getChildCount() == mClient
            .getConfiguration().getRegisterConfig().getMinPositions().getMidfielder();
        final boolean defendersFull = mDefenders.getChildCount() == mClient
            .getConfiguration().getRegisterConfig().getMinPositions().getDefender();
        final boolean forwardsFull = mForwards.getChildCount() == mClient
            .getConfiguration().getRegisterConfig().getMinPositions().getForward();
        // A bench goalkeeper is offered every field goalkeeper, with no minimum check.
        if (view.getPlayer().isGoalkeeper()) {
          for (int i = 0; i < mGoalkeepers.getChildCount(); i++) {
            PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mGoalkeepers.getChildAt(i);

            PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView);
            fieldView.setOnClickListener(onTempPlayerToChangeClick);
          }
        } else if (view.getPlayer().isDefender()) {
          for (int i = 0; i < mDefenders.getChildCount(); i++) {
            PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mDefenders.getChildAt(i);
            PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView);
            fieldView.setOnClickListener(onTempPlayerToChangeClick);
          }
          if (!midfieldersFull) {
            for (int i = 0; i < mMidfielders.getChildCount(); i++) {
              PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mMidfielders.getChildAt(i);
              PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView);
              fieldView.setOnClickListener(onTempPlayerToChangeClick);
            }
          }
          if (!forwardsFull) {
            for (int i = 0; i < mForwards.getChildCount(); i++) {
              PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mForwards.getChildAt(i);
              PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView);
              fieldView.setOnClickListener(onTempPlayerToChangeClick);
            }
          }
        } else if (view.getPlayer().isMidfielder()) {
          for (int i = 0; i < mMidfielders.getChildCount(); i++) {
            PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mMidfielders.getChildAt(i);
            PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView);
            fieldView.setOnClickListener(onTempPlayerToChangeClick);
          }
          if (!defendersFull) {
            for (int i = 0; i < mDefenders.getChildCount(); i++) {
              PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mDefenders.getChildAt(i);
              PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView);
              fieldView.setOnClickListener(onTempPlayerToChangeClick);
            }
          }
          if (!forwardsFull) {
            for (int i = 0; i < mForwards.getChildCount(); i++) {
              PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mForwards.getChildAt(i);
              PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView);
              fieldView.setOnClickListener(onTempPlayerToChangeClick);
            }
          }
        } else if (view.getPlayer().isForward()) {
          for (int i = 0; i < mForwards.getChildCount(); i++) {
            PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mForwards.getChildAt(i);

            PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView);
            fieldView.setOnClickListener(onTempPlayerToChangeClick);
          }
          if (!midfieldersFull) {
            for (int i = 0; i < mMidfielders.getChildCount(); i++) {
              PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mMidfielders.getChildAt(i);
              PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView);
              fieldView.setOnClickListener(onTempPlayerToChangeClick);
            }
          }
          if (!defendersFull) {
            for (int i = 0; i < mDefenders.getChildCount(); i++) {
              PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mDefenders.getChildAt(i);
              PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView);
              fieldView.setOnClickListener(onTempPlayerToChangeClick);
            }
          }
        }
        // Bench-to-bench targets leave out goalkeepers and the selected player itself; a
        // goalkeeper gets none.
        if (!view.getPlayer().isGoalkeeper()) {
          for (int i = 0; i < mBench.getChildCount(); i++) {
            PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mBench.getChildAt(i);
            Player player = playerView.getPlayer();
            if (player.isGoalkeeper() || player.getId() == view.getPlayer().getId()) {
              continue;
            }
            PlayerFieldItemLayout fieldView = addTempPlayerToPopupScreen(playerView);
            fieldView.setOnClickListener(onTempPlayerToChangeBenchClick);
          }
        }
      }

      // Tap on a field copy: the field player is passed first and the selected bench player
      // second.
      private View.OnClickListener onTempPlayerToChangeClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          PlayerFieldItemLayout benchPlayerView = (PlayerFieldItemLayout) v;
          Player player = benchPlayerView.getPlayer();
          Player changePlayer = view.getPlayer();
          mClient.swapPlayersFeildBench(player, changePlayer);

          removePopupScreen();

          final PickTeamGameActivityFragment fragment = (PickTeamGameActivityFragment) getParentFragment();
          fragment.setNeedUpdateList(true);
        }
      };

      // Tap on another bench copy: swaps the two bench players' places.
      private View.OnClickListener onTempPlayerToChangeBenchClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          PlayerFieldItemLayout benchPlayerView = (PlayerFieldItemLayout) v;
          Player player = benchPlayerView.getPlayer();
          Player changePlayer = view.getPlayer();
          mClient.swapPlayersBenchBench(player, changePlayer);

          removePopupScreen();

          final PickTeamGameActivityFragment fragment = (PickTeamGameActivityFragment) getParentFragment();
          fragment.setNeedUpdateList(true);
        }
      };
    });
    popup.setContentView(layout);
    popup.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.player_popup_back));
    int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, getContext().getResources().getDisplayMetrics()));
    // 85dp wide. At density 2 that is 170px, and the centring and right-edge clamp below work as
    // in the field popup.
    int popWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getContext().getResources().getDisplayMetrics()));
    popup.setWidth(popWidth);
    popup.setHeight(height);

    int offsetX = 0;
    offsetX -= (popWidth - width) / 2;
    int offsetY = 0;
    offsetY -= Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));

    int right = view.getLeft() + offsetX + popWidth;
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    if (right > size.x) {
      offsetX -= (right - size.x + 1);
    }

    popup.showAsDropDown(view, offsetX, offsetY);

    // Dismisses the bench popup when its anchor copy is detached, ignoring any exception raised by
    // dismiss.
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {

      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        try {
          popup.dismiss();
        } catch (Exception e) {
          // Ignore
        }
      }
    });
  }

  /**
   * Field-player views only, in row order; bench views are not added. updateViews refreshes them
   * when the first page is selected. It is cleared and refilled on each populatePlayers.
   */
  List<PlayerFieldItemLayout> mPlayerViews = new ArrayList<>();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    mInflater = inflater;
    // Inflated without a parent. The fragment manager attaches the returned view to the container.
    View view = inflater.inflate(R.layout.pick_team_game_field, null);
    mGoalkeepers = (ViewGroup) view.findViewById(R.id.goalkeepers);
    mDefenders = (ViewGroup) view.findViewById(R.id.defenders);
    mMidfielders = (ViewGroup) view.findViewById(R.id.midfielders);
    mForwards = (ViewGroup) view.findViewById(R.id.forwards);
    mBench = (ViewGroup) view.findViewById(R.id.bench);
    mFixturesLayout = (ViewGroup) view.findViewById(R.id.fixtures);
    mPopupScreen = (ViewGroup) view.findViewById(R.id.popup_screen);
    // A tap on the overlay's empty area closes the current selection.
    mPopupScreen.setOnClickListener(onPopupScreenClick);
    mScrollView = (ScrollView) view.findViewById(R.id.scroll);
    // While the overlay is showing, Back closes the selection instead of leaving the screen. This
    // listener only receives key events while the root view has focus.
    view.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mPopupScreen != null && mPopupScreen.getVisibility() == View.VISIBLE) {
          removePopupScreen();
          return true;
        }
        return false;
      }



    });
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Both builders return early if the client has no data yet. The load callbacks below fill the
    // screen when data arrives.
    populatePlayers();
    populateFixtures();
  }

  /**
   * Rebuilds the fixtures list from the client's Fixtures. It adds a game-week header, then for
   * each GameWeek a date header followed by its games, with 1dp light-blue dividers between games.
   * It does nothing if no fixtures are loaded. It is synchronized on the fragment, so two calls
   * cannot interleave.
   */
  private synchronized void populateFixtures() {
    Fixtures fixtures = mClient.getFixtures();
    if (fixtures == null) {
      return;
    }
    // Clearing first means a repeated load replaces the list instead of adding to it.
    mFixturesLayout.removeAllViews();

    View view = mInflater.inflate(R.layout.game_week_header, null);
    TextView textView = (TextView) view.findViewById(R.id.text);
    textView.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_matchweek), fixtures.getGameWeek()));
    mFixturesLayout.addView(view);
    for (GameWeek gameWeek : fixtures.getGames()) {
      View header = mInflater.inflate(R.layout.fixture_header, null);
      textView = (TextView) header.findViewById(R.id.text);
      String date = gameWeek.getDate();
      // A date containing "/" keeps only the trimmed second piece. Example: "A / B" shows as "B".
      if (date.contains("/")) {
        date = date.split("/")[1].trim();
      }
      textView.setText(date);
      mFixturesLayout.addView(header);
      // The divider is added before each game except the first, so it only appears between games.
      boolean isFirst = true;
      for (final Game game : gameWeek.getGames()) {
        if (!isFirst) {
          LinearLayout layout = new LinearLayout(getContext());
          layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
              Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                  1, getResources().getDisplayMetrics()))));
          layout.setBackgroundColor(Color.rgb(202, 228, 244));
          mFixturesLayout.addView(layout);
        }
        isFirst = false;
        final View game_view = mInflater.inflate(R.layout.game_item, null);
        TextView home_name_view = (TextView) game_view.findViewById(R.id.home_name);
        TextView awayNameText = (TextView) game_view.findViewById(R.id.away_name);
        ImageView homeShirtView = (ImageView) game_view.findViewById(R.id.home_shirt);
        ImageView awayShirtView = (ImageView) game_view.findViewById(R.id.away_shirt);
        final TextView timeText = (TextView) game_view.findViewById(R.id.time);
        final View match_details = game_view.findViewById(R.id.match_details);
        // Only games with a home score can be expanded. A tap on an open game collapses it.
        // Otherwise the tap hides any other open details and shows this game's details, either
        // from the copy cached on the Game or fetched in the background.
        if (!TextUtils.isEmpty(game.getHomeScore())) {
          game_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (match_details.getVisibility() == View.VISIBLE) {
                match_details.setVisibility(View.GONE);
              } else {
                // Checks every child of the fixtures container. Dividers are LinearLayouts too,
                // but findViewById returns null for them, hence the null check.
                ViewGroup v1 = (ViewGroup) game_view.getParent();
                for (int i = 0; i < v1.getChildCount(); i++) {
                  View v2 = v1.getChildAt(i);
                  if (v2 instanceof LinearLayout) {
                    View details = v2.findViewById(R.id.match_details);
                    if (details != null) {
                      details.setVisibility(View.GONE);
                    }
                  }
                }
                if (game.getMatchDetails() != null) {
                  populateMatchDetails(game_view, game.getMatchDetails());
                } else {
                  // Fetches the details on the thread pool. On success they are cached on the
                  // Game, so later taps skip the fetch. They are shown only if the fragment still
                  // has a view. On failure the details stay hidden.
                  WidgetsMatchDetailsTask matchDetailsTask = new WidgetsMatchDetailsTask(getContext(), game.getId()) {
                    @Override
                    protected void onPostExecute(Exception exception) {
                      super.onPostExecute(exception);
                      if (exception == null) {
                        game.setMatchDetails(getMatchDetails());
                        if (getView() != null) {
                          populateMatchDetails(game_view, game.getMatchDetails());
                        }
                      }
                    }
                  };
                  matchDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
              }
            }
          });
        }
        home_name_view.setText(game.getHome());
        awayNameText.setText(game.getAway());

        // HH:mm in Locale.US, so the time uses Western digits whatever the device locale.
        SimpleDateFormat gameTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        // A "Postponed" game shows the postponed text in faded red. A "PreMatch" game shows its
        // start time. Any other period shows the score as "home:away" in the medium font.
        if ("Postponed".equals(game.getPeriod())) {
          timeText.setTextColor(getResources().getColor(R.color.faded_red));
          timeText.setText(R.string.period_postponed);
        } else if ("PreMatch".equals(game.getPeriod())) {
          timeText.setText(gameTimeFormat.format(game.getMatchDate()));
        } else {
          timeText.setText(CytaLixClient.format("%s:%s", game.getHomeScore(), game.getAwayScore()));
          timeText.setTypeface(EPLFormat.getRobotoMedium(getContext()));
        }

        // The shirt images are loaded from a URL built from each team's alias with an "@2x.png"
        // suffix.
        String homeShirt = "https://static.shirts.example/static/design/shirts/android/"
            + game.getHomeAlias() + "@2x.png";
        IOUtilities.setDrawableToImageView(getContext(), homeShirtView, homeShirt);

        String awayShirt = "https://static.shirts.example/static/design/shirts/android/"
            + game.getAwayAlias() + "@2x.png";
        IOUtilities.setDrawableToImageView(getContext(), awayShirtView, awayShirt);

        mFixturesLayout.addView(game_view);
      }
    }
  }

  /**
   * Fills the home and away detail columns of an expanded game and shows them. Each DetailItem
   * becomes a black light-weight 13sp title with 8dp of top padding, followed by one turquoise
   * regular 13sp line per player name. Both columns are cleared first, so a second expansion does
   * not duplicate entries.
   */
  private void populateMatchDetails(View home, MatchDetails details) {
    final View match_details = home.findViewById(R.id.match_details);
    ViewGroup homeDetails = (ViewGroup) home.findViewById(R.id.home_details);
    ViewGroup awayDetails = (ViewGroup) home.findViewById(R.id.away_details);
    Typeface light = EPLFormat.getRobotoLight(getContext());
    Typeface regular = EPLFormat.getRobotoRegular(getContext());
    homeDetails.removeAllViews();
    awayDetails.removeAllViews();
    int p = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        4, getResources().getDisplayMetrics()));
    int l = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        8, getResources().getDisplayMetrics()));
    int s = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        8, getResources().getDisplayMetrics()));
    for (DetailItem item : details.getHome()) {
      TextView textView = new TextView(getContext());
      textView.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
      textView.setTextColor(getResources().getColor(R.color.black));
      textView.setTypeface(light);
      textView.setText(item.getTitle());
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      homeDetails.addView(textView);
      textView.setPadding(0, s, 0, 0);
      for (String s1 : item.getPlayers()) {
        TextView textView1 = new TextView(getContext());
        textView1.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        textView1.setTextColor(getResources().getColor(R.color.turquoise_blue));
        textView1.setTypeface(regular);
        textView1.setText(s1);
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView1.setPadding(0, 0, 0, 0);
        homeDetails.addView(textView1);
      }
    }
    for (DetailItem item : details.getAway()) {
      TextView textView = new TextView(getContext());
      textView.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
      textView.setTextColor(getResources().getColor(R.color.black));
      textView.setTypeface(light);
      textView.setText(item.getTitle());
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      awayDetails.addView(textView);
      textView.setPadding(0, s, 0, 0);
      for (String s1 : item.getPlayers()) {
        TextView textView1 = new TextView(getContext());
        textView1.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        textView1.setTextColor(getResources().getColor(R.color.turquoise_blue));
        textView1.setTypeface(regular);
        textView1.setText(s1);
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView1.setPadding(0, 0, 0, 0);
        awayDetails.addView(textView1);
      }
    }
    match_details.setVisibility(View.VISIBLE);
    // On a later main-thread turn, scrolls the list down by the details' full height if less than
    // 88dp of the details is visible, or if none of it is. Example: at density 2, 88dp is 176px,
    // so a visible strip of 100px triggers the scroll.
    match_details.post(new Runnable() {
      @Override
      public void run() {
        Rect rect = new Rect();
        ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scroll);
        if (match_details.getGlobalVisibleRect(rect)) {
          if (rect.height() < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88,
              getResources().getDisplayMetrics())) {
            scrollView.scrollBy(0, match_details.getHeight());
          }
        } else {
          scrollView.scrollBy(0, match_details.getHeight());
        }
      }
    });
  }

  /**
   * Rebuilds all rows from the client's team and does nothing if no team is loaded. The overlay is
   * emptied and hidden first, so no copy stays linked to a view that is about to be removed. Field
   * players go into their position rows and into mPlayerViews. The bench is filled in order: bench
   * goalkeepers, then the first, second and third bench groups.
   */
  private void populatePlayers() {
    Team team = mClient.getGameTeam();
    if (team == null) {
      return;
    }
    mPopupScreen.removeAllViews();
    mPopupScreen.setVisibility(View.GONE);
    mGoalkeepers.removeAllViews();
    mDefenders.removeAllViews();
    mMidfielders.removeAllViews();
    mForwards.removeAllViews();
    mBench.removeAllViews();
    mPlayerViews.clear();
    for (Player player : team.getPlayers().getField().getGoalkeepers()) {
      PlayerFieldItemLayout playerView = getPlayerView(player);
      mGoalkeepers.addView(playerView);
      mPlayerViews.add(playerView);
    }
    for (Player player : team.getPlayers().getField().getDefenders()) {
      PlayerFieldItemLayout playerView = getPlayerView(player);
      mDefenders.addView(playerView);
      mPlayerViews.add(playerView);
    }
    for (Player player : team.getPlayers().getField().getMidfielders()) {
      PlayerFieldItemLayout playerView = getPlayerView(player);
      mMidfielders.addView(playerView);
      mPlayerViews.add(playerView);
    }
    for (Player player : team.getPlayers().getField().getForwards()) {
      PlayerFieldItemLayout playerView = getPlayerView(player);
      mForwards.addView(playerView);
      mPlayerViews.add(playerView);
    }
    for (Player player : team.getPlayers().getBench().getGoalkeepers()) {
      PlayerFieldItemLayout playerView = getPlayerView(player);
      mBench.addView(playerView);
    }
    for (Player player : team.getPlayers().getBench().getFirst()) {
      PlayerFieldItemLayout playerView = getPlayerView(player);
      mBench.addView(playerView);
    }
    for (Player player : team.getPlayers().getBench().getSecond()) {
      PlayerFieldItemLayout playerView = getPlayerView(player);
      mBench.addView(playerView);
    }
    for (Player player : team.getPlayers().getBench().getThird()) {
      PlayerFieldItemLayout playerView = getPlayerView(player);
      mBench.addView(playerView);
    }
  }

  /**
   * Builds a player card for a row. A width of 0 with weight 1 makes the cards in a row share its
   * width equally; four defenders each get a quarter. A player with an empty or null bench value
   * gets the field long-press handler, and any other gets the bench one. Both get the tap and
   * scroll-tracking listeners.
   */
  private PlayerFieldItemLayout getPlayerView(Player player) {
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
    PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mInflater.inflate(R.layout.player_field_item, null);
    playerView.setLayoutParams(layoutParams);
    playerView.setMode(PlayerFieldItemLayout.MODE_SHOW_NEXT_MATCHES);
    playerView.setPlayer(player);
    playerView.setOnClickListener(onPlayerClick);
    playerView.setOnTouchListener(mOnTouchListener);


    if (TextUtils.isEmpty(player.getBench())) {
      playerView.setOnLongClickListener(onPlayerLongClick);
      playerView.setOnTouchListener(mOnTouchListener);
    } else {
      playerView.setOnLongClickListener(onPlayerBenchLongClick);
      playerView.setOnTouchListener(mOnTouchListener);
    }
    return playerView;
  }

  /**
   * A bare copy for the overlay, with no click, long-click or touch listeners. Callers add the
   * listener that fits each copy's role, and addTempPlayerToPopupScreen sets its mode.
   */
  private PlayerFieldItemLayout getTempPlayerView(Player player) {
    PlayerFieldItemLayout playerView = (PlayerFieldItemLayout) mInflater.inflate(R.layout.player_field_item, null);
    playerView.setPlayer(player);
    return playerView;
  }

  @Override
  public void onFixturesLoaded() {
    // Called when the activity has loaded fixtures. It rebuilds the list from the client's current
    // data.
    populateFixtures();
  }

  @Override
  public void onTeamLoaded() {
    // Called when the activity has loaded the team. It rebuilds all player rows, closing any open
    // overlay.
    populatePlayers();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * Refreshes the field-player views so they show the current data of their bound players.
   */
  private void updateViews() {
    for (PlayerFieldItemLayout player : mPlayerViews) {
      player.update();
    }
  }

  /**
   * Registers a page listener on the parent fragment's ViewPager, so that selecting page 0
   * refreshes the field cards. If the parent fragment has no view yet, nothing is registered. The
   * refresh runs about 100ms after the page is selected: a pool thread sleeps, then onPostExecute
   * calls updateViews on the main thread.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    View parent = getParentFragment().getView();
    if (parent == null) {
      return;
    }
    ViewPager content = (ViewPager) parent.findViewById(R.id.content);
    content.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        if (position == 0) {
          AsyncTask task = new AsyncTask() {
            @Override
            protected void onPostExecute(Object o) {
              updateViews();
            }

            @Override
            protected Object doInBackground(Object[] objects) {
              try {
                // The delay runs off the main thread, so the interface stays responsive. If the
                // sleep is interrupted, the refresh still runs.
                Thread.sleep(100);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              return null;
            }
          };
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
  }
}
