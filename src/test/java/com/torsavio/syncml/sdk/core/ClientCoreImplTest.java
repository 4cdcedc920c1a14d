/*
 * Runs whole SyncML sessions through ClientCoreImpl against the SyncMLServer of a StandInServer,
 * with Store serving as the contacts database. Each test starts a server with one account and
 * builds SyncSettings plus a Configuration whose DeviceInformation sets MaxMsgSize. It then calls
 * synchronize and checks the result code, the server's items and anchor, and the Store's cards,
 * anchor and pending changes. Store keeps vCards by local id with a change flag. The engine reads
 * changes through items(), applies server changes through create, add, replace and delete, and
 * clears the flags through Rec.mark.
 */
package com.torsavio.syncml.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torsavio.android.sync.glue.transport.AndroidHttpTransport;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseItemList;
import com.torsavio.syncml.sdk.database.ItemNotFoundException;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecFactory;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecFactory;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.Accounts;
import stubs.server.StandInServer;
import stubs.server.SyncMLServer;

/**
 * Sync sessions through ClientCoreImpl, SessionState, SyncMLEncoder12 and AndroidHttpTransport
 * against the SyncML stand-in server, with a store of the test's own as the contacts database.
 */
public class ClientCoreImplTest {
	/**
	 * Three vCards with CRLF line ends; their order in a new Store gives them the local ids L1, L2
	 * and L3.
	 */
	private static final String[] CARDS = { card("Ann"), card("Bob"), card("Cyd") };

