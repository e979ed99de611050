/*
 * Exercises the Pick Team screen for a Facebook-signed-in team. It covers both pages (the pitch
 * and the list), swaps between line-up and bench, choosing a captain, help dialogs, buying triple
 * captain and the closed-season screens. Each test starts from the @Before state: signed in and
 * restarted so Pick Team is in front; the same phone is closed in @After. Saved changes are
 * confirmed by restart(), which reads the team again, and then by starts() on the screen text or
 * by the client's game team. On the pitch, offered() reads a player's swap partners from the
 * popup's children; on the list page, marked() reads them from the visible change markers.
 */
package com.cytalix.fantasy;

import static com.cytalix.fantasy.Jobs.openMenu;
import static com.cytalix.fantasy.Jobs.signInWithFacebook;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.widgets.PlayerFieldItemLayout;
import com.cytalix.fantasy.widgets.PlayerListItemLayout;

import launcher.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * As "FB Eleven" (Facebook fb100, 50 coins): 4-4-2, captain Max Stone; bench
 * Pavel Bondar (GK), Erik Lund (D), Liam Ward (M), Vlad Moroz (F); at least 3 D, 2 M, 1 F on the pitch.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTeamJobsTest {

	/**
	 * One phone per test: created in signIn, reused across restarts and closed in close.
	 */
	Phone phone;

	@Before
	public void signIn() {
		phone = signInWithFacebook(new Phone());
		restart();		// Latest Points open first after the sign-in; Pick Team after a start
	}

	@After
	public void close() {
		phone.close();
		System.clearProperty("signin.facebook");
		// Also cleared because the closed-season test sets it, and a later test must see an open
		// game.
		System.clearProperty("api.gameClosed");
	}

	/** Quits the app and starts it again, so the team is read from the server. */
	void restart() {
		phone.quit();
		phone.start();
	}

	/** Swipes to the list page. */
	void listPage() {
		((ViewPager) phone.front().findViewById(R.id.content)).setCurrentItem(1, false);
		// settle() runs the pending UI work after the page change without animation, so the list
		// page's rows exist before a test taps them.
		phone.settle();
	}

	/** True when the player is in the line-up on the screen (above "Substitutes"). */
	boolean starts(String name) {
		String screen = phone.screen();
		// Compares first positions in the screen text. A name not on screen gives -1 and so counts
		// as starting whenever "Substitutes" is present. If "Substitutes" itself is missing, its
		// -1 makes every shown name count as not starting.
		return screen.indexOf(name) < screen.indexOf("Substitutes");
	}

	/** The partners the pitch offers: the copies on the popup screen after the tapped player's own. */
	List<String> offered() {
		ViewGroup screen = (ViewGroup) phone.view("popup_screen");
		List<String> names = new ArrayList<>();
		for (int i = 1; i < screen.getChildCount(); i++) {
			// Every child after the first must be a PlayerFieldItemLayout, or the cast throws
			// ClassCastException.
			names.add(((PlayerFieldItemLayout) screen.getChildAt(i)).getPlayer().getName());
		}
		return names;
	}

	/** The rows of the list page's "field" or "bench" marked as partners. */
	List<String> marked(String list) {
		ViewGroup rows = (ViewGroup) phone.view(list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// Children that are not PlayerListItemLayout are skipped; a row counts as marked only
			// while its tochange view is visible.
			if (row instanceof PlayerListItemLayout && row.findViewById(R.id.tochange).getVisibility() == View.VISIBLE) {
				names.add(((PlayerListItemLayout) row).getPlayer().getName());
			}
		}
		return names;
	}

	boolean shows(Class<?> type) {
		// Needs a GameActivity in front; it returns false for an empty frame, because
		// isInstance(null) is false.
		return type.isInstance(((GameActivity) phone.front()).getSupportFragmentManager().findFragmentById(R.id.content_frame));
	}

	@Test
	public void myTeamShowsSquadDeadlineAndFixturesAndReloadReadsTheTeamAgain() {
		String screen = phone.screen();
		assertTrue(phone.front() instanceof GameActivity);
		assertTrue(screen.contains("Matchweek 5 deadline: Sat 13 Sep 12:30"));
		assertTrue(starts("Max Stone") && !starts("Vlad Moroz"));
		assertTrue(screen.contains("Northbridge United") && screen.contains("Castlegate FC"));

		phone.tap("Ben Carter");
		// This swap is made but never submitted, so reloading must drop it: the team read again
		// still has 4 defenders.
		phone.tap("change");
		phone.tap("Liam Ward");
		openMenu(phone);
		phone.tap("menu_reload_game");
		assertEquals(4, CytaLixClient.getInstance(null).getGameTeam().getPlayers().getField().getDefenders().size());
	}

	@Test
	public void pitchOffersOnlyAllowedPartnersAndSubmitSavesTheLineUpWhileCancelDropsIt() {
		phone.tap("Marek Novak");
		phone.tap("change");
		// The goalkeeper's only offered partner is the bench goalkeeper.
		assertEquals(asList("Pavel Bondar"), offered());
		// Tapping the popup itself closes it without choosing anyone.
		phone.tap("popup_screen");

		phone.tap("Ben Carter");
		phone.tap("change");
		// With four defenders on the pitch, one may go for any outfield substitute, since at least
		// three remain.
		assertEquals(asList("Erik Lund", "Liam Ward", "Vlad Moroz"), offered());
		// Choosing a partner makes the swap at once and shows the submit button.
		phone.tap("Liam Ward");
		assertNotNull(phone.view("action_bar_action_btn_submit"));

		phone.tap("Jack Mills");
		phone.tap("change");
		// The offers follow the swap just made: the defender sent to the bench is now offered too.
		assertEquals(asList("Erik Lund", "Ben Carter"), offered());
		phone.tap("popup_screen");
		phone.tap("Vlad Moroz");
		phone.tap("change");
		List<String> partners = offered();
		// Only membership is checked, so the order of these offers is not pinned.
		assertTrue(partners.contains("Kane Rivers") && partners.contains("Liam Ward") && partners.contains("Erik Lund"));
		assertFalse(partners.contains("Jack Mills") || partners.contains("Pavel Bondar"));
		phone.tap("popup_screen");

		phone.tap("action_bar_action_btn_submit");
		// The submit button goes away once the line-up is saved.
		assertNull(phone.view("action_bar_action_btn_submit"));
		restart();
		assertTrue(starts("Liam Ward") && !starts("Ben Carter"));

		phone.tap("Liam Ward");
		phone.tap("change");
		phone.tap("Ben Carter");
		// Cancel undoes the unsaved swap, so the line-up saved earlier stays on screen.
		phone.tap("action_bar_action_btn_cancel");
		assertTrue(starts("Liam Ward") && !starts("Ben Carter"));
	}

	@Test
	public void listPageSwapsWithTwoTaps() {
		listPage();
		phone.tap("Marek Novak");
		// The first tap on a list row marks its allowed partners, here only the bench goalkeeper.
		assertEquals(asList("Pavel Bondar"), marked("bench"));
		// A second tap on the same player clears the marks without swapping.
		phone.tap("Marek Novak");
		phone.tap("Vlad Moroz");
		// A bench forward marks 10 field players, every one but the goalkeeper, and the bench
		// goalkeeper stays unmarked.
		assertEquals(10, marked("field").size());
		assertFalse(marked("bench").contains("Pavel Bondar"));
		phone.tap("Vlad Moroz");
		// Selecting and deselecting change nothing, so no submit button appears.
		assertNull(phone.view("action_bar_action_btn_submit"));

		phone.tap("Ben Carter");
		assertEquals(asList("Erik Lund", "Liam Ward", "Vlad Moroz"), marked("bench"));
		// Tapping a marked partner makes the swap.
		phone.tap("Liam Ward");
		phone.tap("Jack Mills");
		assertEquals(asList("Erik Lund", "Ben Carter"), marked("bench"));
		// Tapping the same player again only deselects, so the submit saves just the earlier swap.
		phone.tap("Jack Mills");
		phone.tap("action_bar_action_btn_submit");
		restart();
		assertTrue(starts("Liam Ward") && !starts("Ben Carter"));
	}

	@Test
	public void captainChosenOnThePitchOrInTheListIsSaved() {
		phone.tap("Kane Rivers");
		phone.tap("captain");
		phone.tap("action_bar_action_btn_submit");
		restart();
		// The captain is read from the client's team after the restart, so it came from the
		// server.
		assertEquals("Kane Rivers", CytaLixClient.getInstance(null).getGameTeam().findCaptain().getName());

		listPage();
		phone.tap("Jack Mills");
		// On the list page the captain is set with btn_captain after selecting the player.
		phone.tap("btn_captain");
		phone.tap("action_bar_action_btn_submit");
		restart();
		assertEquals("Jack Mills", CytaLixClient.getInstance(null).getGameTeam().findCaptain().getName());
	}

	@Test
	public void helpOpensOnPickTeamAndTransfersAndCloses() {
		phone.tap("action_bar_btn_help");
		assertNotNull(phone.view("My team"));
		phone.tap("btn_close");
		assertNull(phone.view("btn_close"));

		openMenu(phone);
		phone.tap("menu_transfers");
		phone.tap("action_bar_btn_help");
		// On transfers the help is a dialog titled "Transfers", unlike the Pick Team help view.
		assertTrue(phone.screen().contains("-- dialog --\n  \"Transfers\""));
		phone.tap("btn_close");
		assertNull(phone.view("btn_close"));
	}

	@Test
	public void tripleCaptainIsBoughtOnceThenTheDeepLinkOffersARefill() {
		phone.tap("btn_tp_captain");
		// The confirm screen shows the team's starting balance of 50 coins.
		assertTrue(phone.screen().contains("Your balance is 50 coins"));
		phone.tap("btn_confirm");
		assertTrue(phone.screen().contains("tp_captain_text \"Triple Captain activated\""));
		assertNotNull(phone.view("tp_captain_icon"));
		restart();
		// The activation is still shown after a restart, so it was saved; tapping the button again
		// only keeps the game screen in front.
		assertTrue(phone.screen().contains("tp_captain_text \"Triple Captain activated\""));
		phone.tap("btn_tp_captain");
		assertTrue(phone.front() instanceof GameActivity);

		phone.link("eplman://super-captain");
		// The balance drops from 50 to 20, so the purchase cost 30. The deep link then offers only
		// a refill, with no confirm button.
		assertTrue(phone.screen().contains("Your balance is 20 coins"));
		assertNull(phone.view("btn_confirm"));
		phone.tap("btn_refill");
		assertTrue(phone.front() instanceof BalanceActivity);
	}

	@Test
	public void closedGameShowsTheSeasonBreakForTeamPointsTransfersAndFixtures() {
		// Set before the restart so the game is read as closed when the app starts.
		System.setProperty("api.gameClosed", "1");
		restart();
		assertTrue(shows(SeasonBreakFragment.class));
		openMenu(phone);
		for (String item : asList("menu_pick_team", "menu_latest_points", "menu_transfers", "menu_fixtures")) {
			// Going to the leagues first makes each item's tap replace the fragment; it also shows
			// that leagues still open while the game is closed.
			phone.tap("menu_leagues");
			assertTrue(shows(LeaguesFragment.class));
			phone.tap("Menu");
			phone.tap(item);
			assertTrue(item, shows(SeasonBreakFragment.class));
			phone.tap("Menu");
		}
	}
}
