/*
 * Drives the app through a simulated Phone launcher under Robolectric and checks what each sign-in
 * flow leaves behind: the front activity, the rendered screen text, stored preferences and, for
 * sign-out, the server's answer to the old token. Tests choose server-side accounts and the app
 * version through JVM system properties, which are cleared after each test. Shared helpers from
 * Jobs cover the Facebook sign-in, opening the menu and reading a view's text.
 */
package com.cytalix.fantasy;

import static com.cytalix.fantasy.Jobs.openMenu;
import static com.cytalix.fantasy.Jobs.signInWithFacebook;
import static com.cytalix.fantasy.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import launcher.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** Forced update, language, how to play, sign in, password reset, sign out, missed notices (the launch itself is StartTest). */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	/**
	 * Application context used only to read and write the app's shared and secure preferences
	 * directly, alongside what the Phone shows.
	 */
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own Phone,
	 * which clearSettings closes.
	 */
	final Phone phone = new Phone();

	/**
	 * System properties are JVM-wide, so an account or app version set by one test would otherwise
	 * leak into the next test in the same JVM.
	 */
	@After
	public void clearSettings() {
		phone.close();
		System.clearProperty("signin.facebook");
		System.clearProperty("signin.google");
		System.clearProperty("api.appVersion");
	}

	@Test
	public void newerAppVersionAsksForTheUpdate() {
		// Set before start so that the launch sees a newer version and shows the update prompt
		// first.
		System.setProperty("api.appVersion", "56");
		phone.start();
		assertTrue(phone.screen().contains("A new version of the app is available"));
		// Cancel dismisses the prompt, and the launch continues to the login screen.
		phone.tap("Cancel");
		assertTrue(phone.front() instanceof LoginActivity);

		// The property is still set, so the prompt shows again after a restart; OK then hands off
		// to the store and ends the app, leaving no activity in front.
		phone.quit();
		phone.start();
		phone.tap("OK");
		List<Intent> other = phone.otherApps();
		// The last intent sent to another app must be the store page for this package.
		assertEquals("market://details?id=com.cytalix.fantasy", other.get(other.size() - 1).getDataString());
		assertNull(phone.front());
	}

	@Test
	public void chosenLanguageIsLoadedAndShown() {
		phone.start();
		// Picking the language stores its code under curr_language, and the layout's labels come
		// back translated.
		phone.tap("Українська");
		assertEquals("ua", PublicSettings.getSharedPreferenseString("curr_language", app));
		assertTrue(phone.front() instanceof LoginActivity);
		assertTrue(phone.screen().contains("btn_sign_in [tap]\n  \"Увійти\""));	// the layout's Sign in, translated
		phone.tap("btn_sign_in");
		phone.tap("Ел. пошта");
		assertEquals("Вхід через ел. пошту", text(phone, "action_bar_header"));
		phone.type("email", "player@example.com");
		// With only the e-mail filled in, sign-in ends in an error dialog, and its button text
		// shows that dialogs also use the chosen language.
		phone.tap("btn_sign_in");
		assertTrue(phone.screen().contains("\"Гаразд\""));		// the error dialog's OK, translated
	}

	@Test
	public void howToPlayShowsThreeSlidesTheRulesAndLeadsToPickTeam() {
		phone.start();
		phone.tap("btn_how_to_play");
		phone.tap("btn_next");
		phone.tap("btn_next");
		assertTrue(phone.screen().contains("[page 3 of 3]"));
		// Recreating the activity checks that the third slide's text is still shown after a
		// restore, not the first slide's.
		phone.recreate();		// a restored slide keeps its page
		assertTrue(phone.screen().contains("Join leagues and compete"));
		phone.tap("game_rules");
		assertTrue(phone.front() instanceof WebViewActivity);
		assertTrue(phone.screen().contains("help/rules"));
		// Back leaves the rules page and returns to the third slide.
		phone.back();
		phone.tap("btn_play_now");
		assertTrue(phone.front() instanceof PickTeamActivity);
		// Play now finishes the how-to-play screen, so its name no longer appears in the screen
		// dump.
		assertFalse(phone.screen().contains("HowToPlayActivity"));	// gone from the stack
	}

	@Test
	public void facebookSignsInAKnownAccountAndOffersPlayNowToAnUnknownOne() {
		phone.start();
		// Set after start but before the Facebook tap, so the sign-in returns fb999, an account
		// with no team, and the app offers Play now.
		System.setProperty("signin.facebook", "fb999");
		phone.tap("btn_sign_in");
		phone.tap("Facebook");
		assertTrue(phone.screen().contains("No team is registered for this account yet"));
		phone.tap("btn_play_now");
		assertTrue(phone.front() instanceof PickTeamActivity);

		phone.quit();
		phone.start();
		// fb100 has a registered team, so the same taps land in GameActivity, and the menu shows
		// that team's name.
		System.setProperty("signin.facebook", "fb100");
		phone.tap("btn_sign_in");
		phone.tap("Facebook");
		assertTrue(phone.front() instanceof GameActivity);
		phone.tap("Menu");
		assertTrue(phone.screen().contains("\"FB Eleven\""));
	}

	@Test
	public void googleSignsInAndACancelledSignInShowsNothing() {
		phone.start();
		phone.tap("btn_sign_in");
		// With no signin.google property set, the Google sign-in ends as cancelled: the login
		// screen stays and no error dialog appears.
		phone.tap("Google");
		assertTrue(phone.front() instanceof LoginActivity);
		assertFalse(phone.screen().contains("-- dialog --"));

		// Setting the account and tapping Google again on the same screen completes the sign-in.
		System.setProperty("signin.google", "g200");
		phone.tap("Google");
		assertTrue(phone.front() instanceof GameActivity);
		phone.tap("Menu");
		assertTrue(phone.screen().contains("\"G Rovers\""));
	}

	@Test
	public void phoneSignInShowsTheServersErrorThenSignsIn() {
		phone.start();
		phone.tap("btn_sign_in");
		phone.tap("Mobile number");
		phone.tap("United Kingdom");
		phone.type("phone", "7700900123");
		phone.type("password", "wrong");
		phone.tap("btn_sign_in");
		// The server rejects the wrong password and its message is shown in a dialog; after OK
		// only the password needs retyping.
		assertTrue(phone.screen().contains("Wrong password"));
		phone.tap("OK");
		phone.type("password", "secret");
		phone.tap("btn_sign_in");
		assertTrue(phone.front() instanceof GameActivity);
		// A successful sign-in stores a non-empty access token in secure preferences.
		assertFalse(PublicSettings.getSecurePreferenseString("access_token", app).isEmpty());
	}

	@Test
	public void emailSignInReachesNewSeasonPickingOrOffersPlayNow() {
		phone.start();
		phone.tap("btn_sign_in");
		phone.tap("E-mail");
		phone.type("email", "nobody@example.com");
		phone.type("password", "secret");
		phone.tap("btn_sign_in");
		// The server reports the unknown e-mail; Cancel keeps the form, so only the e-mail is
		// changed before retrying with the same password.
		assertTrue(phone.screen().contains("No account with this e-mail"));
		phone.tap("Cancel");
		phone.type("email", "newbie@example.com");
		phone.tap("btn_sign_in");
		assertTrue(phone.front() instanceof GameActivity);
		// newbie has an account but no team yet, so the game opens on new-season team picking.
		assertTrue(phone.screen().contains("PickTeamNewSeasonActivityFragment"));	// no team yet (StartTest's other branch)
	}

	@Test
	public void passwordResetByPhoneCodeAfterItsOwnChecks() {
		phone.start();
		phone.tap("btn_sign_in");
		phone.tap("Mobile number");
		phone.tap("btn_forgot_password");
		// The reset form checks its own fields, in order: an empty phone number first, then on the
		// next step an empty new password, then a repeat that does not match.
		phone.tap("btn_get_code");
		assertTrue(phone.screen().contains("Please enter your phone number."));
		phone.tap("OK");
		phone.type("phone", "501234567");
		phone.tap("btn_get_code");
		phone.type("received_code", "@code");
		phone.tap("btn_change_password");
		assertTrue(phone.screen().contains("Please enter a new password."));
		phone.tap("OK");
		phone.type("new_password", "newpass");
		// The repeat differs by one letter, so the match check fails.
		phone.type("repeat_password", "newpas");
		phone.tap("btn_change_password");
		assertTrue(phone.screen().contains("The passwords do not match."));
		phone.tap("OK");
		phone.type("repeat_password", "newpass");
		phone.tap("btn_change_password");
		// A successful change returns to the phone sign-in screen, where the new password must
		// then work.
		assertTrue(phone.front() instanceof SigninActivity);
		phone.type("phone", "501234567");
		phone.type("password", "newpass");
		phone.tap("btn_sign_in");
		assertTrue(phone.front() instanceof GameActivity);
	}

	@Test
	public void passwordResetByEmailCode() {
		phone.start();
		phone.tap("btn_sign_in");
		phone.tap("E-mail");
		phone.tap("btn_forgot_password");
		phone.type("email", "player@example.com");
		phone.tap("btn_get_code");
		phone.type("received_code", "@code");
		phone.type("new_password", "newpass");
		phone.type("repeat_password", "newpass");
		// With every field filled and matching, the change goes through and returns to the e-mail
		// sign-in screen.
		phone.tap("btn_change_password");
		assertTrue(phone.front() instanceof SigninEmailActivity);
		phone.type("email", "player@example.com");
		phone.type("password", "newpass");
		phone.tap("btn_sign_in");
		assertTrue(phone.front() instanceof GameActivity);
	}

	@Test
	public void signOutClearsTheTokenAndReturnsToLogin() throws Exception {
		signInWithFacebook(phone);
		// The token is captured before sign-out so the server can be asked about it afterwards.
		String token = PublicSettings.getSecurePreferenseString("access_token", app);
		openMenu(phone);
		phone.tap("menu_action_bar_btn_profile");
		phone.tap("btn_logout");
		phone.tap("OK");
		assertTrue(phone.front() instanceof LoginActivity);
		assertEquals("", PublicSettings.getSecurePreferenseString("access_token", app));
		List<NameValuePair> query = Collections.singletonList(new NameValuePair("access-token", token));
		// Calling the API directly with the old token checks that the server rejects it too, not
		// just that the app dropped its copy.
		assertTrue(Requests.sendApiRequest("team/status", query).contains("Unauthorized"));
	}

	@Test
	public void missedNoticesShowAtLaunchExpiredOnesSkipped() {
		// Two notices are seeded before launch; the test expects the one whose body is Tonight at
		// 8 to show, the one whose body is Gone to be skipped as expired, and the stored value to
		// be emptied once OK is tapped.
		PublicSettings.setSharedPreferenseString("notifications",
				"Old news__d__1__d__Gone__d__1__p__Cup final__d__2__d__Tonight at 8__d__4102444800", app);
		phone.start();
		String screen = phone.screen();
		assertTrue(screen.contains("Tonight at 8"));
		assertFalse(screen.contains("Gone"));
		phone.tap("OK");
		assertTrue(phone.front() instanceof LoginActivity);
		assertEquals("", PublicSettings.getSharedPreferenseString("notifications", app));
	}
}