	private StandInServer server;
	private SyncMLServer sync;
	private String uid;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0);
		sync = server.sync();
		// The account's uid becomes the prefix of the sync user name, and the PIN "1234" feeds the
		// password hash in settings().
		uid = server.accounts().create("5551230000", "1234").uid;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void firstSlowSyncUploadsTheCardsInSeveralMessages() {
		Store phone = new Store(CARDS);

		// A one-element array, so the anonymous listener can count into it while the local
		// variable stays final.
		final int[] exchanges = new int[1];

		// 1500 bytes hold about two cards, so the upload takes more than one message
		SyncResult result = sync(phone, "dev1", 1500, new Listener() {
			public void communicating() {
				exchanges[0]++;
			}
		});

		assertEquals(0, result.getCode());
		assertTrue(exchanges[0] > 3); // init, the cards, map
		assertEquals(set(CARDS), set(sync.items(uid, "CONTACTS").values()));
		// Starting from anchor "0", the session ends with the next anchor "1" on both the phone
		// and the server.
		assertEquals("1", phone.anchor);
		assertEquals("1", sync.anchor(uid, "CONTACTS", "dev1"));
		// No pending changes remain, so every uploaded record was marked done.
		assertEquals(0, phone.pending());
	}

	@Test
	public void twoWaySyncSendsChangeAndDeleteAndReceivesServerAdd() {
		Store phone = new Store(CARDS);
		// The first sync puts all three cards on the server and sets anchor 1.
		assertEquals(0, sync(phone, "dev1", 100000, null).getCode());
		// L1 is now flagged as changed and L2 as deleted, while the server gains a card the phone
		// lacks.
		phone.change("L1", card("Ann Lee"));
		phone.remove("L2");
		sync.put(uid, "CONTACTS", null, "text/x-vcard", card("Dan"));

		SyncResult result = sync(phone, "dev1", 100000, null);

		assertEquals(0, result.getCode());
		// L2's card is gone, L1 carries its change, L3 is unchanged and the server's added card
		// has arrived.
		Set expected = set(card("Ann Lee"), CARDS[2], card("Dan"));
		assertEquals(expected, set(sync.items(uid, "CONTACTS").values()));
		// cards() skips records still flagged 4, and mark() removes deleted ones, so the phone
		// must end with the same three cards as the server.
		assertEquals(expected, phone.cards());
		// The second sync moves the anchor from 1 to 2 on both sides.
		assertEquals("2", phone.anchor);
		assertEquals("2", sync.anchor(uid, "CONTACTS", "dev1"));
	}

	@Test
	public void newDeviceWithEmptyStoreGetsEveryItemBack() {
		assertEquals(0, sync(new Store(CARDS), "dev1", 100000, null).getCode());
		// An empty Store keeps anchor "0" and has no pending changes, and "dev2" has no anchor on
		// the server yet.
		Store newPhone = new Store();

		// a small MaxMsgSize makes the server send the restore in several messages
		SyncResult result = sync(newPhone, "dev2", 1500, null);

		assertEquals(0, result.getCode());
		assertEquals(set(CARDS), newPhone.cards());
		assertEquals("1", newPhone.anchor);
	}

	@Test
	public void aCardThePhoneRefusesLeavesTheOthersMappedToTheirOwnItems() {
		assertEquals(0, sync(new Store(CARDS), "dev1", 100000, null).getCode());
		Store newPhone = new Store();
		// create() throws DatabaseException for this card, so it never gets a local record during
		// the restore.
		newPhone.refused = CARDS[1];
		// The refused item does not fail the session: the result code is still 0.
		assertEquals(0, sync(newPhone, "dev2", 100000, null).getCode());
		// Local ids are handed out only in add(), which never sees the refused card, so the third
		// card is stored as L2.
		assertEquals(set(CARDS[0], CARDS[2]), newPhone.cards());

		// Cyd is stored as L2; its change must reach Cyd's server item, not Bob's
		newPhone.change("L2", card("Cyd Lee"));
		assertEquals(0, sync(newPhone, "dev2", 100000, null).getCode());
		// The server keeps the refused card as dev1 uploaded it; only the third card's item
		// carries the change.
		assertEquals(set(CARDS[0], CARDS[1], card("Cyd Lee")), set(sync.items(uid, "CONTACTS").values()));
	}

	@Test
	public void lostServerAnchorTurnsTwoWaySyncIntoSlowSync() {
		Store phone = new Store(CARDS);
		// The phone claims anchor "4", which the server never issued, and every change flag is
		// cleared, so nothing is pending locally.
		phone.anchor = "4";
		for (Store.Rec rec : phone.recs.values()) {
			rec.mod = 0;
		}

		SyncResult result = sync(phone, "dev1", 100000, null);

		assertEquals(0, result.getCode());
		assertEquals(set(CARDS), set(sync.items(uid, "CONTACTS").values()));
		// getNextAnchor turns "4" into "5", and all three cards still reach the server, so the
		// whole store was sent rather than just the changes.
		assertEquals("5", phone.anchor);
	}

	@Test
	public void respUriTakesTheNextMessagesAndIsTheResultUrl() {
		String box = server.url("/sync/box7");
		// respUri makes the server name another URL for the messages that follow.
		sync.respUri = box;

		SyncResult result = sync(new Store(CARDS), "dev1", 100000, null);

		assertEquals(0, result.getCode());
		// getUrl reports the URL the session ended on: the response URI, not the one in the
		// settings.
		assertEquals(box, result.getUrl());
		assertEquals("1", sync.anchor(uid, "CONTACTS", "dev1"));
	}

	@Test
	public void wrongPasswordEndsWithAuthFailure() {
		Store phone = new Store(CARDS);
		SyncSettings settings = settings("dev1");
		// Any password other than the auth hash is refused.
		settings.setPassword("wrong");

		SyncResult result = new ClientCoreImpl(config(phone, "dev1", 100000), settings, "5551230000")
				.synchronize("phone");

		// The failed authentication ends with code 17 and an exception, the phone's anchor stays
		// "0" and the server holds no items.
		assertEquals(17, result.getCode());
		assertTrue(result.getException() != null);
		assertEquals("0", phone.anchor);
		assertTrue(sync.items(uid, "CONTACTS").isEmpty());
	}

	@Test
	public void md5ChallengeIsAnsweredInXml() {
		// requireMd5 makes the server demand MD5 authentication, and the XML encoding makes the
		// client answer in XML.
		sync.requireMd5 = true;
		Store phone = new Store(CARDS);
		SyncSettings settings = settings("dev1");
		settings.setEncoding("application/vnd.syncml+xml");

		SyncResult result = new ClientCoreImpl(config(phone, "dev1", 100000), settings, "5551230000")
				.synchronize("phone");

		assertEquals(0, result.getCode());
		// XML turns the line ends of the text into LF
		assertEquals(set(CARDS).toString().replace("\r", ""),
				set(sync.items(uid, "CONTACTS").values()).toString());
	}

	@Test
	public void cancelFromTheListenerEndsWithCancelAndKeepsAnchors() {
		Store phone = new Store(CARDS);

		SyncResult result = sync(phone, "dev1", 100000, new Listener() {
			// Throwing on the first item sent cancels the whole session.
			public void sendingItem(String lid, String rid, int size) throws OperationCancelledException {
				throw new OperationCancelledException();
			}
		});

		// A cancel gives code 1; neither side's anchor moves, and all three records are still
		// pending for the next sync.
		assertEquals(1, result.getCode());
		assertEquals("0", phone.anchor);
		assertNull(sync.anchor(uid, "CONTACTS", "dev1"));
		assertEquals(3, phone.pending());
	}

	@Test
	public void unreachableServerIsANetworkFailure() {
		// The server is stopped before the sync so that the connection cannot be made.
		server.stop();

		SyncResult result = sync(new Store(CARDS), "dev1", 100000, null);

		assertEquals(3, result.getCode());
		// The failure surfaces as a TransportException with detail 1.
		assertEquals(1, result.getException().getExceptionDetail());
		assertTrue(result.getException() instanceof TransportException);
	}

	// ---- helpers ----


	private SyncResult sync(Store phone, String device, int maxMsgSize, ProgressListener listener) {
		// Each sync builds a new ClientCoreImpl; only the Store and the server carry state from
		// one session to the next.
		ClientCore core = new ClientCoreImpl(config(phone, device, maxMsgSize), settings(device), "5551230000");
		// Most tests pass null here, so the session runs without a listener.
		core.setProgressListener(listener);
		return core.synchronize("phone");
	}

	private SyncSettings settings(String device) {
		SyncSettings settings = new SyncSettings();
		settings.setUrl(server.url("/sync"));
		// The user name is uid;device, and the password is the hash Accounts.authHash builds from
		// uid, device and PIN, so each device has its own credentials.
		settings.setUser(uid + ";" + device);
		settings.setPassword(Accounts.authHash(uid, device, "1234"));
		// Zero retries, so a failed exchange is not attempted again.
		settings.setNetworkRetries(0);
		// A single dataclass, with local source "contacts" and remote "CONTACTS"; the factory
		// below hands out the Store only for "contacts".
		settings.addDataclass(new SyncSettings.SyncDataclass(200, "contacts", "CONTACTS"));
		settings.forceSendingDevinfo();
		return settings;
	}

	private Configuration config(final Store phone, final String device, final int maxMsgSize) {
		final DeviceInformation info = new DeviceInformation() {
			public String getModel() { return "model"; }
			public String getManufacturer() { return "maker"; }
			public String getGoogleModel() { return null; }
			// 1500 bytes makes an upload or restore of the three cards span several messages,
			// while 100000 lets each side send everything at once.
			public int getMaxMsgSize() { return maxMsgSize; }
			public String getBaseModel() { return null; }
			public String getHardwareVersion() { return "1"; }
			public String getSoftwareVersion() { return "1"; }
			public String getFirmwareVersion() { return "1"; }
			public String getDeviceType() { return "phone"; }
			public String getDeviceId() { return device; }
			public boolean isDeviceTabletType() { return false; }
			public boolean isUTCSupported() { return true; }
			// Calls to set the size are ignored, so the test's size holds for the whole session.
			public void setMaxMsgSize(int size) { }
		};
		return new Configuration() {
			public DatabaseFactory getDatabaseFactory() {
				return new DatabaseFactory() {
					public Database getDatabase(String source, String accountName) {
						// Any other source name gets null.
						return "contacts".equals(source) ? phone : null;
					}
				};
			}
			public DeviceInformation getDeviceInfo() { return info; }
			public SettingsStorage getSettings() { return null; }
			// Each call returns a new AndroidHttpTransport.
			public Transport getTransport() { return new AndroidHttpTransport(); }
			public ContentCodecFactory getContentCodecFactory() { return null; }
			public ProtocolCodecFactory getProtocolCodecFactory() { return null; }
		};
	}

	private static String card(String name) {
		// CRLF line ends, which md5ChallengeIsAnsweredInXml expects the XML encoding to turn into
		// LF.
		return "BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + name + "\r\nFN:" + name + "\r\nEND:VCARD\r\n";
	}

	/**
	 * A TreeSet sorts the cards as strings, so comparisons ignore order, and duplicate cards
	 * collapse into one.
	 */
	private static Set set(Object... values) {
		return new TreeSet(Arrays.asList(values));
	}

	/**
	 * Overload for collections, such as the values of the server's item map.
	 */
	private static Set set(java.util.Collection values) {
		return new TreeSet(values);
	}

	/** A listener that lets everything through. */
	private static class Listener implements ProgressListener {
		public void stateChanged(int state) throws OperationCancelledException { }
		public void sendingItem(String lid, String rid, int size) throws OperationCancelledException { }
		public void receivingItem(String lid, String rid, int size) throws OperationCancelledException { }
		public void communicating() throws OperationCancelledException { }
		public void receivedChangesEstimation(String uri, int a, int r, int d, int rm, int m)
				throws OperationCancelledException { }
		public void retryCommunicating(int maxAttempts) throws OperationCancelledException { }
	}

	/**
	 * The test's contacts store: vCards by local id, each with its pending change (1 added,
	 * 2 changed, 4 deleted, 0 none), and the anchor of the last sync.
	 */
	static final class Store implements Database, DatabaseItemList {
		final Map<String, Rec> recs = new LinkedHashMap<String, Rec>();
		/**
		 * Anchors are decimal strings; getNextAnchor adds one, so "0" leads to "1".
		 */
		String anchor = "0";
		/** A card that create() refuses, as a full or failing database would. */
		String refused;
		/**
		 * Only grows, so local ids are never reused after a delete.
		 */
		private int lastId;
		private boolean all;

		Store(String... cards) {
			for (String card : cards) {
				Rec rec = new Rec(card.getBytes(), "text/x-vcard");
				// The pre-increment gives the first card the id L1.
				rec.id = "L" + ++lastId;
				// Initial cards start flagged as adds, so the first sync must upload them.
				rec.mod = 1;
				recs.put(rec.id, rec);
			}
		}

		void change(String id, String card) {
			recs.get(id).data = card.getBytes();
			recs.get(id).mod = 2;
		}

		void remove(String id) {
			// Only flags the record; it leaves recs when mark() is called on it.
			recs.get(id).mod = 4;
		}

		int pending() {
			int n = 0;
			for (Rec rec : recs.values()) {
				n += rec.mod != 0 ? 1 : 0;
			}
			return n;
		}

		Set cards() {
			Set cards = new TreeSet();
			for (Rec rec : recs.values()) {
				if (rec.mod != 4) {
					cards.add(new String(rec.data));
				}
			}
			return cards;
		}

		public void open(String source, String account) { }
		public Vector getContentTypes() {
			Vector types = new Vector();
			types.addElement(new ContentType("text/x-vcard", "2.1", true));
			return types;
		}
		public Vector getSupportedFields(ContentType ct) { return null; }
		public int getRecordsCount() { return recs.size(); }
		public DatabaseItemList getRecords() { all = true; return this; }
		public int getModifiedRecordsCount() { return pending(); }
		public DatabaseItemList getModifiedRecords() { all = false; return this; }
		/**
		 * Records flagged for deletion count as pending, not as synced.
		 */
		public int getSyncedRecordsCount() { return recs.size() - pending(); }
		public int getMaxItemSize() { return 0; }
		public void commitClientRecords() { }
		public String getAnchor() { return anchor; }
		/**
		 * Integer.parseInt throws NumberFormatException if the anchor is not a decimal number.
		 */
		public String getNextAnchor() { return String.valueOf(Integer.parseInt(anchor) + 1); }
		public void setAnchor(String anchor) { this.anchor = anchor; }
		public void setProfile(String profile) { }
		public boolean supportsPhotoState() { return false; }
		public boolean supportsHierarchy() { return false; }
		public boolean isModifiedRecords() { return pending() > 0; }
		/**
		 * Empties the records but keeps lastId and the anchor.
		 */
		public void clear() { recs.clear(); }
		public void reset() { anchor = "0"; }
		public void close() { }
		public boolean supportsFieldLevel() { return false; }
		public void setOperationsTimeout(int timeout) { }

		public DatabaseItem get(String id) throws ItemNotFoundException {
			if (!recs.containsKey(id)) {
				throw new ItemNotFoundException();
			}
			return recs.get(id);
		}

		public DatabaseEnumeration items(String account) {
			final List<Rec> list = new ArrayList<Rec>();
			for (Rec rec : recs.values()) {
				// In all mode, every record not flagged as deleted is listed; otherwise, any
				// record with a flag is listed, deletions included.
				if (all ? rec.mod != 4 : rec.mod != 0) {
					list.add(rec);
				}
			}
			final Iterator<Rec> it = list.iterator();
			return new DatabaseEnumeration() {
				public boolean hasMoreElements() { return it.hasNext(); }
				public DatabaseItem nextElement() {
					Rec rec = it.next();
					// In all mode, each record goes out as a new Rec flagged as an add, so marking
					// that copy clears only the copy's flag.
					return all ? new Rec(rec.id, rec.data, 1) : rec;
				}
			};
		}

		public DatabaseItem create(String id, byte[] data, String type, String parentId) throws DatabaseException {
			// Only a card equal to refused is rejected; a null data from delete() never is.
			if (data != null && new String(data).equals(refused)) {
				throw new DatabaseException("refused");
			}
			// Only builds a Rec aimed at the given id through target; nothing changes in recs
			// until replace or delete runs with it.
			Rec rec = new Rec(data, type);
			rec.target = id;
			return rec;
		}

		public DatabaseItem add(byte[] data, String type, String parentId) {
			Rec rec = new Rec(data, type);
			// The single-item add goes through the batch form, so the id comes from the same
			// counter.
			add(new Vector(Arrays.asList(rec)));
			return rec;
		}

		public void add(Vector items) {
			for (Object o : items) {
				Rec rec = (Rec) o;
				rec.id = "L" + ++lastId;
				recs.put(rec.id, rec);
			}
		}

		public DatabaseItem replace(String id, byte[] data, boolean clearPhoto) throws DatabaseException {
			// Goes through create(), so a refused card also fails a replace.
			Rec rec = (Rec) create(id, data, null, null);
			replace(new Vector(Arrays.asList(rec)));
			return rec;
		}

		public void replace(Vector items) {
			for (Object o : items) {
				Rec rec = (Rec) o;
				// An unknown target is skipped, and its Rec keeps a null id.
				if (recs.containsKey(rec.target)) {
					recs.get(rec.target).data = rec.data;
					rec.id = rec.target;
				}
			}
		}

		public void delete(String id) throws DatabaseException {
			// A Rec with null data carries only the target id into the batch delete.
			delete(new Vector(Arrays.asList(create(id, null, null, null))));
		}

		public void delete(Vector items) {
			for (Object o : items) {
				Rec rec = (Rec) o;
				// The id is set only if a record existed under the target; otherwise it stays
				// null.
				if (recs.remove(rec.target) != null) {
					rec.id = rec.target;
				}
			}
		}

		/** A record; marking it done clears its change, and a deleted one goes. */
		final class Rec implements DatabaseItem {
			String id, target, type;
			byte[] data;
			int mod;

			Rec(byte[] data, String type) {
				this.data = data;
				this.type = type;
			}

			Rec(String id, byte[] data, int mod) {
				this(data, "text/x-vcard");
				this.id = id;
				this.mod = mod;
			}

			public String getId() { return id; }
			public String getTarget() { return target; }
			public void setTarget(String target) { this.target = target; }
			public String getParentId() { return null; }
			public Vector getFields() { return new Vector(); }
			/**
			 * A record flagged for deletion reports no data.
			 */
			public byte[] getBinaryValue() { return mod == 4 ? null : data; }
			public void setBinaryValue(byte[] buffer) { data = buffer; }
			public String getContentType() { return type; }
			public int modification() { return mod; }
			public boolean isFieldLevel() { return false; }
			public void mark(boolean state) {
				// When marked, a deleted record leaves the store for good; any other record only
				// loses its change flag.
				if (mod == 4) {
					recs.remove(id);
				}
				mod = 0;
			}
			public void setPhotoField(DatabaseField dbf) { }
			public DatabaseField getPhotoField() { return null; }
			public void setPhotoexistance(boolean exist) { }
			public boolean photoExist() { return false; }
			public String getPhotoId() { return null; }
			public void setAccountName(String accountName) { }
			public String getAccountName() { return null; }
			public String getGoogleAccountId() { return null; }
		}
	}
}
