// Stand-in for the API's game state and actions: accounts and sign-in, teams, transfers and chips, points, leagues, profile, payments; kept in memory, one instance per ApiServer.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import static server.ApiServer.json;
import static server.Season.DEF;
import static server.Season.FWD;
import static server.Season.GK;
import static server.Season.MID;
import static server.Season.POSITIONS;

/**
 * Keeps the whole game in memory, seeded from the data object: accounts with their teams, leagues
 * and prize leagues, plus issued tokens, pending codes and transactions, all lost when the
 * instance is dropped. handle() looks at the path in four stages: paths open to anyone, then paths
 * that need a known access-token, then paths that need the caller to have a team, and last the
 * private league actions on a league that holds that team. Scores are not stored; they are worked
 * out from Season's per-week stats each time they are asked for. The maps are plain collections
 * with no locking of their own, so ApiServer calls handle() and popupIn() inside a block
 * synchronized on this instance.
 */
class Game {

	static final List<String> BENCH = Arrays.asList("gk", "first", "second", "third");
	static final int UNLIMITED = 15;
	static final int GLOBAL_OVERALL = 9000;
	static final int PAGE_SIZE = 10;
	static final int TABLE_PAGE_SIZE = 5;
	static final String SITE = "https://fantasy-site.example/";
	static final Pattern EMAIL = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

	static class Account {
		int id;
		int country;
		String phone = "";
		String email = "";
		boolean vip;
		String password;
		String facebook;
		String google;
		String firstName = "";
		String lastName = "";
		String sex = "";
		String birthDate = "";
		String clubId = "";
		double balance;
		List<JSONObject> history = new ArrayList<>();
		Team team;
		Set<String> disabledPush = new HashSet<>();
		String code;
		int codeLeft = 3;
		String pendingPhone;
		int pendingCountry;
		String phoneCode;
		int phoneLeft = 3;
		int phoneTries;
		Set<Integer> seenPopups = new HashSet<>();
	}

	static class Team {
		int id;
		Account account;
		String name;
		List<Integer> field = new ArrayList<>();
		int[] bench = new int[4];
		int captain;
		double bank;
		int freeTransfers;
		boolean bankUsed;
		boolean teamLimitUsed;
		boolean tripleUsed;
		int startWeek;
		/** The line-up of the weeks already played. */
		List<Integer> pastField;
		int[] pastBench;
		int pastCaptain;
		Quote quote;
	}

	/** The last transfers quote, which transfer-approve applies. */
	static class Quote {
		List<Integer> out = new ArrayList<>();
		List<Integer> in = new ArrayList<>();
		boolean bank;
		boolean teamLimit;
		boolean unlimited;
		int free;
		double cost;
	}

	static class League {
		int id;
		String name;
		int admin;
		Set<Integer> members = new LinkedHashSet<>();
		Set<Integer> suspended = new LinkedHashSet<>();
		String code;
		int start;
		boolean closed;
	}

	static class PrizeLeague {
		int id;
		JSONObject info;
		Set<Integer> members = new LinkedHashSet<>();
	}

	final JSONObject data;
	final Season season;
	final JSONObject config;
	String baseUrl = "";
	private final Random random = new Random();
	private final Map<Integer, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Account> tokens = new HashMap<>();
	private final Map<Integer, League> leagues = new LinkedHashMap<>();
	private final Map<Integer, PrizeLeague> prizeLeagues = new LinkedHashMap<>();
	/** Payment transactions by id: their coins. Nothing pays them here. */
	private final Map<String, Integer> transactions = new HashMap<>();
	/** Accounts just signed in: their next team/status shows the points. */
	private final Set<Account> signedIn = new HashSet<>();
	String lastCode;
	private int nextAccountId = 1;
	private int nextLeagueId = 1;

