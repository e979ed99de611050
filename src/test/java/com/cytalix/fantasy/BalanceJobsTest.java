/*
 * Drives the balance screens end to end on a Phone signed in through open(), then asserts on
 * views, the screen dump and the intents the app sends out. Payments reach the API in one of two
 * ways: directly through Requests with the stored access token, or through the in-app billing
 * binder. PaidStore replaces the default store, which never completes a purchase, with one that
 * completes purchases and already owns an unconsumed one. purchase() builds the purchase JSON that
 * both paths send. Each test closes its Phone with try-with-resources, and signOut clears the
 * Facebook account property so it does not carry into later tests.
 */
package com.cytalix.fantasy;

import static com.cytalix.fantasy.Jobs.openMenu;
import static com.cytalix.fantasy.Jobs.signInWithFacebook;
import static com.cytalix.fantasy.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import launcher.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Balance and history, the top-up methods, free coins; as Facebook user fb100 (account 3, 50 coins). */
@RunWith(RobolectricTestRunner.class)
public class BalanceJobsTest {

	@After
	public void signOut() {
		System.clearProperty("signin.facebook");
	}

	@Test
	public void balanceFromTheMenuShowsTheHistoryPageByPage() throws Exception {
		try (Phone phone = new Phone()) {
			open(phone, "menu_my_balance");
			// 50 is fb100's starting balance; every unpaid path below expects it unchanged.
			assertEquals("50", text(phone, "action_bar_balance_text"));
			// eleven purchases reach the server from elsewhere
			List<NameValuePair> token = Collections.singletonList(new NameValuePair("access-token",
					PublicSettings.getSecurePreferenseString("access_token", phone.front())));
			// These go straight to the API with the token the app stored at sign-in, not through
			// the billing binder, so the app learns of them only when it loads the history.
			for (int i = 0; i < 11; i++) {
				Requests.sendApiRequest("payment/google-verify", token, Arrays.asList(
						new NameValuePair("data", purchase("coins_100", "t" + i)), new NameValuePair("signature", "s")));
			}
			phone.tap("menu_history");
			ListView history = (ListView) phone.view("history_list");
			// The history loads a first page of 10 rows.
			assertEquals(10, history.getCount());
			// Selecting row 9, the last loaded one, makes the list fetch the next page, and the
			// test expects 11 rows after that.
			history.setSelection(9);
			// settle lets the page request finish and the adapter update before the count is read.
			phone.settle();
			assertEquals(11, history.getCount());
		}
	}

	@Test
	public void topUpListsTheMethodsOfTheChosenCountry() {
		try (Phone phone = new Phone()) {
			open(phone, "menu_my_balance");
			String screen = phone.screen();
			// The default country is Ukraine, whose methods include "Google Play" but not "Click",
			// so the later taps need Uzbekistan chosen first.
			assertTrue(screen.contains("name \"Ukraine\"") && screen.contains("title \"Google Play\"") && !screen.contains("title \"Click\""));
			phone.tap("Uzbekistan");
			phone.tap("Click");
			assertTrue(phone.front() instanceof RefillBalanceAlternateActivity);
			phone.back();       // cancelled: the Top up tab stays
			assertTrue(phone.screen().contains("name \"Uzbekistan\""));
		}
	}

	@Test
	public void googlePlayUnpaidAddsNoCoins() {
		try (Phone phone = new Phone()) {
			open(phone, "menu_my_balance");
			phone.tap("Google Play");
			// Prices come from BillingServiceStandIn.getSkuDetails, where N coins cost
			// N×10000−10000 micros: coins_100 is 990000 micros, shown as "$0.99", and coins_300 is
			// "$2.99". The regex also requires the three prices in this order.
			assertTrue(phone.screen().matches("(?s).*\"\\$0\\.99\".*\"\\$2\\.99\".*\"\\$9\\.99\".*"));
			phone.tap("$0.99");
			// otherApps holds the intents the app sent outside itself, and the last one is the buy
			// intent whose action and extras the default getBuyIntent set.
			Intent buy = phone.otherApps().get(phone.otherApps().size() - 1);
			assertEquals(BillingServiceStandIn.ACTION_PURCHASE, buy.getAction());
			assertEquals("coins_100", buy.getStringExtra("sku"));
			// The developer payload carries the account number, 3 for fb100.
			assertEquals("3", buy.getStringExtra("developerPayload"));
			assertTrue(phone.front() instanceof RefillBalanceActivity);
			// The default store never completes the purchase, so going back leaves the balance at
			// 50.
			phone.back();
			assertEquals("50", text(phone, "action_bar_balance_text"));
		}
	}

