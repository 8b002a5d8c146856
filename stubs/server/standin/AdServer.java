// Stands in for the ad server the SDK calls: ad requests (/ma/1.0/arj), trackers (/ma/1.0/ri, /ma/1.0/rc), landing page.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
	private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");
	private final HttpServer server;
	private final Map<?, ?> units, groups;
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private final List<String[]> hits = new CopyOnWriteArrayList<>();
	private volatile int status;

	private AdServer(int port) throws IOException {
		Map<?, ?> inv = (Map<?, ?>) parse(Files.readString(Path.of("stubs/ad-inventory.json")), new int[1]);
		units = (Map<?, ?>) inv.get("units");
		groups = (Map<?, ?>) inv.get("groups");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static AdServer start(int port) throws IOException { return new AdServer(port); }
	public void stop() { server.stop(0); }
	public void setStatus(int code) { status = code; }
	public List<String> requests() { return requests; }
	public List<String[]> hits() { return hits; }

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		int code = 200;
		String type = "text/html";
		byte[] body = {};
		if (path.equals("/ma/1.0/arj")) {
			requests.add(query);
			if (status != 0) code = status;
			else { type = "application/json"; body = ads(params(query), host).getBytes(UTF_8); }
		} else if (path.equals("/ma/1.0/ri") || path.equals("/ma/1.0/rc")) {
			hits.add(new String[] {path + (query == null ? "" : "?" + query), ex.getRequestHeaders().getFirst("User-Agent")});
			if (path.endsWith("ri")) { type = "image/gif"; body = GIF; }
			else { code = 302; ex.getResponseHeaders().set("Location", host + "/landing"); }
		} else if (path.equals("/landing")) body = "<html><body><h1>Landing page</h1></body></html>".getBytes(UTF_8);
		else code = 404;
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	// One ad per known unit asked for by auid and per unit of the groups asked for by pgid.
	private String ads(Map<String, String> q, String host) {
		Set<String> ids = new LinkedHashSet<>();
		for (String g : q.getOrDefault("pgid", "").split(","))
			if (groups.get(g) instanceof List<?> l) for (Object u : l) ids.add((String) u);
		ids.addAll(Arrays.asList(q.getOrDefault("auid", "").split(",")));
		List<Object> ad = new ArrayList<>();
		for (String id : ids) {
			if (!(units.get(id) instanceof Map<?, ?> u)) continue;
			String track = host + "/ma/1.0/r%s?adid=" + u.get("adid") + "&auid=" + id;
			String imp = track.replace("%s", "i"), click = track.replace("%s", "c");
			String html = ((String) u.get("html")).replace("{click}", click).replace("{impression}", imp);
			ad.add(obj("adunitid", id, "adid", u.get("adid"), "type", u.get("type"), "html", html, "creative",
				List.of(obj("width", u.get("width"), "height", u.get("height"), "tracking", obj("impression", imp, "click", click)))));
		}
		String lc = q.get("lcookie");
		if (lc == null || lc.isEmpty()) lc = UUID.randomUUID().toString();
		return json(obj("ads", obj("version", 1, "count", ad.size(), "lcookie", lc, "ad", ad)));
	}

	static Map<String, String> params(String query) {
		Map<String, String> m = new HashMap<>();
		if (query != null) for (String p : query.split("&")) {
			int i = p.indexOf('=');
			m.putIfAbsent(URLDecoder.decode(i < 0 ? p : p.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), UTF_8));
		}
		return m;
	}

	private static Map<Object, Object> obj(Object... kv) {
		Map<Object, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	// Integers are written as numbers, everything else (numbers read from the inventory too) as strings.
	private static String json(Object o) {
		StringJoiner j;
		if (o instanceof Map<?, ?> m) { j = new StringJoiner(",", "{", "}"); m.forEach((k, v) -> j.add(json(k) + ":" + json(v))); }
		else if (o instanceof List<?> l) { j = new StringJoiner(",", "[", "]"); l.forEach(v -> j.add(json(v))); }
		else if (o instanceof Integer) return o.toString();
		else {
			StringBuilder b = new StringBuilder("\"");
			for (char c : String.valueOf(o).toCharArray())
				b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			return b.append('"').toString();
		}
		return j.toString();
	}

	// Small JSON reader for the inventory: objects, arrays, strings; other values are kept as their text.
	private static Object parse(String s, int[] p) {
		char c;
		while (" \t\r\n,:".indexOf(c = s.charAt(p[0])) >= 0) p[0]++;
		if (c == '{' || c == '[') {
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			p[0]++;
			for (char d; ; ) {
				while (" \t\r\n,".indexOf(d = s.charAt(p[0])) >= 0) p[0]++;
				if (d == '}' || d == ']') { p[0]++; return c == '{' ? m : l; }
				Object v = parse(s, p);
				if (c == '{') m.put((String) v, parse(s, p)); else l.add(v);
			}
		}
		int st = p[0];
		if (c != '"') {
			while (",}] \t\r\n".indexOf(s.charAt(p[0])) < 0) p[0]++;
			return s.substring(st, p[0]);
		}
		StringBuilder b = new StringBuilder();
		while ((c = s.charAt(++p[0])) != '"') {
			if (c == '\\') {
				c = s.charAt(++p[0]);
				if (c == 'u') { c = (char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16); p[0] += 4; }
				else if ("ntr".indexOf(c) >= 0) c = "\n\t\r".charAt("ntr".indexOf(c));
			}
			b.append(c);
		}
		p[0]++;
		return b.toString();
	}
}
