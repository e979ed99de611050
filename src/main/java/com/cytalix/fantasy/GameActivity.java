/*
 * Hosts the game's main screen: a content frame that swaps fragments, and a side menu revealed by
 * sliding the main view right by its own width. onCreate wires the menu buttons, fills the menu
 * from the client's team status, and picks the first fragment from team state, a pending deep link
 * or a stored install-referrer league code. Background team and status loads run through an
 * AsyncTaskManager and report to onTaskComplete, which writes results into the shared client and
 * redraws the menu. Opening the menu can trigger a server popup check limited to once per two
 * minutes. Closing the menu starts the chosen fragment only after the slide animation ends.
 */
package com.cytalix.fantasy;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cytalix.fantasy.async.PopupCheckTask;
import com.cytalix.fantasy.async.TeamGetTeamStatusTask;
import com.cytalix.fantasy.async.TeamPickTeamTask;
import com.cytalix.fantasy.async.WidgetsGetPlayerFilterTask;
import com.cytalix.fantasy.async.WidgetsListTeamsTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.team.League;
import com.cytalix.fantasy.components.api.widgets.Popup;
import com.cytalix.fantasy.io.IOUtilities;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

public class GameActivity extends BaseActivity implements BaseFragment.OnFragmentSelectedListener, OnTaskCompleteListener, CytaLixApplication.OnFragmentRequestListener, CytaLixClient.OnTeamUpdateListener {
	/**
	 * Callback that showMenu invokes before the menu slides in, so the registered party can remove
	 * a popup of its own. Only one listener is held, and a new registration replaces the old one.
	 */
	public interface OnPopuMustBeRemovedListener {
		public abstract void onPopupRemove();
	}

	/**
	 * The dialog most recently built by showPopup. It is cleared on dismiss only if it still
	 * refers to the dismissed dialog, so closing an older popup cannot wipe the reference to a
	 * newer one.
	 */
	AlertDialog mPopupAlertDialog;
	private OnPopuMustBeRemovedListener mOnPopuMustBeRemovedListener;
	boolean expanded;
	/**
	 * mMain is the content area and mMenu the side menu. A translationX on mMain above 10 pixels
	 * is treated elsewhere as "menu open".
	 */
	View mMain, mMenu;
	/**
	 * Created in onCreate with this activity as both context and completion listener, so tasks set
	 * up through it report to onTaskComplete.
	 */
	AsyncTaskManager mAsyncTaskManager;
	
	private AdView mAdView;
	
	/**
	 * Runs after onCreate has completed, so the layout and the banner container already exist when
	 * showNativeAd is called.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		showNativeAd();
	}

	/**
	 * Client callback fired when team data changes. The menu is rebuilt, and any exception thrown
	 * while rebuilding is caught and discarded so it never escapes the callback.
	 */
	@Override
	public void onTeamUpdate() {
		try{
		populateMenu();
		} catch (Exception e){
			
		}
	}

	public void setOnPopuMustBeRemovedListener(OnPopuMustBeRemovedListener listener) {
		mOnPopuMustBeRemovedListener = listener;

	}

	/**
	 * Registers for team updates, then redraws the menu from the cached status and queues a fresh
	 * status fetch whose result arrives in onTaskComplete. The deep link check uses the cached
	 * status because the new one has not returned yet. A pending link is acted on only when the
	 * user already has a team.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mClient.setOnTeamUpdateListener(this);
		populateMenu();
		mAsyncTaskManager.setupTask(new TeamGetTeamStatusTask(this));
		
		if (!mClient.getTeamStatus().isNoTeam()){
			processFbDeepLinkData();
		}
		
	}
	
	/**
	 * Closes the menu if it is open, then maps the pending deep link's host to a destination.
	 * Hosts that open a fragment set reseted, and the link is cleared at the end. Hosts that
	 * launch another activity clear the link right away. For an unrecognised host, or my-points
	 * when the team has never played, the link stays stored and is examined again on the next
	 * call. When the game is closed, nothing is opened and the link is kept.
	 */
	private void processFbDeepLinkData(){	
		boolean reseted = false;
		try{
			// Any offset above 10 pixels counts as an open menu, so a tiny residual offset is not
			// treated as open. Errors in this step are ignored so that link handling still runs.
			if (mMain.getTranslationX() > 10){
				hideMenu(mMain.getWidth(), null);
			}
		}catch(Exception e){
			
		}
		
		Uri l = mClient.getFBDeepLinkData();
		if(l!=null && !mClient.getTeamStatus().isGameClosed()) {
			switch (l.getHost()) {
			case "my-team":
			startFragment(new PickTeamGameActivityFragment());
				reseted = true;
				break;
			case "super-captain":
				startActivity(new Intent(this, ConfirmChipsActivity.class));
				mClient.setFBDeepLinkData(null);
				break;
			case "unlimited-transfers":
				startActivity(new Intent(this, ConfirmUnlimTransfersActivity.class));
				mClient.setFBDeepLinkData(null);
				break;
			case "transfers":
				startFragment(new TransferActivityFragment());
				reseted = true;
				break;
			case "fixtures":
				startFragment(new FixturesActivityFragment());
				reseted = true;
				break;
			case "leagues":
				startFragment(new LeaguesFragment());
				reseted = true;
				break;
			case "statistics":
				startFragment(new StatisticsFragment());
				reseted = true;
				break;
				
			case "my-points":
				// Latest points only exists once the team has played, which matches the menu entry
				// being hidden in onCreate until then.
				if (mClient.getTeamStatus().hasPlayedOnce()){
					startFragment(new LatestPointsActivityFragment());
					reseted = true;
				}

				break;
			case "balance":
				startFragment(new BalanceFragment());
				reseted = true;
				break;
			case "invite":
				startFragment(new BalanceGetFreeCoinsFragment());
				reseted = true;
				break;
			case "prize-list":
				Intent i = new Intent(this, PrizeLeaguesActivity.class);
				// A RESULT_OK from this screen is routed by onActivityResult to the leagues
				// fragment.
				startActivityForResult(i, REQUEST_CODE_PRIZE_LEAGUE);
				mClient.setFBDeepLinkData(null);
				break;
			case "join-league":
				Intent intent = new Intent(this, LeagueJoinCreateActivity.class);
				// The full URI, including its query parameters, is passed to the join/create
				// screen.
				intent.setData(l);
				startActivity(intent);
				mClient.setFBDeepLinkData(null);
				// Clears the stored install-referrer invite so that onCreate will not build a
				// join-league link from it again.
				PublicSettings.setSharedPreferenseString("install_referrer_league_invite", null, getApplicationContext());
				break;
			}
		}
		
		if (reseted){
			mClient.setFBDeepLinkData(null);
		}
	}
	
