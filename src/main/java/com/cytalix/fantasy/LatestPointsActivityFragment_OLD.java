/*
 * Shows a fantasy team's points for one matchweek, with its players laid out by position and the
 * fixtures of that week beneath them. A PointsTask run through the AsyncTaskManager reports back
 * in onTaskComplete, which stores the TeamPoints on mClient and calls populateTeam to draw them. A
 * WidgetsGetFixturesTask is then run for the same week, and it fills mFixtures and calls
 * populateFixtures. Matchweeks are changed with the next and previous buttons, a wide horizontal
 * swipe, or a pull to refresh. Sharing a score goes through a SharePointsTask and a share chooser,
 * and ShareRewardTask runs only when the chooser comes back with RESULT_OK.
 */
package com.cytalix.fantasy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cytalix.fantasy.async.PointsTask;
import com.cytalix.fantasy.async.SharePointsTask;
import com.cytalix.fantasy.async.ShareRewardTask;
import com.cytalix.fantasy.async.WidgetsGetFixturesTask;
import com.cytalix.fantasy.async.WidgetsMatchDetailsTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.points.TeamPoints;
import com.cytalix.fantasy.components.api.widgets.Fixtures;
import com.cytalix.fantasy.components.api.widgets.MatchDetails;
import com.cytalix.fantasy.components.api.widgets.fixtures.Game;
import com.cytalix.fantasy.components.api.widgets.fixtures.GameWeek;
import com.cytalix.fantasy.components.api.widgets.matchdetails.DetailItem;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.io.IOUtilities;
import com.cytalix.fantasy.widgets.PlayerFieldItemLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LatestPointsActivityFragment_OLD extends BaseFragment implements OnTaskCompleteListener, SwipeRefreshLayout.OnRefreshListener {
	@Override
	protected String getTitle(){
		return getResources().getString(R.string.latest_points_title);
	}

	/**
	 * Request code for the share chooser, so that onActivityResult can tell its result apart from
	 * other results.
	 */
	private static final int REQUEST_CODE_SHARE = 90;

	private ViewGroup  		mFixturesLayout;
	private TextView 		mDeadLine;
	private TextView 		mPoints;
	private TextView 		mAverage;
	private TextView 		mBest;
	private TextView 		mRank;
	private ViewGroup 		mGoalkeepers;
	private ViewGroup 		mDefenders;
	private ViewGroup 		mMidfielders;
	private ViewGroup 		mForwards;
	private ViewGroup 		mBench;
	private SwipeRefreshLayout mRefreshLayout;

	private View			mButtonNext;
	private View			mButtonPrevious;

	private Fixtures		mFixtures;

	/**
	 * Touch position recorded on ACTION_DOWN by the scroll view's touch listener, then compared on
	 * ACTION_UP to detect a swipe.
	 */
	float 					  mX;
	float 					  mY;

	/**
	 * Callbacks for code outside this fragment; updateTeam calls onTeamLoaded on each registered
	 * listener.
	 */
	public interface OnDataLoadedListener {
		void onTeamLoaded();
		void onFixturesLoaded();
	}

	private List<OnDataLoadedListener>  mOnDataLoadedListeners					= new ArrayList<OnDataLoadedListener>();
	/**
	 * Created in onCreateView with this fragment as its listener, so tasks set up through it
	 * report to onTaskComplete.
	 */
	AsyncTaskManager mAsyncTaskManager;

	public void addOnOnDataLoadedListener(OnDataLoadedListener onDataLoadedListener){
		mOnDataLoadedListeners.add(onDataLoadedListener);
	}

	private List<String> getShareApplication(){
		List<String> share_list = new ArrayList<>();
		share_list.add("com.facebook.katana");
		share_list.add("com.facebook.lite");
		share_list.add("com.twitter.android");
		share_list.add("com.google.android.apps.plus");
		share_list.add("com.vkontakte.android");
		return share_list;
	}

	/**
	 * Builds one explicit ACTION_SEND intent per activity that accepts text/plain, each carrying
	 * the message. The first intent is removed to become the chooser's base and the rest go in
	 * EXTRA_INITIAL_INTENTS, so each target appears once; with three targets, the chooser wraps
	 * the first and lists two extras. Returns true once the chooser is started, and false when
	 * nothing resolves or any exception is thrown, which lets the caller fall back to the
	 * activity's own share dialog.
	 */
	private boolean share(List<String> share_list, String message){
		try {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()) {
				for (ResolveInfo info : resInfo) {
					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
					targetedShare.setType("text/plain");
					targetedShare.putExtra(Intent.EXTRA_TEXT, message);
					targetedShare.setPackage(info.activityInfo.packageName);
					targetedShare.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					targetedShareIntents.add(targetedShare);
				}
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
				startActivityForResult(chooserIntent, REQUEST_CODE_SHARE);
				return true;
			}
		}catch (Exception ex){ex.printStackTrace();}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("activity result", "" + resultCode);

		// The reward task runs only after a share chooser that finished with RESULT_OK; cancelled
		// shares and other requests are ignored.
		if (requestCode == REQUEST_CODE_SHARE && resultCode == Activity.RESULT_OK) {
			new ShareRewardTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, final ViewGroup viewGroup, Bundle bundle) {
		// Inflated with no parent, so the root's own layout parameters from the XML are not
		// applied by a container here.
		View rootView = layoutInflater.inflate(R.layout.latest_points_field_layout_fragment, null);

		mAsyncTaskManager = new AsyncTaskManager(getContext(), this);

		((BaseActivity)getActivity()).setOnActionBarActionShareClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sharing does nothing until a matchweek's points have loaded, because both the
				// task and the message need its week and score.
				if(mClient.getTeamPoints() == null)
					return;
				new SharePointsTask(getContext(), mClient.getTeamPoints().getGameWeek()){
					@Override
					protected void onPostExecute(Exception ex){
						super.onPostExecute(ex);
						if(ex == null){
							// The message is built only after the task succeeds, so getUrl can be
							// appended; if share returns false, the same week, score and URL go to
							// the activity's dialog instead.
							String message = CytaLixClient.format("In Matchweek %d I've earned %d PTS", LatestPointsActivityFragment_OLD.this.mClient.getTeamPoints().getGameWeek(), LatestPointsActivityFragment_OLD.this.mClient.getTeamPoints().getPoints().getScore());
							message += "\n" + this.getUrl();
							if(!share(getShareApplication(), message))
								((BaseActivity)LatestPointsActivityFragment_OLD.this.getActivity()).showFBShareDialog(LatestPointsActivityFragment_OLD.this.mClient.getTeamPoints().getGameWeek(), LatestPointsActivityFragment_OLD.this.mClient.getTeamPoints().getPoints().getScore(), getUrl());
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});



		mDeadLine		= (TextView)	rootView.findViewById(R.id.deadline);
		mGoalkeepers	= (ViewGroup)   rootView.findViewById(R.id.goalkeepers);
		mDefenders		= (ViewGroup)   rootView.findViewById(R.id.defenders);
		mMidfielders	= (ViewGroup)   rootView.findViewById(R.id.midfielders);
		mForwards		= (ViewGroup)   rootView.findViewById(R.id.forwards);
		mBench			= (ViewGroup)   rootView.findViewById(R.id.bench);
		mPoints			= (TextView)	rootView.findViewById(R.id.points);
		mAverage		= (TextView)	rootView.findViewById(R.id.average);
		mBest			= (TextView)	rootView.findViewById(R.id.best);
		mRank			= (TextView)	rootView.findViewById(R.id.rank);
		mButtonNext     = rootView.findViewById(R.id.btn_next);
		mButtonPrevious = rootView.findViewById(R.id.btn_previous);
		mFixturesLayout = (ViewGroup)   rootView.findViewById(R.id.fixtures);
		mRefreshLayout  = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
		mRefreshLayout.setOnRefreshListener(this);
		mRefreshLayout.setColorSchemeResources(R.color.dark_sky_blue, R.color.green, R.color.macaroni_and_cheese, R.color.faded_red);

		mButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next week is requested only while the current week is below the highest
				// available one; with nothing loaded yet, getTeam(null) retries the default load.
				if(mClient.getTeamPoints() != null) {
					if (mClient.getTeamPoints().getGameWeek() < mClient.getTeamPoints().getAvailable().getMax()) {
						getTeam(mClient.getTeamPoints().getGameWeek() + 1);
					}
				}else{
					getTeam(null);
				}
			}
		});
		mButtonPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mClient.getTeamPoints() != null) {
					// Mirror of the next button, using the lowest available week as the bound.
					if (mClient.getTeamPoints().getGameWeek() > mClient.getTeamPoints().getAvailable().getMin()) {
						getTeam(mClient.getTeamPoints().getGameWeek() - 1);
					}
				}else{
					getTeam(null);
				}
			}
		});

		final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scroll);
		scrollView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View v, MotionEvent event) {
				Log.d("Gen Motion", event.getAction() + "   " + event.getX());
				// Only logs; returning false leaves the event unconsumed.
				return false;
			}
		});

		// a wide horizontal swipe switches to the previous or next matchweek
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// save the start position
						mX = event.getX();
						mY = event.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						// do nothing
						break;
					case MotionEvent.ACTION_UP:
						float dx = event.getX() - mX;
						float dy = event.getY() - mY;

						// The horizontal distance must exceed the vertical distance by more than
						// 250dp converted to pixels. At density 2.0 that is 500px, so dx = -600
						// with dy = 50 passes (600 > 550) and moves to the next week, while dx =
						// -520 does not.
						if(Math.abs(dx)  > Math.abs(dy) + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics())) {
							if (dx > 0) {
								// A rightward swipe goes back a week. performClick reuses the
								// button handlers, including their bounds checks.
								mButtonPrevious.performClick();
							} else {
								mButtonNext.performClick();
							}

							// Returning false in every case lets the ScrollView still handle the
							// gesture as a normal scroll.
							return false;
						}
				}
				return false;
			}
		});

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);

		// Starts loading the default matchweek. The two populate calls then draw any team points
		// or fixtures already held, since each returns early when its data is null.
		getTeam(null);
		populateTeam();
		populateFixtures();
	}

	/**
	 * Shared by every player view built in getPlayerView; it opens the player screen for the
	 * player bound to the tapped view.
	 */
	View.OnClickListener onPlayerClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PlayerFieldItemLayout pfv = (PlayerFieldItemLayout) v;
			Intent intent = new Intent(getContext(), PlayerInfoActivity.class);
			intent.putExtra("player_id", pfv.getPlayer().getId());
			startActivity(intent);
		}
	};

	/**
	 * Rebuilds the fixtures list from scratch: a matchweek header, then for each day a date header
	 * followed by its games. Returns early when no fixtures are loaded or the fragment has no
	 * activity.
	 */
	private synchronized void  populateFixtures(){
		if(mFixtures == null || getActivity() == null)
			return;

		mFixturesLayout.removeAllViews();
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		{
			View header_view = layoutInflater.inflate(R.layout.game_week_header, null);
			((TextView)header_view.findViewById(R.id.text)).setText(CytaLixClient.format(getResources().getString(R.string.latest_points_matchweek), mFixtures.getGameWeek()));
			mFixturesLayout.addView(header_view);
		}

		for(final GameWeek gameWeek : mFixtures.getGames()){
			View fixture_header_view = layoutInflater.inflate(R.layout.fixture_header, null);
			TextView fixture_header_date_view = (TextView)fixture_header_view.findViewById(R.id.text);
			String date_text = gameWeek.getDate();
			// Only the part after the first "/" is shown, trimmed; a date with no "/" is shown
			// unchanged.
			if(date_text.contains("/"))
				date_text = date_text.split("/")[1].trim();

			fixture_header_date_view.setText(date_text);
			mFixturesLayout.addView(fixture_header_view);

			boolean first = true;
			for(final Game game : gameWeek.getGames()){
				// A 1dp light-blue divider is added before every game except the first of each
				// day.
				if(first){
					first = false;
				}else {
					LinearLayout  layout = new LinearLayout(getContext());
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics())));
					layout.setLayoutParams(layoutParams);
					layout.setBackgroundColor(Color.rgb(202, 228, 244));
					mFixturesLayout.addView(layout);
				}

				final View game_view = layoutInflater.inflate(R.layout.game_item, null);
				final TextView home_name_view	= (TextView)game_view.findViewById(R.id.home_name);
				final TextView away_name_view	= (TextView)game_view.findViewById(R.id.away_name);
				final ImageView home_shirt_view	= (ImageView)game_view.findViewById(R.id.home_shirt);
				final ImageView away_shirt_view	= (ImageView)game_view.findViewById(R.id.away_shirt);
				final TextView game_time_view = (TextView)game_view.findViewById(R.id.time);
				final View match_details = game_view.findViewById(R.id.match_details);

				// Only games with a home score can be expanded into match details; other rows get
				// no click handler.
				if(!TextUtils.isEmpty(game.getHomeScore())) {
					game_view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (match_details.getVisibility() == View.VISIBLE) {
								match_details.setVisibility(View.GONE);
							} else {
								// Before opening this game's details, any details panel found in a
								// LinearLayout child of the list is hidden, so at most one panel
								// is open at a time.
								final ViewGroup viewGroup = (ViewGroup) game_view.getParent();
								for(int ii = 0; ii < viewGroup.getChildCount(); ii++){
									 View view = viewGroup.getChildAt(ii);
									if(view instanceof LinearLayout){
										View match_details = view.findViewById(R.id.match_details);
										if(match_details != null){
											match_details.setVisibility(View.GONE);
										}
									}
								}

								// Details are fetched once per game and cached on the Game; the
								// fetched details are drawn only if the fragment still has a view.
								if (game.getMatchDetails() != null) {
									populateMatchDetails(game_view, game.getMatchDetails());
								} else {
									new WidgetsMatchDetailsTask(getContext(), game.getId()) {
										@Override
										protected void onPostExecute(Exception ex) {
											super.onPostExecute(ex);
											if (ex == null) {
												game.setMatchDetails(this.getMatchDetails());
												if (getView() != null)
													populateMatchDetails(game_view, game.getMatchDetails());
											}
										}
									}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}
						}
					});
				}

					home_name_view.setText(game.getHome());
					away_name_view.setText(game.getAway());
					// Postponed games show a red label and pre-match games show the kick-off time
					// as HH:mm. Every other period shows the score as "home:away" in medium
					// weight.
					DateFormat ff = new SimpleDateFormat("HH:mm", Locale.US);
					if("Postponed".equals(game.getPeriod())){
						game_time_view.setTextColor(getResources().getColor(R.color.faded_red));
						game_time_view.setText(R.string.period_postponed);
					}else if("PreMatch".equals(game.getPeriod())){
						game_time_view.setText(ff.format(game.getMatchDate()));
					}else{
						game_time_view.setText(CytaLixClient.format("%s:%s", game.getHomeScore(), game.getAwayScore()));
						game_time_view.setTypeface(EPLFormat.getRobotoMedium(getContext()));
					}

					// Each shirt image is loaded from a URL built from the team alias.
					IOUtilities.setDrawableToImageView(getContext(), home_shirt_view,"https://static.shirtcdn.example/static/design/shirts/android/" + game.getHomeAlias() + "@2x.png");
					IOUtilities.setDrawableToImageView(getContext(), away_shirt_view,"https://static.shirtcdn.example/static/design/shirts/android/" + game.getAwayAlias() + "@2x.png");

					mFixturesLayout.addView(game_view);
				}
			}
	}

	/**
	 * Fills the home and away columns of one game row. For each detail item it adds a title line
	 * (black, light, 13sp, 8dp top padding), followed by one line per player name.
	 */
	private void populateMatchDetails(final View game_view, MatchDetails md){
		final View  match_details	= game_view.findViewById(R.id.match_details);
		final ViewGroup  home_layout	= (ViewGroup)game_view.findViewById(R.id.home_details);
		final ViewGroup  away_layout	= (ViewGroup)game_view.findViewById(R.id.away_details);

		Typeface lightRobotoTypeface 	= EPLFormat.getRobotoLight(getContext());
		Typeface regularRobotoTypeface 	= EPLFormat.getRobotoRegular(getContext());

		
		TextView textView;
		// Both columns are cleared first, so reopening a game does not duplicate its lines.
		home_layout.removeAllViews();
		away_layout.removeAllViews();

		int padding2  = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
		int padding3  = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
		int padding5  = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
		
		for(DetailItem detailItem : md.getHome()){
			textView = new TextView(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(layoutParams);
			textView.setTextColor(getResources().getColor(R.color.black));
			textView.setTypeface(lightRobotoTypeface);
			textView.setText(detailItem.getTitle());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			home_layout.addView(textView);
			textView.setPadding(0,padding5, 0,0);

			for(String playerName : detailItem.getPlayers()) {
				textView = new TextView(getContext());
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				textView.setLayoutParams(layoutParams);
				textView.setTextColor(getResources().getColor(R.color.turquoise_blue));
				textView.setTypeface(regularRobotoTypeface);
				textView.setText(playerName);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				textView.setPadding(0,0, 0,0);
				home_layout.addView(textView);
			}
		}

		for(DetailItem detailItem : md.getAway()){
			textView = new TextView(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(layoutParams);
			textView.setTextColor(getResources().getColor(R.color.black));
			textView.setTypeface(lightRobotoTypeface);
			textView.setText(detailItem.getTitle());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			away_layout.addView(textView);
			textView.setPadding(0,padding5, 0,0);

			for(String playerName : detailItem.getPlayers()) {
				textView = new TextView(getContext());
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				textView.setLayoutParams(layoutParams);
				textView.setTextColor(getResources().getColor(R.color.turquoise_blue));
				textView.setTypeface(regularRobotoTypeface);
				textView.setText(playerName);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				textView.setPadding(0,0, 0,0);
				away_layout.addView(textView);
			}
		}

		match_details.setVisibility(View.VISIBLE);
		// Posted so the check runs after the panel has been laid out and has a height. If the
		// panel is off screen, or less than 88dp of it is visible, the scroll view scrolls down by
		// the panel's full height.
		match_details.post(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				ScrollView scrollView = (ScrollView)getView().findViewById(R.id.scroll);
				if(!match_details.getGlobalVisibleRect(rect)) {
					scrollView.scrollBy(0, match_details.getHeight());
				}else if(rect.height() < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, getResources().getDisplayMetrics())) {
					scrollView.scrollBy(0, match_details.getHeight());
				}
			}
		});

	}

	/**
	 * Calls onTeamLoaded on every registered listener. Each call has its own catch, so one failing
	 * listener does not stop the others.
	 */
	public void updateTeam(){
		for(OnDataLoadedListener onDataLoadedListener : mOnDataLoadedListeners){
			try {
				onDataLoadedListener.onTeamLoaded();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always queues a PointsTask through the task manager, passing the week as given; null asks
	 * for the default week.
	 */
	public void getTeam(final Integer gameweek){
		PointsTask pointsTask = new PointsTask(getContext(), gameweek);
		mAsyncTaskManager.setupTask(pointsTask);

		// If the fixtures held already belong to the requested week, they are redrawn at once
		// rather than waiting for a fetch.
		if(mFixtures != null && gameweek != null && mFixtures.getGameWeek() == gameweek)
			populateFixtures();

		// For a null week the fixtures are not fetched here, because the week is not yet known;
		// onTaskComplete fetches them once the points report their week.
		if(gameweek == null)
			return;

		WidgetsGetFixturesTask fixturesTask = new WidgetsGetFixturesTask(getContext(), gameweek){
			@Override
			protected void onPostExecute(Exception ex) {
				super.onPostExecute(ex);
				if(ex == null) {
					LatestPointsActivityFragment_OLD.this.mFixtures = this.getFixtures();
					populateFixtures();
				}
			}
		};

		fixturesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Draws the header figures, the navigation buttons, the players and possibly the share prompt
	 * from the TeamPoints held on mClient. Does nothing when none are loaded.
	 */
	private void populateTeam(){
		final TeamPoints teamPoints = mClient.getTeamPoints();
		if(teamPoints == null)
			return;

		mDeadLine.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_matchweek), teamPoints.getGameWeek()));
		
		mPoints.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_points), mClient.getTeamPoints().getPoints().getScore()));
		mAverage.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_avg), mClient.getTeamPoints().getPoints().getAverage()));
		mBest.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_best), mClient.getTeamPoints().getPoints().getBest()));
		mRank.setText(CytaLixClient.format(getResources().getString(R.string.latest_points_rank), mClient.getTeamPoints().getPoints().getGwRank()));

		// Buttons are shown with the same min/max bounds that their click handlers check, so a
		// hidden button matches a click that would do nothing.
		if(mClient.getTeamPoints().getGameWeek() < mClient.getTeamPoints().getAvailable().getMax())
			mButtonNext.setVisibility(View.VISIBLE);
		else
			mButtonNext.setVisibility(View.GONE);

		if(mClient.getTeamPoints().getGameWeek() > mClient.getTeamPoints().getAvailable().getMin())
			mButtonPrevious.setVisibility(View.VISIBLE);
		else
			mButtonPrevious.setVisibility(View.GONE);

		populatePlayers();

		// The automatic share prompt appears at most once per client session and once per
		// matchweek. For example, with 7 stored under "latest_mw_popup", week 8 triggers it and
		// stores 8, so returning to week 8 does not. The week is stored before the task runs, so a
		// failed task still counts as shown.
		if(mClient.isFbShowed() == false){
			if(teamPoints.showPopup() && teamPoints.getGameWeek() > PublicSettings.getSharedPreferenseInt("latest_mw_popup", 0, getContext())) {
				PublicSettings.setSharedPreferenseInt("latest_mw_popup", teamPoints.getGameWeek(), getContext());
				mClient.setFbShowed(true);
				SharePointsTask sharePointsTask = new SharePointsTask(getContext(), teamPoints.getGameWeek()){
					@Override
					protected void onPostExecute(Exception ex){
						super.onPostExecute(ex);
						if(ex == null)
							((BaseActivity)LatestPointsActivityFragment_OLD.this.getActivity()).showFBShareDialog(teamPoints.getGameWeek(), teamPoints.getPoints().getScore(), getUrl());
					}
				};

				sharePointsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Clears all five containers and refills them from the field lines and the bench, so repeated
	 * calls replace rather than append.
	 */
	private void populatePlayers(){
		TeamPoints teamPoints = mClient.getTeamPoints();
		if(teamPoints == null)
			return;

		mGoalkeepers.removeAllViews();
		mDefenders.removeAllViews();
		mMidfielders.removeAllViews();
		mForwards.removeAllViews();
		mBench.removeAllViews();

		for(Player player : teamPoints.getPlayers().getField().getGoalkeepers()) {
			PlayerFieldItemLayout layout = getPlayerView(player);
			mGoalkeepers.addView(layout);
		}

		for(Player player : teamPoints.getPlayers().getField().getDefenders()) {
			PlayerFieldItemLayout layout = getPlayerView(player);
			mDefenders.addView(layout);
		}

		for(Player player : teamPoints.getPlayers().getField().getMidfielders()) {
			PlayerFieldItemLayout playerFieldView_Old = getPlayerView(player);
			mMidfielders.addView(playerFieldView_Old);
		}

		for(Player player : teamPoints.getPlayers().getField().getForwards()) {
			PlayerFieldItemLayout playerFieldView = getPlayerView(player);
			mForwards.addView(playerFieldView);
		}

		for(Player player : teamPoints.getPlayers().getBench()) {
			PlayerFieldItemLayout playerFieldView = getPlayerView(player);
			mBench.addView(playerFieldView);
		}
	}

	private  PlayerFieldItemLayout getPlayerView(Player player){
		// Zero width with weight 1 gives each player an equal share of the row; four defenders
		// each take a quarter.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		PlayerFieldItemLayout layout = ((PlayerFieldItemLayout)getActivity().getLayoutInflater().inflate(R.layout.player_field_item, null));
		layout.setLayoutParams(layoutParams);
		layout.setMode(PlayerFieldItemLayout.MODE_SHOW_POINTS);
		layout.setPlayer(player);
		layout.setOnClickListener(onPlayerClick);

		return layout;
	}

	/**
	 * Handles tasks run through the task manager. A null task is ignored and a cancelled task
	 * shows a toast. The value from get() is treated as an exception, and null means success.
	 */
	@Override
	public void onTaskComplete(TaskBase<?, ?> taskBase)  {
		if(taskBase == null)
			return;

		if(taskBase.isCancelled()){
			Toast.makeText(getContext(), R.string.task_cancelled, Toast.LENGTH_LONG).show();
			return;
		}

		Object result = null;
		try {
			result = taskBase.get();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// A failing get() is only printed, leaving result null, so that case follows the success
		// branch.
		if(result == null){
			if(taskBase instanceof PointsTask){
				PointsTask pointsTask = ((PointsTask)taskBase);
				// The task's team points are stored on the client before anything is drawn.
				mClient.setTeamPoints(pointsTask.getTeamPoints());
				// Only a load without an explicit week fetches fixtures here, using the week the
				// server returned; explicit weeks already fetched theirs in getTeam.
				if(pointsTask.getGameweek() == null && pointsTask.getTeamPoints() != null){
					WidgetsGetFixturesTask fixturesTask = new WidgetsGetFixturesTask(getContext(), pointsTask.getTeamPoints().getGameWeek()){
						@Override
						protected void onPostExecute(Exception ex) {
							super.onPostExecute(ex);
							if(ex == null) {
								LatestPointsActivityFragment_OLD.this.mFixtures = this.getFixtures();
								populateFixtures();
							}
						}
					};

					fixturesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

				populateTeam();
			}
		}else{
			// Any non-null result is shown as a translated message in a dialog with a single OK
			// button.
			Exception exception = ((Exception)result);
			new AlertDialog.Builder(getContext())
					.setMessage(mClient.translate(exception.getMessage()))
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

	@Override
	public void onRefresh() {
		mRefreshLayout.setRefreshing(true);
		new PointsTask(getContext(), null){
			@Override
			protected void onPostExecute(Exception ex){
				super.onPostExecute(ex);
				// The spinner is stopped on both success and failure.
				mRefreshLayout.setRefreshing(false);
				if(ex == null){
					LatestPointsActivityFragment_OLD.this.mClient.setTeamPoints(this.getTeamPoints());
					populateTeam();

					// After a successful refresh, fixtures are fetched for the week the points
					// came back with, not the week shown before.
					new WidgetsGetFixturesTask(LatestPointsActivityFragment_OLD.this.getContext(), this.getTeamPoints().getGameWeek()){
						@Override
						protected void onPostExecute(Exception ex) {
							super.onPostExecute(ex);
							if(ex == null) {
								LatestPointsActivityFragment_OLD.this.mFixtures = this.getFixtures();
								populateFixtures();
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					new AlertDialog.Builder(LatestPointsActivityFragment_OLD.this.getContext())
							.setMessage(LatestPointsActivityFragment_OLD.this.mClient.translate(ex.getMessage()))
							.setNeutralButton(LatestPointsActivityFragment_OLD.this.mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.create()
							.show();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
