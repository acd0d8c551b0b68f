// Replacement for the outside update server (http version check), run on this machine: serves the versions file.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Serves the versions file, lines "package,version,MARKET|download base URL[,CRC]" separated by
 * CRLF as Version.getLatest reads them; lines starting with # are notes and are not served. The
 * file is versions.txt in the stub data directory, read on each request, unless a test set other
 * content.
 */
public class UpdateServer implements HttpHandler {
	private static String versions;
	private static int requests;

	/** Serves this text instead of versions.txt (null: the file again). */
	public static synchronized void setVersionsFile(String text) {
		versions = text;
	}

	/** Serves versions.txt again and zeroes the request count. */
	public static synchronized void reset() {
		versions = null;
		requests = 0;
	}

	/** Version checks answered so far. */
	public static synchronized int requests() {
		return requests;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String text;
		synchronized (UpdateServer.class) {
			requests++;
			text = versions;
		}
		if (text == null) text = Files.readString(StubServers.dataFile("versions.txt").toPath(), StandardCharsets.UTF_8);
		StringBuilder out = new StringBuilder();
		for (String line : text.split("\r?\n")) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) out.append(line.trim()).append("\r\n");
		}
		StubServers.reply(exchange, 200, "text/plain", out.toString());
	}
}
