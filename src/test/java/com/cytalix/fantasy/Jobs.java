package com.cytalix.fantasy;

import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import launcher.Phone;

import java.lang.reflect.Field;

/** Steps the job tests share: signing in, the side menu's first opening, a view's text, pulling a list down. */
final class Jobs {

	/** Starts the app and signs in with Facebook as fb100 ("FB Eleven", account 3: has played, 50 coins). */
	static Phone signInWithFacebook(Phone phone) {
		System.setProperty("signin.facebook", "fb100");
		phone.start();
		phone.tap("btn_sign_in");
		phone.tap("Facebook");
		return phone;
	}

	/** Starts the app and signs in with an e-mail and password. */
	static Phone signInWithEmail(Phone phone, String email, String password) {
		phone.start();
		phone.tap("btn_sign_in");
		phone.tap("E-mail");
		phone.type("email", email);
		phone.type("password", password);
		phone.tap("btn_sign_in");
		return phone;
	}

	/** Opens the side menu for the first time on this phone: it brings the server's popup (popup/check), which Cancel closes. */
	static void openMenu(Phone phone) {
		phone.tap("Menu");
		phone.tap("btn_cancel");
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
}
