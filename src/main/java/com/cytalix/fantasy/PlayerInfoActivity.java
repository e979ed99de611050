/*
 * Shows a player's profile: a header with shirt image, name, club, price and news, above a
 * three-tab pager of summary, history and fixtures. onCreate wires tab clicks and pager swipes to
 * the shared select method, reads the player id from the intent and starts a
 * WidgetsGetPlayerInfoTask. In onTaskComplete a null result counts as success: the loaded
 * PlayerInfo is stored and populateItems fills the header and builds the pager, giving the same
 * PlayerInfo to all three fragments. A non-null result is an Exception whose translated message is
 * shown in a dialog, and dismissing it closes the activity, as cancelling the load does.
 */
package com.cytalix.fantasy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.cytalix.fantasy.async.WidgetsGetPlayerInfoTask;
import com.cytalix.fantasy.async.components.AsyncTaskManager;
import com.cytalix.fantasy.async.components.OnTaskCompleteListener;
import com.cytalix.fantasy.async.components.TaskBase;
import com.cytalix.fantasy.components.EPLFormat;
import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.adapters.EplFragmentPagerAdapter;
import com.cytalix.fantasy.components.api.widgets.PlayerInfo;
import com.cytalix.fantasy.io.IOUtilities;

import java.util.Locale;

public class PlayerInfoActivity extends BaseActivity implements OnTaskCompleteListener {

	/**
	 * Key of the int extra that onCreate reads to pick the player; an absent key reads as 0.
	 */
	public static final String EXTRA_PLAYER_ID = "player_id";

	private AsyncTaskManager mAsyncTaskManager;
	private ImageView mShirt;
	private TextView mName;
	private TextView mClub;
	private TextView mValue;
	private TextView mSummary;
	private TextView mHistory;
	private TextView mFixture;

	CytaLixClient mClient;
	/**
	 * Tab labels in pager order (summary 0, history 1, fixture 2), so select can index them by
	 * page position.
	 */
	TextView[] mTabs;
	private ViewPager mContent;
	private int mPlayerId;

	PlayerInfo mPlayerInfo;

	/**
	 * Resets every tab to regular grey, then marks tab i as selected in medium blue. The pager is
	 * moved only when it is not already on page i, which skips a redundant move when this is
	 * called from onPageSelected after a swipe.
	 */
	private void select(int i) {
		for (TextView tab : mTabs) {
			tab.setSelected(false);
			tab.setTypeface(EPLFormat.getRobotoRegular(this));
			tab.setTextColor(getResources().getColor(R.color.brownish_grey));
		}

		mTabs[i].setSelected(true);
		mTabs[i].setTypeface(EPLFormat.getRobotoMedium(this));
		mTabs[i].setTextColor(getResources().getColor(R.color.dusty_blue));

		if (mContent.getCurrentItem() != i) {
			mContent.setCurrentItem(i, true);
		}
	}

