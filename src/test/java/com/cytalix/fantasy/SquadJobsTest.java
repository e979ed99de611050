/*
 * Exercises building a fifteen-player squad on the builder and picker screens, the Team rules
 * behind it, and the ways a finished squad is registered or turned into a new-season team. Most
 * tests start from the launcher through openSquadBuilder or openSignup and close their Phone with
 * try-with-resources; the rule test instead calls Team directly with players made by
 * deserialization. squadNames reads the squad being built from the client singleton, and after
 * registration assertInGameWith and teamOf check it on screen and on the server. System properties
 * choose the social account and are cleared after each test.
 */
package com.cytalix.fantasy;

import static com.cytalix.fantasy.Jobs.signInWithEmail;
import static com.cytalix.fantasy.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.EplException;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.widgets.Team;
import com.cytalix.fantasy.components.api.widgets.players.Player;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import launcher.Phone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Pick a squad, register it (e-mail, Facebook, Google), a new-season team; the squad help. */
@RunWith(RobolectricTestRunner.class)
public class SquadJobsTest {

	/**
	 * Only the properties are cleared here, because each test closes its own Phone.
	 */
	@After
	public void signOut() {
		System.clearProperty("signin.facebook");
		System.clearProperty("signin.google");
	}

	@Test
	public void squadHelpOpensOnEntryAndCloses() {
		try (Phone phone = new Phone()) {
			phone.start();
			phone.tap("btn_play_now");
			// The help dialog opens by itself on first entry to the builder, and the help button
			// brings it back after it is closed.
			assertTrue(phone.screen().contains("-- dialog --\n  \"Pick your team\""));
			phone.tap("btn_close");
			assertFalse(phone.screen().contains("-- dialog --"));
			phone.tap("action_bar_btn_help");
			assertTrue(phone.screen().contains("-- dialog --"));
		}
	}

	@Test
	public void pickASquadRemoveAutopickAndReset() {
		try (Phone phone = openSquadBuilder()) {
			assertTrue(phone.screen().contains("text \"Matchweek 5\"\n  text \"13 Sep\"\n  home_name \"Northbridge United\""));
			phone.tap("shirt");
			assertTrue(phone.front() instanceof PickPlayerActivity);
			phone.tap("Tom Hale");
			assertTrue(phone.front() instanceof PickTeamActivity);
			// One pick of a 5.5m player leaves 100.0 - 5.5 = 94.5m, with 1 of 15 slots filled.
			assertEquals("£94.5m 1/15", text(phone, "team_info"));
			// Tapping the picked player's name on the builder removes him, which restores the full
			// budget and an empty squad.
			phone.tap("Tom Hale");
			assertEquals("£100.0m 0/15", text(phone, "team_info"));
			phone.tap("btn_autopick");
			assertEquals(15, squadNames().size());
			// With all 15 slots filled, the budget line gives way to the continue button.
			assertTrue(phone.view("btn_team_complete") != null && phone.view("team_info") == null);
			phone.tap("btn_reset");
			assertEquals("£100.0m 0/15", text(phone, "team_info"));
			assertNull(phone.view("btn_team_complete"));
		}
	}

	@Test
	public void pickerFiltersSortsAndLoadsTheNextPageOnScroll() {
		try (Phone phone = openSquadBuilder()) {
			// Opens the picker for the first defender slot; it loads ten players, and scrolling to
			// the last one fetches the next page, four more here.
			slot(phone, "defenders", 0);
			ListView list = (ListView) phone.view("list");
			assertEquals(10, list.getCount());
			list.setSelection(9);
			phone.settle();
			assertEquals(14, list.getCount());
			// Sorting by price, then a price cap, then a club filter each reorder or narrow the
			// same list; the club filter leaves two defenders.
			phone.tap("Price");
			assertEquals("Nico Rossi", ((Player) list.getItemAtPosition(0)).getName());
			phone.tap("Up to 5.0m");
			assertEquals("Ali Karimov", ((Player) list.getItemAtPosition(0)).getName());
			phone.tap("Castlegate FC");
			assertEquals(2, list.getCount());
		}
	}

