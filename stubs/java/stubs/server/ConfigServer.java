package stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the device-config download server: GET .../dbmapping.xml answers the mapping file
 * (by default the app's own src/main/assets/dbMapping.xml, else the file it is given) with an ETag
 * made from its content, and 304 when If-None-Match names that ETag.
 */
public final class ConfigServer implements HttpHandler {

	private volatile Path file = Paths.get("src/main/assets/dbMapping.xml");

	/** Serves this file from now on. */
	public void setFile(Path file) {
		this.file = file;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		Path served = file;
		if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().endsWith("/dbmapping.xml")
				|| !Files.isRegularFile(served)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] content = Files.readAllBytes(served);
		String etag = "\"" + digest(content) + "\"";
		exchange.getResponseHeaders().set("ETag", etag);
		String match = exchange.getRequestHeaders().getFirst("If-None-Match");
		if (match != null && (match.equals(etag) || ("\"" + match + "\"").equals(etag))) {
			exchange.sendResponseHeaders(304, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, content.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(content);
		}
	}

	private static String digest(byte[] content) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(content))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
