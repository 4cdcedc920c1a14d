package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

/**
 * Stand-in for the WSG web services gateway (tablets and linked accounts). Resources below /wsg:
 * GET /mdn/<mdn> looks up the accounts of a number; POST /token texts a link token to the
 * request's deviceAddress; below /account/<mdn>, POST /endpoint adds an endpoint (a tablet, or
 * google.device) and GET, PUT, DELETE /endpoint/<id> read, modify and remove one. Account calls
 * need "Authorization: Basic mdn:secret", the secret being the account's PIN or its link token.
 * Replies are compact XML with code 4000; errors are HTTP 404 (not found) or 401 with the same
 * code in the body. Works on the shared Accounts.
 */
public final class WsgServer implements HttpHandler {

	private static final String OK = "<code>4000</code><msg>Success</msg>";

	/** Replies with a line break and indent between tags, as a pretty-printing gateway does. */
	public volatile boolean indent;

	private final Accounts accounts;
	private final SecureRandom random = new SecureRandom();

	WsgServer(Accounts accounts) {
		this.accounts = accounts;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length()).split("/");
		byte[] body = exchange.getRequestBody().readAllBytes();
		int status = 200;
		String reply;
		try {
			Document rq = body.length == 0 ? null : parse(body);
			if (path.length == 3 && path[1].equals("mdn") && method.equals("GET"))
				reply = lookup(path[2]);
			else if (path.length == 2 && path[1].equals("token") && method.equals("POST"))
				reply = token(text(rq, "deviceAddress"));
			else if (path.length >= 4 && path[1].equals("account") && path[3].equals("endpoint"))
				reply = endpoint(exchange, method, path[2], path.length > 4 ? path[4] : null, rq);
			else
				throw new WsgError(404);
		} catch (WsgError e) {
			status = e.status;
			reply = "<error-response><code>" + e.status + "</code><msg>failed</msg></error-response>";
		} catch (Exception e) {
			status = 400;
			reply = "<error-response><code>400</code><msg>bad request</msg></error-response>";
		}
		if (indent)
			reply = reply.replace("><", ">\n  <");
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	/** The number's own account and the accounts linked to a device of that number. */
	private String lookup(String mdn) throws WsgError {
		StringBuilder found = new StringBuilder();
		for (Accounts.Account a : accounts.all()) {
			boolean linked = a.number.equals(mdn);
			for (Accounts.Endpoint e : a.endpoints.values())
				linked |= mdn.equals(e.attributes.get("device.mdn"));
			if (linked)
				found.append("<account mdn=\"").append(esc(a.number)).append("\"><username>").append(esc(a.uid)).append("</username></account>");
		}
		if (found.length() == 0)
			throw new WsgError(404);
		return "<lookup-mdn-response>" + found + OK + "</lookup-mdn-response>";
	}

	/** Issues a link token for the account of deviceAddress and texts it to that number. */
	private String token(String mdn) throws WsgError {
		Accounts.Account a = mdn == null ? null : accounts.find(mdn);
		if (a == null)
			throw new WsgError(404);
		a.token = String.valueOf(100000 + random.nextInt(900000));
		accounts.sms.add(new String[] { mdn, "Your link code is " + a.token });
		return "<create-token-response>" + OK + "</create-token-response>";
	}

	private String endpoint(HttpExchange exchange, String method, String mdn, String id, Document rq) throws WsgError {
		boolean adding = id == null && method.equals("POST");
		Accounts.Account a = authorize(exchange, mdn, adding);
		if (adding)
			return add(a, rq);
		Accounts.Endpoint e = id == null ? null : a.endpoints.get(id);
		if (e == null)
			throw new WsgError(404);
		switch (method) {
		case "GET":
			StringBuilder attrs = new StringBuilder();
			for (Map.Entry<String, String> at : e.attributes.entrySet())
				attrs.append("<attribute name=\"").append(esc(at.getKey())).append("\" value=\"").append(esc(at.getValue())).append("\"/>");
			return "<end-point-get-response>" + OK + "<attributes count=\"" + e.attributes.size() + "\">" + attrs
					+ "</attributes><password>" + esc(e.password) + "</password></end-point-get-response>";
		case "PUT":
			putAttributes(e, rq);
			break;
		case "DELETE":
			a.endpoints.remove(id);
			break;
		default:
			throw new WsgError(404);
		}
		return "<access-point-opers-response>" + OK + "</access-point-opers-response>";
	}

	/** Adds the request's endpoint: a google.device one gets its own password, a tablet the device user. */
	private String add(Accounts.Account a, Document rq) throws WsgError {
		Element endpoint = (Element) rq.getElementsByTagNameNS("*", "endpoint").item(0);
		if (endpoint == null)
			throw new WsgError(400);
		Accounts.Endpoint e = new Accounts.Endpoint();
		putAttributes(e, rq);
		a.endpoints.put(endpoint.getAttribute("endpointid"), e);
		if (endpoint.getAttribute("endpointtype").equals("google.device")) {
			e.password = newSecret();
			return "<end-point-add-response>" + OK + "<password>" + e.password + "</password></end-point-add-response>";
		}
		if (a.deviceUserName == null) {
			a.deviceUserName = a.uid + "t";
			a.devicePassword = newSecret();
		}
		e.password = a.devicePassword;
		return "<end-point-add-response>" + OK + "<f1userid>" + a.uid + "</f1userid><username>" + a.deviceUserName
				+ "</username><password>" + a.devicePassword + "</password></end-point-add-response>";
	}

	private static void putAttributes(Accounts.Endpoint e, Document rq) {
		NodeList list = rq == null ? null : rq.getElementsByTagNameNS("*", "attribute");
		for (int i = 0; list != null && i < list.getLength(); i++) {
			Element at = (Element) list.item(i);
			e.attributes.put(at.getAttribute("name"), at.getAttribute("value"));
		}
	}

	/**
	 * The account the Authorization header names, if its secret is the account's PIN or link token
	 * (any token of the SSO domain is trusted). Adding an endpoint with a PIN for a number without
	 * account creates the account.
	 */
	private Accounts.Account authorize(HttpExchange exchange, String mdn, boolean adding) throws WsgError {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic "))
			throw new WsgError(401);
		String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		String secret = credentials.substring(colon + 1);
		boolean token = "F1:Token".equals(exchange.getRequestHeaders().getFirst("X-F1-Authorization-Type"));
		boolean sso = WsgConnectionInfo.SSO_AUTHORIZATION_DOMAIN_VALUE.equals(exchange.getRequestHeaders().getFirst(WsgConnectionInfo.AUTHORIZATION_DOMAIN_HEADER));
		if (colon < 0 || !credentials.substring(0, colon).equals(mdn))
			throw new WsgError(401);
		Accounts.Account a = accounts.find(mdn);
		if (a == null && adding && !token)
			return accounts.create(mdn, secret);
		if (a == null)
			throw new WsgError(404);
		if (!(sso || secret.equals(a.token) || !token && secret.equals(a.pin)))
			throw new WsgError(401);
		return a;
	}

	private String newSecret() {
		return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
	}

	private static Document parse(byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
	}

	private static String text(Document rq, String localName) {
		NodeList list = rq == null ? null : rq.getElementsByTagNameNS("*", localName);
		return list == null || list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A failure answered with its HTTP status. */
	private static final class WsgError extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		WsgError(int status) {
			this.status = status;
		}
	}
}