	@Test
	public void pickerRefusesTheSamePlayerTwiceAndAFourthFromOneClub() {
		try (Phone phone = openSquadBuilder()) {
			phone.tap("shirt");
			phone.tap("Tom Hale");
			slot(phone, "goalkeepers", 1);
			// Offering the same player for the second goalkeeper slot is refused in a dialog, and
			// back returns to the builder unchanged.
			phone.tap("Tom Hale");
			assertTrue(phone.screen().contains("This player is already in your team."));
			phone.tap("OK");
			phone.back();
			slot(phone, "defenders", 0);
			phone.tap("Northbridge United");
			phone.tap("Jack Mills");
			slot(phone, "defenders", 1);
			phone.tap("Oleh Shevchuk");
			slot(phone, "midfielders", 0);
			phone.tap("Northbridge United");
			phone.tap("Leo Marsh");
			// Three picks are accepted, and the fourth from the same club is refused.
			assertTrue(phone.screen().contains("You already have the maximum number of players from Northbridge United."));
			phone.tap("OK");
			phone.back();
			// The three accepted picks cost 100.0 - 83.5 = 16.5m; the refused pick changed neither
			// the budget nor the count.
			assertEquals("£83.5m 3/15", text(phone, "team_info"));
		}
	}

	@Test
	public void teamRefusesAWrongPositionAFullPositionAndASquadOverTheBudget() throws Exception {
		try (Phone phone = new Phone()) {
			phone.start();
			// Team is tested directly, with the front activity as the Context that init and the
			// add methods take.
			Context context = phone.front();
			Team team = new Team();
			team.init(context);
			refused("This player plays in a different position.", team, context, player(1, "Goalkeeper", "NBU", 5.5), "Defender");
			team.addGoalkeeper(context, player(1, "Goalkeeper", "NBU", 5.5), 0);
			team.addGoalkeeper(context, player(2, "Goalkeeper", "RVC", 5.0), 1);
			// Two goalkeepers fill the position, so a third is refused.
			refused("You already have the maximum number of players in this position.", team, context, player(3, "Goalkeeper", "OAK", 4.5), "Goalkeeper");
			// After 5.5 + 5.0 = 10.5m spent, an 89.6m forward would make 100.1m and is refused;
			// 89.5m makes exactly 100.0m and is accepted, so a total equal to the budget is
			// allowed.
			refused("You do not have enough money.", team, context, player(35, "Forward", "HAR", 89.6), "Forward");
			assertTrue(team.addForward(context, player(36, "Forward", "HAR", 89.5), 0));
			assertEquals(100.0, team.getTotalPrice(), 0);
		}
	}

	@Test
	public void registerWithEmail() throws Exception {
		try (Phone phone = openSignup()) {
			// The squad is read before registering so that the game screen can be checked against
			// the same names afterwards.
			List<String> squad = squadNames();
			phone.tap("btn_register_email");
			phone.type("team_name", "Mighty Ducks");
			phone.tap("btn_confirm_name");
			phone.type("email", "duck@example.com");
			phone.tap("Vietnam");
			phone.type("password", "quack");
			phone.tap("btn_confirm_email");
			assertInGameWith(phone, squad);
			// Signing in on the server with the new credentials returns the chosen team name,
			// which shows the account and team were created.
			assertEquals("Mighty Ducks", teamOf("default/login", "email", "duck@example.com", "password", "quack"));
		}
	}

