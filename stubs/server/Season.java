// Stand-in for the API's football data: clubs, players, fixtures and results from data.json, and what follows from them (minutes, goals, cards, players' points, standings).
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds a football season from a JSON object and derives its match statistics from fixed
 * arithmetic, so every run gives the same figures. The constructor reads clubs and players, then
 * buildFixtures makes all 38 matchweeks by the circle method, with scores only for weeks before
 * the current one; postponed flags and computeWeek both look games up in structures that
 * buildFixtures fills, so it has to run first. computeWeek gives each played week per-player
 * minutes, goals, assists, cards and saves, plus each game's events sorted by minute, and totals
 * points through lines. stat, points, totalOf and events read those stored weeks, and standings
 * ranks clubs from the played scores.
 */
class Season {

	static final String GK = "Goalkeeper";
	static final String DEF = "Defender";
	static final String MID = "Midfielder";
	static final String FWD = "Forward";
	static final String[] POSITIONS = {GK, DEF, MID, FWD};
	static final int WEEKS = 38;
	static final long DAY = 24L * 3600 * 1000;

	static class Club {
		int id;
		String alias;
		String name;
	}

	static class Player {
		int id;
		String name;
		String position;
		Club club;
		double price;
		String status = "normal";
		String news = "";
	}

	static class Game {
		int id;
		int week;
		Club home;
		Club away;
		int homeScore = -1;
		int awayScore = -1;
		long date;
		boolean postponed;

		boolean played() {
			return homeScore >= 0;
		}

		String name() {
			return home.alias + " " + homeScore + "-" + awayScore + " " + away.alias;
		}
	}

	/** What one player did in one matchweek. */
	static class Stat {
		Game game;
		int mins, goals, assists, conceded, yellow, red, saves, points;
		boolean cleanSheet;
	}

	static class Event {
		int minute;
		Player player;
		String kind;
		boolean home;
	}

	final int current;
	final List<Club> clubs = new ArrayList<>();
	final Map<String, Club> clubByAlias = new HashMap<>();
	final Map<Integer, Player> players = new LinkedHashMap<>();
	final List<List<Game>> weeks = new ArrayList<>();
	final Map<Integer, Game> gameById = new HashMap<>();
	private final Map<Integer, Map<Integer, Stat>> weekStats = new HashMap<>();
	private final Map<Integer, List<Event>> gameEvents = new HashMap<>();
	private final long weekOne;

	Season(JSONObject data) throws Exception {
		current = data.getInt("currentGameweek");
		SimpleDateFormat day = format("yyyy-MM-dd");
		weekOne = day.parse(data.getString("firstSaturday")).getTime();
		JSONArray cl = data.getJSONArray("clubs");
		for (int i = 0; i < cl.length(); i++) {
			JSONObject o = cl.getJSONObject(i);
			Club c = new Club();
			c.id = o.getInt("id");
			c.alias = o.getString("alias");
			c.name = o.getString("name");
			clubs.add(c);
			clubByAlias.put(c.alias, c);
		}
		JSONArray pl = data.getJSONArray("players");
		for (int i = 0; i < pl.length(); i++) {
			JSONArray a = pl.getJSONArray(i);
			Player p = new Player();
			p.id = a.getInt(0);
			p.name = a.getString(1);
			p.position = a.getString(2);
			p.club = clubByAlias.get(a.getString(3));
			p.price = a.getDouble(4);
			if (a.length() > 5) {
				p.status = a.getString(5);
				p.news = a.getString(6);
			}
			players.put(p.id, p);
		}
		buildFixtures(data.getJSONObject("results"));
		JSONArray off = data.optJSONArray("postponed");
		for (int i = 0; off != null && i < off.length(); i++) {
			gameById.get(off.getInt(i)).postponed = true;
		}
		for (int w = 1; w < current; w++) {
			computeWeek(w);
		}
	}

