// Replacement for the outside reports server (log mailer over https, crash reporter over http), run on this machine.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Takes a POSTed form (application/x-www-form-urlencoded, charset from Content-Type, else
 * ISO-8859-1 as HttpClient's UrlEncodedFormEntity encodes it without naming a charset),
 * records it as path + fields, and answers "LOG SUCCESFULL" (the token the app checks, spelled as
 * the app spells it); while refusing, it still records and answers 500 "LOG FAILED".
 */
public class ReportServer implements HttpHandler {
	private static final List<Map<String, String>> reports = new ArrayList<>();
	private static boolean accepting = true;

	/** The reports so far, oldest first: each the request path under "path", then the form fields. */
	public static synchronized List<Map<String, String>> reports() {
		List<Map<String, String>> copy = new ArrayList<>();
		for (Map<String, String> report : reports) copy.add(new LinkedHashMap<>(report));
		return copy;
	}

	/** Waits up to millis for at least count reports; returns the reports then. */
	public static synchronized List<Map<String, String>> await(int count, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (long left = millis; reports.size() < count && left > 0; left = end - System.currentTimeMillis()) {
			ReportServer.class.wait(left);
		}
		return reports();
	}

	/** false: answer as a failing server does (the app must not take the report as sent). */
	public static synchronized void setAccepting(boolean accept) {
		accepting = accept;
	}

	/** Forgets the reports and accepts again. */
	public static synchronized void reset() {
		reports.clear();
		accepting = true;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			StubServers.reply(exchange, 405, "text/plain", "POST only");
			return;
		}
		Charset charset = StandardCharsets.ISO_8859_1;
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.toLowerCase(Locale.ROOT).indexOf("charset=");
		if (at >= 0) charset = Charset.forName(type.substring(at + 8).split(";")[0].trim().replace("\"", ""));
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);	// form bodies are ASCII
		}
		Map<String, String> report = new LinkedHashMap<>();
		report.put("path", exchange.getRequestURI().getPath());
		report.putAll(StubServers.params(body, charset));
		boolean accept;
		synchronized (ReportServer.class) {
			reports.add(report);
			accept = accepting;
			ReportServer.class.notifyAll();
		}
		if (accept) StubServers.reply(exchange, 200, "text/plain", "LOG SUCCESFULL");
		else StubServers.reply(exchange, 500, "text/plain", "LOG FAILED");
	}
}
