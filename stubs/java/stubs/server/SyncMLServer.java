package stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the remote SyncML 1.2 sync server the app backs its contacts up to (context /sync of
 * StandInServer). Not the real server: written from the app's client code, it keeps accounts' items
 * by server id (GUID) per database in memory, with per-device LUID-GUID maps and anchors, and
 * computes every answer from the request and that state. WBXML or XML in, the same type out.
 * Basic credentials by default; MD5 (407 challenge with a nonce) when requireMd5 is set.
 */
public final class SyncMLServer implements HttpHandler {

	static final String WBXML = "application/vnd.syncml+wbxml";
	static final String XML = "application/vnd.syncml+xml";
	static final String MD5 = "syncml:auth-md5";
	static final String BASIC = "syncml:auth-basic";

	/** When set, clients that send basic (or app_token) credentials are challenged for MD5. */
	public volatile boolean requireMd5;
	/** When set, sent as the RespURI of every reply, where the client posts its next message. */
	public volatile String respUri;

	private final Accounts accounts;
	/** Items of an account's database, by "uid/db", each by GUID. */
	private final Map<String, Map<String, Item>> stores = new HashMap<String, Map<String, Item>>();
	/** Change counter per store: an item's seq is the value after its last change. */
	private final Map<String, Integer> seqs = new HashMap<String, Integer>();
	/** Per "uid/db/device": anchors, map and the change seq already sent. */
	private final Map<String, Device> devices = new HashMap<String, Device>();
	/** Open sessions by "SessionID/device". */
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final SecureRandom random = new SecureRandom();

	private static final class Item {
		String type, data, by;
		int seq;
	}

	private static final class Device {
		String anchor, serverAnchor;
		int seq;
		final Map<String, String> map = new LinkedHashMap<String, String>(); // LUID -> GUID

		void map(String luid, String guid) {
			map.values().removeIf(guid::equals);
			map.put(luid, guid);
		}

		String luid(String guid) {
			for (Map.Entry<String, String> e : map.entrySet())
				if (e.getValue().equals(guid))
					return e.getKey();
			return null;
		}
	}

	/** One database of a session, from the client's Alert. */
	private static final class Db {
		String remote, local, next, serverNext;
		int mode, seq;
		boolean slow, sends, syncSent;
		final Set<String> matched = new HashSet<String>();
		List<SyncMLTree> out;
	}

	private static final class Session {
		final String device;
		String user, uid, nonce;
		boolean authenticated;
		int msgId, phase, maxMsgSize = 100000;
		final Map<String, Db> dbs = new LinkedHashMap<String, Db>();

		Session(String device) {
			this.device = device;
		}
	}

	/** The reply being built: header, body and this message's command ids. */
	private static final class Reply {
		final SyncMLTree root = new SyncMLTree("SyncML");
		SyncMLTree hdr, body;
		String msgRef;
		int cmdId;

		SyncMLTree cmd(String name) {
			return body.kid(name).put("CmdID", ++cmdId);
		}

		SyncMLTree status(String cmdRef, String cmd, String targetRef, String sourceRef, int code, SyncMLTree... extra) {
			SyncMLTree s = cmd("Status").put("MsgRef", msgRef).put("CmdRef", cmdRef).put("Cmd", cmd)
					.put("TargetRef", targetRef).put("SourceRef", sourceRef);
			for (SyncMLTree e : extra)
				s.kids.add(e);
			return s.put("Data", code);
		}

		SyncMLTree status(SyncMLTree cmd, int code, String targetRef, String sourceRef, SyncMLTree... extra) {
			return status(cmd.text("CmdID"), cmd.name, targetRef, sourceRef, code, extra);
		}
	}

	public SyncMLServer(Accounts accounts) {
		this.accounts = accounts;
	}

	// ---- what tests use to check and arrange the server's state ----

