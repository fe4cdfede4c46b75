/*
 * Replacement for the app's API server, for tests and tries on this machine (the real hosts cannot
 * be reached). A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) keeping its data
 * in memory (Store). The app reaches it through the system property api.url = url():
 *  - a form POST with "a" = action (GPNicheApiCall; also the multipart photo upload of
 *    EditPhotosActivity, whose "a" is user.upload_pic_file) gets the action's JSON answer;
 *  - a form POST with "report_data" (Debugger) is kept as a debug report;
 *  - GET photos/<id>_<size>.jpg serves the stored photos.
 * In a test: ApiServer s = ApiServer.start(0, seedJsonOrPathOrNull); System.setProperty("api.url", s.url());
 * ... s.seed(moreJson); ... s.stop(). On its own: main(port [seed file]) prints the URL.
 */
package apiserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ApiServer {

	interface Action {
		JSONObject run(Handler.Req r) throws Exception;
	}

	private static final class Entry {
		final boolean auth;
		final Action action;

		Entry(boolean auth, Action action) {
			this.auth = auth;
			this.action = action;
		}
	}

	private final HttpServer http;
	private final ExecutorService executor;
	private final Store store;
	private final Map<String, Entry> actions = new HashMap<>();

	private ApiServer(int port, boolean daemon) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "apiserver");
			t.setDaemon(daemon);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		store = new Store(url());
		new UserHandler(store).register(this);
		new PhotoHandler(store).register(this);
		new BrowseHandler(store).register(this);
		new NetworkHandler(store).register(this);
		new MessagingHandler(store).register(this);
		new MiscHandler(store).register(this);
		http.start();
	}

	/** Starts a server on 127.0.0.1 at the port (0 = any free one), loading the seed (JSON text, a file path, or null). */
	public static ApiServer start(int port, String seed) throws IOException {
		ApiServer s = new ApiServer(port, true);
		try {
			s.seed(seed);
		} catch (IOException | RuntimeException e) {
			s.stop();
			throw e;
		}
		return s;
	}

	/** Adds seed data (JSON text or a file path; null does nothing); the format is described in Store.seed. */
	public void seed(String jsonOrPath) throws IOException {
		if (jsonOrPath != null) {
			String text = jsonOrPath.trim().startsWith("{") ? jsonOrPath : new String(Files.readAllBytes(Paths.get(jsonOrPath)), StandardCharsets.UTF_8);
			try {
				seed(new JSONObject(text));
			} catch (JSONException e) {
				throw new IllegalArgumentException("seed: " + e.getMessage(), e);
			}
		}
	}

	public void seed(JSONObject seed) {
		if (seed != null) {
			synchronized (store) {
				try {
					store.seed(seed);
				} catch (JSONException e) {
					throw new IllegalArgumentException("seed: " + e.getMessage(), e);
				}
			}
		}
	}

	public String url() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public Store store() {
		return store;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	Set<String> actionNames() {
		return actions.keySet();
	}

	void add(String action, boolean needsAuth, Action a) {
		actions.put(action, new Entry(needsAuth, a));
	}

	/** Arguments: port (0 = any free one, the default), then an optional seed file. */
	public static void main(String[] args) throws Exception {
		ApiServer s = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, false);
		s.seed(args.length > 1 ? args[1] : null);
		System.out.println(s.url());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/photos/")) {
				byte[] image;
				synchronized (store) {
					image = store.image(path.substring("/photos/".length()));
				}
				send(ex, image == null ? 404 : 200, image == null ? "text/plain" : "image/jpeg", image == null ? "Not found".getBytes() : image);
				return;
			}
			Handler.Req r = new Handler.Req();
			parse(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes(), r);
			if (!r.params.containsKey("a") && r.params.containsKey("report_data")) {
				synchronized (store) {
					store.debugReports.add(Handler.put(new JSONObject(r.params), "time", store.now()));
				}
				send(ex, 200, "text/plain", "OK".getBytes());
				return;
			}
			send(ex, 200, "application/json; charset=utf-8", dispatch(r).toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject dispatch(Handler.Req r) throws Exception {
		String name = r.p("a");
		Entry e = name == null ? null : actions.get(name);
		if (e == null) {
			return new Handler.Fail("Unknown action: " + name).json();
		}
		synchronized (store) {
			r.me = store.byToken(r.p("auth"));
			if (r.me != null) {
				r.me.lastSeen = store.now();
			}
			if (e.auth && r.me == null) {
				return new Handler.Fail("Your session has ended; please log in again.").json();
			}
			try {
				return e.action.run(r);
			} catch (Handler.Fail f) {
				return f.json();
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- request bodies: url-encoded forms and multipart forms

	static void parse(String contentType, byte[] body, Handler.Req r) throws IOException {
		String type = contentType == null ? "" : contentType.toLowerCase();
		if (type.startsWith("multipart/")) {
			Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
			if (b.find()) {
				multipart(body, b.group(1), r);
			}
			return;
		}
		Matcher cs = Pattern.compile("charset=([\\w-]+)").matcher(type);
		Charset charset = cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8;
		for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				r.params.put(URLDecoder.decode(pair.substring(0, eq), charset.name()), URLDecoder.decode(pair.substring(eq + 1), charset.name()));
			}
		}
	}

	private static void multipart(byte[] body, String boundary, Handler.Req r) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length + 2; // the delimiter's CRLF, or "--" at the end
			int next = indexOf(body, delimiter, start);
			int headersEnd = indexOf(body, blank, start);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				return;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
			String name = attribute(headers, "name"), filename = attribute(headers, "filename");
			if (name != null && filename != null) {
				r.files.put(name, new Handler.Upload(filename, content));
			} else if (name != null) {
				r.params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attribute(String headers, String key) {
		Matcher m = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int k = 0; k < pattern.length; k++) {
				if (data[i + k] != pattern[k]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
