/*
 * Drives a league admin's settings screens end to end on a simulated Phone. Most tests enter
 * through settings(), which goes from the league list into one league and on to its settings. Each
 * then changes one thing and checks it by reopening a screen or going back to the league list, so
 * a pass shows the change was stored and not only drawn. The suspension, handover and delete tests
 * rely on the league memberships the accounts have when the test starts. The only state shared
 * between tests is the "signin.facebook" system property, which the @After hook clears.
 */
package com.cytalix.fantasy;

import static com.cytalix.fantasy.LeagueJobsTest.assertNotShown;
import static com.cytalix.fantasy.LeagueJobsTest.assertShown;
import static com.cytalix.fantasy.LeagueJobsTest.leagues;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import launcher.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A league admin's settings (account 1 runs league 1, account 5 league 2). */
@RunWith(RobolectricTestRunner.class)
public class LeagueSettingsJobsTest {

	@After
	public void signOut() {
		// Cleared after every test so a sign-in choice left by one test cannot reach the next;
		// clearing a property that was never set does nothing.
		System.clearProperty("signin.facebook");
	}

	/**
	 * The league is tapped by its shown name, so the account must belong to it, and it must run
	 * the league for the settings button to exist; the handover test shows a non-admin gets no
	 * such button.
	 */
	static Phone settings(String who, String league) {
		Phone phone = leagues(who);
		phone.tap(league);
		phone.tap("action_bar_btn_settings");
		return phone;
	}

	@Test
	public void generalSettingsAreSavedAndReadAgain() {
		try (Phone phone = settings("player@example.com", "Office League")) {
			phone.tap("btn_general_settings");
			// The stored values are checked before editing: the spinner offers 38 matchweeks, and
			// the close-new toggle starts off.
			assertShown(phone, "league_name \"Office League\"", "matchweek [spinner of 38] text \"Matchweek 1\"", "toggle_close_new \"OFF\" [ ]");
			// The typed name has spaces on both sides, but the screen later shows "Office Cup", so
			// the saved name is trimmed.
			phone.type("league_name", " Office Cup ");
			phone.tap("Matchweek 12");
			phone.tap("toggle_close_new");
			phone.tap("btn_submit");
			// Submitting returns to the settings screen rather than leaving it.
			assertTrue(phone.front() instanceof LeagueSettingsActivity);

			phone.tap("btn_general_settings");
			assertShown(phone, "league_name \"Office Cup\"", "text \"Matchweek 12\"", "toggle_close_new \"ON\" [x]");
			// Three backs lead from settings to the league list, where the row must carry the new
			// name too.
			phone.back();
			phone.back();
			phone.back();
			assertShown(phone, "name \"Office Cup\"");
		}
	}

	@Test
	public void suspendMemberFoundBySearch() {
		try (Phone phone = settings("player@example.com", "Office League")) {
			phone.tap("btn_add_suspensions");
			phone.type("search", " rov ");
			// The query " rov " matches exactly one member, "G Rovers", so the search is trimmed
			// and matches regardless of case.
			assertEquals(1, ((ListView) phone.view("list")).getCount());
			phone.tap("G Rovers");
			phone.tap("Suspend");
			// Clearing the search shows the two remaining members, so the suspended one is no
			// longer offered.
			phone.type("search", "");
			assertShown(phone, "list [list of 2]\n    row 0: name \"FB Eleven\"\n    row 1: name \"Office Stars\"");

			phone.back();
			// The member just suspended must now be listed on the remove screen.
			phone.tap("btn_remove_suspensions");
			assertShown(phone, "name \"G Rovers\"");
		}
	}

	@Test
	public void liftSuspensionsOfCheckedMembersOnly() {
		try (Phone phone = settings("United Kingdom 7700900123", "Friends Cup")) {
			phone.tap("btn_remove_suspensions");
			// Submitting with nothing checked only shows a message and lifts no suspension.
			phone.tap("btn_submit");
			assertShown(phone, "message \"Please select members to remove from suspended\"");
			phone.tap("OK");
			// Only one check box is on screen, so this checks the league's sole suspended member,
			// and lifting it leaves the list empty.
			phone.tap("check_box");
			phone.tap("btn_submit");
			assertShown(phone, "no_suspensions \"There are no suspended members\"");

			phone.back();
			phone.tap("btn_add_suspensions");
			// The member whose suspension was lifted can be suspended again.
			assertShown(phone, "name \"Sunday Club\"");
		}
	}

	@Test
	public void handOverAdminTakesTheSettingsFromTheOldAdmin() {
		try (Phone phone = settings("player@example.com", "Office League")) {
			phone.tap("btn_change_admin");
			// The uppercase query still finds "Office Stars", so this search ignores case too.
			phone.type("search", "STAR");
			phone.tap("Office Stars");
			phone.tap("Change");
			// After the handover the old admin is sent to the game screen, not back to settings.
			assertTrue(phone.front() instanceof GameActivity);

			phone.tap("Menu");
			phone.tap("menu_leagues");
			// The league stays in the old admin's list, because handing over leaves them a member.
			assertShown(phone, "name \"Office League\"\n  points");
			phone.tap("Office League");
			// The old admin now gets the leave button instead of settings.
			assertNull(phone.view("action_bar_btn_settings"));
			assertNotNull(phone.view("action_bar_btn_leave"));
		}
	}

	@Test
	public void deleteLeagueReturnsToTheGameWithoutIt() {
		try (Phone phone = settings("player@example.com", "Office League")) {
			phone.tap("btn_delete");
			// Cancel in the confirm dialog keeps the league; only the second attempt, confirmed
			// with Delete, removes it.
			phone.tap("Cancel");
			phone.tap("btn_delete");
			phone.tap("Delete");
			assertTrue(phone.front() instanceof GameActivity);

			phone.tap("Menu");
			phone.tap("menu_leagues");
			assertShown(phone, "name \"Friends Cup\"");
			assertNotShown(phone, "Office League");
		}
	}

	@Test
	public void newLeagueHasNoMembersToSuspend() {
		// A league created here has no member but its creator.
		try (Phone phone = leagues("fb100")) {
			phone.tap("btn_join_create_league");
			phone.tap("menu_create");
			phone.type("league_name", "Solo League");
			phone.tap("btn_create_submit");
			// Back leaves the creation flow for the league list, where the new league is shown.
			phone.back();
			phone.tap("Solo League");
			phone.tap("action_bar_btn_settings");
			phone.tap("btn_add_suspensions");
			// The creator is not offered for suspension, so a new league shows the empty message.
			assertShown(phone, "no_suspensions \"There are no members to suspend\"");
		}
	}
}
