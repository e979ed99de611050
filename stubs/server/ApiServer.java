// Stand-in for the fantasy-football API server: an HTTP server on 127.0.0.1 that answers the paths the app's tasks call, from the in-memory state of a Game started from /server/data.json, and serves the images it names (/server/static).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {

	private final HttpServer mServer;
	private final Game mGame;

	/** Starts a server on 127.0.0.1; port 0 takes any free port. */
	public static ApiServer start(int port) {
		try {
			return new ApiServer(port);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private ApiServer(int port) throws Exception {
		mGame = new Game(new JSONObject(read(ApiServer.class.getResourceAsStream("/server/data.json"))));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		mServer.start();
		mGame.baseUrl = getBaseUrl();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The last code sent by SMS or e-mail, as the user reads it. */
	public String lastCode() {
		return mGame.lastCode;
	}

	private void serve(HttpExchange exchange) throws IOException {
		// The images it hands out, static/<name>.png, need no token.
		String uri = exchange.getRequestURI().getPath();
		InputStream image = uri.startsWith("/static/") ? ApiServer.class.getResourceAsStream("/server" + uri) : null;
		if (image != null) {
			byte[] png = image.readAllBytes();
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
			return;
		}
		Object reply;
		int code = 200;
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			Params params = new Params();
			params.parse(exchange.getRequestURI().getRawQuery());
			params.parse(read(exchange.getRequestBody()));
			synchronized (mGame) {
				reply = mGame.popupIn(path, params, mGame.handle(path, params));
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = Game.apiError(500, "Internal Server Error", e.toString());
		}
		String type = "text/html; charset=UTF-8";
		if (!(reply instanceof String)) {
			type = "application/json; charset=UTF-8";
			// A Yii error object is sent with its own HTTP status.
			if (reply instanceof JSONObject && ((JSONObject) reply).has("code") && ((JSONObject) reply).opt("status") instanceof Integer) {
				code = (Integer) ((JSONObject) reply).opt("status");
			}
		}
		byte[] body = reply.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	/** Builds an object from name, value pairs. */
	static JSONObject json(Object... namesAndValues) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			o.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return o;
	}

	/**
	 * The parameters of a request: the query string first, then a urlencoded body. Repeated names
	 * ("players[]") keep every value; keyed names ("players[12]") are read with keyed().
	 */
	static class Params {
		private final List<String[]> mPairs = new ArrayList<>();

		void parse(String encoded) throws IOException {
			if (encoded == null || encoded.isEmpty()) {
				return;
			}
			for (String part : encoded.split("&")) {
				if (part.isEmpty()) {
					continue;
				}
				int eq = part.indexOf('=');
				String name = eq < 0 ? part : part.substring(0, eq);
				String value = eq < 0 ? "" : part.substring(eq + 1);
				mPairs.add(new String[] {URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8")});
			}
		}

		boolean has(String name) {
			return get(name) != null;
		}

		String get(String name) {
			for (String[] pair : mPairs) {
				if (pair[0].equals(name)) {
					return pair[1];
				}
			}
			return null;
		}

		/** The value trimmed, or def when it is absent. */
		String get(String name, String def) {
			String value = get(name);
			return value == null ? def : value.trim();
		}

		int getInt(String name, int def) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (Exception e) {
				return def;
			}
		}

		List<String> all(String name) {
			List<String> values = new ArrayList<>();
			for (String[] pair : mPairs) {
				if (pair[0].equals(name)) {
					values.add(pair[1]);
				}
			}
			return values;
		}

		/** "players[12]=gk" gives 12 -> gk, in the order sent. */
		Map<String, String> keyed(String name) {
			Map<String, String> map = new LinkedHashMap<>();
			for (String[] pair : mPairs) {
				if (pair[0].startsWith(name + "[") && pair[0].endsWith("]")) {
					map.put(pair[0].substring(name.length() + 1, pair[0].length() - 1), pair[1]);
				}
			}
			return map;
		}
	}
}
