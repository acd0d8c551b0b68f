// Replacement for the outside servers the app calls (maps, reports, updates, dispatch), run on this machine: HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts and stops the stub servers. The host names the app uses resolve to 127.0.0.1 through the
 * hosts file given to the JVM (stubs/hosts); the HTTPS certificate is the keystore named by the
 * System property stubs.keystore (made by build/tls.sh, password changeit).
 *
 * Robolectric loads this class once per sandbox, so each copy registers how to stop its servers
 * in a JVM-wide System property; start() and stop() end a copy's servers left running by another
 * sandbox, so the ports are free.
 */
public final class StubServers {
	private static final String RUNNING = "stubs.servers.running";
	private static final Runnable STOP_OWN = StubServers::stopOwn;
	private static HttpServer http;
	private static HttpsServer https;
	private static ExecutorService pool;

	private StubServers() { }

	public static synchronized void start() throws IOException {
		if (http != null) return;
		stopOthers();
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		try {
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/maps/api/", new GeoServer());
			https.createContext("/webservice/android_logmailer.php", new ReportServer());
			https.setExecutor(pool);

			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/webservice/online_taxi_reporter.php", new ReportServer());
			http.createContext("/webservice/version_check_pickup.php", new UpdateServer());
			http.createContext("/api/", new DispatchServer());
			http.setExecutor(pool);
		} catch (IOException | RuntimeException e) {
			stopOwn();
			throw e;
		}
		https.start();
		http.start();
		System.getProperties().put(RUNNING, STOP_OWN);
	}

	public static synchronized void stop() {
		stopOthers();
		stopOwn();
	}

	private static void stopOthers() {
		Object other = System.getProperties().get(RUNNING);
		if (other instanceof Runnable && other != STOP_OWN) ((Runnable) other).run();
	}

	private static synchronized void stopOwn() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		if (pool != null) pool.shutdownNow();
		http = null;
		https = null;
		pool = null;
		System.getProperties().remove(RUNNING, STOP_OWN);
	}

	private static SSLContext sslContext() throws IOException {
		try {
			char[] password = "changeit".toCharArray();
			KeyStore keys = KeyStore.getInstance(new File(System.getProperty("stubs.keystore")), password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			return ssl;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("stub TLS keystore (System property stubs.keystore): " + e, e);
		}
	}

	/** The stub data directory: System property stubs.data, else stubs/servers/data. */
	static File dataFile(String name) {
		return new File(System.getProperty("stubs.data", "stubs/servers/data"), name);
	}

	/** Decodes a query string or form body (name=value&...); the last of a repeated name wins. */
	static Map<String, String> params(String raw, Charset charset) {
		Map<String, String> params = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) return params;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
		}
		return params;
	}

	static Map<String, String> query(HttpExchange exchange) {
		return params(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
	}

	static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
