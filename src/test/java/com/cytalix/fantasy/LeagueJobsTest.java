/*
 * Drives the league screens end to end. signIn picks one of three sign-in paths from the account
 * string, and leagues then opens the side menu's Leagues item. assertShown and assertNotShown
 * check the text dump from Phone.screen() and print the whole dump when they fail. Some tests
 * change league membership through Requests directly and then refresh, so the app shows changes it
 * did not make itself. Each test closes its Phone with try-with-resources, and signOut clears the
 * Facebook account property after every test.
 */
package com.cytalix.fantasy;

import static com.cytalix.fantasy.Jobs.openMenu;
import static com.cytalix.fantasy.Jobs.pullToRefresh;
import static com.cytalix.fantasy.Jobs.signInWithEmail;
import static com.cytalix.fantasy.Jobs.signInWithFacebook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import launcher.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** My leagues, a league table, joining, creating, inviting and leaving. */
@RunWith(RobolectricTestRunner.class)
public class LeagueJobsTest {

	@After
	public void signOut() {
		System.clearProperty("signin.facebook");
	}

	/** Signs in and opens Leagues from the side menu. */
	static Phone leagues(String who) {
		Phone phone = signIn(who);
		openMenu(phone);
		phone.tap("menu_leagues");
		return phone;
	}

	/** Signs in: fb100 through Facebook, else by e-mail or by "<country> <phone>", with password "secret". */
	static Phone signIn(String who) {
		Phone phone = new Phone();
		// Only fb100 goes through Facebook, and any other string containing @ is treated as an
		// e-mail.
		if (who.equals("fb100")) return signInWithFacebook(phone);
		if (who.contains("@")) return signInWithEmail(phone, who, "secret");
		phone.start();
		phone.tap("btn_sign_in");
		phone.tap("Mobile number");
		phone.tap("country_list");
		// "United Kingdom 7700900123" splits at its last space into "United Kingdom", tapped in
		// country_list, and "7700900123". So country names may contain spaces but numbers may not.
		phone.tap(who.substring(0, who.lastIndexOf(' ')));
		phone.type("phone", who.substring(who.lastIndexOf(' ') + 1));
		phone.type("password", "secret");
		phone.tap("btn_sign_in");
		return phone;
	}

	static void assertShown(Phone phone, String... texts) {
		String screen = phone.screen();
		for (String text : texts) {
			// The message repeats the text and the whole dump, so a failure shows what was on
			// screen.
			assertTrue(text + " in\n" + screen, screen.contains(text));
		}
	}

	static void assertNotShown(Phone phone, String text) {
		String screen = phone.screen();
		assertFalse(text + " in\n" + screen, screen.contains(text));
	}

	@Test
	public void myLeaguesShowRankPointsAndCarouselAndReloadOnPull() throws Exception {
		try (Phone phone = leagues("fb100")) {
			// The dump puts a row's fields on lines indented by two spaces, so each string matches
			// fields of one row in order.
			assertShown(phone, "name \"Weekly Cup\"\n  duration \"(MW5 - MW5)\"\n  points \"0pts\"",
					"league_rank \"3\"\n  name \"Office League\"\n  points \"203pts\"", "name \"Ukraine\"",
					"prize_leagues_pager [page 1 of 1]");
			assertNotShown(phone, "Friends Cup");

			// the user joins a league elsewhere (e.g. on the web site); pulling the list down shows it
			String token = PublicSettings.getSecurePreferenseString("access_token", phone.front());
			Requests.sendApiRequest("league/join-by-code", Arrays.asList(new NameValuePair("access-token", token)),
					Arrays.asList(new NameValuePair("code", "FRIENDS2")));
			pullToRefresh(phone);
			assertShown(phone, "name \"Friends Cup\"");

			phone.tap("image");     // the carousel's slide: Monthly Challenge
			assertTrue(phone.front() instanceof PrizeLeaguesActivity);
		}
	}

	@Test
	@Config(qualifiers = "h200dp")      // a small phone: two rows of the table in view
	public void leagueTableLoadsPagesOnScrollPinsOwnRowAndOffersLeaveInPrivateLeagues() {
		try (Phone phone = leagues("fb100")) {
			phone.tap("Overall");
			ListView list = (ListView) phone.view("list");
			View myTeam = phone.view("myteam");         // FB Eleven, rank 3
			assertEquals(5, list.getCount());           // 5 a page
			assertEquals(View.VISIBLE, myTeam.getVisibility());
			// With only two rows in view, the own row at rank 3 lies below them, so its pinned
			// copy is shown at the bottom.
			assertTrue(rule(myTeam, RelativeLayout.ALIGN_PARENT_BOTTOM));

			// Selecting the last loaded row, index 4, loads the next page. The test expects one
			// extra row and the pinned copy moved to the top, since the list has scrolled past
			// rank 3.
			list.setSelection(4);
			phone.settle();
			assertEquals(6, list.getCount());
			assertEquals(View.VISIBLE, myTeam.getVisibility());
			assertTrue(rule(myTeam, RelativeLayout.ALIGN_PARENT_TOP));
			// Once rank 3 is among the visible rows, the pinned copy is hidden with GONE.
			list.setSelection(1);
			phone.settle();
			assertEquals(View.GONE, myTeam.getVisibility());
			// The Overall table offers neither a leave nor a settings button.
			assertNull(phone.view("action_bar_btn_leave"));
			assertNull(phone.view("action_bar_btn_settings"));

			phone.back();
			phone.tap("Office League");
			// A private league offers leave, but for fb100 no settings button.
			assertNotNull(phone.view("action_bar_btn_leave"));
			assertNull(phone.view("action_bar_btn_settings"));
		}
	}

