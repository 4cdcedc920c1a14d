package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The stand-in server's accounts, shared by its AM, WSG and SyncML parts, so that an account
 * created over AM can sync. Kept in memory.
 */
public final class Accounts {

	/** One account, keyed by its phone number (MDN). */
	public static final class Account {
		public String number;
		public final String uid;
		public String pin;
		public String rule = "D1 0000";
		public String deviceUserName;
		public String devicePassword;
		public final Hashtable<String, String> attributes = new Hashtable<String, String>();
		/** The device the account was last created or updated from (AM device_id). */
		public String deviceId;
		/** The last WSG token issued for linking this account to a device. */
		public String token;
		/** WSG endpoints by endpoint id: the tablets linked to the account, google.device-<uid>. */
		public final Hashtable<String, Endpoint> endpoints = new Hashtable<String, Endpoint>();

		Account(String number, String uid, String pin) {
			this.number = number;
			this.uid = uid;
			this.pin = pin;
		}
	}

	/** A WSG endpoint: its attributes and the password it syncs with. */
	public static final class Endpoint {
		public final Hashtable<String, String> attributes = new Hashtable<String, String>();
		public String password;
	}

	private final Map<String, Account> byNumber = new HashMap<String, Account>();
	private int nextId = 1;

	/** SMS the AM part sends, as {phone number, text}; the host's SMS delivery takes them. */
	public final BlockingQueue<String[]> sms = new LinkedBlockingQueue<String[]>();

	public synchronized Account find(String number) {
		return byNumber.get(number);
	}

	public synchronized Account create(String number, String pin) {
		Account a = new Account(number, "u" + (nextId++), pin);
		byNumber.put(number, a);
		return a;
	}

	/** Moves the account to another phone number; false if that number has an account. */
	public synchronized boolean renumber(Account a, String number) {
		if (byNumber.containsKey(number))
			return false;
		byNumber.remove(a.number);
		a.number = number;
		byNumber.put(number, a);
		return true;
	}

	public synchronized List<Account> all() {
		return new ArrayList<Account>(byNumber.values());
	}

	public synchronized Account byUid(String uid) {
		for (Account a : byNumber.values())
			if (a.uid.equals(uid) || uid.equals(a.deviceUserName))
				return a;
		return null;
	}

	/**
	 * The password the SyncML part expects for a Cred user "uid;device_id[;...]": the device's
	 * password for a device user, the endpoint's for "uid;<endpoint id>" (google.device-uid),
	 * else Base64(MD5(uid ":" device_id ":" PIN)); null if unknown.
	 */
	public synchronized String syncPassword(String user) {
		String[] parts = user.split(";");
		Account a = byUid(parts[0]);
		if (a == null)
			return null;
		if (parts[0].equals(a.deviceUserName))
			return a.devicePassword;
		if (parts.length > 1 && a.endpoints.containsKey(parts[1]))
			return a.endpoints.get(parts[1]).password;
		return parts.length > 1 ? authHash(a.uid, parts[1], a.pin) : null;
	}

	/** Base64(MD5(uid ":" deviceId ":" pin)), the hash AM hands out as auth_hash. */
	public static String authHash(String uid, String deviceId, String pin) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			byte[] d = md.digest((uid + ":" + deviceId + ":" + pin).getBytes("UTF-8"));
			return java.util.Base64.getEncoder().encodeToString(d);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