	@Test
	public void emailRegistrationRefusesBadNamesLocallyAndShowsTheServersErrors() {
		try (Phone phone = openSignup()) {
			phone.tap("btn_register_email");
			// Each pair is a team name and its expected message: empty, 2 characters under the
			// minimum of 3, 26 letters over the maximum of 25, and a name the server reports as
			// taken.
			String[][] cases = {{"", "Please enter a team name."}, {"ab", "The team name must be at least 3 characters long."},
					{"abcdefghijklmnopqrstuvwxyz", "The team name must be at most 25 characters long."},
					{"Dream Team", "This team name is already taken"}};
			for (String[] c : cases) {
				phone.type("team_name", c[0]);
				phone.tap("btn_confirm_name");
				assertTrue(c[1], phone.screen().contains(c[1]));
				phone.tap("OK");
			}
			phone.type("team_name", "Mighty Ducks");
			phone.tap("btn_confirm_name");
			// Once the name step passes, the server rejects an e-mail that already has an account.
			phone.type("email", "player@example.com");
			phone.type("password", "quack");
			phone.tap("btn_confirm_email");
			assertTrue(phone.screen().contains("This e-mail is already registered"));
		}
	}

	@Test
	public void registerWithFacebook() throws Exception {
		// Set before the flow so that the Facebook sign-in returns fb999, an account with no team
		// that can be registered.
		System.setProperty("signin.facebook", "fb999");
		try (Phone phone = openSignup()) {
			List<String> squad = squadNames();
			phone.tap("btn_register_fb");
			phone.type("team_name", "Face Kickers");
			phone.tap("btn_confirm_team");
			assertInGameWith(phone, squad);
			// A social login with the same source id returns the new team name.
			assertEquals("Face Kickers", teamOf("default/login-social", "source", "facebook", "source_id", "fb999", "accessToken", "fb-token-fb999"));
		}
	}

	@Test
	public void registerWithGoogle() throws Exception {
		System.setProperty("signin.google", "g999");
		try (Phone phone = openSignup()) {
			List<String> squad = squadNames();
			phone.tap("btn_register_google");
			phone.type("team_name", "Search United");
			phone.tap("btn_confirm_team");
			assertInGameWith(phone, squad);
			assertEquals("Search United", teamOf("default/login-social", "source", "google", "source_id", "g999", "accessToken", "google-token-g999"));
		}
	}

	@Test
	public void socialRegistrationStaysOnCancelNeedsThreeCharactersAndShowsTheServersError() {
		try (Phone phone = openSignup()) {
			// With no account property set, both social sign-ins end as cancelled and the screen
			// stays put.
			phone.tap("btn_register_fb");
			phone.tap("btn_register_google");
			assertTrue(phone.front() instanceof SignupActivitySocialMedia);
			// fb100 already owns a team, so the server refuses it and the confirm screen stays
			// open with the message.
			System.setProperty("signin.facebook", "fb100");
			phone.tap("btn_register_fb");
			phone.type("team_name", "ab");
			// Fewer than three characters keep the confirm button disabled.
			assertFalse(phone.view("btn_confirm_team").isEnabled());
			phone.type("team_name", "Second Eleven");
			phone.tap("btn_confirm_team");
			assertTrue(phone.screen().contains("This account already has a team"));
			assertTrue(phone.front() instanceof ConfirmTeamFbActivity);
		}
	}

	@Test
	public void newSeasonTeam() throws Exception {
		try (Phone phone = signInWithEmail(new Phone(), "newbie@example.com", "secret")) {
			// newbie has no team, so sign-in opens new-season picking inside the game activity.
			assertTrue(phone.screen().contains("fragments: PickTeamNewSeasonActivityFragment"));
			phone.tap("shirt");
			phone.tap("Tom Hale");
			assertEquals("£94.5m 1/15", text(phone, "team_info"));
			phone.tap("btn_autopick");
			List<String> squad = squadNames();
			// Autopick fills the remaining slots and keeps the player picked by hand.
			assertTrue(squad.contains("Tom Hale"));
			phone.tap("btn_team_complete");
			phone.type("team_name", "ab");
			phone.tap("btn_confirm_name");
			// A name that is too short is refused with this screen's own wording, which differs
			// from the sign-up checks.
			assertTrue(phone.screen().contains("The team name must have 3 to 25 characters"));
			phone.tap("OK");
			phone.type("team_name", "Fresh Start");
			phone.tap("btn_confirm_name");
			assertInGameWith(phone, squad);
			assertEquals("Fresh Start", teamOf("default/login", "email", "newbie@example.com", "password", "secret"));
		}
	}