	/** The live items of an account's database (e.g. "CONTACTS"): vCard or group data by GUID. */
	public synchronized Map<String, String> items(String uid, String db) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Item> e : store(uid, db).entrySet())
			if (e.getValue().data != null)
				m.put(e.getKey(), e.getValue().data);
		return m;
	}

	/** Adds (guid null) or changes an item as another device would; returns its GUID. */
	public synchronized String put(String uid, String db, String guid, String type, String data) {
		guid = guid == null ? UUID.randomUUID().toString() : guid;
		change(uid, db, guid, type, data, null);
		return guid;
	}

	/** Deletes an item as another device would; false if there was no such live item. */
	public synchronized boolean delete(String uid, String db, String guid) {
		Item it = store(uid, db).get(guid);
		if (it == null || it.data == null)
			return false;
		change(uid, db, guid, it.type, null, null);
		return true;
	}

	/** The client Next anchor stored at the device's last completed sync, or null. */
	public synchronized String anchor(String uid, String db, String device) {
		Device d = devices.get(uid + "/" + db + "/" + device);
		return d == null ? null : d.anchor;
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			boolean wbxml = type == null || type.toLowerCase().contains("wbxml");
			byte[] in = ex.getRequestBody().readAllBytes();
			byte[] out;
			int code = 200;
			try {
				SyncMLTree reply;
				synchronized (this) {
					reply = answer(SyncMLTree.read(in, wbxml));
				}
				out = reply.write(wbxml);
				ex.getResponseHeaders().set("Content-Type", wbxml ? WBXML : XML);
			} catch (Exception e) { // not a SyncML message this server can read
				code = 400;
				out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			}
			ex.sendResponseHeaders(code, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} finally {
			ex.close();
		}
	}

	// ---- SyncML ----

	private SyncMLTree answer(SyncMLTree msg) {
		SyncMLTree hdr = msg.child("SyncHdr"), body = msg.child("SyncBody");
		String sid = hdr.text("SessionID"), device = hdr.text("Source", "LocURI");
		Session s = sessions.computeIfAbsent(sid + "/" + device, k -> new Session(device));
		String max = hdr.text("Meta", "MaxMsgSize");
		if (max != null)
			s.maxMsgSize = Integer.parseInt(max.trim());

		Reply r = new Reply();
		r.msgRef = hdr.text("MsgID");
		r.hdr = r.root.kid("SyncHdr").put("VerDTD", "1.2").put("VerProto", "SyncML/1.2").put("SessionID", sid)
				.put("MsgID", ++s.msgId);
		r.hdr.kid("Target").put("LocURI", device);
		r.hdr.kid("Source").put("LocURI", hdr.text("Target", "LocURI"));
		r.hdr.put("RespURI", respUri);
		r.body = r.root.kid("SyncBody");

		int auth = authenticate(s, hdr.child("Cred"));
		SyncMLTree st = r.status("0", "SyncHdr", hdr.text("Target", "LocURI"), device, auth);
		if (auth == 407) { // Chal goes before the status Data
			SyncMLTree chal = new SyncMLTree("Chal");
			chal.kid("Meta").put("Type", requireMd5 ? MD5 : BASIC).put("Format", "b64")
					.put("NextNonce", requireMd5 ? s.nonce : null);
			st.kids.add(st.kids.size() - 1, chal);
		}
		if (auth != 200 && auth != 212) {
			r.body.kid("Final");
			return r.root;
		}

		for (SyncMLTree c : body.kids) {
			if (c.name.equals("Alert"))
				alert(s, c, r);
			else if (c.name.equals("Sync"))
				sync(s, c, r);
			else if (c.name.equals("Map"))
				map(s, c, r);
			else if (c.name.equals("Put"))
				r.status(c, 200, null, c.text("Item", "Source", "LocURI"));
			else if (!c.name.equals("Status") && !c.name.equals("Final"))
				r.status(c, 406, null, null);
		}
		r.body.kids.sort((x, y) -> Boolean.compare(!x.name.equals("Status"), !y.name.equals("Status"))); // Statuses first

		// Phases: 0 alerts, 1 client changes, 2 server changes (may span messages), 3 map, 4 done.
		boolean fin = body.child("Final") != null;
		if (s.phase == 2 || (s.phase == 1 && fin)) {
			if (s.phase == 1)
				serverChanges(s);
			s.phase = 2;
			if (!sendChanges(s, r))
				return r.root; // more to come: the client answers with Alert 222
			s.phase = 3;
			boolean anySync = false;
			for (Db db : s.dbs.values())
				anySync |= db.syncSent;
			if (!anySync)
				commit(s); // one-way from client: no Map package follows
			r.body.kid("Final");
		} else if (!fin) {
			Db db = s.dbs.isEmpty() ? null : s.dbs.values().iterator().next();
			SyncMLTree item = r.cmd("Alert").put("Data", 222).kid("Item");
			if (db != null) {
				item.kid("Target").put("LocURI", db.local);
				item.kid("Source").put("LocURI", db.remote);
			}
		} else {
			if (s.phase == 3) {
				commit(s);
				sessions.remove(sid + "/" + device);
			}
			s.phase = Math.min(s.phase + 1, 4);
			r.body.kid("Final");
		}
		return r.root;
	}

	/** 212 (or 200 once authenticated), 401 for wrong credentials, 407 with a fresh nonce to challenge. */
	private int authenticate(Session s, SyncMLTree cred) {
		if (s.authenticated)
			return 200;
		String type = cred == null ? null : cred.text("Meta", "Type");
		String data = cred == null || cred.text("Data") == null ? "" : cred.text("Data").trim();
		if (cred != null && !MD5.equals(type)) { // basic or app_token: "user:password" in Base64
			String[] up;
			try {
				up = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8).split(":", 2);
			} catch (IllegalArgumentException e) {
				return 401;
			}
			s.user = up[0];
			String pwd = accounts.syncPassword(s.user);
			if (up.length < 2 || pwd == null || !pwd.equals(up[1]))
				return 401;
			if (!requireMd5)
				return authenticated(s);
		} else if (cred != null) {
			String pwd = s.user == null || s.nonce == null ? null : accounts.syncPassword(s.user);
			if (pwd == null)
				return 401;
			byte[] h1 = Base64.getEncoder().encode(md5((s.user + ":" + pwd).getBytes(StandardCharsets.UTF_8)));
			byte[] nonce = Base64.getDecoder().decode(s.nonce);
			byte[] src = new byte[h1.length + 1 + nonce.length];
			System.arraycopy(h1, 0, src, 0, h1.length);
			src[h1.length] = ':';
			System.arraycopy(nonce, 0, src, h1.length + 1, nonce.length);
			if (!data.equals(Base64.getEncoder().encodeToString(md5(src))))
				return 401;
			return authenticated(s);
		}
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		s.nonce = Base64.getEncoder().encodeToString(nonce);
		return 407;
	}

	private int authenticated(Session s) {
		s.authenticated = true;
		s.uid = accounts.byUid(s.user.split(";")[0]).uid;
		return 212;
	}

	/** A sync Alert (200-205) opens a database for the session; others (222, vendor) are acknowledged. */
	private void alert(Session s, SyncMLTree a, Reply r) {
		int code = Integer.parseInt(a.text("Data").trim());
		String remote = a.text("Item", "Target", "LocURI"), local = a.text("Item", "Source", "LocURI");
		if (code < 200 || code > 205 || remote == null) {
			r.status(a, 200, remote, local);
			return;
		}
		SyncMLTree anchor = a.find("Anchor");
		String last = anchor == null ? null : anchor.text("Last");
		Device d = device(s, remote);
		Db db = new Db();
		db.remote = remote;
		db.local = local;
		db.next = anchor == null ? null : anchor.text("Next");
		db.mode = code;
		int status = 200;
		// A two-way or one-way sync needs the device's last anchor to match; else a slow sync.
		if ((code == 200 || code == 202 || code == 204) && (d.anchor == null || !d.anchor.equals(last))) {
			status = 508;
			db.mode = 201;
		}
		db.slow = db.mode == 201 || db.mode == 203 || db.mode == 205;
		db.sends = db.mode != 202 && db.mode != 203;
		db.serverNext = String.valueOf(seq(s.uid, remote));
		s.dbs.put(remote, db);

		SyncMLTree item = new SyncMLTree("Item");
		item.kid("Data").kid("Anchor").put("Next", db.next);
		r.status(a, status, remote, local, item);
		SyncMLTree back = r.cmd("Alert").put("Data", db.mode).kid("Item");
		back.kid("Target").put("LocURI", local);
		back.kid("Source").put("LocURI", remote);
		back.kid("Meta").kid("Anchor").put("Last", d.serverAnchor).put("Next", db.serverNext);
	}

	/** The client's changes: applied at once, each answered with a Status. */
	private void sync(Session s, SyncMLTree sync, Reply r) {
		String remote = sync.text("Target", "LocURI"), local = sync.text("Source", "LocURI");
		Db db = s.dbs.get(remote);
		r.status(sync, db == null ? 404 : 200, remote, local);
		if (db == null)
			return;
		Map<String, Item> store = store(s.uid, remote);
		Device d = device(s, remote);
		for (SyncMLTree c : sync.kids) {
			boolean add = c.name.equals("Add"), delete = c.name.equals("Delete");
			if (!add && !delete && !c.name.equals("Replace")) {
				if (c.name.equals("Copy") || c.name.equals("Move") || c.name.equals("Atomic") || c.name.equals("Sequence"))
					r.status(c, 406, null, null);
				continue;
			}
			for (SyncMLTree item : c.children("Item")) {
				String luid = item.text("Source", "LocURI");
				String guid = d.map.get(luid);
				Item it = guid == null ? null : store.get(guid);
				int code;
				if (delete) {
					code = it == null ? 211 : 200;
					if (it != null && it.data != null)
						change(s.uid, remote, guid, it.type, null, s.device);
				} else {
					String type = first(item.text("Meta", "Type"), c.text("Meta", "Type"), sync.text("Meta", "Type"), "text/x-vcard");
					String data = item.text("Data") == null ? "" : item.text("Data");
					if ("b64".equals(first(item.text("Meta", "Format"), c.text("Meta", "Format"), "")))
						data = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
					if (it == null && db.slow)
						guid = same(store, db, type, data);
					if (it == null && guid == null)
						guid = UUID.randomUUID().toString();
					change(s.uid, remote, guid, type, data, s.device);
					d.map(luid, guid);
					db.matched.add(guid);
					code = add || it == null ? 201 : 200;
				}
				r.status(c, code, null, luid);
			}
		}
	}

	/** In a slow sync, a client item equal to a server item not yet matched is taken as that item. */
	private static String same(Map<String, Item> store, Db db, String type, String data) {
		for (Map.Entry<String, Item> e : store.entrySet()) {
			Item it = e.getValue();
			if (!db.matched.contains(e.getKey()) && data.equals(it.data) && type.equals(it.type))
				return e.getKey();
		}
		return null;
	}

	private void map(Session s, SyncMLTree m, Reply r) {
		String remote = m.text("Target", "LocURI");
		Device d = device(s, remote);
		for (SyncMLTree mi : m.children("MapItem"))
			d.map(mi.text("Source", "LocURI"), mi.text("Target", "LocURI"));
		r.status(m, 200, remote, m.text("Source", "LocURI"));
	}

	/**
	 * What the server sends per database: in a slow sync every live item the client did not send
	 * (the restore), else the changes since the device's last sync that other devices made.
	 */
	private void serverChanges(Session s) {
		for (Db db : s.dbs.values()) {
			if (!db.sends)
				continue;
			Device d = device(s, db.remote);
			db.seq = seq(s.uid, db.remote);
			db.out = new ArrayList<SyncMLTree>();
			for (Map.Entry<String, Item> e : store(s.uid, db.remote).entrySet()) {
				Item it = e.getValue();
				String luid = db.slow ? null : d.luid(e.getKey());
				if (db.slow ? it.data == null || db.matched.contains(e.getKey())
						: it.seq <= d.seq || s.device.equals(it.by) || (it.data == null && luid == null))
					continue;
				SyncMLTree c = new SyncMLTree(it.data == null ? "Delete" : luid == null ? "Add" : "Replace");
				if (it.data != null)
					c.kid("Meta").put("Type", it.type);
				SyncMLTree item = c.kid("Item");
				if (luid == null)
					item.kid("Source").put("LocURI", e.getKey());
				else
					item.kid("Target").put("LocURI", luid);
				item.put("Data", it.data);
				db.out.add(c);
			}
		}
	}

	/** Puts server changes into the reply up to about the client's MaxMsgSize; true when all are out. */
	private boolean sendChanges(Session s, Reply r) {
		int budget = s.maxMsgSize * 3 / 4;
		boolean any = false;
		for (Db db : s.dbs.values()) {
			if (db.out == null || (db.out.isEmpty() && db.syncSent))
				continue;
			SyncMLTree sync = r.cmd("Sync");
			sync.kid("Target").put("LocURI", db.local);
			sync.kid("Source").put("LocURI", db.remote);
			if (!db.syncSent)
				sync.put("NumberOfChanges", db.out.size());
			db.syncSent = true;
			while (!db.out.isEmpty()) {
				SyncMLTree c = db.out.get(0);
				if (any && c.size() > budget)
					return false;
				budget -= c.size();
				any = true;
				c.kids.add(0, new SyncMLTree("CmdID"));
				c.kids.get(0).text = String.valueOf(++r.cmdId);
				sync.kids.add(c);
				db.out.remove(0);
			}
		}
		return true;
	}

	/** The session completed: the device's anchors and the change seq it has seen move on. */
	private void commit(Session s) {
		for (Db db : s.dbs.values()) {
			Device d = device(s, db.remote);
			d.anchor = db.next;
			d.serverAnchor = db.serverNext;
			d.seq = db.out == null ? seq(s.uid, db.remote) : db.seq;
		}
	}

	private void change(String uid, String db, String guid, String type, String data, String by) {
		int seq = seq(uid, db) + 1;
		seqs.put(uid + "/" + db, seq);
		Item it = store(uid, db).computeIfAbsent(guid, g -> new Item());
		it.type = type;
		it.data = data;
		it.by = by;
		it.seq = seq;
	}

	private Map<String, Item> store(String uid, String db) {
		return stores.computeIfAbsent(uid + "/" + db, k -> new LinkedHashMap<String, Item>());
	}

	private int seq(String uid, String db) {
		Integer i = seqs.get(uid + "/" + db);
		return i == null ? 0 : i;
	}

	private Device device(Session s, String db) {
		return devices.computeIfAbsent(s.uid + "/" + db + "/" + s.device, k -> new Device());
	}

	private static String first(String... values) {
		for (String v : values)
			if (v != null)
				return v;
		return null;
	}

	private static byte[] md5(byte[] in) {
		try {
			return MessageDigest.getInstance("MD5").digest(in);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
