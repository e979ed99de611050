package com.cytalix.fantasy;

import static com.cytalix.fantasy.Jobs.openMenu;
import static com.cytalix.fantasy.Jobs.signInWithFacebook;
import static com.cytalix.fantasy.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cytalix.fantasy.components.PublicSettings;

import launcher.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** Push, deep links, install referral, pop-ups, sharing, the Facebook community. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {

	/**
	 * Robolectric's application, used here for shared preferences, the notification manager and
	 * the package manager.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	@After
	public void clearSettings() {
		System.clearProperty("signin.facebook");
		System.clearProperty("facebook.deferredLink");
		System.clearProperty("api.popupIn");
	}

	static Fragment content(Phone phone) {
		// Works only while a GameActivity is in front, or the cast throws ClassCastException; it
		// returns whatever fragment fills the content frame, or null if there is none.
		return ((GameActivity) phone.front()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses, so a field
		// declared higher up throws NoSuchFieldException.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Account id's state in the API stand-in (server.Game). */
	static Object account(Phone phone, int id) throws Exception {
		// Two reflective reads reach the server's accounts map, looked up with a boxed Integer; an
		// unknown id gives null.
		return ((Map<?, ?>) field(field(phone.api(), "mGame"), "accounts")).get(id);
	}

	@Test
	public void pushNotificationsAreStoredAndTheNewestTapOpensItsPage() {
		try (Phone phone = signInWithFacebook(new Phone())) {
			// Quitting first makes both pushes arrive while the app is not running.
			phone.quit();
			phone.push(Map.of("contentTitle", "Results", "message", "Matchweek 4 is over", "contentText", "See your points",
					"page", "my-points", "expireIn", "1"));
			phone.push(Map.of("contentTitle", "Deadline", "message", "Transfers close at 12:30", "contentText", "Make your transfers now",
					"page", "transfers", "expireIn", ""));
			// Both pushes are kept, oldest first, in one string: a push's fields are joined by
			// "__d__" and pushes by "__p__", while the page field is not stored. The second push's
			// empty expireIn is why the string ends in "__d__".
			assertEquals("Results__d__Matchweek 4 is over__d__See your points__d__1__p__Deadline__d__Transfers close at 12:30__d__Make your transfers now__d__",
					PublicSettings.getSharedPreferenseString("notifications", app));

			// Tapping the notification acts on the newest push: its content text is shown, and OK
			// opens its page, the transfers fragment.
			phone.notification();
			assertEquals("Make your transfers now", text(phone, "message"));
			phone.tap("OK");
			assertTrue(content(phone) instanceof TransferActivityFragment);
			List<Notification> left = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
			// Only the tapped notification is removed, and the older push stays in the system with
			// its title and message.
			assertEquals(1, left.size());		// the tapped one is gone
			assertEquals("Results", left.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("Matchweek 4 is over", left.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		}
	}

	@Test
	public void pushWithoutAPageOpensTheAppOnTap() {
		try (Phone phone = signInWithFacebook(new Phone())) {
			phone.quit();
			// This push has no page, so OK only brings the game screen to the front.
			phone.push(Map.of("contentTitle", "News", "message", "Hello", "contentText", "Read more", "expireIn", ""));
			phone.notification();
			assertEquals("Read more", text(phone, "message"));
			phone.tap("OK");
			assertTrue(phone.front() instanceof GameActivity);
		}
	}

	@Test
	public void deepLinksOpenTheirScreensAndFacebooksDeferredLinkToo() {
		Object[][] links = {{"my-team", PickTeamGameActivityFragment.class}, {"transfers", TransferActivityFragment.class},
				{"fixtures", FixturesActivityFragment.class}, {"leagues", LeaguesFragment.class}, {"statistics", StatisticsFragment.class},
				{"my-points", LatestPointsActivityFragment.class}, {"balance", BalanceFragment.class}, {"invite", BalanceGetFreeCoinsFragment.class},
				{"prize-list", PrizeLeaguesActivity.class}, {"super-captain", ConfirmChipsActivity.class},
				{"unlimited-transfers", ConfirmUnlimTransfersActivity.class},
				{"join-league?code=FRIENDS2", LeagueJoinCreateActivity.class}};
		try (Phone phone = signInWithFacebook(new Phone())) {
			for (Object[] link : links) {
				// Each link starts from a quit app, so the screen one link opened cannot affect
				// the next.
				phone.quit();
				phone.link("eplman://" + link[0]);
				// Screens that live inside GameActivity are checked by their content fragment, the
				// others by the activity in front.
				Object shown = phone.front() instanceof GameActivity ? content(phone) : phone.front();
				assertTrue(link[0] + ": " + shown, ((Class<?>) link[1]).isInstance(shown));
			}
			// The last link in the table is join-league with a code, so after the loop its screen
			// is in front and the code from the query fills the code field.
			assertEquals("FRIENDS2", text(phone, "league_code"));

			phone.quit();
			// The deferred link is picked up when the app starts, so it is set after quitting and
			// before starting.
			System.setProperty("facebook.deferredLink", "eplman://statistics");
			phone.start();
			assertTrue(content(phone) instanceof StatisticsFragment);
		}
	}

	@Test
	public void linkTappedBeforeSignInOpensItsScreenAfterSignIn() {
		try (Phone phone = new Phone()) {
			phone.link("eplman://fixtures");
			// A link opened while signed out shows login first, and its target is opened once the
			// sign-in completes.
			assertTrue(phone.front() instanceof LoginActivity);
			signInWithFacebook(phone);
			assertTrue(content(phone) instanceof FixturesActivityFragment);
		}
	}

	@Test
	public void installReferralOfALeagueInviteFillsInTheCodeOnce() {
		try (Phone phone = new Phone()) {
			// A league-invite referrer carries the league code in utm_medium; after sign-in it
			// opens the join screen with that code filled in.
			phone.referrer("utm_source=invitation-league&utm_medium=FRIENDS2&utm_term=&utm_campaign=invite");
			signInWithFacebook(phone);
			assertTrue(phone.front() instanceof LeagueJoinCreateActivity);
			assertEquals("FRIENDS2", text(phone, "league_code"));

			phone.quit();
			// After a restart the usual Pick Team screen comes up, so the referrer is acted on
			// only once.
			phone.start();
			assertTrue(content(phone) instanceof PickTeamGameActivityFragment);
		}
	}

	@Test
	public void installReferralFromElsewhereIsOnlyStored() {
		try (Phone phone = new Phone()) {
			phone.referrer("utm_source=google-play&utm_medium=organic");
			signInWithFacebook(phone);
			// Any other referrer leaves the usual first screen after sign-in, and the raw string
			// is stored exactly as received.
			assertTrue(content(phone) instanceof LatestPointsActivityFragment);
			assertEquals("utm_source=google-play&utm_medium=organic", PublicSettings.getSharedPreferenseString("install_referrer", app));
		}
	}

	@Test
	public void menuPopupShowsAndItsInAppLinkRoutes() {
		try (Phone phone = signInWithFacebook(new Phone())) {
			phone.tap("action_bar_btn_men");
			assertEquals("Monthly Challenge", text(phone, "title"));
			assertEquals("A new prize league starts in matchweek 5. Join it now!", text(phone, "text"));
			assertTrue(phone.view("btn_cancel") != null);
			// Join is the pop-up's in-app link, routed to the prize leagues.
			phone.tap("Join");
			assertTrue(phone.front() instanceof PrizeLeaguesActivity);
		}
	}

	@Test
	public void popupInsideAReplyShowsAndCancelClosesIt() {
		// Makes the server attach its pop-up to the league list reply, so the pop-up appears as
		// soon as the leagues link loads that list.
		System.setProperty("api.popupIn", "league/list");
		try (Phone phone = signInWithFacebook(new Phone())) {
			phone.quit();
			phone.link("eplman://leagues");
			assertEquals("Monthly Challenge", text(phone, "title"));
			phone.tap("Cancel");
			// After Cancel no dialog remains on screen and the leagues fragment is still in place.
			assertTrue(!phone.screen().contains("-- dialog --") && content(phone) instanceof LeaguesFragment);
		}
	}

	@Test
	public void sharedPointsEarnTheShareReward() throws Exception {
		try (Phone phone = signInWithFacebook(new Phone())) {
			openMenu(phone);
			phone.tap("menu_latest_points");
			phone.tap("action_bar_btn_share");
			List<Intent> sent = phone.otherApps();
			// The newest intent sent out is the chooser, and the share intent itself travels
			// inside it as EXTRA_INTENT.
			Intent chooser = sent.get(sent.size() - 1);
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Phone.MESSAGING, share.getComponent());
			String text = share.getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(text, text.startsWith("In Matchweek 4 I've earned 61 PTS\nhttps://fantasy-site.example/share/points?team="));
			// The reward is read from account 3's server-side balance, since no screen here shows
			// it.
			assertEquals(60.0, (double) field(account(phone, 3), "balance"), 0.001);
		}
	}

	@Test
	public void withoutAShareAppThePointsGoToFacebooksSharer() {
		try (Phone phone = signInWithFacebook(new Phone())) {
			// With the messaging target removed, sharing falls back to the app's own share screen,
			// whose button then opens Facebook's sharer URL.
			shadowOf(app.getPackageManager()).removeActivity(Phone.MESSAGING);
			openMenu(phone);
			phone.tap("menu_latest_points");
			phone.tap("action_bar_btn_share");
			assertEquals("61 PTS", text(phone, "points"));
			phone.tap("btn_share");
			List<Intent> sent = phone.otherApps();
			assertTrue(sent.get(sent.size() - 1).getDataString().startsWith("https://www.facebook.com/sharer/sharer.php"));
		}
	}

	@Test
	public void facebookCommunityOpensTheTeamStatusLink() {
		try (Phone phone = signInWithFacebook(new Phone())) {
			openMenu(phone);
			phone.tap("menu_buton_fb_community");
			List<Intent> sent = phone.otherApps();
			assertEquals(Intent.ACTION_VIEW, sent.get(sent.size() - 1).getAction());
			assertEquals("fb://page/100000000000001", sent.get(sent.size() - 1).getDataString());
		}
	}
}
