/*
 * Drives the Transfers screen of the app on a simulated Phone under Robolectric. Each test signs
 * in through the Jobs helpers, taps views by id or by visible text, then checks the numbers shown
 * and the TeamStatus held by the CytaLixClient singleton. Each test opens a fresh Phone in
 * try-with-resources, and transfers() runs only after sign-in because it reaches the screen
 * through the side menu. confirmAndCompareWithServer is the shared check: it takes the status the
 * client made of a quote and asserts that the status arriving after confirmation matches it field
 * by field. The last test skips the screens and calls approveTrasfer on the client directly.
 */
package com.cytalix.fantasy;

import static com.cytalix.fantasy.Jobs.openMenu;
import static com.cytalix.fantasy.Jobs.signInWithEmail;
import static com.cytalix.fantasy.Jobs.signInWithFacebook;
import static com.cytalix.fantasy.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cytalix.fantasy.components.CytaLixClient;
import com.cytalix.fantasy.components.api.JSONSerializable;
import com.cytalix.fantasy.components.api.team.TeamStatus;
import com.cytalix.fantasy.components.api.team.TransferInfo;

import launcher.Phone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Transfers, the club-limit chip, unlimited transfers (the unlimited-transfers link is in
 * LinkJobsTest). FB Eleven (Facebook fb100): 1 free transfer, 50 coins, bank £7.5m, three players of Northbridge
 * United; Dream Team (player@example.com): 1 free transfer, 120 coins, bank £2.5m, three players of Riverside City.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {

	/**
	 * After each test the signin.facebook property, which the LoginManager stub reads to pick the
	 * Facebook user, is cleared so the next test's sign-in does not inherit it.
	 */
	@After
	public void signOut() {
		System.clearProperty("signin.facebook");
	}

	/** Opens Transfers from the side menu. */
	private static Phone transfers(Phone phone) {
		openMenu(phone);
		phone.tap("menu_transfers");
		phone.tap("unlim_transfers_hint");
		return phone;
	}

	/** Confirms the quote; what CytaLixClient.approveTrasfer made of the status must equal the status the server sends next. */
	private static TeamStatus confirmAndCompareWithServer(Phone phone) {
		// Snapshot taken before confirming; confirmation must replace it with a new object, which
		// assertNotSame checks, or the comparisons below would compare an object with itself.
		TeamStatus local = CytaLixClient.getInstance(null).getTeamStatus();
		phone.tap("btn_confirm");
		TeamStatus server = CytaLixClient.getInstance(null).getTeamStatus();
		assertNotSame(local, server);
		// Amounts are doubles, so they are compared within 0.001.
		assertEquals(server.getTeamBudget(), local.getTeamBudget(), 0.001);
		assertEquals(server.getTeamValue(), local.getTeamValue(), 0.001);
		assertEquals(server.getFreeTransfers(), local.getFreeTransfers());
		assertEquals(server.getBalance(), local.getBalance(), 0.001);
		assertEquals(server.isTeamLimitEdgeUsed(), local.isTeamLimitEdgeUsed());
		return server;
	}

	@Test
	public void sellingAndBuyingAPlayerIsConfirmedOnTheServer() {
		try (Phone phone = transfers(signInWithFacebook(new Phone()))) {
			phone.tap("Jack Mills");
			phone.tap("delete");
			// Selling Jack Mills uses the one free transfer and adds his price to the bank: £7.5m
			// to £13.5m means he is worth £6.0m.
			assertEquals("0", text(phone, "ft"));
			assertEquals("£13.5m", text(phone, "budget"));
			phone.tap("Jack Mills");
			phone.tap("delete");            // undoes the sale
			assertEquals("1", text(phone, "ft"));
			assertEquals("£7.5m", text(phone, "budget"));
			phone.tap("Jack Mills");
			phone.tap("delete");
			phone.tap("action_bar_action_btn_submit");
			assertTrue(phone.front() instanceof PickPlayerGameActivity);
			phone.tap("Oleh Shevchuk");
			phone.tap("action_bar_action_btn_submit");
			assertTrue(phone.screen().contains("player_in \"Oleh Shevchuk\""));
			TeamStatus status = confirmAndCompareWithServer(phone);
			// 13.5 after the sale minus Shevchuk's price gives 8.5, so he costs £5.0m.
			assertEquals(8.5, status.getTeamBudget(), 0.001);
			assertEquals(0, status.getFreeTransfers());
			phone.tap("Menu");
			phone.tap("menu_pick_team");    // team/pick-team
			assertTrue(phone.screen().contains("Oleh Shevchuk"));
			assertFalse(phone.screen().contains("Jack Mills"));
		}
	}

	@Test
	public void extraTransferCancelAndTheLocalRefusals() {
		try (Phone phone = transfers(signInWithEmail(new Phone(), "player@example.com", "secret"))) {
			phone.tap("Ryan Cole");
			phone.tap("delete");
			phone.tap("Jonas Berg");        // past the free transfer: an extra one at its price
			phone.tap("delete");
			assertTrue(phone.screen().contains("An extra transfer will cost you 10 coins."));
			phone.tap("btn_confirm");
			// Both sales are in: £2.5m + £4.5m (Ryan Cole) + £5.5m (Jonas Berg) = £12.5m, with the
			// extra transfer charged as -10 coins.
			assertEquals("1", text(phone, "et"));
			assertEquals("-10", text(phone, "coins"));
			assertEquals("£12.5m", text(phone, "budget"));
			// Cancel drops both sales and the extra transfer, restoring the counters to their
			// starting values.
			phone.tap("action_bar_action_btn_cancel");
			assertEquals("-", text(phone, "et"));
			assertEquals("1", text(phone, "ft"));
			assertEquals("£2.5m", text(phone, "budget"));

			phone.tap("Jonas Berg");
			phone.tap("delete");
			phone.tap("action_bar_action_btn_submit");      // £8.0m to spend on a midfielder
			// Each row pairs a tap with the refusal text it must show; a null text means no dialog
			// is expected, so OK is not tapped.
			String[][] refusals = {
					{"Mateo Silva", "You do not have enough money."},
					{"Up to 6.0m", null},
					{"Ryan Cole", "This player is already in your team."},
					{"Jonas Berg", "This player was removed from your team."},
					{"Owen Price", "You already have the maximum number of players from Riverside City."}};
			for (String[] refusal : refusals) {
				phone.tap(refusal[0]);
				if (refusal[1] != null) {
					// The tapped name is the assertion message, so a failure names the row.
					assertTrue(refusal[0], phone.screen().contains(refusal[1]));
					phone.tap("OK");
				}
			}
		}
	}

	@Test
	public void clubLimitChipAllowsAFourthPlayerOfAClubAndThenShowsAsUsed() {
		try (Phone phone = transfers(signInWithFacebook(new Phone()))) {
			phone.tap("plus_tl");
			assertTrue(phone.screen().contains("Pick up to 4 players from one club."));
			phone.tap("btn_confirm");
			// The chip raises the club limit from 3 to 4 for 20 coins, and its plus button goes
			// away once bought.
			assertEquals("4", text(phone, "tl"));
			assertEquals("-20", text(phone, "coins"));
			assertNull(phone.view("plus_tl"));
			phone.tap("Rui Santos");
			phone.tap("delete");
			phone.tap("action_bar_action_btn_submit");
			phone.tap("Oleh Shevchuk");     // the fourth from Northbridge United
			phone.tap("action_bar_action_btn_submit");
			assertTrue(phone.view("team_limit_increase").isShown());
			TeamStatus status = confirmAndCompareWithServer(phone);
			assertTrue(status.isTeamLimitEdgeUsed());
			// 50 starting coins minus the 20 the chip cost gives 30, as the server confirms.
			assertEquals(30, status.getBalance(), 0.001);
			assertEquals("4", text(phone, "tl"));
			assertNull(phone.view("plus_tl"));
			assertEquals("Activated", text(phone, "menu_team_limit_increase"));

			// 30 coins are too few for unlimited transfers: a refill is offered
			phone.tap("btn_unlim_transfers");
			phone.tap("btn_refill");
			assertTrue(phone.front() instanceof RefillBalanceActivity);
		}
	}

	@Test
	public void unlimitedTransfersAreBoughtAndThenAChipWithoutCoinsOffersTheBalance() {
		try (Phone phone = transfers(signInWithFacebook(new Phone()))) {
			phone.tap("btn_unlim_transfers");
			assertTrue(phone.front() instanceof ConfirmUnlimTransfersActivity);
			// The price of 50 equals all of FB Eleven's coins, so the balance below drops to 0.
			assertTrue(phone.screen().contains("price \"-50\""));
			phone.tap("btn_confirm");
			assertEquals("∞", text(phone, "ft"));
			assertEquals("0", text(phone, "menu_my_balance_details"));
			phone.tap("Menu");
			phone.tap("menu_transfers");
			assertTrue(phone.screen().contains("unlim_transfers_text \"Unlimited Transfers activated\""));

			phone.tap("plus_tl");
			phone.tap("btn_confirm");
			phone.tap("action_bar_action_btn_submit");
			// With 0 coins left no confirm button is offered for the chip, only btn_refill, which
			// leads to the balance screen.
			assertNull(phone.view("btn_confirm"));
			phone.tap("btn_refill");
			assertTrue(phone.front() instanceof BalanceActivity);
			phone.tap("menu_history");
			// The history row records the 50-coin charge and the resulting balance of 0.
			assertTrue(phone.screen().contains("comment \"Unlimited transfers\" amount \"-50\" balance \"0\""));
		}
	}

	/** approveTrasfer's branch that no screen reaches with a sale: unlimited transfers stay unlimited. */
	@Test
	public void approveTrasferKeepsUnlimitedTransfers() throws Exception {
		CytaLixClient client = CytaLixClient.getInstance(RuntimeEnvironment.getApplication());
		client.setOnTeamUpdateListener(null);
		// org.json accepts these unquoted keys and single-quoted values.
		client.setTeamStatus(JSONSerializable.deserialize(new JSONObject(
				"{freeTransfers: 15, balance: 50, teamBudget: 7.5, teamValue: 92.5}"), TeamStatus.class));
		client.approveTrasfer(JSONSerializable.deserialize(new JSONObject(
				"{unlimited: '1', freeTransfers: 2, cost: 20, chips: []}"), TransferInfo.class));
		TeamStatus status = client.getTeamStatus();
		// Free transfers stay 15 rather than taking the quote's 2, the balance falls 50 - 20 = 30,
		// and the budget is unchanged because no player changed hands.
		assertEquals(15, status.getFreeTransfers());
		assertEquals(30, status.getBalance(), 0.001);
		assertEquals(7.5, status.getTeamBudget(), 0.001);
	}
}