	/** The Play Store of a user who pays; an earlier purchase of 100 coins was never consumed. */
	public static class PaidStore extends BillingServiceStandIn {
		/**
		 * Before any call, this seeds an owned, unconsumed coins_100 purchase under the token
		 * "earlier". The returned Billing overrides only getBuyIntent and keeps the base
		 * getPurchases and consumePurchase, which read and empty mOwned.
		 */
		@Override
		protected IInAppBillingService.Stub createBinder() {
			mOwned.put("earlier", new String[] {"coins_100", purchase("coins_100", "earlier"), "s"});
			return new Billing() {
				@Override
				public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
					// Records the new purchase as owned under the token "now", so it stays listed
					// until it is consumed by that token.
					mOwned.put("now", new String[] {sku, purchase(sku, "now"), "s"});
					// Unlike the default, this buy intent already carries the purchase data and
					// signature extras, so it reads as a finished purchase.
					Intent paid = new Intent(ACTION_PURCHASE).putExtra("INAPP_PURCHASE_DATA", purchase(sku, "now")).putExtra("INAPP_DATA_SIGNATURE", "s");
					Bundle bundle = new Bundle();
					bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(PaidStore.this, 0, paid,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
					return bundle;
				}
			};
		}
	}

	@Test
	public void googlePlayPaidIsVerifiedCreditedAndConsumed() throws Exception {
		// Robolectric creates the PaidStore service, and onBind(null) runs createBinder, which
		// seeds the earlier purchase; the Phone is then given this binder in place of the default
		// store.
		IBinder store = Robolectric.setupService(PaidStore.class).onBind(null);
		try (Phone phone = new Phone(store)) {
			open(phone, "menu_my_balance");
			phone.tap("Google Play");       // the earlier purchase is verified now: 150
			phone.tap("$2.99");
			assertTrue(phone.front() instanceof GameActivity);
			// 50 + 100 from the earlier purchase + 300 from coins_300 gives 450.
			assertEquals("450", text(phone, "action_bar_balance_text"));
			assertTrue(phone.screen().contains("comment \"Google Play\" amount \"+300\" balance \"450\""));
			// asInterface returns the Stub itself through queryLocalInterface. An empty item list
			// means both tokens, "earlier" and "now", were removed through consumePurchase.
			assertTrue(IInAppBillingService.Stub.asInterface(store).getPurchases(3, "com.cytalix.fantasy", "inapp", null)
					.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		}
	}

	@Test
	public void clickUzNeedsAnAmountAndAPhoneNumber() {
		try (Phone phone = new Phone()) {
			open(phone, "menu_my_balance");
			phone.tap("Uzbekistan");
			phone.tap("Click");
			// Each local check fails with its own dialog before any request is made: the amount
			// first, then the phone number.
			phone.tap("btn_purchase");
			dialog(phone, "You have to choose a payment amount");
			phone.tap("300");
			phone.tap("btn_purchase");
			dialog(phone, "You have to enter your mobile number to pay");
			// "+-" is not empty, so it passes the local check, and the test expects the server's
			// refusal in the dialog instead.
			phone.type("phone", "+-");
			phone.tap("btn_purchase");
			dialog(phone, "Enter your phone number");      // the server's answer
			phone.type("phone", "901234567");
			phone.tap("btn_purchase");
			// After the payment request, checking the status returns to the game screen on the
			// history list.
			phone.tap("btn_check_status");
			assertTrue(phone.front() instanceof GameActivity);
			assertNotNull(phone.view("history_list"));
		}
	}

	@Test
	public void codaShowsItsPaymentPageAndStaysUnpaid() {
		try (Phone phone = new Phone()) {
			open(phone, "menu_my_balance");
			phone.tap("Malaysia");
			phone.tap("Maxis");
			phone.tap("300");
			phone.tap("btn_purchase");
			WebView page = (WebView) phone.view("web_view");
			// The payment page loads from the API base URL with the transaction id the server
			// returned, T1.
			assertEquals(phone.api().getBaseUrl() + "payment/coda-page?id=T1", page.getUrl());
			// the page sends the user back to the game's site
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://fantasy-site.example/payment/return");
			// settle runs the work that the redirect started before the next tap.
			phone.settle();
			phone.tap("btn_refresh");
			// Refreshing an unpaid payment keeps the user on the same payment screen with its
			// refresh button.
			assertTrue(phone.front() instanceof RefillBalanceCodaActivity);
			assertNotNull(phone.view("btn_refresh"));
		}
	}

	@Test
	public void onePayScratchCardNeedsSerialAndPinAndIsRefused() {
		try (Phone phone = new Phone()) {
			open(phone, "menu_my_balance");
			phone.tap("Vietnam");
			phone.tap("Scratch card");
			phone.tap("btn_topup");
			// The serial is checked before the PIN, and only a card with both reaches the server,
			// which the test expects to refuse it.
			dialog(phone, "You have to enter Card Serial");
			phone.type("card_serial", "12345");
			phone.tap("btn_topup");
			dialog(phone, "You have to enter Card PIN");
			phone.tap("Mobifone");
			phone.type("card_pin", "999");
			phone.tap("btn_topup");
			dialog(phone, "The card was not accepted");
			assertTrue(phone.front() instanceof RefillBalanceOnepayScratchActivity);
		}
	}

	@Test
	public void onePaySmsTextOpensTheSmsApp() {
		try (Phone phone = new Phone()) {
			open(phone, "menu_my_balance");
			phone.tap("Vietnam");
			phone.tap("SMS");
			assertEquals("9029", text(phone, "viettel_short_number"));
			phone.tap("viettel_sms_text");
			Intent sms = phone.otherApps().get(phone.otherApps().size() - 1);
			assertEquals(Intent.ACTION_SENDTO, sms.getAction());
			// The SENDTO intent addresses the short number shown above through an smsto: URI and
			// fills in the body.
			assertEquals("smsto:9029", sms.getDataString());
			assertEquals("MW FANTASY 100", sms.getStringExtra("sms_body"));
		}
	}

	@Test
	public void paywayShowsItsCheckoutPageUnpaid() {
		try (Phone phone = new Phone()) {
			open(phone, "menu_my_balance");
			phone.tap("Cambodia");
			phone.tap("PayWay");
			phone.tap("300");
			phone.tap("Pay");
			// Only the start of the checkout URL is checked: the transaction id T1 and the amount
			// expected for 300 coins.
			assertTrue(((WebView) phone.view("web_view")).getUrl().startsWith(phone.api().getBaseUrl() + "payment/payway-checkout?tran_id=T1&amount=2.75&"));
			// Backing out of the unpaid checkout leaves the balance at 50.
			phone.back();
			assertEquals("50", text(phone, "action_bar_balance_text"));
		}
	}

	@Test
	public void freeCoinsLinkIsCopiedAndShared() {
		try (Phone phone = new Phone()) {
			open(phone, "menu_get_free_coins");
			String link = "https://fantasy-site.example/invite/INV1003";
			// Tapping the link's text copies it to the clipboard.
			phone.tap(link);
			ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
			phone.tap("btn_share");
			// Sharing goes through a chooser, whose EXTRA_INTENT holds the SEND intent; its text
			// must end with the link.
			Intent chooser = phone.otherApps().get(phone.otherApps().size() - 1);
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
		}
	}

	/** Signs in with Facebook and opens a side-menu item. */
	private static void open(Phone phone, String item) {
		// openMenu also dismisses the popup that the first menu opening brings, so item must be a
		// side-menu view id.
		openMenu(signInWithFacebook(phone));
		phone.tap(item);
	}

	private static void dialog(Phone phone, String message) {
		// A dialog appears in the screen dump as message "<text>"; tapping OK closes it so the
		// next step runs on the screen below.
		assertTrue(phone.screen().contains("message \"" + message + "\""));
		phone.tap("OK");
	}

	/**
	 * The JSON is built by concatenation without escaping, so sku and token must not contain
	 * quotes or backslashes. PaidStore uses it too, so store purchases and direct API purchases
	 * have the same shape.
	 */
	static String purchase(String sku, String token) {
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
	}
}
