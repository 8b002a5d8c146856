// Stands in for the web-bundle server at https://m.apphub.example/app.cgi and https://m.bundlehost.example/app.cgi.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.*;

public class BundleServer {
	private final HttpsServer server;
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final List<String> requests = new CopyOnWriteArrayList<>(), userAgents = new CopyOnWriteArrayList<>();

	private BundleServer(int port) throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File("stubs/keystore.p12"), pw), pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/app.cgi", this::handle);
		server.start();
	}

	public static BundleServer start(int port) throws Exception { return new BundleServer(port); }
	public void stop() { server.stop(0); }
	public List<String> requests() { return requests; }
	public List<String> userAgents() { return userAgents; }

	private void handle(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		requests.add(query);
		userAgents.add(ex.getRequestHeaders().getFirst("User-Agent"));
		Map<String, String> q = AdServer.params(query);
		String s = q.get("s");
		if ("login".equals(s) && "nologin".equals(q.get("f")) && q.get("unique") != null)
			sessions.put(s = UUID.randomUUID().toString().replace("-", ""), q.get("unique"));
		byte[] body;
		if (s != null && sessions.containsKey(s)) {
			String i = q.getOrDefault("i", "").replace("&", "&amp;").replace("<", "&lt;");
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (GZIPOutputStream z = new GZIPOutputStream(b)) {
				z.write(("<!DOCTYPE html><html><head><title>Web app " + i + "</title></head><body><h1>Web app " + i
					+ "</h1><div id=\"app\"></div></body></html>").getBytes(UTF_8));
			}
			body = b.toByteArray();
			ex.getResponseHeaders().set("Content-Type", "text/html");
			ex.getResponseHeaders().set("Set-Cookie", "cdot_session=" + s + "; Path=/");
		} else {
			body = "Invalid session\n".getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain");
		}
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
