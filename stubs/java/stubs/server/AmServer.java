package stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the AM account server (account management and software update check). The app
 * POSTs the Base64 of CRLF "name=value" lines, "operation=" naming the call; the answer is the
 * Base64 of such lines, starting with "result=" (0 ok, 3 wrong PIN or credentials, 10 number in
 * use, 12 no such account, 8 unknown operation). Works on the shared Accounts; the PIN SMS it
 * sends go to Accounts.sms.
 */
public final class AmServer implements HttpHandler {

	/** The app version the update check offers; older clients get an optional update. */
	public volatile String latestVersion = "1.0";

	/** Clients older than this get a mandatory update. */
	public volatile String requiredVersion = "0";

	/** When set, every request is answered with this HTTP status and no body. */
	public volatile int failWith;

	private final Accounts accounts;
	private final SecureRandom random = new SecureRandom();

	AmServer(Accounts accounts) {
		this.accounts = accounts;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String text = new String(Base64.getMimeDecoder().decode(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8);
		Map<String, String> rq = new HashMap<String, String>();
		for (String line : text.split("\r?\n")) {
			int eq = line.indexOf('=');
			if (eq > 0)
				rq.putIfAbsent(line.substring(0, eq), line.substring(eq + 1));
		}
		if (failWith != 0) {
			exchange.sendResponseHeaders(failWith, -1);
			exchange.close();
			return;
		}
		StringBuilder reply = new StringBuilder();
		String result = answer(rq, reply, "http://" + exchange.getRequestHeaders().getFirst("Host"));
		byte[] out = Base64.getEncoder().encode(("result=" + result + "\r\n" + reply).getBytes(StandardCharsets.UTF_8));
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	/** Carries out one operation; returns the result code and adds the other lines to reply. */
	private String answer(Map<String, String> rq, StringBuilder reply, String host) {
		String op = String.valueOf(rq.get("operation"));
		String number = rq.get("number");
		Accounts.Account a = number == null ? null : accounts.find(number);
		switch (op) {
		case "1": // check user
			if (a == null)
				return line(reply, "status", "0");
			line(reply, "status", "1");
			return line(reply, "username", a.uid);
		case "2": // create account
		case "40": // create account only
			if (a != null || number == null)
				return a != null ? "10" : "1";
			a = accounts.create(number, rq.containsKey("pin") ? rq.get("pin") : newPin());
			a.deviceId = rq.get("device_id");
			if ("1".equals(rq.get("pinsms")))
				sendPin(a);
			line(reply, "username", a.uid);
			return line(reply, "auth_hash", Accounts.authHash(a.uid, a.deviceId, a.pin));
		case "3": // reuse account
		case "15": // update device
			if (a == null)
				return "12";
			if (!pinMatches(a, rq))
				return "3";
			a.deviceId = rq.get("device_id");
			if ("1".equals(rq.get("pinsms")))
				sendPin(a);
			if (op.equals("3"))
				line(reply, "username", a.uid);
			return line(reply, "auth_hash", Accounts.authHash(a.uid, a.deviceId, a.pin));
		case "4": // change PIN
			if (a == null)
				return "12";
			if (!pinMatches(a, rq) || rq.get("newpin") == null)
				return "3";
			a.pin = rq.get("newpin");
			return "0";
		case "5": // request PIN
		case "41": // request PIN, tablet
			if (a == null)
				return "12";
			sendPin(a);
			return line(reply, "status", "1");
		case "39": // get access code: text the account's PIN as an access code
			if (a == null)
				return "12";
			accounts.sms.add(new String[] { number, "Your access code is " + accessCode(a.pin) });
			return "0";
		case "38": // echo PIN: text the access code the client made
			if (number == null || rq.get("text") == null)
				return "1";
			accounts.sms.add(new String[] { number, "Your access code is " + rq.get("text") });
			return "0";
		case "6": // updates check
			String version = String.valueOf(rq.get("clientver"));
			version = version.substring(version.lastIndexOf(' ') + 1);
			String status = older(version, requiredVersion) ? "2" : older(version, latestVersion) ? "1" : "0";
			line(reply, "status", status);
			return status.equals("0") ? "0" : line(reply, "url", host + "/am/app-" + latestVersion + ".apk");
		case "7": // store schedule
		case "8": // restore schedule
		case "28": // update phone number
			if (a == null)
				return "12";
			if (!credentialsMatch(a, rq))
				return "3";
			if (op.equals("7")) {
				if (rq.get("rule") == null)
					return "1";
				a.rule = rq.get("rule");
				return "0";
			}
			if (op.equals("8"))
				return line(reply, "rule", a.rule);
			return rq.get("new_number") != null && accounts.renumber(a, rq.get("new_number")) ? "0" : "10";
		case "21": // account status
			line(reply, "status", a == null ? "0" : "1");
			return line(reply, "account_statuses", a == null ? "none" : "active");
		case "22": // long codes: the one country this server knows, "code:dialing code"
			line(reply, "resultstring", "US:1");
			line(reply, "resultstring2", "1");
			return line(reply, "sms_prefixes", "1");
		default:
			return "8";
		}
	}

	private static String line(StringBuilder reply, String name, String value) {
		reply.append(name).append('=').append(value).append("\r\n");
		return "0";
	}

	/** The plain PIN, or an SSO token (the stand-in trusts the token's issuer). */
	private static boolean pinMatches(Accounts.Account a, Map<String, String> rq) {
		return rq.get("app_token") != null || a.pin.equals(rq.get("pin"));
	}

	/** The sync credentials: username "uid;device_id" and pin its auth hash, or an SSO token. */
	private boolean credentialsMatch(Accounts.Account a, Map<String, String> rq) {
		String user = rq.get("username");
		if (rq.get("app_token") != null)
			return true;
		return user != null && accounts.byUid(user.split(";")[0]) == a
				&& String.valueOf(rq.get("pin")).equals(accounts.syncPassword(user));
	}

	/** Queues the PIN SMS the app parses: TYPE=PIN;PIN=<pin>;AUTH=<auth hash>. */
	private void sendPin(Accounts.Account a) {
		accounts.sms.add(new String[] { a.number,
				"TYPE=PIN;PIN=" + a.pin + ";AUTH=" + Accounts.authHash(a.uid, a.deviceId, a.pin) });
	}

	/** The access code the app reads back: base 36 of the PIN's length, the PIN, zeros to 12 digits. */
	static String accessCode(String pin) {
		StringBuilder digits = new StringBuilder().append(pin.length()).append(pin);
		while (digits.length() < 12)
			digits.append('0');
		return new BigInteger(digits.toString()).toString(36);
	}

	private String newPin() {
		return String.valueOf(1000 + random.nextInt(9000));
	}

	/** Compares dotted version numbers: "1.9" is older than "1.10". */
	static boolean older(String version, String than) {
		String[] v = version.split("\\."), t = than.split("\\.");
		for (int i = 0; i < Math.max(v.length, t.length); i++) {
			int x = i < v.length ? number(v[i]) : 0, y = i < t.length ? number(t[i]) : 0;
			if (x != y)
				return x < y;
		}
		return false;
	}

	private static int number(String part) {
		try {
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