	static boolean rule(View v, int verb) {
		// getRules() holds one entry per verb, and an applied rule holds RelativeLayout.TRUE.
		return ((RelativeLayout.LayoutParams) v.getLayoutParams()).getRules()[verb] == RelativeLayout.TRUE;
	}

	@Test
	public void joinPrivateLeagueByCodeShowsServerErrorThenTheLeague() {
		try (Phone phone = leagues("fb100")) {
			phone.tap("btn_join_create_league");
			// The server refuses an unknown code and shows its message in a dialog; OK leaves the
			// form open for a second attempt.
			phone.type("league_code", "NOPE");
			phone.tap("btn_join_submit");
			assertShown(phone, "message \"No league has this code\"");
			phone.tap("OK");

			// FRIENDS2 is the code the first test joins with, and a success returns to the game
			// screen listing the league.
			phone.type("league_code", "FRIENDS2");
			phone.tap("btn_join_submit");
			assertTrue(phone.front() instanceof GameActivity);
			assertShown(phone, "name \"Friends Cup\"");
		}
	}

	@Test
	public void createPrivateLeagueOpensItsInvitationAndShowsItAsAdmin() {
		try (Phone phone = leagues("fb100")) {
			phone.tap("btn_join_create_league");
			phone.tap("menu_create");
			// Two characters is below the 3-character minimum, so the form refuses the name.
			phone.type("league_name", "ab");
			phone.tap("btn_create_submit");
			assertShown(phone, "message \"The league name must have 3 to 30 characters\"");
			phone.tap("OK");

			phone.type("league_name", "My League");
			phone.tap("Matchweek 12");
			phone.tap("btn_create_submit");
			assertTrue(phone.front() instanceof LeagueSettingsInviteActivity);
			// The new league's code must be six characters from A-Z and 2-9.
			assertTrue(phone.screen().matches("(?s).*code \"[A-Z2-9]{6}\".*"));
			phone.back();
			// Back from the invitation, the list shows the new league with the user as Admin.
			assertShown(phone, "name \"My League\"\n  own \"Admin\"");
		}
	}

	@Test
	public void invitationCodeAndLinkAreCopiedAndShared() {
		try (Phone phone = leagues("player@example.com")) {
			phone.tap("Office League");
			phone.tap("action_bar_btn_settings");
			phone.tap("btn_invite");
			ClipboardManager clipboard = (ClipboardManager) phone.front().getSystemService(Context.CLIPBOARD_SERVICE);
			// Each tap replaces the clipboard's contents, so the second check sees the link, not
			// the code.
			phone.tap("code");
			assertEquals("OFFICE1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
			phone.tap("link");
			assertEquals("https://fantasy-site.example/join-league?code=OFFICE1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
			assertShown(phone, "tap_hint \"The invite code was copied.\"", "tap_link_hint \"The invitation link was copied.\"");

			phone.tap("btn_share");
			// The share opens a chooser whose EXTRA_INTENT is the SEND intent.
			Intent share = phone.otherApps().get(phone.otherApps().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals("Join my league Office League, code OFFICE1", share.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void prizeLeagueJoinFromTheMenuAsksForTheMissingProfileThenShowsMyLeagues() {
		try (Phone phone = signIn("United Kingdom 7700900123")) {      // account 5: no name nor birth date, in no prize league
			openMenu(phone);
			phone.tap("menu_join_prize_leagues_block");
			assertShown(phone, "text_error \"Registration is closed\"");
			phone.tap("btn_join");      // Weekly Cup
			// Joining with no name or birth date sends the user to the profile first.
			assertTrue(phone.front() instanceof ProfileActivity);
			phone.type("first_name", "Sam");
			phone.type("last_name", "Stone");
			phone.tap("date_of_birth");
			// OK accepts the date the picker already shows.
			phone.tap("OK");
			phone.tap("btn_submit");
			// Saving the profile completes the join and returns to Leagues with Weekly Cup listed.
			assertTrue(phone.front() instanceof GameActivity);
			assertShown(phone, "action_bar_header \"Leagues\"", "name \"Weekly Cup\"\n  duration \"(MW5 - MW5)\"");
		}
	}

	@Test
	public void prizeLeagueIsNotJoinedWhenTheNoticeOrTheProfileIsCancelled() {
		try (Phone phone = leagues("fb100")) {      // fb100 has no birth date
			phone.tap("btn_join_prize");
			phone.tap("btn_join");      // Monthly Challenge, which has a notice
			// Cancelling the notice stays on the prize leagues list without joining.
			phone.tap("Cancel");
			assertTrue(phone.front() instanceof PrizeLeaguesActivity);
			phone.tap("btn_join");
			phone.tap("Join");
			assertTrue(phone.front() instanceof ProfileActivity);
			phone.back();       // leaves the profile unsaved
			assertTrue(phone.front() instanceof PrizeLeaguesActivity);
			phone.back();
			phone.tap("btn_join_prize");
			// team_in "0" and a button that still reads "Join" show that neither cancel joined the
			// league.
			assertShown(phone, "team_in \"0\"", "btn_join \"Join\"");
		}
	}

	@Test
	public void leavePrivateLeagueAfterConfirming() {
		try (Phone phone = leagues("fb100")) {
			phone.tap("Office League");
			phone.tap("action_bar_btn_leave");
			// Cancel closes the confirmation without leaving; only Leave removes the league from
			// the list.
			phone.tap("Cancel");
			phone.tap("action_bar_btn_leave");
			phone.tap("Leave");
			assertTrue(phone.front() instanceof GameActivity);
			assertNotShown(phone, "Office League");
		}
	}
}
