/*
 * Checks the points screens. These are the team's latest points with paging back to earlier
 * matchweeks, and that points stay hidden for a team that has not played. They also cover
 * pull-to-refresh, including a reload that fails when the server stops, and another team's history
 * opened from a league table. Tests sign in through the Jobs helpers, read values by view id with
 * text() and page back with btn_previous. Only the Facebook sign-in property is cleared after each
 * test.
 */
package com.cytalix.fantasy;

import static com.cytalix.fantasy.Jobs.openMenu;
import static com.cytalix.fantasy.Jobs.pullToRefresh;
import static com.cytalix.fantasy.Jobs.signInWithEmail;
import static com.cytalix.fantasy.Jobs.signInWithFacebook;
import static com.cytalix.fantasy.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import launcher.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My points and another team's points, week by week. */
@RunWith(RobolectricTestRunner.class)
public class PointsJobsTest {

	@After
	public void signOut() {
		System.clearProperty("signin.facebook");
	}

	/** Signs in as fb100 ("FB Eleven", has played) and opens the side menu, closing its first-time popup. */
	static Phone signedInWithMenu() {
		Phone phone = signInWithFacebook(new Phone());
		openMenu(phone);
		return phone;
	}

	@Test
	public void myPointsOfTheLatestAndEarlierWeeks() {
		try (Phone phone = signedInWithMenu()) {
			// The menu row shows the latest total before the points screen is opened.
			assertEquals("61 pts", text(phone, "menu_latest_points_details"));
			phone.tap("menu_latest_points");
			assertEquals("Matchweek 4", text(phone, "deadline"));
			assertEquals("61 pts", text(phone, "points"));
			assertEquals("Average 57", text(phone, "average"));
			assertEquals("Highest 65", text(phone, "best"));
			assertEquals("Rank 3", text(phone, "rank"));
			assertTrue(phone.screen().contains("name \"Marek Novak\""));
			assertTrue(phone.screen().contains("time \"1:2\""));
			// The latest matchweek has no next button, since there is no later week to page to.
			assertNull(phone.view("btn_next"));

			phone.tap("btn_previous");
			assertEquals("Matchweek 3", text(phone, "deadline"));
			assertEquals("55 pts", text(phone, "points"));
			// Each matchweek carries its own rank, so paging back changes it too.
			assertEquals("Rank 1", text(phone, "rank"));

			phone.tap("Marek Novak");
			// Tapping a player in the points line-up opens that player's info screen.
			assertTrue(phone.front() instanceof PlayerInfoActivity);
			assertEquals("Marek Novak", text(phone, "name"));
		}
	}

	@Test
	public void latestPointsShowOnlyOnceTheTeamHasPlayed() {
		try (Phone phone = signInWithEmail(new Phone(), "newbie@example.com", "secret")) {
			openMenu(phone);
			// A team that has not played gets no latest-points item in the menu.
			assertNull(phone.view("menu_latest_points"));
			phone.link("eplman://my-points");
			// The deep link is not followed for such a team: the screen text must not name the
			// points fragment.
			assertFalse(phone.screen().contains("LatestPointsActivityFragment"));
		}
	}

	@Test
	public void pullToRefreshReloadsMyPointsAndAFailedReloadShowsItsError() throws Exception {
		try (Phone phone = signedInWithMenu()) {
			phone.tap("menu_latest_points");
			pullToRefresh(phone);
			assertEquals("61 pts", text(phone, "points"));
			// After a successful refresh the spinner has stopped.
			assertFalse(((SwipeRefreshLayout) phone.view("refresh")).isRefreshing());

			// Stopping the server makes the next pull fail, and the connection error is shown in a
			// dialog.
			phone.api().stop();
			pullToRefresh(phone);
			assertEquals("Connection refused", text(phone, "message"));
			phone.tap("OK");
			// After OK the points loaded earlier are still shown.
			assertEquals("61 pts", text(phone, "points"));
		}
	}

	@Test
	public void anotherTeamsPointsFromALeagueTable() {
		try (Phone phone = signedInWithMenu()) {
			phone.tap("Office League");
			// Tapping a team in the table opens its history in its own activity, titled with the
			// team's name.
			phone.tap("Dream Team");
			assertTrue(phone.front() instanceof PointsHistoryActivity);
			assertEquals("Dream Team", text(phone, "action_bar_header"));
			assertEquals("Matchweek 4", text(phone, "deadline"));
			assertEquals("52 pts", text(phone, "points"));
			assertEquals("Rank 5", text(phone, "rank"));
			phone.tap("btn_previous");
			assertEquals("Matchweek 3", text(phone, "deadline"));
			assertEquals("Rank 3", text(phone, "rank"));
		}
	}
}