	static SimpleDateFormat format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	/**
	 * Round robin by the circle method: each club meets every other once in clubs-1 weeks, and the
	 * next cycle swaps home and away. Two games on Saturday, the rest on Sunday.
	 */
	private void buildFixtures(JSONObject results) {
		int n = clubs.size();
		for (int week = 1; week <= WEEKS; week++) {
			int round = (week - 1) % (n - 1);
			boolean swap = ((week - 1) / (n - 1)) % 2 == 1;
			int[] order = new int[n];
			for (int i = 1; i < n; i++) {
				order[i] = 1 + (i - 1 + round) % (n - 1);
			}
			JSONArray scores = results.optJSONArray(Integer.toString(week));
			List<Game> games = new ArrayList<>();
			for (int i = 0; i < n / 2; i++) {
				Club a = clubs.get(order[i]);
				Club b = clubs.get(order[n - 1 - i]);
				boolean aHome = ((round + i) % 2 == 0) != swap;
				Game g = new Game();
				g.id = week * 10 + i + 1;
				g.week = week;
				g.home = aHome ? a : b;
				g.away = aHome ? b : a;
				g.date = weekOne + (week - 1) * 7 * DAY + (i < 2 ? 0 : DAY) + (i % 2 == 0 ? 14 * 3600000L : 16 * 3600000L + 30 * 60000L);
				if (scores != null && week < current) {
					String[] s = scores.optString(i, "0-0").split("-");
					g.homeScore = Integer.parseInt(s[0].trim());
					g.awayScore = Integer.parseInt(s[1].trim());
				}
				games.add(g);
				gameById.put(g.id, g);
			}
			weeks.add(games);
		}
	}

	List<Game> games(int week) {
		return weeks.get(week - 1);
	}

	/** The deadline of a matchweek: 90 minutes before its first kick-off. */
	String deadlineText(int week) {
		if (week > WEEKS) {
			return "";
		}
		return format("EEE d MMM HH:mm").format(new Date(games(week).get(0).date - 90 * 60000L));
	}

	List<Player> clubPlayers(Club club) {
		List<Player> list = new ArrayList<>();
		for (Player p : players.values()) {
			if (p.club == club) {
				list.add(p);
			}
		}
		return list;
	}

	Game gameOf(Club club, int week) {
		if (week < 1 || week > WEEKS) {
			return null;
		}
		for (Game g : games(week)) {
			if (g.home == club || g.away == club) {
				return g;
			}
		}
		return null;
	}

	/** "RVC (H)" for the club's game in the current matchweek. */
	String nextGame(Player p) {
		Game g = gameOf(p.club, current);
		if (g == null) {
			return "";
		}
		return g.home == p.club ? g.away.alias + " (H)" : g.home.alias + " (A)";
	}

	/** The player's matchweek, or null when the week is not played. */
	Stat stat(int playerId, int week) {
		Map<Integer, Stat> stats = weekStats.get(week);
		return stats == null ? null : stats.get(playerId);
	}

	int points(int playerId, int week) {
		Stat s = stat(playerId, week);
		return s == null ? 0 : s.points;
	}

	/** Sum of one stat over the played weeks (points for any other name), for sorting the players list. */
	int totalOf(int playerId, String what) {
		int total = 0;
		for (int w = 1; w < current; w++) {
			Stat s = stat(playerId, w);
			if (s == null) {
				continue;
			}
			switch (what) {
			case "goals": total += s.goals; break;
			case "assists": total += s.assists; break;
			case "clean_sheets": total += s.cleanSheet ? 1 : 0; break;
			case "yellow_cards": total += s.yellow; break;
			case "red_cards": total += s.red; break;
			case "saves": total += s.saves; break;
			default: total += s.points;
			}
		}
		return total;
	}

	/** The events of a played game. */
	List<Event> events(int gameId) {
		return gameEvents.get(gameId);
	}

	private void computeWeek(int week) {
		Map<Integer, Stat> stats = new HashMap<>();
		for (Game g : games(week)) {
			List<Event> events = new ArrayList<>();
			side(g, g.home, true, g.homeScore, g.awayScore, stats, events);
			side(g, g.away, false, g.awayScore, g.homeScore, stats, events);
			Collections.sort(events, new Comparator<Event>() {
				public int compare(Event a, Event b) {
					return Integer.compare(a.minute, b.minute);
				}
			});
			gameEvents.put(g.id, events);
		}
		weekStats.put(week, stats);
	}

