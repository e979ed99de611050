/*
 * Builds the squad-picking screen for a new season and shows the current game week's fixtures
 * beneath it. onCreateView creates one empty slot per allowed position from the register
 * configuration, and populatePlayers fills those slots from the shared team held by the client.
 * Tapping an empty slot opens the player picker for that position, and tapping a filled slot
 * removes its player. After every change, updateTeamInfo recomputes the remaining budget and
 * whether the team is complete. Fixtures and match details are loaded by background tasks, cached
 * on the client or on each game, and expanded in place when tapped.
 */
package com.cytalix.fantasy;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalix.fantasy.async.RegisterGetRandomTeamTask;
import com.cytalix.fantasy.async.WidgetsGetFixturesTask;
import com.cytalix.fantasy.async.WidgetsGetPlayerFilterTask;
import com.cytalix.fantasy.async.WidgetsMatchDetailsTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.widgets.Fixtures;
import com.cytalix.fantasy.components.api.widgets.MatchDetails;
import com.cytalix.fantasy.components.api.widgets.fixtures.Game;
import com.cytalix.fantasy.components.api.widgets.fixtures.GameWeek;
import com.cytalix.fantasy.components.api.widgets.matchdetails.DetailItem;
import com.cytalix.fantasy.io.IOUtilities;
import com.cytalix.fantasy.widgets.PlayerFieldItemLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PickTeamNewSeasonActivityFragment extends BaseFragment implements OnTaskCompleteListener {

	/**
	 * Identifies the picker result in onActivityResult; each of the four position listeners uses
	 * this code.
	 */
	private static final int REQUEST_CODE_PICK_PLAYERS = 100;
	
	/**
	 * Each row holds one slot per allowed player in that position, in the same order as the team's
	 * array for that position, so a child's index is the slot index sent to the picker.
	 */
	private ViewGroup mGoalkeepers;
	private ViewGroup mDefenders;
	private ViewGroup mMidfielders;
	private ViewGroup mForwards;
	
	/**
	 * Receives the fixtures list; populateFixtures clears it and rebuilds it each time it runs.
	 */
	private ViewGroup mFixturesLayout;
	
	/**
	 * Set in onAttach and used in onStart for the inflater and the help call, so onAttach must run
	 * first.
	 */
	Activity mActivity;
	AsyncTaskManager mAsyncTaskManager;
	
	CytaLixClient mClient;
	
	/**
	 * Shown while the team is incomplete; updateTeamInfo swaps it with the complete button.
	 */
	private View mTeamInfoLayout;
	private View mReset;
	private View mButtonTeamComplete;
	TextView mTeamInfo;
	
	private View mAutoPick;
	
	private View.OnClickListener onGoalkeeperClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A slot with no player opens the picker filtered to goalkeepers and tells it which
			// slot index to fill; a slot with a player removes that player from the team and
			// clears the slot.
			final PlayerFieldItemLayout itemLayout = ((PlayerFieldItemLayout)v);
			if (itemLayout.getPlayer() == null) {
				Intent intent = new Intent(getActivity(), PickPlayerActivity.class);
				intent.putExtra("filter", "Goalkeeper");
				intent.putExtra("player_index", mGoalkeepers.indexOfChild(itemLayout));
				startActivityForResult(intent, REQUEST_CODE_PICK_PLAYERS);
			} else {
				mClient.getTeam().removeGoalkeeper(itemLayout.getPlayer());
				itemLayout.setPlayer(null);
				updateTeamInfo();
			}
		}
	};
	
	private View.OnClickListener onDefenderClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Same toggle as the goalkeeper listener, filtered to defenders and indexed within the
			// defenders row.
			final PlayerFieldItemLayout itemLayout = ((PlayerFieldItemLayout)v);
			if (itemLayout.getPlayer() == null) {
				Intent intent = new Intent(getActivity(), PickPlayerActivity.class);
				intent.putExtra("filter", "Defender");
				intent.putExtra("player_index", mDefenders.indexOfChild(itemLayout));
				startActivityForResult(intent, REQUEST_CODE_PICK_PLAYERS);
			} else {
				mClient.getTeam().removeDefender(itemLayout.getPlayer());
				itemLayout.setPlayer(null);
				updateTeamInfo();
			}
		}
	};
	
	private View.OnClickListener onMidFielderClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Same toggle as the goalkeeper listener, filtered to midfielders and indexed within
			// the midfielders row.
			final PlayerFieldItemLayout itemLayout = ((PlayerFieldItemLayout)v);
			if (itemLayout.getPlayer() == null) {
				Intent intent = new Intent(getActivity(), PickPlayerActivity.class);
				intent.putExtra("filter", "Midfielder");
				intent.putExtra("player_index", mMidfielders.indexOfChild(itemLayout));
				startActivityForResult(intent, REQUEST_CODE_PICK_PLAYERS);
			} else {
				mClient.getTeam().removeMidfielder(itemLayout.getPlayer());
				itemLayout.setPlayer(null);
				updateTeamInfo();
			}		}
	};
	
	private View.OnClickListener onForwardClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Same toggle as the goalkeeper listener, filtered to forwards and indexed within the
			// forwards row.
			final PlayerFieldItemLayout itemLayout = ((PlayerFieldItemLayout)v);
			if (itemLayout.getPlayer() == null) {
				Intent intent = new Intent(getActivity(), PickPlayerActivity.class);
				intent.putExtra("filter", "Forward");
				intent.putExtra("player_index", mForwards.indexOfChild(itemLayout));
				startActivityForResult(intent, REQUEST_CODE_PICK_PLAYERS);				
			} else {
				mClient.getTeam().removeForward(itemLayout.getPlayer());
				itemLayout.setPlayer(null);
				updateTeamInfo();
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code and data are not read; the slots are redrawn from the shared team, which
		// is where any pick is reflected, so a cancelled pick simply redraws the same team.
		if (requestCode == REQUEST_CODE_PICK_PLAYERS) {
			populatePlayers();
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.pick_team_layout_new_season, null);
		
		// The team is initialised before any slot is built, because populatePlayers at the end of
		// this method reads from it.
		mClient = CytaLixClient.getInstance(getActivity().getBaseContext());
		mClient.getTeam().init(getActivity().getBaseContext());
		    
	    mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
		
		mGoalkeepers = (ViewGroup) root.findViewById(R.id.goalkeepers);
		mDefenders = (ViewGroup) root.findViewById(R.id.defenders);
		mMidfielders = (ViewGroup) root.findViewById(R.id.midfielders);
		mForwards = (ViewGroup) root.findViewById(R.id.forwards);
		
		mFixturesLayout = (ViewGroup) root.findViewById(R.id.fixtures);
		
		mAutoPick = root.findViewById(R.id.btn_autopick);
		mButtonTeamComplete = root.findViewById(R.id.btn_team_complete);
		
		mTeamInfo = (TextView) root.findViewById(R.id.team_info);
		
		mButtonTeamComplete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ConfirmTeamNewSeasonActivity.class);
				startActivity(intent);
			}
		});
		
		mTeamInfoLayout = root.findViewById(R.id.team_info_layout);
		
		mReset = root.findViewById(R.id.btn_reset);
		
		TextView pickInfo = ((TextView)root.findViewById(R.id.pick_info));
		// Tells the user the configured limit on players taken from any one club.
		pickInfo.setText(CytaLixClient.format(Locale.US, getResources().getString(R.string.pick_team_max_limit), mClient.getConfiguration().getRegisterConfig().getMaxFromOneTeam()));
		
		mReset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mClient.getTeam().reset();
				populatePlayers();
			}
		});
		
		
		mAutoPick.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The task receives the ids already in the team; its result is merged into the
				// team in onTaskComplete.
				RegisterGetRandomTeamTask task = new RegisterGetRandomTeamTask(getActivity(), mClient.getTeam().getIds());
				mAsyncTaskManager.setupTask(task);
			}
		});
		
		// Width 0 with weight 1 gives every slot an equal share of its row. This one params object
		// is shared by all slots.
		LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
		
		// The slot count per row comes from the configured maximum for the position.
		// populatePlayers depends on each row having at least as many slots as the team's array
		// for that position.
		for (int i = 0; i< mClient.getConfiguration().getRegisterConfig().getMaxPositions().getGoalkeeper(); i++) {
			PlayerFieldItemLayout item = (PlayerFieldItemLayout) inflater.inflate(R.layout.player_field_item, null);
			item.setLayoutParams(params);
			item.setOnClickListener(onGoalkeeperClick);
			mGoalkeepers.addView(item);
		}
		
		for (int i = 0; i< mClient.getConfiguration().getRegisterConfig().getMaxPositions().getDefender(); i++) {
			PlayerFieldItemLayout item = (PlayerFieldItemLayout) inflater.inflate(R.layout.player_field_item, null);
			item.setLayoutParams(params);
			item.setOnClickListener(onDefenderClick);
			mDefenders.addView(item);
		}
		
		for (int i = 0; i< mClient.getConfiguration().getRegisterConfig().getMaxPositions().getMidfielder(); i++) {
			PlayerFieldItemLayout item = (PlayerFieldItemLayout) inflater.inflate(R.layout.player_field_item, null);
			item.setLayoutParams(params);
			item.setOnClickListener(onMidFielderClick);
			mMidfielders.addView(item);
		}
		
		
		for (int i = 0; i< mClient.getConfiguration().getRegisterConfig().getMaxPositions().getForward(); i++) {
			PlayerFieldItemLayout item = (PlayerFieldItemLayout) inflater.inflate(R.layout.player_field_item, null);
			item.setLayoutParams(params);
			item.setOnClickListener(onForwardClick);
			mForwards.addView(item);
		}
		
		// Fills the new slots with any players already in the team and sets the budget text.
		populatePlayers();
		
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		final LayoutInflater inflater= mActivity.getLayoutInflater();
		
		// Uses the fixtures cached on the client when present; otherwise fetches them, then draws
		// and caches them only if the fetch reported no exception.
		if (mClient.getFixtures() != null) {
			populateFixtures(mClient.getFixtures(), inflater, mActivity);
		} else {
			WidgetsGetFixturesTask task = new WidgetsGetFixturesTask(getActivity(), null) {
				@Override
				protected void onPostExecute(Exception e) {
					if (e == null) {
						populateFixtures(getFixtures(), inflater, mActivity);
						mClient.setFixtures(getFixtures());
					}
				}
			};
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		// The player filter is fetched once and kept on the client, presumably for the picker
		// screen; nothing here reads it.
		if (mClient.getPlayerFilter()==null) {
			WidgetsGetPlayerFilterTask task = new WidgetsGetPlayerFilterTask(getActivity(), true);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		((BaseActivity) mActivity).showHelp();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	
	private void populatePlayers() {
		
		// Walks each team array by index and assigns entry i to child i of the matching row, so
		// null entries clear their slots.
		for (int i = 0; i< mClient.getTeam().getGoalkeepersArr().length; i++) {
			PlayerFieldItemLayout item = (PlayerFieldItemLayout) mGoalkeepers.getChildAt(i);
			item.setPlayer(mClient.getTeam().getGoalkeepersArr()[i]);
		}
		
		for (int i = 0; i< mClient.getTeam().getDefendersArr().length; i++) {
			PlayerFieldItemLayout item = (PlayerFieldItemLayout) mDefenders.getChildAt(i);
			item.setPlayer(mClient.getTeam().getDefendersArr()[i]);
		}
		
		for (int i = 0; i< mClient.getTeam().getMidfieldersArr().length; i++) {
			PlayerFieldItemLayout item = (PlayerFieldItemLayout) mMidfielders.getChildAt(i);
			item.setPlayer(mClient.getTeam().getMidfieldersArr()[i]);
		}
		
		
		for (int i = 0; i< mClient.getTeam().getForwardsArr().length; i++) {
			PlayerFieldItemLayout item = (PlayerFieldItemLayout) mForwards.getChildAt(i);
			item.setPlayer(mClient.getTeam().getForwardsArr()[i]);
		}
		
		
		updateTeamInfo();
	}	
	
	private void populateFixtures(Fixtures fixtures, LayoutInflater inflater, Context context) {
		// A null fixtures object leaves the current list untouched instead of clearing it.
		if (fixtures ==  null) return;
		mFixturesLayout.removeAllViews();
		
		// Adds a single header naming the game week, then a date header and its games for each
		// group.
		View headerView = inflater.inflate(R.layout.game_week_header, null);
		((TextView) headerView.findViewById(R.id.text)).setText(CytaLixClient.format(getResources().getString(R.string.latest_points_matchweek), fixtures.getGameWeek()));
		mFixturesLayout.addView(headerView);
		
		for (GameWeek gameWeek: fixtures.getGames()) {
			View dateView = inflater.inflate(R.layout.fixture_header, null);
			((TextView) dateView.findViewById(R.id.text)).setText((gameWeek.getDate().contains("/"))?gameWeek.getDate().split("/")[1].trim():gameWeek.getDate());
			mFixturesLayout.addView(dateView);
			
			boolean first = true;
			for (final Game game: gameWeek.getGames()) {
				// Adds a 1dp divider before every game except the first in each date group.
				if (!first) {
					LinearLayout divider = new LinearLayout(context);
					divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics()))));
					divider.setBackgroundColor(Color.rgb(202, 228, 244));
					mFixturesLayout.addView(divider);
				} else {
					first = false;
				}

				final View gameView = inflater.inflate(R.layout.game_item, null);
				TextView homeName = (TextView) gameView.findViewById(R.id.home_name);
				TextView awayName = (TextView) gameView.findViewById(R.id.away_name);
				ImageView homeShirt = (ImageView) gameView.findViewById(R.id.home_shirt);
				ImageView awayShirt = (ImageView) gameView.findViewById(R.id.away_shirt);
				TextView time = (TextView) gameView.findViewById(R.id.time);
				final View match_details = gameView.findViewById(R.id.match_details);
				
				// Only games with a home score can be tapped to expand their match details; games
				// without one get no click listener.
				if (!TextUtils.isEmpty(game.getHomeScore())) {
					gameView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// A tap on an open panel closes it. Otherwise every other game's panel
							// in the list is closed first, so at most one panel is open at a time.
							if (match_details.getVisibility() == View.VISIBLE) { 
								match_details.setVisibility(View.GONE);
							} else {
								ViewGroup gameViewParent = (ViewGroup) gameView.getParent();
								for (int i = 0; i< gameViewParent.getChildCount(); i++) {
									final View child = gameViewParent.getChildAt(i);
									if (child instanceof LinearLayout) {
										final View match_details = child.findViewById(R.id.match_details);
										if (match_details != null) {
											match_details.setVisibility(View.GONE);
										}
									}
								}
								// Details are cached on the game, so only the first expansion
								// fetches them.
								if (game.getMatchDetails() != null) {
									populateMatchDetails(gameView, game.getMatchDetails());
								} else {
									WidgetsMatchDetailsTask task = new WidgetsMatchDetailsTask(getActivity(), game.getId()) {
										@Override
										protected void onPostExecute(Exception e) {
											super.onPostExecute(e);
											if (e == null) {
												game.setMatchDetails(getMatchDetails());
												// The fetch may finish after the fragment has lost
												// its view; the details are still cached, but
												// nothing is drawn.
												if (getView() != null) {
													populateMatchDetails(gameView, game.getMatchDetails());
												}
											}
										}
									};
									task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}
						}
					}); 
				}
				homeName.setText(game.getHome());
				awayName.setText(game.getAway());
				DateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
				// Postponed games show a red label, games not yet started show the kick-off time
				// as HH:mm, and any other period shows the score as home:away.
				if ("Postponed".equals(game.getPeriod())) {
					time.setTextColor(getResources().getColor(R.color.faded_red));
					time.setText(R.string.period_postponed);
				} else if ("PreMatch".equals(game.getPeriod())) {
					time.setText(sdf.format(game.getMatchDate()));
				} else {
					time.setText(CytaLixClient.format("%s:%s", game.getHomeScore(), game.getAwayScore()));
					time.setTypeface(EPLFormat.getRobotoMedium(getActivity()));
				}
				
				// The shirt image for each side is loaded from a URL built from the team alias.
				IOUtilities.setDrawableToImageView(getActivity(), homeShirt, "https://static.shirts-host.example/static/design/shirts/android/" + game.getHomeAlias() + "@2x.png");
				IOUtilities.setDrawableToImageView(getActivity(), awayShirt, "https://static.shirts-host.example/static/design/shirts/android/" + game.getAwayAlias() + "@2x.png");
				
				mFixturesLayout.addView(gameView);
				
			}
		}
	}
	
	
	
	/**
	 * Builds the home and away columns of a game's detail panel, with one title per item followed
	 * by its player names, then opens the panel. Any views from an earlier expansion are removed
	 * first.
	 */
	private void populateMatchDetails(View view, MatchDetails details) {
		final View match_details = view.findViewById(R.id.match_details);
		ViewGroup home_details = (ViewGroup) view.findViewById(R.id.home_details);
		ViewGroup away_details = (ViewGroup) view.findViewById(R.id.away_details);
		
		Typeface robotoLight = EPLFormat.getRobotoLight(getActivity());
		Typeface robotoRegular = EPLFormat.getRobotoRegular(getActivity());
		
		home_details.removeAllViews();
		away_details.removeAllViews();
		
		// 8dp in pixels, used as top padding on each title to separate detail groups.
		int titlePadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics()));
		
		for (DetailItem item: details.getHome()) {
			TextView detailsTitle = new TextView(getActivity());
			detailsTitle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			detailsTitle.setTextColor(getResources().getColor(R.color.black));
			detailsTitle.setTypeface(robotoLight);
			detailsTitle.setText(item.getTitle());
			detailsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
			home_details.addView(detailsTitle);
			// Padding is set after the title is added; only the title is padded, while the player
			// names beneath it have none.
			detailsTitle.setPadding(0, titlePadding, 0, 0);
			for (String player: item.getPlayers()) {
				TextView detailsPlayer = new TextView(getActivity());
				detailsPlayer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				detailsPlayer.setTextColor(getResources().getColor(R.color.turquoise_blue));
				detailsPlayer.setTypeface(robotoRegular);
				detailsPlayer.setText(player);
				detailsPlayer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
				detailsPlayer.setPadding(0, 0, 0, 0);
				home_details.addView(detailsPlayer);
			}
			
		}


		for (DetailItem item: details.getAway()) {
			TextView detailsTitle = new TextView(getActivity());
			detailsTitle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			detailsTitle.setTextColor(getResources().getColor(R.color.black));
			detailsTitle.setTypeface(robotoLight);
			detailsTitle.setText(item.getTitle());
			detailsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
			away_details.addView(detailsTitle);
			detailsTitle.setPadding(0, titlePadding, 0, 0);
			for (String player: item.getPlayers()) {
				TextView detailsPlayer = new TextView(getActivity());
				detailsPlayer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				detailsPlayer.setTextColor(getResources().getColor(R.color.turquoise_blue));
				detailsPlayer.setTypeface(robotoRegular);
				detailsPlayer.setText(player);
				detailsPlayer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
				detailsPlayer.setPadding(0, 0, 0, 0);
				away_details.addView(detailsPlayer);
			}
			
		}		
		match_details.setVisibility(View.VISIBLE);
		// Scroll the expanded details into view if they are hidden or barely visible
		match_details.post(new Runnable() {
			
			@Override
			public void run() {
				final Rect rect = new Rect();
			    ScrollView scroll = (ScrollView) getView().findViewById(R.id.scroll);
			    if (match_details.getGlobalVisibleRect(rect)) {
			    		final float m_88 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88f,
		            getResources().getDisplayMetrics());
			    		if (rect.height() < m_88) {
			    			scroll.scrollBy(0, match_details.getHeight());
			    		}
			    } else {
			    		scroll.scrollBy(0, match_details.getHeight());
			    }				
			}
		});
	}	
	
	/**
	 * Shows the complete button only when the team reports itself complete, and shows the info row
	 * otherwise.
	 */
	protected void updateTeamInfo() {
		if (mClient.getTeam().isCompleted(getActivity().getBaseContext())) {
			mButtonTeamComplete.setVisibility(View.VISIBLE);
			mTeamInfoLayout.setVisibility(View.GONE);
		} else {
			mButtonTeamComplete.setVisibility(View.GONE);
			mTeamInfoLayout.setVisibility(View.VISIBLE);
		}
		
		// The remaining budget is the starting bank minus the team's total price, rounded to one
		// decimal: a bank of 100 and a total of 93.47 gives round(65.3)/10 = 6.5. The text also
		// shows the number picked and the number of positions.
		mTeamInfo.setText(CytaLixClient.format(Locale.US, getResources().getString(R.string.pick_team_budjet), Math.round(10d * (mClient.getConfiguration().getRegisterConfig().getStartBank()
				- mClient.getTeam().getTotalPrice()))/10d, mClient.getTeam().getCount(), mClient.getConfiguration().getRegisterConfig().getMaxPositions().getCount()));
	}

	@Override
	public void onTaskComplete(TaskBase<?, ?> taskBase) {
		// Called by the task manager with the finished task; a null task is ignored.
		if (taskBase == null) return;

		if (taskBase.isCancelled()) {
			Toast.makeText(getActivity(), R.string.task_cancelled, Toast.LENGTH_LONG).show();
		} else {
			
			Object result = null;
			
			try {
				// A null result means the task succeeded; a non-null result is the task's
				// exception. If get itself throws, the trace is printed and the result stays null.
				result = taskBase.get();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (result == null) {
				// Only the auto-pick task is handled on success: its team is merged into the
				// shared team and the slots are redrawn.
				if (taskBase instanceof RegisterGetRandomTeamTask) {
					RegisterGetRandomTeamTask task = (RegisterGetRandomTeamTask)taskBase;
					mClient.getTeam().addTeam(task.getTeam());
					populatePlayers();
				}
			} else {
				// Any non-null result is cast to Exception, and its message is translated and
				// shown in a dialog with a single OK button.
				Exception e = (Exception) result;
				new Builder(getActivity())
				.setMessage(mClient.translate(e.getMessage()))
				.setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();						
			}
		}
		
	}
	
	
}