	/**
	 * Keeps the tab highlight in step when the user swipes between pages.
	 */
	ViewPager.OnPageChangeListener onPageChanged = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			select(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Used later to translate the error message and button label in onTaskComplete.
		mClient = CytaLixClient.getInstance(getBaseContext());

		setContentView(R.layout.player_info_layout);

		mAsyncTaskManager = new AsyncTaskManager(this, this);

		mShirt = (ImageView) findViewById(R.id.shirt);
		mName = (TextView) findViewById(R.id.name);
		mClub = (TextView) findViewById(R.id.club);
		mValue = (TextView) findViewById(R.id.value);
		mSummary = (TextView) findViewById(R.id.summary);
		mHistory = (TextView) findViewById(R.id.history);
		mFixture = (TextView) findViewById(R.id.fixture);

		mContent = (ViewPager) findViewById(R.id.content);
		// The listener is attached now, but the pager gets its adapter only in populateItems once
		// the data has loaded.
		mContent.addOnPageChangeListener(onPageChanged);

		// This order must match the fragment order given to the adapter in populateItems.
		mTabs = new TextView[] { mSummary, mHistory, mFixture };

		mSummary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				select(0);
			}
		});

		mHistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				select(1);
			}
		});

		mFixture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select(2);
			}
		});

		mPlayerId = getIntent().getExtras().getInt(EXTRA_PLAYER_ID);
		WidgetsGetPlayerInfoTask task = new WidgetsGetPlayerInfoTask(this, mPlayerId);
		// The outcome of the load is handled in onTaskComplete.
		mAsyncTaskManager.setupTask(task);

	}

	private void populateItems() {
		if (mPlayerInfo == null) {
			return;
		}

		if ("Goalkeeper".equalsIgnoreCase(mPlayerInfo.getPlayer().getPosition())) {
			IOUtilities.setDrawableToImageView(this, mShirt, "https://static.fantasy-app.example/static/design/shirts/android/GK/"
					+ mPlayerInfo.getPlayer().getTeamAlias() + "@2x.png");

		} else {
			IOUtilities.setDrawableToImageView(this, mShirt, "https://static.fantasy-app.example/static/design/shirts/android/"
					+ mPlayerInfo.getPlayer().getTeamAlias() + "@2x.png");
		}

		TextView tv_red_info = (TextView) findViewById(R.id.red_info);

		// The news banner is shown only for non-empty news; null or "" hides it.
		if (!TextUtils.isEmpty(mPlayerInfo.getNews())) {
			tv_red_info.setText(mPlayerInfo.getNews());
			tv_red_info.setVisibility(View.VISIBLE);
		} else {
			tv_red_info.setVisibility(View.GONE);
		}

		// Set directly because the pager opens on page 0 and no page-selected event is fired for
		// that first page.
		mSummary.setSelected(true);
		mSummary.setTypeface(EPLFormat.getRobotoMedium(this));
		mSummary.setTextColor(getResources().getColor(R.color.dusty_blue));

		mName.setText(mPlayerInfo.getPlayer().getName());
		mClub.setText(mPlayerInfo.getPlayer().getClub());
		// The price goes through EPLFormat.formatDecimal and is wrapped in "£" and "m".
		mValue.setText(CytaLixClient.format(Locale.US, "£" + EPLFormat.formatDecimal(mPlayerInfo.getPlayer().getPrice()) + "m"));

		FragmentManager fm = getSupportFragmentManager();

		// All three pages share one PlayerInfo, in the same order as mTabs.
		EplFragmentPagerAdapter adapter = new EplFragmentPagerAdapter(fm, new PlayerSummaryFragment(mPlayerInfo),
				new PlayerHistoryFragment(mPlayerInfo), new PlayerFixtureFragment(mPlayerInfo));

		mContent.setAdapter(adapter);
	}

	@Override
	public void onTaskComplete(TaskBase<?, ?> task) {
		if (task == null) {
			return;
		}

		if (task.isCancelled()) {
			if (task instanceof WidgetsGetPlayerInfoTask) {
				// if we cancel getting the player information task we should finish this activity
				finish();
			}
			return;
		}
		Object result = null;
		// If get throws, the exception is only logged and result stays null, so the success branch
		// below runs.
		try {
			result = task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null result marks success, with the loaded data read from the task's own getter; any
		// other result is treated as the failure Exception.
		if (result == null) {
			if (task instanceof WidgetsGetPlayerInfoTask) {
				mPlayerInfo = ((WidgetsGetPlayerInfoTask) task).getPlayerInfo();
				populateItems();
			}
		} else {
			Exception exception = (Exception) result;
			AlertDialog.Builder adb = new AlertDialog.Builder(PlayerInfoActivity.this);
			// Both the error text and the button label go through mClient.translate before
			// display.
			adb.setMessage(mClient.translate(exception.getMessage())).setNeutralButton(
					mClient.translate(getResources().getString(R.string.ok)), new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (task instanceof WidgetsGetPlayerInfoTask) {
								// without the player information there is nothing to show, so finish this activity
								finish();
							}
						}
					});
			AlertDialog adb2 = adb.create();
			adb2.show();
		}
	}
}
