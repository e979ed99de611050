/*
 * Signs in through PointsJobsTest.signedInWithMenu and checks the fixtures, standings, statistics
 * and player profile screens against the screen dump and view texts. Paging is checked by moving a
 * ListView's selection to its last item and letting the Phone settle. The last test stops the
 * Phone's API to see how a failed load is reported.
 */
package com.cytalix.fantasy;

import static com.cytalix.fantasy.Jobs.pullToRefresh;
import static com.cytalix.fantasy.Jobs.text;
import static com.cytalix.fantasy.PointsJobsTest.signedInWithMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import launcher.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fixtures and results, standings, player statistics, player profile. */
@RunWith(RobolectricTestRunner.class)
public class StatsJobsTest {

	/**
	 * The Facebook account property is JVM-wide, so it is cleared after each test.
	 */
	@After
	public void signOut() {
		System.clearProperty("signin.facebook");
	}

	@Test
	public void fixturesByMatchweekWithMatchDetailsAndAPostponedGame() {
		try (Phone phone = signedInWithMenu()) {
			phone.tap("Fixtures");
			assertEquals("Matchweek 5", text(phone, "deadline"));
			assertTrue(phone.screen().contains("home_name \"Northbridge United\"\n  time \"14:00\""));

			// The header moves one matchweek per tap: from 5 back to 4, then two taps forward to
			// 6.
			phone.tap("btn_previous");
			assertEquals("Matchweek 4", text(phone, "deadline"));
			// Tapping a match expands its details with the scorers, and a second tap collapses
			// them.
			phone.tap("Harbor Rovers");
			assertTrue(phone.screen().contains("time \"1:2\"\n  away_name \"Northbridge United\"\n  \"Goals\"\n  \"Mateo Silva 45'\""));
			phone.tap("Harbor Rovers");
			assertFalse(phone.screen().contains("Goals"));

			phone.tap("btn_next");
			phone.tap("btn_next");
			assertEquals("Matchweek 6", text(phone, "deadline"));
			assertTrue(phone.screen().contains("home_name \"Millbrook Town\"\n  time \"Postponed\""));
		}
	}

	@Test
	public void standingsColouredByPlace() throws Exception {
		try (Phone phone = signedInWithMenu()) {
			phone.tap("Fixtures");
			phone.tap("menu_league_table");
			ViewGroup rows = (ViewGroup) phone.view("standings");
			assertEquals(8, rows.getChildCount());
			assertEquals("Northbridge United", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
			// Expected background for each row: rows 1-3 one blue, row 4 another blue, rows 5-7
			// pink; index 0 is never compared, because the first row is checked by its name
			// instead.
			int[] colours = {0, R.color.very_light_blue, R.color.very_light_blue, R.color.very_light_blue,
					R.color.ice_blue_two, R.color.very_light_pink, R.color.very_light_pink, R.color.very_light_pink};
			for (int i = 1; i < 8; i++) {
				assertEquals(phone.front().getColor(colours[i]), ((ColorDrawable) rows.getChildAt(i).getBackground()).getColor());
			}
			// After a refresh the table is rebuilt with the same eight rows.
			pullToRefresh(phone);
			assertEquals(8, ((ViewGroup) phone.view("standings")).getChildCount());
		}
	}

	@Test
	public void statisticsByViewAndSortPageByPage() {
		try (Phone phone = signedInWithMenu()) {
			phone.tap("Statistics");
			assertEquals("Nazar Tkachenko", text(phone, "name"));
			assertEquals("33 pts", text(phone, "points"));
			ListView list = (ListView) phone.view("list");
			assertEquals(10, list.getCount());
			// Ten players per page; selecting the last one loads the next ten, giving 20.
			list.setSelection(9);
			phone.settle();
			assertEquals(20, list.getCount());

			phone.tap("Forwards");
			phone.tap("Price");
			// The list is looked up again after the view and sort change, and starts over from a
			// first page of ten.
			list = (ListView) phone.view("list");
			list.setSelection(0);
			phone.settle();
			assertEquals(10, list.getCount());
			assertEquals("Max Stone", text(phone, "name"));
			// Under the price sort, the points column shows the price.
			assertEquals("11.5m", text(phone, "points"));
			phone.tap("Max Stone");
			assertTrue(phone.front() instanceof PlayerInfoActivity);
		}
	}

	@Test
	public void playerProfileWithNewsAndTabs() {
		try (Phone phone = signedInWithMenu()) {
			phone.tap("Statistics");
			phone.tap("info");
			assertTrue(phone.front() instanceof PlayerInfoActivity);
			assertEquals("Nazar Tkachenko", text(phone, "name"));
			assertEquals("Castlegate FC", text(phone, "club"));
			assertEquals("£6m", text(phone, "value"));
			assertEquals("Suspended for one match", text(phone, "red_info"));
			assertEquals("Midfielder", text(phone, "position"));
			assertEquals("13", text(phone, "total"));
			phone.tap("history");
			assertEquals("Matchweek 1", text(phone, "header_left"));
			assertEquals("CAS 2-2 HAR", text(phone, "header_right"));
			phone.tap("fixture");
			assertEquals("NBU (A)", text(phone, "opponent"));
		}
	}

	@Test
	public void aFailedPlayerLoadShowsItsErrorAndCloses() {
		try (Phone phone = signedInWithMenu()) {
			phone.tap("Statistics");
			// With the API stopped, the player load fails and shows its error, and OK closes the
			// profile back to the game.
			phone.api().stop();
			phone.tap("info");
			assertEquals("Connection refused", text(phone, "message"));
			phone.tap("OK");
			assertTrue(phone.front() instanceof GameActivity);
		}
	}
}