	// ---- helpers ----

	/** From the launcher to PickTeamActivity, its help closed. */
	static Phone openSquadBuilder() {
		Phone phone = new Phone();
		phone.start();
		phone.tap("btn_play_now");
		// Closes the help dialog that opens on entry, so later taps reach the builder.
		phone.tap("btn_close");
		return phone;
	}

	/** A full squad by auto pick, then its Continue: SignupActivitySocialMedia. */
	static Phone openSignup() {
		Phone phone = openSquadBuilder();
		phone.tap("btn_autopick");
		phone.tap("btn_team_complete");
		assertTrue(phone.front() instanceof SignupActivitySocialMedia);
		return phone;
	}

	/** Taps slot i of a row (goalkeepers, defenders ...) of the squad builder. */
	static void slot(Phone phone, String row, int i) {
		((ViewGroup) phone.view(row)).getChildAt(i).performClick();
		// Settling after the click lets the caller read the screen it opened.
		phone.settle();
	}

	/** The names of the squad being built. */
	static List<String> squadNames() {
		// Reads the squad from the client singleton, so it reflects what the app built in this
		// process; names come in goalkeeper, defender, midfielder, forward order, and empty slots
		// are skipped.
		Team team = CytaLixClient.getInstance(null).getTeam();
		List<String> names = new ArrayList<>();
		for (Player[] row : new Player[][] {team.getGoalkeepersArr(), team.getDefendersArr(), team.getMidfieldersArr(), team.getForwardsArr()}) {
			for (Player p : row) {
				if (p != null) names.add(p.getName());
			}
		}
		return names;
	}

	/** Back in the game on the pick-team screen, showing the registered squad. */
	static void assertInGameWith(Phone phone, List<String> squad) {
		String screen = phone.screen();
		// The screen dump is the failure message, so a failed check shows what was on screen.
		assertTrue(screen, phone.front() instanceof GameActivity && screen.contains("fragments: PickTeamGameActivityFragment"));
		for (String name : squad) {
			// Each player must appear as a name view; their order is not checked.
			assertTrue(name, screen.contains("name \"" + name + "\""));
		}
	}

	/** The team name the server gives for a sign-in with these fields: the account and its team exist. */
	static String teamOf(String path, String... fields) throws Exception {
		List<NameValuePair> post = new ArrayList<>();
		// Fields come as name/value pairs; an odd count would index past the end and throw.
		for (int i = 0; i < fields.length; i += 2) {
			post.add(new NameValuePair(fields[i], fields[i + 1]));
		}
		// Sends an empty query with the fields as the post body, then parses the reply as JSON and
		// reads team-name, which throws if that key is absent.
		return new JSONObject(Requests.sendApiRequest(path, new ArrayList<NameValuePair>(), post)).getString("team-name");
	}

	static Player player(int id, String position, String club, double price) throws Exception {
		// Builds the Player through the JSON deserializer, named "P" plus the id, with the club as
		// both alias and name.
		return JSONSerializable.deserialize(new JSONObject().put("id", id).put("name", "P" + id).put("position", position)
				.put("teamAlias", club).put("teamName", club).put("price", price), Player.class);
	}

	/** Adding the player as the given position is refused with this message, and the squad stays as it was. */
	static void refused(String message, Team team, Context context, Player player, String as) {
		// The count is kept so that a refused add can be shown to leave the squad unchanged.
		int count = team.getCount();
		try {
			// Any position other than Goalkeeper or Defender goes to addForward.
			switch (as) {
				case "Goalkeeper": team.addGoalkeeper(context, player, 0); break;
				case "Defender": team.addDefender(context, player, 0); break;
				default: team.addForward(context, player, 0); break;
			}
			// fail throws an AssertionError, not an EplException, so an accepted add is not caught
			// below.
			fail("accepted: " + message);
		} catch (EplException e) {
			assertEquals(message, e.getMessage());
		}
		assertEquals(count, team.getCount());
	}
}
