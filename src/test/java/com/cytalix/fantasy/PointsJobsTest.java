package com.cytalix.fantasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import launcher.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Jobs 27 and 28: my points and another team's points, week by week. */
@RunWith(RobolectricTestRunner.class)
public class PointsJobsTest {

	@After
	public void signOut() {
		System.clearProperty("signin.facebook");
	}

	/** Signs in as fb100 ("FB Eleven", has played) and opens the side menu, closing its first-time popup. */
	static Phone signedInWithMenu() {
		System.setProperty("signin.facebook", "fb100");
		Phone phone = new Phone();
		phone.start();
		phone.tap("btn_sign_in");
		phone.tap("Facebook");
		phone.tap("Menu");
		phone.tap("Cancel");
		return phone;
	}

	static String text(Phone phone, String id) {
		return ((TextView) phone.view(id)).getText().toString();
	}

	/** The user pulls the list in front down: its SwipeRefreshLayout calls its listener. */
	static void pullToRefresh(Phone phone) throws Exception {
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(phone.view("refresh"))).onRefresh();
		phone.settle();
	}

	@Test
	public void job27MyPointsOfTheLatestAndEarlierWeeks() {
		try (Phone phone = signedInWithMenu()) {
			assertEquals("61 pts", text(phone, "menu_latest_points_details"));
			phone.tap("menu_latest_points");
			assertEquals("Matchweek 4", text(phone, "deadline"));
			assertEquals("61 pts", text(phone, "points"));
			assertEquals("Average 57", text(phone, "average"));
			assertEquals("Highest 65", text(phone, "best"));
			assertEquals("Rank 3", text(phone, "rank"));
			assertTrue(phone.screen().contains("name \"Marek Novak\""));
			assertTrue(phone.screen().contains("time \"1:2\""));
			assertNull(phone.view("btn_next"));

			phone.tap("btn_previous");
			assertEquals("Matchweek 3", text(phone, "deadline"));
			assertEquals("55 pts", text(phone, "points"));
			assertEquals("Rank 1", text(phone, "rank"));

			phone.tap("Marek Novak");
			assertTrue(phone.front() instanceof PlayerInfoActivity);
			assertEquals("Marek Novak", text(phone, "name"));
		}
	}

	@Test
	public void latestPointsShowOnlyOnceTheTeamHasPlayed() {
		try (Phone phone = new Phone()) {
			phone.start();
			phone.tap("btn_sign_in");
			phone.tap("E-mail");
			phone.type("email", "newbie@example.com");
			phone.type("password", "secret");
			phone.tap("btn_sign_in");
			phone.tap("Menu");
			phone.tap("Cancel");
			assertNull(phone.view("menu_latest_points"));
			phone.link("eplman://my-points");
			assertFalse(phone.screen().contains("LatestPointsActivityFragment"));
		}
	}

	@Test
	public void pullToRefreshReloadsMyPointsAndAFailedReloadShowsItsError() throws Exception {
		try (Phone phone = signedInWithMenu()) {
			phone.tap("menu_latest_points");
			pullToRefresh(phone);
			assertEquals("61 pts", text(phone, "points"));
			assertFalse(((SwipeRefreshLayout) phone.view("refresh")).isRefreshing());

			phone.api().stop();
			pullToRefresh(phone);
			assertEquals("Connection refused", text(phone, "message"));
			phone.tap("OK");
			assertEquals("61 pts", text(phone, "points"));
		}
	}

	@Test
	public void job28AnotherTeamsPointsFromALeagueTable() {
		try (Phone phone = signedInWithMenu()) {
			phone.tap("Office League");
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
