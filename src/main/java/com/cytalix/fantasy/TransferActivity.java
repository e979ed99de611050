/*
 * Shows the user's squad as four position rows (field players first, then bench players sorted by
 * role), header figures from the client's team status, and a list of upcoming fixtures. The team
 * comes from the shared client, or it is fetched with a TeamPickTeamTask run through
 * mAsyncTaskManager. onTaskComplete stores the returned team and rebuilds the rows, or shows the
 * task's error in a dialog. Tapping a player puts a copy of it on the overlay mPopupScreen and
 * opens a small menu for player info or choosing the captain. The action bar's submit button sends
 * the team with its captain, and its cancel button loads the team again.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.TeamPickTeamTask;
import com.cytalix.fantasy.async.WidgetsGetFixturesTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.team.Team;
import com.cytalix.fantasy.components.api.widgets.Fixtures;
import com.cytalix.fantasy.components.api.widgets.fixtures.Game;
import com.cytalix.fantasy.components.api.widgets.fixtures.GameWeek;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.io.IOUtilities;
import com.cytalix.fantasy.widgets.PlayerFieldItemLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TransferActivity extends BaseActivity implements OnTaskCompleteListener {

	/**
	 * Created in onCreate before any task is set up, with this activity as the listener that
	 * receives onTaskComplete.
	 */
	AsyncTaskManager mAsyncTaskManager;
	private TextView mMatchweek;
	private TextView mFT;
	private TextView mTL;
	private TextView mBudget;
	private TextView mET;
	private TextView mCoins;

	/**
	 * Row containers; every child is a PlayerFieldItemLayout, which the captain scan in showPopoup
	 * relies on when it casts them.
	 */
	private ViewGroup mGoalkeepers, mDefenders, mMidfielders, mForwards;

	/**
	 * Overlay that holds temporary player copies while the menu is open; it is GONE whenever it is
	 * empty.
	 */
	private ViewGroup mPopupScreen;

	private ViewGroup mFixturesLayout;

	@Override
	public void setNeedUpdate(boolean needsUpdate) {
		// Rebuilds before the base class records the flag, so a captain change in showPopoup is
		// reflected at once.
		if (needsUpdate) {
			updateTeam();
		}

		super.setNeedUpdate(needsUpdate);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		setContentView(R.layout.transfer_layout);
		mMatchweek = (TextView) findViewById(R.id.matchweek);
		mFT = (TextView) findViewById(R.id.ft);
		mTL = (TextView) findViewById(R.id.tl);
		mBudget = (TextView) findViewById(R.id.budget);
		mET = (TextView) findViewById(R.id.et);
		mCoins = (TextView) findViewById(R.id.coins);

		mGoalkeepers = (ViewGroup) findViewById(R.id.goalkeepers);
		mDefenders = (ViewGroup) findViewById(R.id.defenders);
		mMidfielders = (ViewGroup) findViewById(R.id.midfielders);
		mForwards = (ViewGroup) findViewById(R.id.forwards);

		mFixturesLayout = (ViewGroup) findViewById(R.id.fixtures);

		mPopupScreen = (ViewGroup) findViewById(R.id.popup_screen);
		mPopupScreen.setOnClickListener(onPopupScreenClick);

		mBudget.setText(EPLFormat.formatPrice(mClient.getTeamStatus()
				.getTeamBudget()));
		// The team limit shown below is the configured maximum per club plus one when the edge has
		// been used, e.g. a maximum of 3 shows as 4.
		mFT.setText(CytaLixClient.format("%d", mClient.getTeamStatus()
				.getFreeTransfers()));
		mTL.setText(CytaLixClient.format(
				"%d",
				mClient.getConfiguration().getRegisterConfig()
						.getMaxFromOneTeam()
						+ (mClient.getTeamStatus().isTeamLimitEdgeUsed() ? 1
								: 0)));
		mCoins.setText(EPLFormat.formatDecimal(mClient.getTeamStatus()
				.getBalance()));
		mMatchweek.setText(CytaLixClient.format("Matchweek %d / %s",
				mClient.getTeamStatus().getNextGameWeek(), mClient
						.getTeamStatus().getDeadline()));

		// If the client has no team yet, populatePlayers below returns early and the rows are
		// filled later in onTaskComplete.
		if (mClient.getGameTeam() == null) {
			getTeam();
		}
		populateTeam();
		populatePlayers();

		// Cached fixtures are drawn straight away; otherwise they are fetched on the thread pool,
		// and on success (a null result) they are stored in the client and drawn.
		if (mClient.getFixtures() != null) {
			populateFixtures();
		} else {
			new WidgetsGetFixturesTask(this, null) {
				@Override
				protected void onPostExecute(Exception result) {
					super.onPostExecute(result);
					if (result == null) {
						TransferActivity.this.mClient.setFixtures(getFixtures());
						TransferActivity.this.populateFixtures();
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		setOnActionBarActionCancelClickListener(onActionBarActionCancelClickListener);
		setOnActionBarActionSubmitClickListener(onActionBarActionSubmitClickListener);
	}

	private View.OnClickListener onPopupScreenClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			removePopupScreen();
		}
	};

	/**
	 * Shows again the original views that addTempPlayerToPopupScreen hid, before their copies are
	 * removed; removing the copies also fires their detach listeners, which close any open menu.
	 */
	private void removePopupScreen() {
		for (int i = 0; i < mPopupScreen.getChildCount(); i++) {
			((PlayerFieldItemLayout) mPopupScreen.getChildAt(i))
					.getRelatedView().setVisibility(View.VISIBLE);
		}
		mPopupScreen.removeAllViews();
		mPopupScreen.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds the whole list each time: one heading with the matchweek, then, for each day, a
	 * date header followed by its games.
	 */
	private synchronized void populateFixtures() {
		Fixtures fixtures = mClient.getFixtures();
		if (fixtures == null) {
			return;
		}
		mFixturesLayout.removeAllViews();
		View view = getLayoutInflater().inflate(R.layout.game_week_header, null);
		TextView text = (TextView) view.findViewById(R.id.text); 
		text.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_matchweek), fixtures.getGameWeek()));
		mFixturesLayout.addView(view);
		
		for (GameWeek gameWeek : fixtures.getGames()) {
			view = getLayoutInflater().inflate(R.layout.fixture_header, null);
			text = (TextView) view.findViewById(R.id.text); 
			String dateStr = gameWeek.getDate();
			// Keeps only the text after the first slash, so a value like "A / B" shows as "B".
			if (dateStr.contains("/")) dateStr = dateStr.split("/")[1].trim();
			text.setText(dateStr);
			mFixturesLayout.addView(view);
			
			boolean firstGame = true;
			for (Game game : gameWeek.getGames()) {
				// Adds a 1dp light-blue divider between games, but not above the first game of a
				// day.
				if (firstGame) {
					firstGame = false;
				} else {
					LinearLayout fixturesSpace = new LinearLayout(this);
					fixturesSpace.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics()))));
					fixturesSpace.setBackgroundColor(Color.rgb(202, 228, 244));
					mFixturesLayout.addView(fixturesSpace);
				}

				view = getLayoutInflater().inflate(R.layout.game_item, null);
				TextView home_name = (TextView) view
								.findViewById(R.id.home_name);
				TextView away_name = (TextView) view
								.findViewById(R.id.away_name);
				ImageView home_shirt = (ImageView) view
								.findViewById(R.id.home_shirt);
				ImageView away_shirt = (ImageView) view
								.findViewById(R.id.away_shirt);
				TextView time = (TextView) view.findViewById(R.id.time);

				home_name.setText(game.getHome());
				away_name.setText(game.getAway());
				// Formats kick-off as 24-hour HH:mm with the default time zone; the shirt images
				// are looked up by each team's alias.
				time.setText(new SimpleDateFormat("HH:mm", Locale.US).format(game.getMatchDate()));
				IOUtilities
						.setDrawableToImageView(
								this,
										home_shirt,
												"https://static.football-app.example/static/design/shirts/android/"
														+ game.getHomeAlias() + "@2x.png");
				IOUtilities
						.setDrawableToImageView(
								this,
										away_shirt,
												"https://static.football-app.example/static/design/shirts/android/"
														+ game.getAwayAlias() + "@2x.png");
				
				mFixturesLayout.addView(view);
			}
		}
	}

	View.OnClickListener onPlayerClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			
			// The tapped view's width is read before the copy is added and is used to centre the
			// menu over it.
			mPopupScreen.setVisibility(View.VISIBLE);
			int width = view.getWidth();
			PlayerFieldItemLayout tempView = addTempPlayerToPopupScreen(view);
			showPopoup(tempView, width);
		}
	};

	public interface OnDataLoadedListener {
		void onTeamLoaded();

		void onFixturesLoaded();
	}

	public void updateTeam() {
		populateTeam();
	}

	public void getTeam() {
		TeamPickTeamTask task = new TeamPickTeamTask(this, null, null);
		mAsyncTaskManager.setupTask(task);
	}

	public void updateTeamConfirm() {
		if (mClient.getGameTeam() == null) {
			return;
		}
		// With no captain in the team, a null id is sent.
		Player captain = mClient.getGameTeam().findCaptain();
		Integer captainId = (captain == null) ? null : captain.getId();
		TeamPickTeamTask task = new TeamPickTeamTask(this, captainId,
				mClient.getGameTeam());
		mAsyncTaskManager.setupTask(task);
	}

	private void populateTeam() {
		if (mClient.getGameTeam() == null) {
			return;
		}
	}

	/**
	 * Empties the overlay and all four rows, then adds field players by line and bench players
	 * after them, so each row shows its starters first.
	 */
	private void populatePlayers() {
		Team gameTeam = mClient
				.getGameTeam();
		if (gameTeam == null) {
			return;
		}
		mPopupScreen.removeAllViews();
		mPopupScreen.setVisibility(View.GONE);

		mGoalkeepers.removeAllViews();
		mDefenders.removeAllViews();
		mMidfielders.removeAllViews();
		mForwards.removeAllViews();

		for (Player player : gameTeam.getPlayers().getField()
				.getGoalkeepers()) {
			PlayerFieldItemLayout playerView = getPlayerView(player);
			mGoalkeepers.addView(playerView);
		}
		for (Player player : gameTeam.getPlayers().getField()
				.getDefenders()) {
			PlayerFieldItemLayout playerView = getPlayerView(player);
			mDefenders.addView(playerView);
		}
		for (Player player : gameTeam.getPlayers().getField()
				.getMidfielders()) {
			PlayerFieldItemLayout playerView = getPlayerView(player);
			mMidfielders.addView(playerView);
		}
		for (Player player : gameTeam.getPlayers().getField()
				.getForwards()) {
			PlayerFieldItemLayout playerView = getPlayerView(player);
			mForwards.addView(playerView);
		}

		for (Player player : gameTeam.getPlayers().getBench()
				.getGoalkeepers()) {
			PlayerFieldItemLayout playerView = getPlayerView(player);
			mGoalkeepers.addView(playerView);
		}
		// Bench groups are placed by each player's role; a player who is none of defender,
		// midfielder or forward is not added to any row.
		for (Player player : gameTeam.getPlayers().getBench().getFirst()) {
			PlayerFieldItemLayout playerView = getPlayerView(player);
			if (player.isDefender()) {
				mDefenders.addView(playerView);
			} else if (player.isMidfielder()) {
				mMidfielders.addView(playerView);
			} else if (player.isForward()) {
				mForwards.addView(playerView);
			}
		}
		for (Player player : gameTeam.getPlayers().getBench().getSecond()) {
			PlayerFieldItemLayout playerView = getPlayerView(player);
			if (player.isDefender()) {
				mDefenders.addView(playerView);
			} else if (player.isMidfielder()) {
				mMidfielders.addView(playerView);
			} else if (player.isForward()) {
				mForwards.addView(playerView);
			}
		}
		for (Player player : gameTeam.getPlayers().getBench().getThird()) {
			PlayerFieldItemLayout playerView = getPlayerView(player);
			if (player.isDefender()) {
				mDefenders.addView(playerView);
			} else if (player.isMidfielder()) {
				mMidfielders.addView(playerView);
			} else if (player.isForward()) {
				mForwards.addView(playerView);
			}
		}
	}

	private PlayerFieldItemLayout getPlayerView(Player player) {
		// A width of 0 with weight 1 makes the players in a row share its width equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		PlayerFieldItemLayout fieldItem = (PlayerFieldItemLayout) getLayoutInflater()
				.inflate(R.layout.player_field_item, null);
		fieldItem.setLayoutParams(lp);
		fieldItem.setPlayer(player);
		fieldItem.setOnClickListener(onPlayerClick);
		return fieldItem;
	}

	/**
	 * Has no layout params or click listener; addTempPlayerToPopupScreen sizes and places it.
	 */
	private PlayerFieldItemLayout getTempPlayerView(Player player) {
		PlayerFieldItemLayout fieldItem = (PlayerFieldItemLayout) getLayoutInflater()
				.inflate(R.layout.player_field_item, null);
		fieldItem.setPlayer(player);
		return fieldItem;
	}

	private void showPopoup(PlayerFieldItemLayout view, int anchorWidth) {

		// Works on the overlay copy; its getRelatedView() is the original row view it stands for.
		final PopupWindow popup = new PopupWindow(this);

		View content = getLayoutInflater().inflate(R.layout.player_popup, null);
		ImageView change = (ImageView) content.findViewById(R.id.change);
		ImageView info = (ImageView) content.findViewById(R.id.info);
		ImageView captain = (ImageView) content.findViewById(R.id.captain);

		view.setOnCancelClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removePopupScreen();
			}
		});

		// The info icon turns red for the "injury" and "red" statuses.
		if ("injury".equals(view.getPlayer().getStatus())
				|| "red".equals(view.getPlayer().getStatus())) {
			info.setImageResource(R.drawable.ic_info_red);
		}
		info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TransferActivity.this,
						PlayerInfoActivity.class);
				intent.putExtra("player_id", view
						.getPlayer().getId());
				startActivity(intent);
			}
		});
		captain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
				// The new captain is set on the shared Player object and both views are redrawn.
				// The rows are then scanned in order (goalkeepers, defenders, midfielders,
				// forwards) for another captain; the first one found is cleared and the scan
				// stops. Tapping the current captain only closes the overlay.
				if (!view.getPlayer().isCaptain()) {
					view.getPlayer().setCaptain(true);
					view.setPlayer(view.getPlayer());
					view.getRelatedView().setPlayer(view.getPlayer());
					boolean found = false;
					for (int i = 0; i < mGoalkeepers.getChildCount(); i++) {
						PlayerFieldItemLayout item = (PlayerFieldItemLayout) mGoalkeepers
								.getChildAt(i);
						if (item.getPlayer().isCaptain()
								&& item.getPlayer().getId() != view.getPlayer()
										.getId()) {
							item.getPlayer().setCaptain(false);
							item.setPlayer(item.getPlayer());
							found = true;
							break;
						}
					}
					if (!found) {
						for (int i = 0; i < mDefenders.getChildCount(); i++) {
							PlayerFieldItemLayout item = (PlayerFieldItemLayout) mDefenders
									.getChildAt(i);
							if (item.getPlayer().isCaptain()
									&& item.getPlayer().getId() != view
											.getPlayer().getId()) {
								item.getPlayer().setCaptain(false);
								item.setPlayer(item.getPlayer());
								found = true;
								break;
							}
						}
					}
					if (!found) {
						for (int i = 0; i < mMidfielders.getChildCount(); i++) {
							PlayerFieldItemLayout item = (PlayerFieldItemLayout) mMidfielders
									.getChildAt(i);
							if (item.getPlayer().isCaptain()
									&& item.getPlayer().getId() != view
											.getPlayer().getId()) {
								item.getPlayer().setCaptain(false);
								item.setPlayer(item.getPlayer());
								found = true;
								break;
							}
						}
					}
					if (!found) {
						for (int i = 0; i < mForwards.getChildCount(); i++) {
							PlayerFieldItemLayout item = (PlayerFieldItemLayout) mForwards
									.getChildAt(i);
							if (item.getPlayer().isCaptain()
									&& item.getPlayer().getId() != view
											.getPlayer().getId()) {
								item.getPlayer().setCaptain(false);
								item.setPlayer(item.getPlayer());
								found = true;
								break;
							}
						}
					}
					setNeedUpdate(true);
				} else {
					removePopupScreen();
				}
			}
		});

		popup.setContentView(content);
		popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.player_popup_back));

		// The menu is 125dp by 42dp and opens 8dp above the anchor's bottom edge.
		int measuredHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, getResources().getDisplayMetrics()));
		int measuredWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getResources().getDisplayMetrics()));
		popup.setWidth(measuredWidth);
		popup.setHeight(measuredHeight);

		// Centres the menu on the anchor, e.g. a 100px anchor with a 250px menu gives offsetX =
		// -75.
		int offsetX = 0 - (measuredWidth - anchorWidth) / 2;
		int offsetY = 0 - Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
		
		// keep the popup inside the screen's right edge
		int pos = view.getLeft() + offsetX + measuredWidth;
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// Example: on a 1080px-wide screen, pos = 1100 moves offsetX left by 21px, so the menu
		// ends at 1079.
		if (pos > size.x) {
			offsetX -= (pos - size.x) + 1;
		}
		
		popup.showAsDropDown(view, offsetX, offsetY);

		// The menu is closed when its copy leaves the window, which happens when removePopupScreen
		// empties the overlay; any exception from dismiss is ignored.
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

			@Override
			public void onViewDetachedFromWindow(View v) {
				try {
					popup.dismiss();
				} catch (Exception ex) {
				}
			}

			@Override
			public void onViewAttachedToWindow(View v) {
			}
		});
	}

	private PlayerFieldItemLayout addTempPlayerToPopupScreen(View view) {
		int sizeX = view.getWidth();
		int sizeY = view.getHeight();
		int topPadding = view.getTop();
		int leftPadding = view.getLeft();
		// The copy must sit exactly over the original, so the tapped view's top and left are added
		// to those of each parent up to field_layout (or until there is no parent).
		View parent = (View) view.getParent();

		PlayerFieldItemLayout tempView = getTempPlayerView(((PlayerFieldItemLayout) view)
				.getPlayer());
		tempView.setRelatedView((PlayerFieldItemLayout) view);
		// accumulate offsets up to the field layout
		while (parent != null && parent.getId() != R.id.field_layout) {
			topPadding += parent.getTop();
			leftPadding += parent.getLeft();
			parent = (View) parent.getParent();
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(sizeX,
				sizeY);
		lp.setMargins(leftPadding, topPadding, 0, 0);
		tempView.setLayoutParams(lp);
		tempView.setLeft(leftPadding);
		tempView.setTop(topPadding);
		mPopupScreen.addView(tempView);
		// INVISIBLE rather than GONE keeps the original's space, so the row does not reflow under
		// the copy.
		view.setVisibility(View.INVISIBLE);
		return tempView;
	}

	View.OnClickListener onActionBarActionCancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getTeam();
		}
	};

	View.OnClickListener onActionBarActionSubmitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			updateTeamConfirm();
		}
	};

	@Override
	public void onTaskComplete(TaskBase<?, ?> task) {
		// A task that finished with a null result succeeded; a non-null result is the Exception it
		// raised.
		if (task == null) {
			return;
		}
		if (task.isCancelled()) {
			Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG)
					.show();
			return;
		}

		Object result = null;
		try {
			result = task.get();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (result == null) {
			if (task instanceof TeamPickTeamTask) {
				TeamPickTeamTask teamPickTask = ((TeamPickTeamTask) task);
				// A task that carries no team keeps the current one, but the rows are rebuilt
				// either way.
				if (teamPickTask.getTeam() != null) {
					mClient.setGameTeam(teamPickTask.getTeam());
				}
				populateTeam();
				populatePlayers();
			}
		} else {
			Exception exception = (Exception) result;
			// The error message and the button label both pass through the client's translation
			// before they are shown.
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(mClient.translate(exception.getMessage()))
					.setNeutralButton(
							mClient.translate(getResources().getString(
									R.string.ok)),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			dialog.show();
		}
	}
}