	@Override
	public void showHelp() {

		// HELP_PICK_TEAM_GAME belongs to pick team and HELP_TRANSFERS to transfers; other fragments
		// show no help.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (f instanceof PickTeamGameActivityFragment) {
			showHelp(HELP_PICK_TEAM_GAME);
		} else if (f instanceof TransferActivityFragment) {
			showHelp(HELP_TRANSFERS);
		}

	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The base class may already have called finish. In that case the layout is never set and
		// every later step is skipped.
		super.onCreate(savedInstanceState);
		
		if (isFinishing()){
			return;
		}

		((CytaLixApplication) getApplication()).setOnFragmentRequestListener(this);
		// Registers this activity as the application's fragment request listener.
		mAsyncTaskManager = new AsyncTaskManager(this, this);

		setContentView(R.layout.game_fragment_layout);
		
		mMain = findViewById(R.id.main);
		mMenu = findViewById(R.id.menu);
		
		 // A 50dp-high banner ad is created with the placement id from resources, added to
		 // banner_container, and loaded immediately.
		 mAdView = new AdView(this, getString( R.string.facebook_add_placement_id), AdSize.BANNER_HEIGHT_50);

         // Find the Ad Container
         LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);

         // Add the ad view to your activity layout
         adContainer.addView(mAdView);

         // Request an ad
         mAdView.loadAd();
		

		// Tries the team status's app deep link first. If parsing or launching throws, for example
		// when no app handles the URI, it falls back to the plain web link. If that also fails,
		// the tap does nothing.
		findViewById(R.id.menu_buton_fb_community).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mClient.getTeamStatus().getFacebookDeepLink()));
					startActivity(intent);
				} catch (Exception e) {
					
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mClient.getTeamStatus().getFacebookLink()));
						startActivity(intent);
					} catch (Exception e2) {

				}
				
				
			}
		}});
		
		findViewById(R.id.menu_action_bar_btn_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		findViewById(R.id.menu_reload_game).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View paramView) {
				// Starts a full team load. onTaskComplete stores the team, shows any popup
				// attached to it, and then refetches the status.
				mAsyncTaskManager.setupTask(new TeamPickTeamTask(GameActivity.this, null, null));
				
			}});

		findViewById(R.id.action_bar_btn_men).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Slides the content right by its full width so the menu fills the space it
				// leaves.
				showMenu(mMain.getWidth());
			}
		});

		// Each menu entry passes its fragment to hideMenu, which starts it after the close
		// animation. Pick team sends users without a team to new-season setup, and sends everyone
		// to the season break screen once the game is closed.
		findViewById(R.id.menu_pick_team).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (mClient.getTeamStatus().isNoTeam()) {
					hideMenu(mMain.getWidth(), new PickTeamNewSeasonActivityFragment());
					
					
				} else if (mClient.getTeamStatus().isGameClosed()) {
					
					hideMenu(mMain.getWidth(), new SeasonBreakFragment());
					
				} else {
					hideMenu(mMain.getWidth(), new PickTeamGameActivityFragment());
				}
			}
		});

		// Uses the same no-team and closed-game routing as pick team.
		findViewById(R.id.menu_latest_points).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mClient.getTeamStatus().isNoTeam()) {
					hideMenu(mMain.getWidth(), new PickTeamNewSeasonActivityFragment());
				} else if (mClient.getTeamStatus().isGameClosed()){
					hideMenu(mMain.getWidth(), new SeasonBreakFragment());
				} else {
					hideMenu(mMain.getWidth(), new LatestPointsActivityFragment());
				}
			}
		});

		// Uses the same no-team and closed-game routing as pick team.
		findViewById(R.id.menu_transfers).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mClient.getTeamStatus().isNoTeam()) {
					hideMenu(mMain.getWidth(), new PickTeamNewSeasonActivityFragment());
				} else if (mClient.getTeamStatus().isGameClosed()) {
					hideMenu(mMain.getWidth(), new SeasonBreakFragment());					
				} else {
					hideMenu(mMain.getWidth(), new TransferActivityFragment());
				}
			}
		});

		// Only a missing team is redirected. Leagues remain reachable after the game closes.
		findViewById(R.id.menu_leagues).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mClient.getTeamStatus().isNoTeam()) {
					hideMenu(mMain.getWidth(), new PickTeamNewSeasonActivityFragment());
				} else {
					hideMenu(mMain.getWidth(), new LeaguesFragment());
				}
			}
		});

		findViewById(R.id.menu_action_bar_btn_profile).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideMenu(mMain.getWidth(), new AccountFragment());
			}
		});
		
		// Only a closed game is redirected. Fixtures remain reachable without a team.
		findViewById(R.id.menu_fixtures).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mClient.getTeamStatus().isGameClosed()) {
					hideMenu(mMain.getWidth(), new SeasonBreakFragment());
				} else {
					hideMenu(mMain.getWidth(), new FixturesActivityFragment());
				}				
			}
		});		
		
		// Statistics, profile, balance and free coins open with no team-state checks.
		findViewById(R.id.menu_statistics).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideMenu(mMain.getWidth(), new StatisticsFragment());
			}
		});
		
		

		findViewById(R.id.menu_my_balance).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {					
				hideMenu(mMain.getWidth(), new BalanceFragment());
			}
		});
		
		findViewById(R.id.menu_get_free_coins).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hideMenu(mMain.getWidth(), new BalanceGetFreeCoinsFragment());
			}
		});

		// The menu is filled before the first fragment starts, so its values are in place when the
		// user first opens it.
		populateMenu();
		
		// The VIP profile icon is chosen once here from the cached status and is not re-evaluated
		// when the status is refreshed later.
		if (mClient.getTeamStatus().isVip()){
			((ImageButton) findViewById(R.id.menu_action_bar_btn_profile)).setImageResource(R.drawable.ic_profile_v_i_p);
		} else {
			((ImageButton) findViewById(R.id.menu_action_bar_btn_profile)).setImageResource(R.drawable.ic_profile);
		}

		if (mClient.getTeamStatus().isNoTeam()) {
			
			startFragment(new PickTeamNewSeasonActivityFragment());
			
		} else {
			Uri fbDeepLink = mClient.getFBDeepLinkData();
			boolean handled = false;
			// A stored install-referrer league code replaces any pending deep link. It is rebuilt
			// as a join-league URI using the app's deep link scheme, with the code URL-encoded.
			// For example, the code "A B" becomes "join-league?code=A+B", because URLEncoder
			// encodes a space as a plus sign.
			String referrerInviteLeague = PublicSettings.getSharedPreferenseString("install_referrer_league_invite", getApplicationContext());
			if (referrerInviteLeague != null){
				try {
					fbDeepLink = Uri.parse(getString(R.string.deeplink_protocol_scheme) + "://join-league?code=" + URLEncoder.encode(referrerInviteLeague, "UTF-8"));						
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// Uses the same host mapping as processFbDeepLinkData but does not close the menu.
			// Hosts that launch another activity leave handled false, so the content frame still
			// receives a default fragment beneath that activity.
			if (fbDeepLink!=null && !mClient.getTeamStatus().isGameClosed()){
				switch (fbDeepLink.getHost()) {
				case "my-team":
					startFragment(new PickTeamGameActivityFragment());
					handled = true;
					break;
				case "super-captain":
					startActivity(new Intent(this, ConfirmChipsActivity.class));
					mClient.setFBDeepLinkData(null);
					break;
				case "unlimited-transfers":
					startActivity(new Intent(this, ConfirmUnlimTransfersActivity.class));
					mClient.setFBDeepLinkData(null);
					break;
				case "transfers":
					startFragment(new TransferActivityFragment());
					handled = true;
					break;
				case "fixtures":
					startFragment(new FixturesActivityFragment());
					handled = true;
					break;
				case "leagues":
					startFragment(new LeaguesFragment());
					handled = true;
					break;
				case "statistics":
					startFragment(new StatisticsFragment());
					handled = true;
					break;
				case "my-points":
					if (mClient.getTeamStatus().hasPlayedOnce()){
						startFragment(new LatestPointsActivityFragment());
						handled = true;
					}
					break;
				case "balance":
					startFragment(new BalanceFragment());
					handled = true;
					break;
				case "invite":
					startFragment(new BalanceGetFreeCoinsFragment());
					handled = true;
					break;	
				case "prize-list":
					Intent i = new Intent(this, PrizeLeaguesActivity.class);
					startActivityForResult(i, REQUEST_CODE_PRIZE_LEAGUE);
					mClient.setFBDeepLinkData(null);
					break;
				case "join-league":
					Intent intent = new Intent(this, LeagueJoinCreateActivity.class);
					intent.setData(fbDeepLink);
					startActivity(intent);
					mClient.setFBDeepLinkData(null);
					PublicSettings.setSharedPreferenseString("install_referrer_league_invite", null, getApplicationContext());
					break;
				}					
			}				
			if (handled){
				mClient.setFBDeepLinkData(null);
			} else {
				// Default fragment choice: a closed game always ends on the season break screen.
				// Otherwise, latest points is shown only when the status requests points after
				// sign-in and the team has played once. Every other case shows pick team.
				if (mClient.getTeamStatus().showPointsAfterSignin() && mClient.getTeamStatus().hasPlayedOnce()) {
					if (mClient.getTeamStatus().isGameClosed()){
						startFragment(new SeasonBreakFragment());
					} else {
						startFragment(new LatestPointsActivityFragment());
					}
				} else {
					if (mClient.getTeamStatus().isGameClosed()){
						startFragment(new SeasonBreakFragment());
					} else {
						startFragment(new PickTeamGameActivityFragment());
					}
				}
			}
		}
		// The latest points entry is hidden until the team has played once. This is decided only
		// here, in onCreate.
		if (!mClient.getTeamStatus().hasPlayedOnce()) {
			findViewById(R.id.menu_latest_points)
			.setVisibility(View.GONE);
		} else {
			findViewById(R.id.menu_latest_points)
					.setVisibility(View.VISIBLE);
		}

		// The three widget loads run on the thread pool executor, so they run in parallel rather
		// than queueing on AsyncTask's default serial executor.
		new WidgetsListTeamsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new WidgetsGetPlayerFilterTask(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new WidgetsGetPlayerFilterTask(this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		

	}
	
	/**
	 * Request code used to recognise the prize leagues screen's result in onActivityResult.
	 */
	final private static int REQUEST_CODE_PRIZE_LEAGUE = 1016;
	  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the prize leagues result is handled. Any other request code, or a result other than
        // RESULT_OK, is ignored.
        switch (requestCode) { 
        case REQUEST_CODE_PRIZE_LEAGUE:
            if (resultCode == Activity.RESULT_OK) {
    			hideMenu(mMain.getWidth(), new LeaguesFragment());
            }
            break;
        }
    }

	

	boolean firstTime = true;

	/**
	 * Gives the popup listener a chance to remove its popup, makes the menu visible, and then over
	 * 200 ms moves the content from 0 to width while the menu moves from -width to 0. Because both
	 * run together, the menu's right edge stays aligned with the content's left edge. A popup
	 * check follows.
	 */
	void showMenu(float width) {
		if (mOnPopuMustBeRemovedListener != null) {
			mOnPopuMustBeRemovedListener.onPopupRemove();
		}
		mMenu.setVisibility(View.VISIBLE);
		ObjectAnimator anim = ObjectAnimator.ofFloat(mMain, "translationX", 0, width);

		anim.setDuration(200);

		ObjectAnimator animM = ObjectAnimator.ofFloat(mMenu, "translationX", -width, 0);

		animM.setDuration(200);

		AnimatorSet set = new AnimatorSet();
		set.play(anim).with(animM);

		set.start();
		
		popupCheck();
	}

	private void popupCheck() {

		// CytaLixApplication.mPopupTime is a static timestamp shared across the app. A check runs
		// only when more than 120000 ms have passed since it was last set. For example, with the
		// last set at 0 s, opening the menu at 90 s skips the check, while opening it at 121 s
		// runs it.
		long now = new Date().getTime();		
		// check the server for a popup at most once every two minutes
		if (now-CytaLixApplication.mPopupTime>120000){
			// The timestamp is set before the request starts, so repeated menu opens within two
			// minutes start no further requests even if this one fails.
			CytaLixApplication.mPopupTime = now;
		
			new PopupCheckTask(this) {
				@Override
				protected void onPostExecute(Exception result) {
					super.onPostExecute(result);
					// A non-null result is the task's failure, and no popup is shown in that case.
					// The isFinishing check keeps a dialog from opening on a closing activity.
					if (result != null){
						return;
					}
					if (!isFinishing() && getPopup() != null) {
						Popup p = getPopup();
						showPopup(p);
					}
				}
	
	
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Builds a non-cancellable dialog from the popup layout. The cancel button is visible only for
	 * prompts, and the ok text, title and body are applied only when non-empty. When an image URL
	 * is present, the dialog is shown only after the image load finishes, whether or not it
	 * succeeded. Each time a dialog is shown, the shared popup timestamp resets, so the two-minute
	 * gap counts from display.
	 */
	public void showPopup(final Popup thepopup) {
		
		View v = getLayoutInflater().inflate(R.layout.popup, null);
		Builder b = new AlertDialog.Builder(this).setView(v).setCancelable(false);
		final TextView title = (TextView) v.findViewById(R.id.title);
		final TextView text = (TextView) v.findViewById(R.id.text);
		final ImageView image = (ImageView) v.findViewById(R.id.image);
		final TextView okButton = (TextView) v.findViewById(R.id.btn_ok);
		final TextView cancelButton = (TextView) v.findViewById(R.id.btn_cancel);

		if (thepopup.isPrompt()) {
			cancelButton.setVisibility(View.VISIBLE);
		}else {
			cancelButton.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(thepopup.getConfirmTitle())) {
			okButton.setText(thepopup.getConfirmTitle());
		}

		if (!TextUtils.isEmpty(thepopup.getText())) {
			text.setText(thepopup.getText());
			text.setVisibility(View.VISIBLE);
		} else {
			text.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(thepopup.getTitle())) {
			title.setText(thepopup.getTitle());
			title.setVisibility(View.VISIBLE);
		} else {
			title.setVisibility(View.GONE);
		}

		final AlertDialog popupDialog = b.create();
		mPopupAlertDialog = popupDialog;
	

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupDialog.dismiss();
			}
		});

		// Compares identities so that dismissing this dialog clears the field only if no newer
		// popup has replaced it since.
		mPopupAlertDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				if (mPopupAlertDialog == popupDialog) {
					mPopupAlertDialog = null;
				}
			}
		});

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(thepopup.getLink())) {
					Log.d("popup", thepopup.getLink());
					try {
						// A link that starts with either of the app's own schemes is handled
						// in-app: it is stored as the pending deep link and processed immediately,
						// just like an incoming link. Any other link is opened with ACTION_VIEW.
						// An exception, such as no app handling the URI, is logged and the dialog
						// is dismissed.
						if (thepopup.getLink().startsWith(getString(R.string.deeplink_protocol_scheme)) || thepopup.getLink().startsWith(getString(R.string.fb_login_protocol_scheme))) {							
							mClient.setFBDeepLinkData(Uri.parse(thepopup.getLink()));
							processFbDeepLinkData();
							popupDialog.dismiss();
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(thepopup.getLink()));
							startActivity(intent);
							popupDialog.dismiss();
							if (thepopup.getLink().startsWith(getString(R.string.deeplink_protocol_scheme)) || thepopup.getLink().startsWith(getString(R.string.fb_login_protocol_scheme))) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									finishAffinity();
								} else {
									finish();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						popupDialog.dismiss();
					}
				} else {
					popupDialog.dismiss();
				}
			}
		});

		// When a link exists, tapping the image behaves exactly like tapping ok.
		if (!TextUtils.isEmpty(thepopup.getLink())) {
			image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					okButton.performClick();

				}
			});
		} else {
			cancelButton.performClick();
		}
		if (!TextUtils.isEmpty(thepopup.getImageUrl())) {

			// The image is fetched on the thread pool. A failure returns null, which leaves the
			// image without a drawable and does not make it visible.
			new AsyncTask<Void, Void, Drawable>() {
				@Override
				protected Drawable doInBackground(Void... params) {
					try {
						return IOUtilities.drawableFromUrl(GameActivity.this, thepopup.getImageUrl());
					} catch (Exception e) {
						e.printStackTrace();

						return null;
					}
				}				
				@Override
				protected void onPostExecute(Drawable result) {
					super.onPostExecute(result);
					// A cancelled load neither sets the image nor shows the dialog.
					if (isCancelled()) {
						return;
					}					
					try {
						image.setImageDrawable(result);
						if (result != null) {
							image.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
					}
					// Showing is wrapped in a try block because the activity may have gone away
					// while the image was loading. The timestamp is updated only if show succeeds.
					try {
						popupDialog.show();
						CytaLixApplication.mPopupTime = new Date().getTime();	
						
					} catch (Exception e) {
						e.printStackTrace();
					}

					
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			image.setVisibility(View.GONE);
			popupDialog.show();
			CytaLixApplication.mPopupTime = new Date().getTime();
		}

	
	}

	/**
	 * The reverse of showMenu: over 200 ms the content moves from width back to 0 and the menu
	 * from 0 to -width. Passing null only closes the menu. The fragment is not started inside
	 * onAnimationEnd; a background task pauses 10 ms, and its onPostExecute then starts the
	 * fragment on the main thread.
	 */
	void hideMenu(float width, final BaseFragment toStart) {

		ObjectAnimator anim = ObjectAnimator.ofFloat(mMain, "translationX", width, 0);

		anim.setDuration(200);

		ObjectAnimator animM = ObjectAnimator.ofFloat(mMenu, "translationX", 0, -width);

		animM.setDuration(200);

		AnimatorSet set = new AnimatorSet();
		set.play(anim).with(animM);

		set.addListener(new AnimatorListener() {

			@Override
			public void onAnimationEnd(Animator arg0) {
				new AsyncTask<String, String, String>() {

					@Override
					protected String doInBackground(String... params) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						
						if (toStart != null) {
							startFragment(toStart);
						}

						super.onPostExecute(result);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationStart(Animator arg0) {

			}
		});

		set.start();

	}
	
	
	/**
	 * Fragment.equals compares identity, so this returns early only when this exact instance
	 * already occupies the frame. A new instance of the same class always replaces it. The replace
	 * is committed asynchronously with fade animations. A small task then posts
	 * executePendingTransactions to the main thread so the swap is applied promptly. Because that
	 * task goes through an AsyncTaskManager listening on this activity, its completion reaches
	 * onTaskComplete, where a null result from this task type matches no branch.
	 */
	public void startFragment(BaseFragment f) {		
		f.setOnFragmentSelectedListener(this);	
		final FragmentManager fragmentManager = getSupportFragmentManager();
		if (f.equals(fragmentManager.findFragmentById(R.id.content_frame))) {
			return;
		}

		// Insert the fragment by replacing any existing fragment
		fragmentManager.beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out).replace(R.id.content_frame, f).commit();
	
		TaskBase<Object, Object> t = new TaskBase<Object, Object>(getResources()) {
			@Override
			protected Object doInBackground(Object... params) {
				runOnUiThread(new Runnable() {						
					@Override
					public void run() {
						try {
							fragmentManager.executePendingTransactions();
						} catch (Exception e) {}						
					}
				});
				return null;
			}
		};	
		new AsyncTaskManager(this, this).setupTask(t);

		// Help is shown for the same two fragments that showHelp serves. Balance appears only with
		// the balance fragment, and share only with latest points.
		if (f instanceof PickTeamGameActivityFragment || f instanceof TransferActivityFragment) {
			findViewById(R.id.action_bar_btn_help).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.action_bar_btn_help).setVisibility(View.GONE);
		}
		
		if (f instanceof BalanceFragment) {
			findViewById(R.id.action_bar_balance).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.action_bar_balance).setVisibility(View.GONE);
		}

		if (f instanceof LatestPointsActivityFragment) {
			findViewById(R.id.action_bar_btn_share).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.action_bar_btn_share).setVisibility(View.GONE);
		}
		
		if (f instanceof TransferActivityFragment) {			
			// show the unlimited transfers hint only once
			if (mClient.getTeamStatus().hasPlayedOnce() && mClient.getTeamStatus().isUnlimitedTransfersEnabled() && !PublicSettings.getSharedPreferenseBoolean("show_hint_unlim_transfers", this)) {
				PublicSettings.setSharedPreferenseBoolean("show_hint_unlim_transfers", true, this);
				
				final View hint = findViewById(R.id.unlim_transfers_hint);
			
				// Shows the hint after one second, and only if transfers is still the fragment in
				// the frame by then. This task uses the default serial executor.
				new AsyncTask<Object, Object, Object>(){
					@Override
					protected Object doInBackground(Object... paramArrayOfParams) {
						try{
							Thread.sleep(1000);
						} catch (InterruptedException e){
							e.printStackTrace();
						}
						return null;
					}
					@Override
					protected void onPostExecute(Object result) {
						if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TransferActivityFragment) {
							hint.setVisibility(View.VISIBLE);
						}
					}					
				}.execute();
				
				hint.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						hint.setVisibility(View.GONE);						
					}
				});
			}			
		} else {
			// Every fragment other than transfers hides the hint.
			findViewById(R.id.unlim_transfers_hint).setVisibility(View.GONE);
		}
	}

	@Override
	public void onFragmentSelected(BaseFragment f) {

	}

	/**
	 * loadingTeam is cleared for any finished team load, including a cancelled one, before the
	 * cancel check. The cast at the end shows that a task's get() yields null on success and an
	 * Exception on failure. A successful team load stores the team, shows any popup attached to
	 * it, and queues a status refresh. A successful status fetch stores a non-null status and
	 * redraws the menu. Failures show a dialog with the exception message translated by the
	 * client.
	 */
	@Override
	public void onTaskComplete(TaskBase<?, ?> t) {

		if (t == null) {
			return;
		}
		if (t instanceof TeamPickTeamTask) {
			loadingTeam = false;
		}
		// A cancelled task only shows a toast, so neither the team nor the status is updated.
		if (t.isCancelled()) {
			Toast.makeText(this, R.string.task_cancelled, Toast.LENGTH_LONG).show();
			return;
		}
		Object result = null;
		try {
			// If get itself throws, result stays null and the task is treated as a success.
			result = t.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result == null) {
			if (t instanceof TeamPickTeamTask) {
				TeamPickTeamTask task = (TeamPickTeamTask) t;
				if (task.getTeam() != null) {
					mClient.setGameTeam(task.getTeam());
					if (task.getTeam().getPopup() != null) {
						showPopup(task.getTeam().getPopup());
					}
				}
				// loadingTeam is cleared for every finished team load, which lets onUserInteraction
				// start another team load later.
				loadingTeam = false;
				
				mAsyncTaskManager.setupTask(new TeamGetTeamStatusTask(this));
				
			} else if (t instanceof TeamGetTeamStatusTask) {
				TeamGetTeamStatusTask task = (TeamGetTeamStatusTask) t;
				if (task.getTeamStatus() != null) {
					mClient.setTeamStatus(task.getTeamStatus());
				}
				populateMenu();
			}
		} else {
			Exception e = (Exception) result;
			new AlertDialog.Builder(this).setMessage(mClient.translate(e.getMessage())).setNeutralButton(mClient.translate(getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).create().show();
		}
	}

	/**
	 * Writes the same balance, latest points, game week and transfer values as the first part of
	 * populateMenu, without rebuilding the league lists.
	 */
	public void updateBalance() {
		TextView menuMyBalanceDetails = (TextView) findViewById(R.id.menu_my_balance_details);
		TextView actionBarBalance = (TextView) findViewById(R.id.action_bar_balance_text);
		menuMyBalanceDetails.setText(EPLFormat.formatDecimal(mClient.getTeamStatus().getBalance()));
		actionBarBalance.setText(EPLFormat.formatDecimal(mClient.getTeamStatus().getBalance()));
		TextView menuLatestPointsDetails = (TextView) findViewById(R.id.menu_latest_points_details);
		menuLatestPointsDetails.setText(CytaLixClient.format(getResources().getString(R.string.menu_latest_points_val), mClient.getTeamStatus().getLatestPoints()));
		TextView menuGWDetails = (TextView) findViewById(R.id.menu_pick_team_details);
		TextView menuTransfersDetails = (TextView) findViewById(R.id.menu_transfers_details);
		menuGWDetails.setText(CytaLixClient.format(getResources().getString(R.string.menu_gw_val), (mClient.getTeamStatus().getNextGameWeek())));
		// A free transfer count of exactly 15 is shown with the "infinite" string. Any other count
		// is formatted into menu_ft_val, so 15 shows the infinite label while 2 shows the
		// formatted number.
		if (mClient.getTeamStatus().getFreeTransfers() == 15) {
			menuTransfersDetails.setText(R.string.menu_ft_val_infin);
		} else {
			menuTransfersDetails.setText(CytaLixClient.format(getResources().getString(R.string.menu_ft_val), (mClient.getTeamStatus().getFreeTransfers())));
		}
	}

	/**
	 * Rebuilds the menu from the client's cached team status. The three league containers are
	 * emptied first, so repeated calls do not duplicate entries. Each block is visible only when
	 * its list is non-empty. The prize area instead shows a join prompt when there is no team or
	 * no prize league.
	 */
	public void populateMenu() {
		TextView menuLatestPointsDetails = (TextView) findViewById(R.id.menu_latest_points_details);
		TextView menuGWDetails = (TextView) findViewById(R.id.menu_pick_team_details);
		TextView menuTransfersDetails = (TextView) findViewById(R.id.menu_transfers_details);
		TextView menuMyBalanceDetails = (TextView) findViewById(R.id.menu_my_balance_details);
		TextView actionBarBalance = (TextView) findViewById(R.id.action_bar_balance_text);
		menuLatestPointsDetails.setText(CytaLixClient.format(getResources().getString(R.string.menu_latest_points_val), mClient.getTeamStatus().getLatestPoints()));
		menuGWDetails.setText(CytaLixClient.format(getResources().getString(R.string.menu_gw_val), mClient.getTeamStatus().getNextGameWeek()));
		if (mClient.getTeamStatus().getFreeTransfers() == 15) {
			menuTransfersDetails.setText(R.string.menu_ft_val_infin);
		} else {
			menuTransfersDetails.setText(CytaLixClient.format(getResources().getString(R.string.menu_ft_val), (mClient.getTeamStatus().getFreeTransfers())));
		}
		menuMyBalanceDetails.setText(EPLFormat.formatDecimal(mClient.getTeamStatus().getBalance()));
		actionBarBalance.setText(EPLFormat.formatDecimal(mClient.getTeamStatus().getBalance()));
		TextView teamName = (TextView) findViewById(R.id.menu_team_name);
		TextView teamOverall = (TextView) findViewById(R.id.menu_team_overall_points);
		TextView teamValue = (TextView) findViewById(R.id.menu_team_value);
		TextView teamBank = (TextView) findViewById(R.id.menu_team_bank);
		TextView edgeUsed = (TextView) findViewById(R.id.menu_team_limit_increase);
		teamName.setText(mClient.getTeamStatus().getTeamName());
		teamOverall.setText(EPLFormat.formatDecimal(mClient.getTeamStatus().getOverallPoints()));
		teamValue.setText(EPLFormat.formatPrice(mClient.getTeamStatus().getTeamValue()));
		teamBank.setText(EPLFormat.formatPrice(mClient.getTeamStatus().getTeamBudget()));
		edgeUsed.setText(mClient.getTeamStatus().isTeamLimitEdgeUsed() ? R.string.activated : R.string.not_activated);
		ViewGroup prizeGroup = (ViewGroup) findViewById(R.id.menu_prize_leagues);
		ViewGroup privateGroup = (ViewGroup) findViewById(R.id.menu_private_leagues);
		ViewGroup globalGroup = (ViewGroup) findViewById(R.id.menu_global_leagues);
		View private_block = findViewById(R.id.menu_private_leagues_block);
		View global_block = findViewById(R.id.menu_global_leagues_block);
		View prize_block = findViewById(R.id.menu_prize_leagues_block);
		View join_prize_block = findViewById(R.id.menu_join_prize_leagues_block);
		
		prizeGroup.removeAllViews();
		privateGroup.removeAllViews();
		globalGroup.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		
		if (mClient.getTeamStatus().getPrivateLeagues().size() > 0) {
			private_block.setVisibility(View.VISIBLE);
		} else {
			private_block.setVisibility(View.GONE);
		}
		
		if (mClient.getTeamStatus().isNoTeam()) {
			prize_block.setVisibility(View.GONE);
			join_prize_block.setVisibility(View.VISIBLE);
			// Without a team, the join prompt leads to new-season team setup rather than the prize
			// league list.
			join_prize_block.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View paramView) {
					hideMenu(mMain.getWidth(), new PickTeamNewSeasonActivityFragment());
				}
			});			
		} else {		
			if (mClient.getTeamStatus().getPrizeLeagues().size() > 0) {
				prize_block.setVisibility(View.VISIBLE);
				join_prize_block.setVisibility(View.GONE);
			} else {
				prize_block.setVisibility(View.GONE);
				join_prize_block.setVisibility(View.VISIBLE);
				// With a team but no prize leagues, the prompt opens the prize leagues screen for
				// a result, and RESULT_OK later shows the leagues fragment.
				join_prize_block.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View paramView) {
						Intent i = new Intent(GameActivity.this, PrizeLeaguesActivity.class);
						startActivityForResult(i, REQUEST_CODE_PRIZE_LEAGUE);
					}
				});
			}
		}
		
		if (mClient.getTeamStatus().getGlobalLeagues().size() > 0) {
			global_block.setVisibility(View.VISIBLE);
		} else {
			global_block.setVisibility(View.GONE);
		}
		boolean first = true;
		for (final League pl : mClient.getTeamStatus().getPrizeLeagues()) {
			// A divider goes before every entry except the first, so three leagues produce two
			// dividers.
			if (first) {
				first = false;
			} else {
				View v = new View(this);
				// The divider is white with alpha 79 out of 255, about 31 percent opacity.
				v.setBackgroundColor(Color.argb(79, 255, 255, 255));
				// Converts 1dp to pixels using the display density and rounds the result, so a
				// density of 2.0 gives a 2-pixel line.
				int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
				v.setLayoutParams(lp);
				prizeGroup.addView(v);
			}
			View v = getPrizeLeagueView(inflater, pl);
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GameActivity.this, LeagueTableActivity.class);
					intent.putExtra("league_id", pl.getId());
					// league_type tells LeagueTableActivity which list the league came from: 1 for
					// prize, 0 for private and 2 for global.
					intent.putExtra("league_type", 1);
					intent.putExtra("league_name", pl.getName());
					startActivity(intent);

				}
			});
			prizeGroup.addView(v);
		}
		first = true;
		for (final League l : mClient.getTeamStatus().getPrivateLeagues()) {
			if (first) {
				first = false;
			} else {
				View v = new View(this);
				v.setBackgroundColor(Color.argb(79, 255, 255, 255));
				int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
				v.setLayoutParams(lp);
				privateGroup.addView(v);
			}
			View v = getLeagueView(inflater, l);
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GameActivity.this, LeagueTableActivity.class);
					intent.putExtra("league_id", l.getId());
					intent.putExtra("league_type", 0);
					intent.putExtra("league_name", l.getName());
					startActivity(intent);

				}
			});
			privateGroup.addView(v);
		}
		first = true;
		for (final League l : mClient.getTeamStatus().getGlobalLeagues()) {
			if (first) {
				first = false;
			} else {
				View v = new View(this);
				v.setBackgroundColor(Color.argb(79, 255, 255, 255));
				int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
				v.setLayoutParams(lp);
				globalGroup.addView(v);
			}
			View v = getLeagueView(inflater, l);
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GameActivity.this, LeagueTableActivity.class);
					intent.putExtra("league_id", l.getId());
					intent.putExtra("league_type", 2);
					intent.putExtra("league_name", l.getName());
					startActivity(intent);

				}
			});
			globalGroup.addView(v);
		}
	}

	/**
	 * Inflates a menu row showing the league's rank, name and score, the score formatted with
	 * "%dpts". A movement of "up" or "down" selects the matching arrow, and any other value gets
	 * the neutral icon.
	 */
	private View getLeagueView(LayoutInflater inflater, League l) {
		View v = inflater.inflate(R.layout.menu_league_item, null);
		TextView leagueRank = (TextView) v.findViewById(R.id.league_rank);
		TextView leagueName = (TextView) v.findViewById(R.id.league_name);
		TextView leaguePoints = (TextView) v.findViewById(R.id.league_pts);
		leagueRank.setText(EPLFormat.formatDecimal(l.getRank()));
		leagueName.setText(l.getName());
		leaguePoints.setText(CytaLixClient.format("%dpts", l.getScore()));
		if (l.getMovement().equals("up")) {

			((ImageView) v.findViewById(R.id.league_rank_icon)).setImageResource(R.drawable.rank_up);
		} else if (l.getMovement().equals("down")) {

			((ImageView) v.findViewById(R.id.league_rank_icon)).setImageResource(R.drawable.rank_down);
		} else {

			((ImageView) v.findViewById(R.id.league_rank_icon)).setImageResource(R.drawable.rank_nutrual);
		}
		return v;
	}

	/**
	 * Same as getLeagueView except that it uses the prize league row layout.
	 */
	private View getPrizeLeagueView(LayoutInflater inflater, League l) {
		View v = inflater.inflate(R.layout.menu_prize_league_item, null);
		TextView leagueRank = (TextView) v.findViewById(R.id.league_rank);
		TextView leagueName = (TextView) v.findViewById(R.id.league_name);
		TextView leaguePoints = (TextView) v.findViewById(R.id.league_pts);
		leagueRank.setText(EPLFormat.formatDecimal(l.getRank()));
		leagueName.setText(l.getName());
		leaguePoints.setText(CytaLixClient.format("%dpts", l.getScore()));
		if (l.getMovement().equals("up")) {

			((ImageView) v.findViewById(R.id.league_rank_icon)).setImageResource(R.drawable.rank_up);
		} else if (l.getMovement().equals("down")) {

			((ImageView) v.findViewById(R.id.league_rank_icon)).setImageResource(R.drawable.rank_down);
		} else {

			((ImageView) v.findViewById(R.id.league_rank_icon)).setImageResource(R.drawable.rank_nutrual);
		}
		return v;
	}

	/**
	 * Guards against starting a second team load while one is in flight. onUserInteraction sets it
	 * and onTaskComplete clears it.
	 */
	boolean loadingTeam = false;
	

	/**
	 * Back first dismisses a visible transfers hint, then closes an open menu, and only then falls
	 * through to the default back behaviour.
	 */
	@Override
	public void onBackPressed() {
		View hint = findViewById(R.id.unlim_transfers_hint);
		if (hint.getVisibility() == View.VISIBLE){
			hint.setVisibility(View.GONE);
			return;
		} else if (mMain.getTranslationX()>10){
			hideMenu(mMain.getWidth(), null);
			return;
		} 
		super.onBackPressed();
	}

	@Override
	public void onFragmentRequest(BaseFragment f) {
		// Passes the requested fragment on to onFragmentSelected.
		onFragmentSelected(f);

	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Runs on every touch or key event. It re-fetches the client singleton, then starts a team
		// load only when no game team is loaded, no load is in flight, a status exists, and the
		// user has a team.
		mClient = CytaLixClient.getInstance(getBaseContext());
		if (mClient.getGameTeam() == null && !loadingTeam && mClient.getTeamStatus() != null && !mClient.getTeamStatus().isNoTeam()) {
			loadingTeam = true;
			mAsyncTaskManager.setupTask(new TeamPickTeamTask(this, null, null));
		}
	}

	@Override
	protected void onDestroy() {
	     // The ad view is destroyed before the base class tears the activity down.
	     if (mAdView != null) {
	           mAdView.destroy();
	      }
	     super.onDestroy();
	}
	private void showNativeAd() {
		
	}
}