	/**
	 * Minutes, goals, assists and cards of one club in one game, spread over its players by fixed
	 * rules so that every run gives the same matchweek.
	 */
	private void side(Game g, Club club, boolean home, int scored, int conceded, Map<Integer, Stat> stats, List<Event> events) {
		int w = g.week;
		List<Player> squad = clubPlayers(club);
		for (Player p : squad) {
			Stat s = new Stat();
			s.game = g;
			int r = (p.id * 7 + w * 3) % 10;
			s.mins = r == 0 ? 0 : r == 1 ? 30 : r == 2 ? 70 : 90;
			s.conceded = s.mins > 0 ? conceded : 0;
			s.cleanSheet = s.mins >= 60 && conceded == 0;
			if (s.mins > 0 && GK.equals(p.position)) {
				s.saves = (conceded + p.id + w) % 4 + 1;
			}
			stats.put(p.id, s);
		}
		List<Player> outfield = new ArrayList<>();
		for (String pos : new String[] {FWD, MID, DEF}) {
			for (Player p : squad) {
				if (pos.equals(p.position) && stats.get(p.id).mins > 0) {
					outfield.add(p);
				}
			}
		}
		int n = outfield.size();
		if (n > 0) {
			for (int k = 0; k < scored; k++) {
				int minute = 5 + (17 * k + 7 * w + club.id * 3) % 85;
				Player scorer = outfield.get((w + 2 * k) % Math.min(n, 3));
				stats.get(scorer.id).goals++;
				events.add(event(minute, scorer, "goal", home));
				if (n > 1) {
					Player assist = outfield.get((w + 2 * k + 1) % n);
					stats.get(assist.id).assists++;
					events.add(event(minute, assist, "assist", home));
				}
			}
			if ((w + club.id) % 3 != 0) {
				Player p = outfield.get((w * 5 + club.id) % n);
				stats.get(p.id).yellow++;
				events.add(event(20 + (w * 11 + club.id * 7) % 70, p, "yellow", home));
			}
			if ((w * 3 + club.id) % 11 == 0) {
				Player p = outfield.get((w + club.id * 2) % n);
				stats.get(p.id).red++;
				events.add(event(60 + (w + club.id) % 30, p, "red", home));
			}
		}
		for (Player p : squad) {
			Stat s = stats.get(p.id);
			s.points = 0;
			for (Object[] line : lines(p, s)) {
				s.points += (Integer) line[2];
			}
		}
	}

	private static Event event(int minute, Player p, String kind, boolean home) {
		Event e = new Event();
		e.minute = minute;
		e.player = p;
		e.kind = kind;
		e.home = home;
		return e;
	}

	/** The scoring lines of a player's matchweek: {title, value, points}. Minutes always come first. */
	List<Object[]> lines(Player p, Stat s) {
		List<Object[]> lines = new ArrayList<>();
		boolean gk = GK.equals(p.position);
		boolean def = DEF.equals(p.position);
		boolean mid = MID.equals(p.position);
		lines.add(new Object[] {"Minutes played", s.mins, s.mins >= 60 ? 2 : s.mins > 0 ? 1 : 0});
		if (s.goals > 0) {
			lines.add(new Object[] {"Goals scored", s.goals, s.goals * (gk || def ? 6 : mid ? 5 : 4)});
		}
		if (s.assists > 0) {
			lines.add(new Object[] {"Assists", s.assists, s.assists * 3});
		}
		if (s.cleanSheet && (gk || def || mid)) {
			lines.add(new Object[] {"Clean sheets", 1, gk || def ? 4 : 1});
		}
		if ((gk || def) && s.mins >= 60 && s.conceded >= 2) {
			lines.add(new Object[] {"Goals conceded", s.conceded, -(s.conceded / 2)});
		}
		if (s.saves >= 3) {
			lines.add(new Object[] {"Saves", s.saves, s.saves / 3});
		}
		if (s.yellow > 0) {
			lines.add(new Object[] {"Yellow cards", s.yellow, -s.yellow});
		}
		if (s.red > 0) {
			lines.add(new Object[] {"Red cards", s.red, -3 * s.red});
		}
		return lines;
	}

	/** Club table from the played results: 3 points a win, 1 a draw. */
	JSONArray standings() throws Exception {
		final Map<Club, int[]> table = new LinkedHashMap<>();
		for (Club c : clubs) {
			table.put(c, new int[4]); // games, points, goals for, goals against
		}
		for (List<Game> week : weeks) {
			for (Game g : week) {
				if (!g.played()) {
					continue;
				}
				add(table.get(g.home), g.homeScore, g.awayScore);
				add(table.get(g.away), g.awayScore, g.homeScore);
			}
		}
		List<Club> order = new ArrayList<>(clubs);
		Collections.sort(order, new Comparator<Club>() {
			public int compare(Club a, Club b) {
				int[] x = table.get(a);
				int[] y = table.get(b);
				if (x[1] != y[1]) {
					return y[1] - x[1];
				}
				if (x[2] - x[3] != y[2] - y[3]) {
					return (y[2] - y[3]) - (x[2] - x[3]);
				}
				if (x[2] != y[2]) {
					return y[2] - x[2];
				}
				return a.name.compareTo(b.name);
			}
		});
		JSONArray list = new JSONArray();
		for (int i = 0; i < order.size(); i++) {
			Club c = order.get(i);
			int[] t = table.get(c);
			list.put(ApiServer.json("name", c.name, "games", t[0], "points", t[1], "rank", i + 1));
		}
		return list;
	}

	private static void add(int[] row, int scored, int conceded) {
		row[0]++;
		row[1] += scored > conceded ? 3 : scored == conceded ? 1 : 0;
		row[2] += scored;
		row[3] += conceded;
	}
}
