package com.cytalix.fantasy;

import static org.junit.Assert.assertTrue;

import launcher.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Resume at launch, through the launcher as the README starts the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void signOut() {
		System.clearProperty("signin.facebook");
	}

	@Test
	public void freshStartShowsLoginAndAStoredTokenResumesInTheGame() {
		try (Phone phone = new Phone()) {
			phone.start();
			assertTrue(phone.front() instanceof LoginActivity);

			System.setProperty("signin.facebook", "fb100");
			phone.tap("btn_sign_in");
			phone.tap("Facebook");
			assertTrue(phone.screen().contains("LatestPointsActivityFragment"));	// fb100 has played: points first after a sign-in
			phone.quit();
			phone.start();
			assertTrue(phone.front() instanceof GameActivity);
			assertTrue(phone.screen().contains("Pick Team"));
		}
	}
}
