/*
 * Covers the account area reached from the side menu's profile icon: profile edits, password and
 * phone changes with an SMS code, the contact form, web pages, language and notification settings.
 * Most tests begin with openAccount, signing in by e-mail, and fill forms with type and tap. They
 * confirm a save by reopening the screen, signing in again, or reading server state by reflection
 * through server() and field(). message() reads a dialog's text and closes it so the next step can
 * go on. string() formats app resources, so checks follow the shown text. The validation tests fix
 * one field per submit, which pins the order in which the checks run.
 */
package com.cytalix.fantasy;

import static com.cytalix.fantasy.Jobs.openMenu;
import static com.cytalix.fantasy.Jobs.signInWithEmail;
import static com.cytalix.fantasy.Jobs.signInWithFacebook;
import static com.cytalix.fantasy.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.Spinner;

import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.components.api.widgets.players.FilterItem;

import launcher.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;

/** Profile, password, phone number, contact, web pages, language, notification settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	/** Signs in as account 1 (phone 380501234567) by e-mail; side menu → profile icon: Account & Help. */
	static Phone openAccount(Phone phone) {
		openMenu(signInWithEmail(phone, "player@example.com", "secret"));
		phone.tap("menu_action_bar_btn_profile");
		return phone;
	}

	/** The message of the dialog in front, which OK then closes. */
	static String message(Phone phone) {
		String message = text(phone, "message");
		// OK must close the dialog, or it would stay in front of the form for the next tap.
		phone.tap("OK");
		return message;
	}

	static String string(int id, Object... args) {
		// Formats args into the resource's placeholders, as in
		// string(R.string.confirm_team_request_code_attempts, 2).
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/** A field of the API stand-in's state (server.Game), read as the server holds it. */
	static Object server(Phone phone, String name) throws Exception {
		// Two reflective reads: the api object's mGame, then the named field of that object.
		Object game = field(phone.api(), "mGame");
		return field(game, name);
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void profileChangesAreSavedAndReadAgain() {
		try (Phone phone = openAccount(new Phone())) {
			assertEquals("+380501234567", text(phone, "phone"));
			assertTrue(phone.view("vip_panel") != null);
			phone.tap("btn_profile");
			phone.type("first_name", "Ivan");
			phone.type("last_name", "Petrenko");
			phone.type("email", "ivan@example.com");
			phone.tap("radio_female");
			phone.tap("Harbor Rovers");
			phone.tap("date_of_birth");
			((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, Calendar.MAY, 15);
			// The date is set on the dialog directly, and OK then confirms it into the field.
			phone.tap("OK");
			phone.tap("btn_submit");
			// Submitting leaves the profile and returns to the game screen.
			assertTrue(phone.front() instanceof GameActivity);

			phone.tap("btn_profile");
			assertEquals("Ivan", text(phone, "first_name"));
			assertEquals("Petrenko", text(phone, "last_name"));
			assertEquals("ivan@example.com", text(phone, "email"));
			assertTrue(((Checkable) phone.view("radio_female")).isChecked() && !((Checkable) phone.view("radio_male")).isChecked());
			// The saved date reads back as day/short month/year.
			assertEquals("15/May/1990", text(phone, "date_of_birth"));
			// The favourite club is read from the spinner's selected FilterItem, not from its
			// text.
			assertEquals("Harbor Rovers", ((FilterItem) ((Spinner) phone.view("fav_club")).getSelectedItem()).getName());
		}
	}

	@Test
	public void profileSavedWithoutASexLeavesItUnset() {
		try (Phone phone = signInWithFacebook(new Phone())) {
			openMenu(phone);
			phone.tap("menu_action_bar_btn_profile");
			phone.tap("btn_profile");
			// Submitted without choosing a sex: after reopening, neither radio button is checked,
			// so no value was filled in.
			phone.tap("btn_submit");
			phone.tap("btn_profile");
			assertTrue(!((Checkable) phone.view("radio_female")).isChecked() && !((Checkable) phone.view("radio_male")).isChecked());
		}
	}

	@Test
	public void changedPasswordSignsIn() {
		try (Phone phone = openAccount(new Phone())) {
			phone.tap("btn_profile");
			phone.tap("btn_change_password");
			phone.type("current_password", "secret");
			phone.type("new_password", "kickoff");
			phone.type("repeat_password", "kickoff");
			phone.tap("btn_submit");
			// After a change the profile screen is in front again.
			assertTrue(phone.front() instanceof ProfileActivity);
			phone.back();
			phone.tap("btn_logout");
			// Logout asks for confirmation first.
			phone.tap("OK");
			assertTrue(phone.front() instanceof LoginActivity);

			// Reaching the game screen with the new password shows it was saved on the server.
			signInWithEmail(phone, "player@example.com", "kickoff");
			assertTrue(phone.front() instanceof GameActivity);
		}
	}

	@Test
	public void passwordChecksBlankFieldsMismatchAndTheServersAnswer() {
		try (Phone phone = openAccount(new Phone())) {
			phone.tap("btn_profile");
			phone.tap("btn_change_password");
			phone.tap("btn_submit");
			// All fields blank.
			assertEquals(string(R.string.e_blank_field), message(phone));
			phone.type("current_password", "secret");
			phone.tap("btn_submit");
			// Still blank: only the current password is filled.
			assertEquals(string(R.string.e_blank_field), message(phone));
			phone.type("new_password", "kickoff");
			phone.type("repeat_password", "kickof");
			phone.tap("btn_submit");
			// The repeat differs by one letter, and the mismatch is reported before anything is
			// sent.
			assertEquals(string(R.string.e_pass_match), message(phone));
			phone.type("current_password", "wrong");
			phone.type("repeat_password", "kickoff");
			phone.tap("btn_submit");
			// This message comes from the server's answer, and the change-password screen stays
			// open.
			assertEquals("The current password is wrong", message(phone));
			assertTrue(phone.front() instanceof ProfileChangePasswordActivity);
		}
	}

	/** The app counts down 60 s (real time) before another code may be asked for; the phone waits it out. */
	@Test
	public void phoneNumberChangesWithTheSmsCode() {
		try (Phone phone = openAccount(new Phone())) {
			phone.tap("btn_profile");
			phone.tap("btn_change_phone");
			phone.tap("United Kingdom");
			phone.type("phone", "7700900999");
			phone.tap("btn_submit_phone");
			// Settles at most five times, stopping early once the resend button appears after the
			// countdown.
			for (int i = 0; i < 5 && phone.view("btn_request_code_again") == null; i++) phone.settle();
			// With the code requested, the info line reports 2 more requests left.
			assertEquals(string(R.string.confirm_team_request_code_attempts, 2), text(phone, "text_request_code_info"));

			phone.type("received_code", "@code");
			phone.tap("btn_submit_code");
			assertTrue(phone.front() instanceof ProfileActivity);
			// The new number is stored with its country prefix.
			assertEquals("+447700900999", text(phone, "phone"));
		}
	}

	@Test
	public void phoneCodeChecksBlankFieldsTheAttemptsLimitAndAWrongCode() throws Exception {
		try (Phone phone = openAccount(new Phone())) {
			phone.tap("btn_profile");
			phone.tap("btn_change_phone");
			phone.tap("btn_submit_phone");
			assertEquals(string(R.string.e_blank_field), message(phone));

			// as if two of the three codes had been asked for already: this request uses the last one
			Object account = ((Map<?, ?>) server(phone, "accounts")).get(1);
			Field left = account.getClass().getDeclaredField("phoneLeft");
			left.setAccessible(true);
			// setInt needs an int field, or it throws IllegalArgumentException.
			left.setInt(account, 1);
			phone.type("phone", "507654321");
			phone.tap("btn_submit_phone");
			// The last allowed request is used here, so the info line shows the limit and no
			// resend button is offered.
			assertEquals(string(R.string.confirm_team_request_code_attempts_limit_exceed), text(phone, "text_request_code_info"));
			assertNull(phone.view("btn_request_code_again"));

			phone.tap("btn_submit_code");
			assertEquals(string(R.string.e_blank_field), message(phone));
			phone.type("received_code", "000000");
			phone.tap("btn_submit_code");
			// A wrong code reports the server's message with the attempts left.
			assertEquals("Wrong code, 2 attempts left", message(phone));
		}
	}

	@Test
	public void contactMessageIsSentWithTheProfilesNameAndEmail() {
		try (Phone phone = openAccount(new Phone())) {
			phone.tap("btn_contact");
			assertEquals("Taras Koval", text(phone, "name"));
			assertEquals("player@example.com", text(phone, "email"));
			phone.type("subject", "Points");
			phone.type("message", "My captain scored twice.");
			// System.out is captured while sending so the line the server prints can be read; the
			// finally block restores it even if the tap throws.
			PrintStream out = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed, true));
			try {
				phone.tap("action_bar_btn_send");
			} finally {
				System.setOut(out);
			}
			assertTrue(phone.front() instanceof GameActivity);
			// The printed text is the failure message, so a failed check shows what was printed.
			assertTrue(printed.toString(), printed.toString().contains("[api] contact from Taras Koval <player@example.com>: Points: My captain scored twice."));
		}
	}

	@Test
	public void contactChecksNameSubjectMessageAndEmailInOrder() {
		try (Phone phone = openAccount(new Phone())) {
			phone.tap("btn_contact");
			// The prefilled name and e-mail are cleared so every check can fire in turn.
			phone.type("name", "");
			phone.type("email", "");
			phone.tap("action_bar_btn_send");
			assertEquals(string(R.string.e_name), message(phone));
			phone.type("name", "Ivan");
			phone.tap("action_bar_btn_send");
			assertEquals(string(R.string.e_subj), message(phone));
			phone.type("subject", "Points");
			phone.tap("action_bar_btn_send");
			assertEquals(string(R.string.e_message), message(phone));
			phone.type("message", "Hello");
			phone.tap("action_bar_btn_send");
			assertEquals(string(R.string.e_email), message(phone));
			phone.type("email", "ivan@example");
			phone.tap("action_bar_btn_send");
			// An address without a dot after the @ passes the empty check but fails the format
			// check.
			assertEquals(string(R.string.e_email_val), message(phone));
		}
	}

	@Test
	public void rulesPrivacyAndTermsShowTheServersPages() {
		try (Phone phone = openAccount(new Phone())) {
			String[][] pages = {{"btn_rules", "help/rules"}, {"btn_privacy", "help/privacy"}, {"btn_termofuse", "help/terms"}};
			for (String[] page : pages) {
				phone.tap(page[0]);
				// The web view's last loaded URL shows which page was opened.
				String url = shadowOf((WebView) phone.view("web_view")).getLastLoadedUrl();
				// Each page is the server's base URL plus the page path, followed by an
				// access-token query.
				assertTrue(url, url.startsWith(phone.api().getBaseUrl() + page[1] + "?access-token="));
				phone.back();
			}
		}
	}

	@Test
	public void languageChosenInTheGameIsStoredAndTranslatesTheTexts() {
		try (Phone phone = openAccount(new Phone())) {
			phone.tap("btn_language");
			// Choosing a language returns to the game screen.
			phone.tap("Українська");
			assertTrue(phone.front() instanceof GameActivity);
			// The language is stored under curr_language as "ua".
			assertEquals("ua", PublicSettings.getSharedPreferenseString("curr_language", RuntimeEnvironment.getApplication()));
			phone.tap("action_bar_btn_men");
			assertEquals("Матчі", text(phone, "menu_fixtures"));
			phone.tap("menu_action_bar_btn_profile");
			assertEquals("Акаунт і довідка", text(phone, "action_bar_header"));
			assertEquals("Українська", text(phone, "language"));
			phone.tap("btn_logout");
			// Even the logout confirmation's buttons are translated.
			assertTrue(phone.view("Скасувати") != null && phone.view("Гаразд") != null);
		}
	}

	@Test
	public void notificationSettingsAreSavedAndReadAgain() {
		try (Phone phone = openAccount(new Phone())) {
			phone.tap("btn_notifications");
			assertEquals("News", text(phone, "name"));
			// Flips the first toggle, the one named News.
			phone.tap("toggle");
			phone.tap("btn_submit");
			assertTrue(phone.front() instanceof GameActivity);

			phone.tap("btn_notifications");
			ViewGroup list = (ViewGroup) phone.view("notifications");
			assertEquals(4, list.getChildCount());
			for (int i = 0; i < 4; i++) {
				// Only item 0 reads back as off and the other three as on, so just the flipped
				// toggle changed.
				assertEquals(i != 0, ((Checkable) list.getChildAt(i).findViewById(R.id.toggle)).isChecked());
			}
		}
	}
}