	Game(JSONObject data) throws Exception {
		this.data = data;
		season = new Season(data);
		config = data.getJSONObject("register-config");
		JSONArray list = data.getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Account a = new Account();
			a.id = o.getInt("id");
			a.country = o.getInt("country");
			a.phone = o.optString("phone", "");
			a.email = o.optString("email", "");
			a.vip = o.optInt("vip", 0) == 1;
			a.password = o.has("password") ? o.getString("password") : null;
			a.facebook = o.has("facebook") ? o.getString("facebook") : null;
			a.google = o.has("google") ? o.getString("google") : null;
			a.firstName = o.optString("first_name", "");
			a.lastName = o.optString("last_name", "");
			a.sex = o.optString("sex", "");
			a.birthDate = o.optString("birth_date", "");
			a.clubId = o.optString("club_id", "");
			a.balance = o.optDouble("balance", data.getJSONObject("newTeam").getDouble("balance"));
			JSONArray history = o.optJSONArray("history");
			for (int h = 0; history != null && h < history.length(); h++) {
				JSONArray item = history.getJSONArray(h);
				a.history.add(json("date", item.getString(0), "type", item.getString(1), "comment", item.getString(2), "amount", item.getInt(3), "balance", item.getInt(4)));
			}
			JSONObject t = o.optJSONObject("team");
			if (t != null) {
				JSONArray bench = t.getJSONArray("bench");
				int[] benchIds = new int[4];
				for (int b = 0; b < 4; b++) {
					benchIds[b] = bench.getInt(b);
				}
				a.team = makeTeam(a, t.getString("name"), ints(t.getJSONArray("squad")), benchIds, t.getInt("captain"));
				a.team.startWeek = t.getInt("startWeek");
			}
			accounts.put(a.id, a);
			nextAccountId = Math.max(nextAccountId, a.id + 1);
		}
		list = data.getJSONArray("leagues");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			League l = new League();
			l.id = o.getInt("id");
			l.name = o.getString("name");
			l.admin = o.getInt("admin");
			l.members.addAll(ints(o.getJSONArray("members")));
			l.suspended.addAll(ints(o.getJSONArray("suspended")));
			l.code = o.getString("code");
			l.start = o.getInt("start_gameweek");
			l.closed = o.getBoolean("closed");
			leagues.put(l.id, l);
			nextLeagueId = Math.max(nextLeagueId, l.id + 1);
		}
		list = data.getJSONArray("prizeLeagues");
		for (int i = 0; i < list.length(); i++) {
			PrizeLeague l = new PrizeLeague();
			l.info = list.getJSONObject(i);
			l.id = l.info.getInt("id");
			l.members.addAll(ints(l.info.getJSONArray("members")));
			prizeLeagues.put(l.id, l);
		}
	}

	/** Paths answered without an access token are handled first; the rest need one. */
	Object handle(String path, ApiServer.Params p) throws Exception {
		switch (path) {
		case "default/config":
			return json("languages", data.getJSONArray("languages"), "positionAbbr", data.getJSONObject("positionAbbr"), "register-config", config);
		case "default/country-language":
			return json("language", "en");
		case "default/login":
			return login(p);
		case "default/login-social":
			return loginSocial(p);
		case "default/forgot-request":
			return forgotRequest(p);
		case "default/forgot-code":
			return forgotCode(p);
		case "version":
			return data.getJSONObject("version");
		case "version/app":
			return json("android", Integer.getInteger("api.appVersion", 55));
		case "language/translations":
			return data.getJSONObject("translations").getJSONObject(p.get("language", "en"));
		case "register/validate-name":
			String nameError = checkName(p.get("name", ""));
			return nameError == null ? ok() : errors("name", nameError);
		case "register/random-team":
			return randomTeam(p);
		case "register/create-team":
			return createTeam(p);
		case "register/create-team-social":
			return createTeamSocial(p);
		case "register/code":
			return registerCode(p);
		case "register/resend":
			return registerResend(p);
		case "widgets/country-list":
			return json("items", countries(), "active", data.getInt("defaultCountry"));
		case "widgets/list-teams":
			JSONArray clubs = new JSONArray();
			for (Season.Club c : season.clubs) {
				clubs.put(json("id", Integer.toString(c.id), "name", c.name));
			}
			return clubs;
		case "widgets/player-filter":
			return playerFilter("true".equals(p.get("register")));
		case "widgets/players":
			return players(p);
		case "widgets/player-info":
			return playerInfo(p.getInt("id", 0));
		case "widgets/fixtures":
			return fixtures(p.getInt("gameweek", season.current));
		case "widgets/match-details":
			return matchDetails(p.getInt("id", 0));
		case "widgets/standings":
			return season.standings();
		case "help/rules":
			return page("Rules", "Pick 15 players within a budget of " + config.getDouble("startBank") + "m, at most "
					+ config.getInt("maxFromOneTeam") + " from one club. Your 11 players on the pitch score points every matchweek, the captain scores double.");
		case "help/privacy":
			return page("Privacy policy", "This test server keeps everything in memory and forgets it when it stops.");
		case "help/terms":
			return page("Terms and conditions", "This is a test server. Nothing here is real and no money is taken.");
		case "payment/coda-page":
		case "payment/payway-checkout":
			String id = p.get("id", p.get("tran_id", ""));
			return page("Payment", "Transaction " + id + ": " + transactions.get(id) + " coins."
					+ " This is the payment page of the test server. It takes no payment, so the transaction stays unpaid.");
		}
		Account a = tokens.get(p.get("access-token", ""));
		if (a == null) {
			return apiError(401, "Unauthorized", "Your request was made with invalid credentials.");
		}
		switch (path) {
		case "team/status":
			return teamStatus(a);
		case "team/newteam":
			return newTeam(a, p);
		case "user/profile":
			return profile(a, p);
		case "user/update-password":
			return updatePassword(a, p);
		case "user/request-phone-code":
			return requestPhoneCode(a, p);
		case "user/check-phone-code":
			return checkPhoneCode(a, p);
		case "user/invitation":
			String invite = "INV" + (1000 + a.id);
			return json("code", invite, "url", SITE + "invite/" + invite, "shortContent", "Play fantasy football with me: " + SITE + "invite/" + invite);
		case "user/logout":
			tokens.remove(p.get("access-token", ""));
			return ok();
		case "user/push-settings":
			JSONArray push = new JSONArray();
			JSONArray types = data.getJSONArray("pushTypes");
			for (int i = 0; i < types.length(); i++) {
				JSONObject t = types.getJSONObject(i);
				push.put(json("type", t.getString("type"), "name", t.getString("name"), "description", t.getString("description"),
						"disabled", a.disabledPush.contains(t.getString("type")) ? "1" : "0"));
			}
			return push;
		case "user/push-settings-save":
			// types[<type>]=1 names each disabled type.
			a.disabledPush.clear();
			a.disabledPush.addAll(p.keyed("types").keySet());
			return ok();
		case "payment/country":
			return paymentCountry(a, p);
		case "payment/denominations":
			return json("status", "ok", "tiers", data.getJSONObject("payment").getJSONArray("denominations"));
		case "payment/google-verify":
			return googleVerify(a, p);
		case "payment/clickuz":
			// Click takes the request; no money comes in.
			return digits(p.get("phone", "")).isEmpty() ? fail("Enter your phone number") : ok();
		case "payment/onepay-scratch":
			// No card is ever paid here.
			return fail("The card was not accepted");
		case "payment/transaction":
			String tx = newTransaction(p.getInt("amount", 0));
			return json("status", "ok", "url", baseUrl + "payment/coda-page?id=" + tx, "idx", Integer.toHexString(tx.hashCode()), "transactionId", tx);
		case "payment/check-transaction":
			// No transaction is ever paid here.
			return json("status", "ok", "finished", false);
		case "payment/payway":
			return payway(p);
		case "payment/history":
			return paymentHistory(a, p.getInt("page", 1));
		case "popup/check":
			return popup(a);
		case "help/contact":
			System.out.println("[api] contact from " + p.get("name", "") + " <" + p.get("email", "") + ">: " + p.get("subject", "") + ": " + p.get("body", ""));
			return ok();
		case "statistics/players":
			return players(p);
		case "league/prize-list":
			return prizeList(a);
		}
		// Everything below works on the caller's team.
		Team team = a.team;
		if (team == null) {
			return apiError(400, "You have no team yet", "Create your team first.");
		}
		switch (path) {
		case "team/pick-team":
			return pickTeam(team, p);
		case "team/transfers":
			return transfers(team, p);
		case "team/transfer-approve":
			return transferApprove(team);
		case "team/triple-captain":
			return json("allow", !team.tripleUsed && a.balance >= edge("triple-captain") ? "1" : "0", "price", edge("triple-captain"));
		case "team/triple-captain-approve":
			team.tripleUsed = true;
			book(a, -edge("triple-captain"), "Triple captain");
			return ok();
		case "team/unlimited-transfers":
			return json("allow", played(team) && team.freeTransfers < UNLIMITED && a.balance >= edge("unlimited-transfers") ? "1" : "0",
					"price", edge("unlimited-transfers"));
		case "team/unlimited-transfers-approve":
			team.freeTransfers = UNLIMITED;
			book(a, -edge("unlimited-transfers"), "Unlimited transfers");
			return ok();
		case "points":
			return points(team, p);
		case "points/history":
			return points(accounts.get(p.getInt("id", 0)).team, p);
		case "league/list":
			return leagueList(team);
		case "league/table":
			return leagueTable(team, p.getInt("id", 0), p.getInt("page", 1));
		case "league/join-league":
			return joinPrizeLeague(team, p.getInt("id", 0));
		case "league/create-league":
			return createLeague(team, p);
		case "league/join-by-code":
			return joinByCode(team, p.get("code", ""));
		case "share/points":
			int week = p.getInt("matchweek", season.current - 1);
			return json("status", "ok", "url", SITE + "share/points?team=" + team.id + "&matchweek=" + week);
		case "share/reward":
			book(a, data.getInt("shareReward"), "Share reward");
			return ok();
		}
		// Private league actions: the league must exist and hold the caller's team.
		League league = leagues.get(p.getInt("id", 0));
		if (league == null || !league.members.contains(team.id)) {
			return fail("League not found");
		}
		return leagueAction(path, team, league, p);
	}

	// ---- replies

	static JSONObject apiError(int status, String name, String message) {
		try {
			return json("name", name, "message", message, "code", 0, "status", status, "type", "yii\\web\\HttpException");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static JSONObject ok() throws Exception {
		return json("status", "ok");
	}

	static JSONObject fail(String message) throws Exception {
		return json("status", "error", "message", message);
	}

	/** Status style error: the app shows the first entry of "errors". */
	static JSONObject errors(String field, String message) throws Exception {
		return json("status", "error", "errors", json(field, message));
	}

	static String page(String title, String text) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><p>" + text + "</p></body></html>";
	}

	static double r1(double value) {
		return Math.round(value * 10) / 10.0;
	}

	static String now() {
		return Season.format("yyyy-MM-dd HH:mm").format(new Date());
	}

	static List<Integer> ints(JSONArray a) throws Exception {
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			list.add(a.getInt(i));
		}
		return list;
	}

	static List<Integer> ints(List<String> values) {
		List<Integer> list = new ArrayList<>();
		for (String v : values) {
			list.add(Integer.valueOf(v));
		}
		return list;
	}

	double edge(String name) throws Exception {
		return data.getJSONObject("edgePrices").getDouble(name);
	}

	private String newCode() {
		return lastCode = String.format("%04d", random.nextInt(10000));
	}

	private String token(Account a) {
		// A token is two random longs in hex, kept only in the tokens map. A token does not expire
		// and is dropped only by user/logout, so every token stays valid until then or until the
		// server stops.
		String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		tokens.put(token, a);
		return token;
	}

	// ---- accounts

	/** One of the data's countries: id, name and phone prefix. */
	private JSONObject country(int id) throws Exception {
		JSONArray list = data.getJSONArray("countries");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("id") == id) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private String fullPhone(Account a) throws Exception {
		return a.phone.isEmpty() ? "" : country(a.country).getString("prefix") + a.phone;
	}

	private static String digits(String s) {
		return s.replaceAll("[^0-9]", "");
	}

	private Account byPhone(int country, String number) {
		String n = digits(number);
		for (Account a : accounts.values()) {
			if (!a.phone.isEmpty() && a.country == country && a.phone.equals(n)) {
				return a;
			}
		}
		return null;
	}

	private Account byFullPhone(String number) throws Exception {
		String n = digits(number);
		for (Account a : accounts.values()) {
			if (!a.phone.isEmpty() && fullPhone(a).equals(n)) {
				return a;
			}
		}
		return null;
	}

	private Account byEmail(String email) {
		for (Account a : accounts.values()) {
			if (!a.email.isEmpty() && a.email.equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	private Account bySocial(String source, String id) {
		for (Account a : accounts.values()) {
			if (id.equals("facebook".equals(source) ? a.facebook : a.google)) {
				return a;
			}
		}
		return null;
	}

	private Object login(ApiServer.Params p) throws Exception {
		boolean byMail = p.has("email");
		Account a = byMail ? byEmail(p.get("email", "")) : byPhone(p.getInt("country", 0), p.get("username", ""));
		if (a == null) {
			return json("status", "error", "errors", byMail ? json("email", "No account with this e-mail") : json("username", "No account with this phone number"), "newUser", true);
		}
		if (a.password == null || !a.password.equals(p.get("password"))) {
			return json("status", "error", "errors", json("password", "Wrong password"), "newUser", false);
		}
		signedIn.add(a);
		return json("status", "ok", "access-token", token(a), "team-name", a.team == null ? "" : a.team.name, "newUser", false);
	}

	/** The sign-in stand-ins hand out "fb-token-<id>" and "google-token-<id>". */
	private static boolean socialTokenMatches(String source, String id, String token) {
		return (("facebook".equals(source) ? "fb-token-" : "google-token-") + id).equals(token);
	}

	private Object loginSocial(ApiServer.Params p) throws Exception {
		String source = p.get("source", "");
		String id = p.get("source_id", "");
		if (id.isEmpty() || !socialTokenMatches(source, id, p.get("accessToken", ""))) {
			return json("status", "error", "errors", json("accessToken", "The sign-in could not be verified"), "newUser", false);
		}
		Account a = bySocial(source, id);
		if (a == null || a.team == null) {
			return json("status", "error", "errors", json("source_id", "No team is registered for this account yet"), "newUser", true);
		}
		signedIn.add(a);
		return json("status", "ok", "token", token(a), "team-name", a.team.name, "newUser", false);
	}

	private Object forgotRequest(ApiServer.Params p) throws Exception {
		String email = p.get("email", "");
		Account a = email.isEmpty() ? byPhone(p.getInt("country", 0), p.get("phone", "")) : byEmail(email);
		if (a == null) {
			return fail(email.isEmpty() ? "No account with this phone number" : "No account with this e-mail");
		}
		a.codeLeft--;
		a.code = newCode();
		// Unlike a live service, this sends no SMS or e-mail: the code is printed to standard
		// output and kept in lastCode through newCode(). Tests read it back with
		// ApiServer.lastCode() instead of a phone or inbox.
		System.out.println("[api] code for " + (email.isEmpty() ? "+" + fullPhone(a) : a.email) + ": " + a.code);
		return json("status", "ok", "phone", fullPhone(a), "left", a.codeLeft);
	}

	private Object forgotCode(ApiServer.Params p) throws Exception {
		String email = p.get("email", "");
		Account a = email.isEmpty() ? byFullPhone(p.get("phone", "")) : byEmail(email);
		if (a == null || a.code == null) {
			return fail("Request a code first");
		}
		if (!a.code.equals(p.get("code", ""))) {
			return fail("Wrong code");
		}
		String password = p.get("password", "");
		if (password.length() < 4) {
			return fail("The password must have at least 4 characters");
		}
		a.password = password;
		a.code = null;
		return ok();
	}

	/** register/resend and register/code: the same kind of code as forgot-request, which signs in. */
	private Object registerResend(ApiServer.Params p) throws Exception {
		Account a = byFullPhone(p.get("phone", ""));
		if (a == null) {
			return errors("phone", "No account with this phone number");
		}
		a.codeLeft--;
		a.code = newCode();
		// As with forgot-request, the code is only printed and kept in lastCode. Nothing is
		// delivered to the phone.
		System.out.println("[api] code for +" + fullPhone(a) + ": " + a.code);
		return json("status", "ok", "left", a.codeLeft);
	}

	private Object registerCode(ApiServer.Params p) throws Exception {
		Account a = byFullPhone(p.get("phone", ""));
		if (a == null || a.code == null || !a.code.equals(p.get("code", ""))) {
			return errors("code", "Wrong code");
		}
		a.code = null;
		return json("status", "ok", "access-token", token(a));
	}

	// ---- registration

	/** Null when the name is fine for a new team (another team may not have it). */
	private String checkName(String name) {
		if (name.length() < 3 || name.length() > 25) {
			return "The team name must have 3 to 25 characters";
		}
		for (Account a : accounts.values()) {
			if (a.team != null && a.team.name.equalsIgnoreCase(name)) {
				return "This team name is already taken";
			}
		}
		return null;
	}

	/** A team from its squad: the bench ids in gk, first, second, third order; the rest is the field. */
	private Team makeTeam(Account a, String name, List<Integer> squad, int[] bench, int captain) throws Exception {
		Team t = new Team();
		t.id = a.id;
		t.account = a;
		t.name = name;
		t.bench = bench;
		for (String pos : POSITIONS) {
			for (int id : squad) {
				if (pos.equals(season.players.get(id).position) && !contains(bench, id)) {
					t.field.add(id);
				}
			}
		}
		t.captain = captain;
		t.startWeek = season.current;
		t.pastField = new ArrayList<>(t.field);
		t.pastBench = bench.clone();
		t.pastCaptain = captain;
		t.bank = config.getDouble("startBank") - value(t);
		t.freeTransfers = data.getJSONObject("newTeam").getInt("freeTransfers");
		return t;
	}

	/**
	 * A new squad lines up 4-4-2: the second goalkeeper, fifth defender, fifth midfielder and third
	 * forward sit on the bench, and the dearest field player is captain.
	 */
	private Team newSquadTeam(Account a, String name, List<Integer> ids) throws Exception {
		Map<String, List<Integer>> byPos = new HashMap<>();
		for (int id : ids) {
			byPos.computeIfAbsent(season.players.get(id).position, k -> new ArrayList<>()).add(id);
		}
		int[] bench = {byPos.get(GK).get(1), byPos.get(DEF).get(4), byPos.get(MID).get(4), byPos.get(FWD).get(2)};
		int captain = 0;
		for (int id : ids) {
			if (!contains(bench, id) && (captain == 0 || season.players.get(id).price > season.players.get(captain).price)) {
				captain = id;
			}
		}
		return makeTeam(a, name, ids, bench, captain);
	}

	private Object randomTeam(ApiServer.Params p) throws Exception {
		JSONObject max = config.getJSONObject("maxPositions");
		int limit = config.getInt("maxFromOneTeam");
		Map<String, Integer> need = new HashMap<>();
		for (String pos : POSITIONS) {
			need.put(pos, max.getInt(pos));
		}
		Map<Season.Club, Integer> clubs = new HashMap<>();
		double left = config.getDouble("startBank");
		Set<Integer> picked = new HashSet<>(ints(p.all("picked[]")));
		List<Season.Player> pool = new ArrayList<>();
		for (Season.Player pl : season.players.values()) {
			if (picked.contains(pl.id)) {
				need.merge(pl.position, -1, Integer::sum);
				clubs.merge(pl.club, 1, Integer::sum);
				left -= pl.price;
			} else {
				pool.add(pl);
			}
		}
		// Random tries, then the cheapest players as the last try.
		List<Season.Player> chosen = null;
		for (int attempt = 0; attempt < 200 && chosen == null; attempt++) {
			List<Season.Player> order = new ArrayList<>(pool);
			if (attempt < 199) {
				Collections.shuffle(order, random);
			} else {
				order.sort(Comparator.comparingDouble(pl -> pl.price));
			}
			chosen = fill(order, new HashMap<>(need), new HashMap<>(clubs), limit, left);
		}
		if (chosen == null) {
			return apiError(422, "The players you picked leave no room for a full squad", "No squad fits the budget and the club limit.");
		}
		JSONObject team = new JSONObject();
		for (String pos : POSITIONS) {
			JSONArray list = new JSONArray();
			for (Season.Player pl : chosen) {
				if (pos.equals(pl.position)) {
					list.put(playerJson(pl));
				}
			}
			team.put(pos, list);
		}
		return team;
	}

	private static List<Season.Player> fill(List<Season.Player> order, Map<String, Integer> need, Map<Season.Club, Integer> clubs, int limit, double left) {
		List<Season.Player> chosen = new ArrayList<>();
		for (Season.Player pl : order) {
			if (need.getOrDefault(pl.position, 0) > 0 && clubs.getOrDefault(pl.club, 0) < limit) {
				chosen.add(pl);
				need.merge(pl.position, -1, Integer::sum);
				clubs.merge(pl.club, 1, Integer::sum);
				left -= pl.price;
			}
		}
		for (int n : need.values()) {
			if (n > 0) {
				return null;
			}
		}
		return r1(left) >= 0 ? chosen : null;
	}

	private Object createTeam(ApiServer.Params p) throws Exception {
		String name = p.get("name", "");
		String email = p.get("email", "");
		String nameError = checkName(name);
		if (nameError != null) {
			return errors("name", nameError);
		}
		if (!EMAIL.matcher(email).find()) {
			return errors("email", "Enter a valid e-mail");
		}
		if (byEmail(email) != null) {
			return errors("email", "This e-mail is already registered");
		}
		if (p.get("password", "").length() < 4) {
			return errors("password", "The password must have at least 4 characters");
		}
		Account a = newAccount(p.getInt("country", 0));
		a.email = email;
		a.password = p.get("password", "");
		a.team = newSquadTeam(a, name, ints(p.all("players[]")));
		return json("status", "ok", "access-token", token(a));
	}

	private Object createTeamSocial(ApiServer.Params p) throws Exception {
		String source = p.get("reg_source", "");
		String id = p.get("reg_id", "");
		if (id.isEmpty() || !socialTokenMatches(source, id, p.get("accessToken", ""))) {
			return errors("accessToken", "The sign-in could not be verified");
		}
		Account a = bySocial(source, id);
		if (a != null && a.team != null) {
			return errors("reg_id", "This account already has a team");
		}
		String nameError = checkName(p.get("name", ""));
		if (nameError != null) {
			return errors("name", nameError);
		}
		if (a == null) {
			a = newAccount(p.getInt("country", 0));
			if ("facebook".equals(source)) {
				a.facebook = id;
			} else {
				a.google = id;
			}
		}
		a.team = newSquadTeam(a, p.get("name", ""), ints(p.all("players[]")));
		return json("status", "ok", "token", token(a));
	}

	private Account newAccount(int country) throws Exception {
		Account a = new Account();
		a.id = nextAccountId++;
		a.country = country;
		a.balance = data.getJSONObject("newTeam").getDouble("balance");
		accounts.put(a.id, a);
		return a;
	}

	private Object newTeam(Account a, ApiServer.Params p) throws Exception {
		String nameError = checkName(p.get("name", ""));
		if (nameError != null) {
			return errors("name", nameError);
		}
		a.team = newSquadTeam(a, p.get("name", ""), ints(p.all("players[]")));
		return ok();
	}

	// ---- teams

	private static boolean contains(int[] ids, int id) {
		for (int i : ids) {
			if (i == id) {
				return true;
			}
		}
		return false;
	}

	private static List<Integer> squad(Team t) {
		List<Integer> ids = new ArrayList<>(t.field);
		for (int id : t.bench) {
			ids.add(id);
		}
		return ids;
	}

	private double value(Team t) {
		double total = 0;
		for (int id : squad(t)) {
			total += season.players.get(id).price;
		}
		return total;
	}

	private boolean played(Team t) {
		return t.startWeek < season.current;
	}

	/** Points of a played week: the field of that week, the captain twice. */
	private int weekScore(Team t, int week) {
		if (week < t.startWeek || week >= season.current) {
			return 0;
		}
		int score = 0;
		for (int id : t.pastField) {
			score += season.points(id, week);
		}
		return score + season.points(t.pastCaptain, week);
	}

	private int total(Team t, int from, int to) {
		int total = 0;
		for (int w = from; w <= to; w++) {
			total += weekScore(t, w);
		}
		return total;
	}

	private List<Team> allTeams() {
		List<Team> teams = new ArrayList<>();
		for (Account a : accounts.values()) {
			if (a.team != null) {
				teams.add(a.team);
			}
		}
		return teams;
	}

	/** Percentage of all teams that hold the player. */
	private double selectedBy(int playerId) {
		List<Team> teams = allTeams();
		int n = 0;
		for (Team t : teams) {
			if (squad(t).contains(playerId)) {
				n++;
			}
		}
		return r1(100.0 * n / teams.size());
	}

	private JSONObject playerJson(Season.Player pl) throws Exception {
		return json("id", pl.id, "name", pl.name, "position", pl.position, "teamAlias", pl.club.alias, "teamName", pl.club.name,
				"price", pl.price, "status", pl.status, "nextGame", season.nextGame(pl), "totalScore", season.totalOf(pl.id, "total_points"));
	}

	private JSONObject teamPlayerJson(int id, String slot, int captain, boolean triple) throws Exception {
		JSONObject o = playerJson(season.players.get(id));
		o.put("captain", id == captain ? "1" : "0");
		o.put("tripleCaptain", id == captain && triple ? 1 : 0);
		o.put("bench", slot);
		return o;
	}

	private JSONObject teamStatus(Account a) throws Exception {
		Team t = a.team;
		JSONObject o = json("teamName", t == null ? "" : t.name, "noTeam", t == null ? "1" : "0",
				"gameClosed", "1".equals(System.getProperty("api.gameClosed")) ? "1" : "0",
				"isVip", a.vip ? 1 : 0, "hasPlayedOnce", t != null && played(t) ? 1 : 0, "showPointsAfterSignin", signedIn.remove(a) ? 1 : 0,
				"balance", r1(a.balance), "teamBudget", t == null ? 0 : r1(t.bank), "teamValue", t == null ? 0 : r1(value(t)),
				"budgetIncrease", data.getDouble("budgetIncrease"), "freeTransfers", t == null ? 0 : t.freeTransfers,
				"deadline", season.deadlineText(season.current), "nextGameweek", season.current,
				"latestPoints", t == null ? 0 : weekScore(t, season.current - 1),
				"overallPoints", t == null ? 0 : total(t, 1, season.current - 1),
				"budgetEdgeUsed", t != null && t.bankUsed ? 1 : 0, "teamLimitEdgeUsed", t != null && t.teamLimitUsed ? 1 : 0,
				"tripleCaptainEdgeUsed", t != null && t.tripleUsed ? 1 : 0,
				"unlimitedTransfersEnabled", t != null && played(t) ? "1" : "0",
				"edgePrices", data.getJSONObject("edgePrices"),
				"facebookLink", data.getString("facebookLink"), "facebookDeepLink", data.getString("facebookDeepLink"));
		JSONObject lists = t == null ? json("private", new JSONArray(), "global", new JSONArray(), "prize", new JSONArray()) : leagueList(t);
		o.put("privateLeagues", lists.getJSONArray("private"));
		o.put("globalLeagues", lists.getJSONArray("global"));
		o.put("prizeLeagues", lists.getJSONArray("prize"));
		return o;
	}

	private JSONObject teamJson(Team t) throws Exception {
		JSONObject field = new JSONObject();
		for (String pos : POSITIONS) {
			JSONArray list = new JSONArray();
			for (int id : t.field) {
				if (pos.equals(season.players.get(id).position)) {
					list.put(teamPlayerJson(id, "", t.captain, t.tripleUsed));
				}
			}
			field.put(pos, list);
		}
		JSONObject bench = new JSONObject();
		for (int i = 0; i < 4; i++) {
			bench.put(BENCH.get(i), new JSONArray().put(teamPlayerJson(t.bench[i], BENCH.get(i), t.captain, t.tripleUsed)));
		}
		return json("deadline", season.deadlineText(season.current), "gameweek", season.current,
				"triple-captain", t.tripleUsed ? 1 : 0, "players", json("field", field, "bench", bench));
	}

	/** Fetch, or with players[<id>]=slot and captain, save the line-up and answer the saved team. */
	private Object pickTeam(Team t, ApiServer.Params p) throws Exception {
		Map<String, String> slots = p.keyed("players");
		if (!slots.isEmpty()) {
			t.field.clear();
			for (Map.Entry<String, String> e : slots.entrySet()) {
				int id = Integer.parseInt(e.getKey());
				if (e.getValue().isEmpty()) {
					t.field.add(id);
				} else {
					t.bench[BENCH.indexOf(e.getValue())] = id;
				}
			}
		}
		t.captain = p.getInt("captain", t.captain);
		return teamJson(t);
	}

	/** Quote for the full proposed squad in players[] with chips[]; kept for transfer-approve. */
	private Object transfers(Team t, ApiServer.Params p) throws Exception {
		List<Integer> ids = ints(p.all("players[]"));
		List<String> chips = p.all("chips[]");
		Quote q = new Quote();
		q.bank = chips.contains("bank");
		q.teamLimit = chips.contains("teamlimit");
		List<Integer> incoming = new ArrayList<>(ids);
		incoming.removeAll(squad(t));
		JSONArray players = new JSONArray();
		for (int id : squad(t)) {
			if (ids.contains(id)) {
				continue;
			}
			Season.Player out = season.players.get(id);
			for (int in : incoming) {
				Season.Player pl = season.players.get(in);
				if (pl.position.equals(out.position) && !q.in.contains(in)) {
					q.out.add(id);
					q.in.add(in);
					players.put(json("name", out.name, "price", out.price, "replacedBy", json("name", pl.name, "price", pl.price)));
					break;
				}
			}
		}
		int n = q.out.size();
		q.unlimited = t.freeTransfers >= UNLIMITED;
		q.free = q.unlimited ? n : Math.min(n, t.freeTransfers);
		int extra = n - q.free;
		double extraCost = extra * edge("transfer");
		JSONArray chipList = new JSONArray();
		q.cost = extraCost;
		if (q.bank) {
			chipList.put(json("type", "bank", "cost", edge("bank")));
			q.cost += edge("bank");
		}
		if (q.teamLimit) {
			chipList.put(json("type", "teamlimit", "cost", edge("teamlimit")));
			q.cost += edge("teamlimit");
		}
		t.quote = q;
		return json("allowed", t.account.balance >= q.cost ? 1 : 0, "unlimited", q.unlimited ? "1" : "0", "cost", r1(q.cost),
				"freeTransfers", q.free, "extraTransfers", extra, "extraTransfersCost", r1(extraCost), "chips", chipList, "players", players);
	}

	/** Applies the last quote as CytaLixClient.approveTrasfer does on its side. */
	private Object transferApprove(Team t) throws Exception {
		Quote q = t.quote;
		double difference = 0;
		for (int i = 0; i < q.out.size(); i++) {
			int out = q.out.get(i);
			int in = q.in.get(i);
			int at = t.field.indexOf(out);
			if (at >= 0) {
				t.field.set(at, in);
			}
			for (int b = 0; b < 4; b++) {
				if (t.bench[b] == out) {
					t.bench[b] = in;
				}
			}
			if (t.captain == out) {
				t.captain = in;
			}
			difference += season.players.get(in).price - season.players.get(out).price;
		}
		if (!q.unlimited) {
			t.freeTransfers -= q.free;
		}
		if (q.bank) {
			t.bankUsed = true;
			t.bank += data.getDouble("budgetIncrease");
		}
		if (q.teamLimit) {
			t.teamLimitUsed = true;
		}
		t.bank -= difference;
		if (q.cost > 0) {
			book(t.account, -q.cost, "Transfers");
		}
		t.quote = null;
		return ok();
	}

	// ---- points

	private Object points(Team t, ApiServer.Params p) throws Exception {
		int max = played(t) ? season.current - 1 : season.current;
		int min = Math.min(t.startWeek, max);
		int week = Math.max(min, Math.min(max, p.getInt("gameweek", max)));
		boolean past = week < season.current;
		List<Integer> field = past ? t.pastField : t.field;
		int[] bench = past ? t.pastBench : t.bench;
		int captain = past ? t.pastCaptain : t.captain;
		int score = weekScore(t, week);
		int sum = 0;
		int best = 0;
		int count = 0;
		int rank = 1;
		for (Team other : allTeams()) {
			if (week >= other.startWeek && week < season.current) {
				int s = weekScore(other, week);
				sum += s;
				best = Math.max(best, s);
				count++;
				if (s > score) {
					rank++;
				}
			}
		}
		JSONObject fieldJson = new JSONObject();
		for (String pos : POSITIONS) {
			JSONArray list = new JSONArray();
			for (int id : field) {
				if (pos.equals(season.players.get(id).position)) {
					list.put(pointsPlayer(t, id, "", captain, week, past));
				}
			}
			fieldJson.put(pos, list);
		}
		JSONArray benchJson = new JSONArray();
		for (int i = 0; i < 4; i++) {
			benchJson.put(pointsPlayer(t, bench[i], BENCH.get(i), captain, week, past));
		}
		return json("gameweek", week, "available", json("min", min, "max", max),
				"points", json("score", score, "average", count == 0 ? 0 : sum / count, "best", best, "gwrank", past ? rank : 0),
				"field-bench", json("field", fieldJson, "bench", benchJson));
	}

	private JSONObject pointsPlayer(Team t, int id, String slot, int captain, int week, boolean past) throws Exception {
		JSONObject o = teamPlayerJson(id, slot, captain, !past && t.tripleUsed);
		Season.Stat s = season.stat(id, week);
		int score = s == null ? 0 : s.points;
		if (id == captain && slot.isEmpty()) {
			score *= 2;
		}
		o.put("score", score);
		o.put("minsPlayed", s == null ? 0 : s.mins);
		return o;
	}

	// ---- widgets

	private JSONArray countries() throws Exception {
		JSONArray list = new JSONArray();
		JSONArray all = data.getJSONArray("countries");
		for (int i = 0; i < all.length(); i++) {
			JSONObject c = all.getJSONObject(i);
			list.put(json("id", c.getInt("id"), "name", c.getString("name"), "prefix", c.getString("prefix"), "@sort", c.getInt("id")));
		}
		return list;
	}

	private JSONObject playerFilter(boolean register) throws Exception {
		JSONArray view = new JSONArray().put(json("id", "", "name", "All players"));
		if (!register) {
			for (String pos : POSITIONS) {
				view.put(json("id", pos, "name", pos + "s"));
			}
		}
		for (Season.Club c : season.clubs) {
			view.put(json("id", c.alias, "name", c.name));
		}
		JSONArray sort = new JSONArray();
		JSONArray sorts = data.getJSONObject("playerFilter").getJSONArray("sort");
		for (int i = 0; i < sorts.length(); i++) {
			sort.put(json("id", sorts.getJSONObject(i).getString("id"), "name", sorts.getJSONObject(i).getString("name")));
		}
		return json("view", view, "sort", sort, "maxprice", data.getJSONObject("playerFilter").getJSONArray("maxprice"));
	}

	/**
	 * widgets/players and statistics/players: filter[] holds positions (any of them) and club
	 * aliases (any of them); sorted high to low; pages of PAGE_SIZE.
	 */
	private Object players(ApiServer.Params p) throws Exception {
		Set<String> positions = new HashSet<>();
		Set<String> clubs = new HashSet<>();
		for (String f : p.all("filter[]")) {
			if (Arrays.asList(POSITIONS).contains(f)) {
				positions.add(f);
			} else if (season.clubByAlias.containsKey(f)) {
				clubs.add(f);
			}
		}
		double maxPrice = Double.MAX_VALUE;
		try {
			maxPrice = Double.parseDouble(p.get("maxprice", ""));
		} catch (NumberFormatException e) {
			// any price
		}
		JSONArray sorts = data.getJSONObject("playerFilter").getJSONArray("sort");
		JSONObject sort = sorts.getJSONObject(0);
		for (int i = 0; i < sorts.length(); i++) {
			if (sorts.getJSONObject(i).getString("id").equals(p.get("sort", ""))) {
				sort = sorts.getJSONObject(i);
			}
		}
		final String sortId = sort.getString("id");
		List<Season.Player> list = new ArrayList<>();
		final Map<Integer, Double> values = new HashMap<>();
		for (Season.Player pl : season.players.values()) {
			if ((positions.isEmpty() || positions.contains(pl.position)) && (clubs.isEmpty() || clubs.contains(pl.club.alias)) && pl.price <= maxPrice) {
				list.add(pl);
				values.put(pl.id, sortValue(pl, sortId));
			}
		}
		list.sort(new Comparator<Season.Player>() {
			public int compare(Season.Player a, Season.Player b) {
				int c = Double.compare(values.get(b.id), values.get(a.id));
				if (c == 0) {
					c = Double.compare(b.price, a.price);
				}
				return c != 0 ? c : a.name.compareTo(b.name);
			}
		});
		int page = p.getInt("page", 1);
		JSONArray items = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) {
			Season.Player pl = list.get(i);
			double v = values.get(pl.id);
			JSONObject o = playerJson(pl);
			o.put("sortValue", "price".equals(sortId) || "selected".equals(sortId) ? Double.toString(v) : Integer.toString((int) v));
			items.put(o);
		}
		return json("items", items, "page", page, "more", page * PAGE_SIZE < list.size() ? "1" : "0",
				"sortAbbr", sort.getString("abbr"), "sortPostfix", sort.getString("postfix"));
	}

	private double sortValue(Season.Player pl, String sortId) {
		switch (sortId) {
		case "price":
			return pl.price;
		case "selected":
			return selectedBy(pl.id);
		case "matchweek_points":
			return season.points(pl.id, season.current - 1);
		default:
			return season.totalOf(pl.id, sortId);
		}
	}

	private Object playerInfo(int id) throws Exception {
		Season.Player pl = season.players.get(id);
		JSONArray upcoming = new JSONArray();
		for (int w = season.current; w < season.current + 5 && w <= Season.WEEKS; w++) {
			Season.Game g = season.gameOf(pl.club, w);
			boolean home = g.home == pl.club;
			upcoming.put(json("matchDay", w, "teamAlias", home ? g.away.alias : g.home.alias, "side", home ? "H" : "A", "date", g.date));
		}
		JSONArray history = new JSONArray();
		JSONArray latest = new JSONArray();
		for (int w = 1; w < season.current; w++) {
			Season.Stat s = season.stat(id, w);
			JSONArray lines = new JSONArray();
			for (Object[] line : season.lines(pl, s)) {
				lines.put(json("title", line[0], "value", line[1], "score", line[2]));
			}
			JSONObject item = json("matchWeek", w, "matchWeekPoints", s.points, "gameName", s.game.name(), "playerStatistics", lines);
			history.put(item);
			if (w == season.current - 1) {
				latest.put(item);
			}
		}
		return json("player", json("name", pl.name, "club", pl.club.name, "position", pl.position, "teamAlias", pl.club.alias,
						"price", pl.price, "selected", selectedBy(id), "totalScore", season.totalOf(id, "total_points")),
				"news", pl.news, "upcomingMatches", upcoming, "latestMatchweek", latest, "history", history);
	}

	private Object fixtures(int week) throws Exception {
		SimpleDateFormat day = Season.format("EEEE / d MMM");
		Map<String, JSONArray> days = new LinkedHashMap<>();
		for (Season.Game g : season.games(week)) {
			JSONObject o = json("id", g.id, "home", g.home.name, "away", g.away.name, "homeAlias", g.home.alias, "awayAlias", g.away.alias,
					"homeScore", g.played() ? Integer.toString(g.homeScore) : "", "awayScore", g.played() ? Integer.toString(g.awayScore) : "",
					"period", g.played() ? "FullTime" : g.postponed ? "Postponed" : "PreMatch", "matchDate", g.date);
			days.computeIfAbsent(day.format(new Date(g.date)), k -> new JSONArray()).put(o);
		}
		JSONArray games = new JSONArray();
		for (Map.Entry<String, JSONArray> e : days.entrySet()) {
			games.put(json("date", e.getKey(), "games", e.getValue()));
		}
		return json("gameweek", week, "games", games);
	}

	private Object matchDetails(int id) throws Exception {
		Season.Game g = season.gameById.get(id);
		return json("home", details(g, true), "away", details(g, false));
	}

	private JSONArray details(Season.Game g, boolean home) throws Exception {
		String[][] kinds = {{"goal", "Goals"}, {"assist", "Assists"}, {"yellow", "Yellow cards"}, {"red", "Red cards"}};
		JSONArray items = new JSONArray();
		for (String[] kind : kinds) {
			JSONArray names = new JSONArray();
			for (Season.Event e : season.events(g.id)) {
				if (e.home == home && e.kind.equals(kind[0])) {
					names.put(e.player.name + " " + e.minute + "'");
				}
			}
			if (names.length() > 0) {
				items.put(json("title", kind[1], "players", names));
			}
		}
		return items;
	}

	// ---- leagues

	/** Team ids by points over the weeks from..to (suspended teams left out), best first. */
	private List<Integer> ranking(Collection<Integer> teamIds, final int from, final int to) {
		List<Integer> order = new ArrayList<>(teamIds);
		order.sort(new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				Team x = accounts.get(a).team;
				Team y = accounts.get(b).team;
				int c = Integer.compare(total(y, from, to), total(x, from, to));
				return c != 0 ? c : x.name.compareToIgnoreCase(y.name);
			}
		});
		return order;
	}

	private static String movement(int rank, int last) {
		return rank == 0 || last == 0 || rank == last ? "neutral" : rank < last ? "up" : "down";
	}

	private JSONObject leagueJson(Team t, int id, String name, int admin, Collection<Integer> members, int start, int end) throws Exception {
		int latest = Math.min(end, season.current - 1);
		int rank = ranking(members, start, latest).indexOf(t.id) + 1;
		int rankLast = latest > start ? ranking(members, start, latest - 1).indexOf(t.id) + 1 : rank;
		return json("id", id, "name", name, "isAdmin", admin == t.id ? "1" : "0",
				"rank", rank, "movement", movement(rank, rankLast), "score", total(t, start, latest),
				"start_gameweek", start, "end_gameweek", end);
	}

	private Collection<Integer> active(League l) {
		List<Integer> ids = new ArrayList<>(l.members);
		ids.removeAll(l.suspended);
		return ids;
	}

	private List<Integer> globalMembers(int id) {
		List<Integer> ids = new ArrayList<>();
		for (Team t : allTeams()) {
			if (id == GLOBAL_OVERALL || id == GLOBAL_OVERALL + t.account.country) {
				ids.add(t.id);
			}
		}
		return ids;
	}

	private JSONObject leagueList(Team t) throws Exception {
		JSONArray own = new JSONArray();
		for (League l : leagues.values()) {
			if (l.members.contains(t.id)) {
				own.put(leagueJson(t, l.id, l.name, l.admin, active(l), l.start, Season.WEEKS));
			}
		}
		JSONArray global = new JSONArray();
		global.put(leagueJson(t, GLOBAL_OVERALL, "Overall", 0, globalMembers(GLOBAL_OVERALL), 1, Season.WEEKS));
		int country = GLOBAL_OVERALL + t.account.country;
		global.put(leagueJson(t, country, country(t.account.country).getString("name"), 0, globalMembers(country), 1, Season.WEEKS));
		JSONArray prize = new JSONArray();
		JSONArray recent = new JSONArray();
		for (PrizeLeague l : prizeLeagues.values()) {
			if (l.members.contains(t.id)) {
				int end = l.info.getInt("end_gameweek");
				JSONObject o = leagueJson(t, l.id, l.info.getString("name"), 0, l.members, l.info.getInt("start_gameweek"), end);
				(end < season.current ? recent : prize).put(o);
			}
		}
		return json("private", own, "global", global, "prize", prize, "prizeRecent", recent);
	}

	private Object prizeList(Account a) throws Exception {
		JSONArray list = new JSONArray();
		JSONArray in = new JSONArray();
		for (PrizeLeague l : prizeLeagues.values()) {
			JSONObject info = l.info;
			boolean member = a.team != null && l.members.contains(a.team.id);
			if (member) {
				in.put(l.id);
			}
			JSONArray prizes = new JSONArray();
			JSONArray given = info.getJSONArray("prize");
			for (int i = 0; i < given.length(); i++) {
				prizes.put(json("description", given.getJSONObject(i).getString("description"), "@sort", i + 1));
			}
			boolean open = info.getBoolean("open") && l.members.size() < info.getInt("limit");
			list.put(json("id", l.id, "name", info.getString("name"), "imageUrl", baseUrl + "static/" + info.getString("image") + ".png",
					"additionalInfo", info.getString("additionalInfo"), "errorMessage", open || member ? "" : info.optString("errorMessage", "The league is full"),
					"canJoin", open && !member && a.team != null ? 1 : 0, "showNotice", info.getInt("showNotice"),
					"totalTeams", l.members.size(), "limit", info.getInt("limit"), "prize", prizes));
		}
		return json("leagues", list, "inPrize", in);
	}

	private Object joinPrizeLeague(Team t, int id) throws Exception {
		Account a = t.account;
		if (a.firstName.isEmpty() || a.lastName.isEmpty() || a.email.isEmpty() || a.birthDate.isEmpty()) {
			// The app opens the profile and tries again once it is saved.
			return json("status", "error", "hasProfile", false);
		}
		prizeLeagues.get(id).members.add(t.id);
		return ok();
	}

	private League byCode(String code) {
		for (League l : leagues.values()) {
			if (l.code.equalsIgnoreCase(code)) {
				return l;
			}
		}
		return null;
	}

	private Object createLeague(Team t, ApiServer.Params p) throws Exception {
		String name = p.get("name", "");
		if (name.length() < 3 || name.length() > 30) {
			return fail("The league name must have 3 to 30 characters");
		}
		League l = new League();
		l.id = nextLeagueId++;
		l.name = name;
		l.admin = t.id;
		l.members.add(t.id);
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
		}
		l.code = code.toString();
		l.start = p.getInt("start_gameweek", 1);
		leagues.put(l.id, l);
		return json("status", "ok", "id", l.id);
	}

	private Object joinByCode(Team t, String code) throws Exception {
		League l = byCode(code);
		if (l == null) {
			return fail("No league has this code");
		}
		if (l.closed) {
			return fail("This league is closed to new teams");
		}
		l.members.add(t.id);
		return ok();
	}

	private JSONObject tableRow(Team t, int rank, int rankLast, int from, int latest) throws Exception {
		return json("id", t.id, "name", t.name, "roundscore", latest >= from ? weekScore(t, latest) : 0,
				"total", total(t, from, latest), "rank", rank, "movement", movement(rank, rankLast), "country", t.account.country);
	}

	private Object leagueTable(Team t, int id, int page) throws Exception {
		Collection<Integer> members;
		int start;
		int end = Season.WEEKS;
		int admin = 0;
		League l = leagues.get(id);
		PrizeLeague prize = prizeLeagues.get(id);
		if (l != null) {
			members = active(l);
			start = l.start;
			admin = l.admin;
		} else if (prize != null) {
			members = prize.members;
			start = prize.info.getInt("start_gameweek");
			end = prize.info.getInt("end_gameweek");
		} else {
			members = globalMembers(id);
			start = 1;
		}
		int latest = Math.min(end, season.current - 1);
		List<Integer> order = latest >= start ? ranking(members, start, latest) : new ArrayList<Integer>();
		List<Integer> last = latest > start ? ranking(members, start, latest - 1) : order;
		JSONArray rows = new JSONArray();
		for (int i = (page - 1) * TABLE_PAGE_SIZE; i < Math.min(order.size(), page * TABLE_PAGE_SIZE); i++) {
			Team row = accounts.get(order.get(i)).team;
			rows.put(tableRow(row, i + 1, last.indexOf(row.id) + 1, start, latest));
		}
		JSONObject o = json("page", page, "more", page * TABLE_PAGE_SIZE < order.size() ? 1 : 0, "isAdmin", admin == t.id ? 1 : 0,
				"teamsToBeAdded", order.isEmpty() ? "Teams appear in the table once matchweek " + start + " is played." : "", "table", rows);
		if (order.contains(t.id)) {
			o.put("myTeam", tableRow(t, order.indexOf(t.id) + 1, last.indexOf(t.id) + 1, start, latest));
		}
		return o;
	}

	private JSONArray memberList(Collection<Integer> ids, int except) throws Exception {
		JSONArray list = new JSONArray();
		for (int id : ids) {
			if (id != except) {
				list.put(json("id", id, "name", accounts.get(id).team.name));
			}
		}
		return list;
	}

	/** The actions on a private league that holds the caller's team. */
	private Object leagueAction(String path, Team t, League l, ApiServer.Params p) throws Exception {
		switch (path) {
		case "league/settings":
			return json("name", l.name, "start_gameweek", l.start, "closed", l.closed ? "1" : "0");
		case "league/invitation":
			return json("code", l.code, "url", SITE + "join-league?code=" + l.code, "shortContent", "Join my league " + l.name + ", code " + l.code);
		case "league/members":
			return memberList(active(l), t.id);
		case "league/members-suspended":
			return memberList(l.suspended, 0);
		case "league/leave-league":
			l.members.remove(t.id);
			l.suspended.remove(t.id);
			return ok();
		case "league/delete-league":
			leagues.remove(l.id);
			return ok();
		case "league/settings-save":
			String name = p.get("name", "");
			if (name.length() < 3 || name.length() > 30) {
				return fail("The league name must have 3 to 30 characters");
			}
			l.name = name;
			l.start = p.getInt("start_gameweek", l.start);
			l.closed = "1".equals(p.get("closed"));
			return ok();
		case "league/suspend":
			l.suspended.add(p.getInt("team_id", 0));
			return ok();
		case "league/suspension-remove":
			l.suspended.removeAll(ints(p.all("teams[]")));
			return ok();
		case "league/change-admin":
			l.admin = p.getInt("admin_id", 0);
			return ok();
		}
		return apiError(404, "Not Found", "Page not found.");
	}

	// ---- user

	/** Read, or with the profile's fields (UserPofileUpdateTask sends them all), write. */
	private Object profile(Account a, ApiServer.Params p) throws Exception {
		if (!p.has("email")) {
			String phone = fullPhone(a);
			if (phone.isEmpty() && a.facebook != null) {
				phone = "facebook" + a.facebook;
			} else if (phone.isEmpty() && a.google != null) {
				phone = "google" + a.google;
			}
			return json("id", a.id, "login_email", a.phone.isEmpty() && a.password != null ? a.email : "", "email", a.email,
					"phone", phone, "sex", a.sex, "birth_date", a.birthDate, "first_name", a.firstName, "last_name", a.lastName,
					"club_id", a.clubId);
		}
		String email = p.get("email", "");
		if (!EMAIL.matcher(email).find()) {
			return fail("Enter a valid e-mail");
		}
		if (byEmail(email) != null && byEmail(email) != a) {
			return fail("This e-mail belongs to another account");
		}
		a.email = email;
		a.firstName = p.get("first_name", "");
		a.lastName = p.get("last_name", "");
		a.sex = p.get("sex", "");
		a.clubId = p.get("club_id", "");
		a.birthDate = p.get("birth_date", "");
		return ok();
	}

	private Object updatePassword(Account a, ApiServer.Params p) throws Exception {
		if (a.password == null) {
			return fail("This account signs in with Facebook or Google");
		}
		if (!a.password.equals(p.get("password"))) {
			return fail("The current password is wrong");
		}
		String password = p.get("newpassword", "");
		if (password.length() < 4) {
			return fail("The new password must have at least 4 characters");
		}
		a.password = password;
		return ok();
	}

	private Object requestPhoneCode(Account a, ApiServer.Params p) throws Exception {
		int country = p.getInt("country", 0);
		String phone = digits(p.get("phone", ""));
		Account owner = byPhone(country, phone);
		if (owner != null && owner != a) {
			return fail("This phone number belongs to another account");
		}
		String full = country(country).getString("prefix") + phone;
		a.phoneLeft--;
		a.pendingPhone = phone;
		a.pendingCountry = country;
		a.phoneCode = newCode();
		a.phoneTries = 3;
		// The phone check code also goes only to standard output and lastCode, not to the number
		// being verified.
		System.out.println("[api] code for +" + full + ": " + a.phoneCode);
		return json("status", "ok", "phone", full, "left", a.phoneLeft);
	}

	private Object checkPhoneCode(Account a, ApiServer.Params p) throws Exception {
		if (a.phoneCode == null) {
			return fail("Request a code first");
		}
		if (!a.phoneCode.equals(p.get("code", ""))) {
			a.phoneTries--;
			if (a.phoneTries <= 0) {
				a.phoneCode = null;
				return fail("Wrong code. Request a new code");
			}
			return fail("Wrong code, " + a.phoneTries + " attempts left");
		}
		a.phone = a.pendingPhone;
		a.country = a.pendingCountry;
		a.phoneCode = null;
		return ok();
	}

	// ---- payments

	/** Adds amount (less than 0 for a charge) to the balance and its history. */
	private void book(Account a, double amount, String comment) throws Exception {
		a.balance += amount;
		a.history.add(json("date", now(), "type", amount < 0 ? "-" : "+", "comment", comment, "amount", (int) Math.round(Math.abs(amount)), "balance", (int) Math.round(a.balance)));
	}

	private List<JSONObject> methods(int country) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		JSONArray all = data.getJSONObject("payment").getJSONArray("methods");
		for (int i = 0; i < all.length(); i++) {
			if (ints(all.getJSONObject(i).getJSONArray("countries")).contains(country)) {
				list.add(all.getJSONObject(i));
			}
		}
		return list;
	}

	private Object paymentCountry(Account a, ApiServer.Params p) throws Exception {
		JSONArray countries = new JSONArray();
		JSONArray all = countries();
		int current = 0;
		for (int i = 0; i < all.length(); i++) {
			int id = all.getJSONObject(i).getInt("id");
			if (!methods(id).isEmpty()) {
				countries.put(all.getJSONObject(i));
				if (current == 0 || id == a.country && !p.has("country") || id == p.getInt("country", 0)) {
					current = id;
				}
			}
		}
		JSONArray available = new JSONArray();
		for (JSONObject m : methods(current)) {
			available.put(json("type", m.getString("type"), "title", m.getString("title"),
					"imageUrl", baseUrl + "static/" + m.getString("image") + ".png", "carrier", m.getString("carrier"), "country", current,
					"availableCoins", m.getJSONArray("coins"), "availableTypes", m.optJSONArray("types")));
		}
		return json("currentId", current, "countries", countries, "available", available);
	}

	/** Unpaid billing never issues a purchase, so a purchase of a known tier is taken as paid. */
	private Object googleVerify(Account a, ApiServer.Params p) throws Exception {
		String sku = new JSONObject(p.get("data", "")).getString("productId");
		JSONArray tiers = data.getJSONObject("payment").getJSONArray("denominations");
		for (int i = 0; i < tiers.length(); i++) {
			if (tiers.getJSONObject(i).getString("name").equals(sku)) {
				book(a, tiers.getJSONObject(i).getInt("coins"), "Google Play");
			}
		}
		return json("status", "ok", "approved", 1, "balance", r1(a.balance));
	}

	private String newTransaction(int amount) {
		// Transaction ids are T1, T2 and so on, in the order they are created here. No payment
		// provider issues or tracks them.
		String id = "T" + (transactions.size() + 1);
		transactions.put(id, amount);
		return id;
	}

	private Object payway(ApiServer.Params p) throws Exception {
		int amount = p.getInt("amount", 0);
		String price = null;
		JSONArray methods = data.getJSONObject("payment").getJSONArray("methods");
		for (int k = 0; k < methods.length(); k++) {
			JSONObject m = methods.getJSONObject(k);
			JSONArray coins = m.getJSONArray("coins");
			for (int i = 0; "payway".equals(m.getString("type")) && i < coins.length(); i++) {
				if (coins.getJSONObject(i).getInt("amount") == amount) {
					price = coins.getJSONObject(i).getString("price");
				}
			}
		}
		String tx = newTransaction(amount);
		// The hash is Java's String.hashCode of the id and price, written in hex. No payment
		// provider computes or checks it.
		return json("status", "ok", "params", json("url", baseUrl + "payment/payway-checkout", "tran_id", tx, "amount", price,
				"hash", Integer.toHexString((tx + price).hashCode()), "items", amount + " coins"));
	}

	private Object paymentHistory(Account a, int page) throws Exception {
		List<JSONObject> items = new ArrayList<>(a.history);
		Collections.reverse(items);
		List<JSONObject> rows = items.subList(Math.min(items.size(), (page - 1) * PAGE_SIZE), Math.min(items.size(), page * PAGE_SIZE));
		return json("page", page, "more", page * PAGE_SIZE < items.size() ? "1" : "0", "data", new JSONArray(rows));
	}

	/** Setting api.popupIn names a path whose replies (objects) also carry the caller's next popup, as popup/check gives it. */
	Object popupIn(String path, ApiServer.Params p, Object reply) throws Exception {
		Account a = tokens.get(p.get("access-token", ""));
		if (a != null && reply instanceof JSONObject && path.equals(System.getProperty("api.popupIn"))) {
			Object popup = popup(a);
			if (popup instanceof JSONObject) {
				((JSONObject) reply).put("popup", popup);
			}
		}
		return reply;
	}

	/** The first popup this account has not seen yet, then none: an empty array. */
	private Object popup(Account a) throws Exception {
		JSONArray popups = data.getJSONArray("popups");
		for (int i = 0; i < popups.length(); i++) {
			JSONObject o = popups.getJSONObject(i);
			if (a.seenPopups.add(o.getInt("id"))) {
				return json("title", o.getString("title"), "text", o.getString("text"), "imageUrl", baseUrl + "static/" + o.getString("image") + ".png",
						"link", o.getString("link"), "prompt", o.getString("prompt"), "confirmtTitle", o.getString("confirmtTitle"));
			}
		}
		return new JSONArray();
	}
}
