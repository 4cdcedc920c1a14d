/*
 * Drives a client SyncML session as a loop of request and response. runSession picks the next
 * outgoing message (init, changes, next-message Alert or Map), send encodes it with the protocol
 * codec, the inner Exchange carries the bytes over the transport, and process decodes the reply.
 * Replies queue statuses, Map entries and accepted changes in shared fields, which runSession
 * resets at its start and newMessage and mapMessage drain into later messages. synchronize wraps
 * the run, turns each kind of failure into a numeric result code and closes the session state
 * whenever it was created.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.WrapperIOException;
import com.torsavio.syncml.sdk.am.NetworkConnection;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDevInf;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDevInfoDatastore;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLElements;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMessage;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml12.SyncMLCodec12;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs a SyncML session: the client's init (credentials, one Alert per database, device
 * information when forced), the server's answer (authentication, challenges, Alert statuses),
 * the client's changes in messages no bigger than the server allows, the server's changes
 * applied in batches, the Map of the added items, until the server has nothing more to say.
 * Every message the server sends gets its statuses in the next client message.
 */
public class ClientCoreImpl implements ClientCore {
	/** Room for the header and the statuses of a message, and for the frame of one item. */
	private static final int MESSAGE_OVERHEAD = 1024;
	/**
	 * Added for each sent item together with its id length and data length; with 3 queued statuses
	 * the estimate starts at 1024 + 3 * 160 = 1504.
	 */
	private static final int ITEM_OVERHEAD = 160;
	private static final int STATUS_SIZE = 160;

	private final Configuration config;
	private final SyncSettings settings;
	private ProgressListener listener;

	/**
	 * Per-session state made anew by each synchronize call; left null when its constructor throws.
	 */
	private SessionState s;
	private DeviceInformation deviceInfo;
	private ProtocolCodec codec;
	private Exchange exchange;
	/**
	 * The 301 redirect met during the session, if any; it turns an otherwise successful result
	 * into code 20.
	 */
	private HttpException moved;
	/**
	 * Statuses owed to the server, filled while processing its messages and emptied into the next
	 * message by newMessage.
	 */
	private Vector statuses;
	/**
	 * One Map per local source, keyed by that source, filled for successful server adds and
	 * emptied by mapMessage.
	 */
	private Hashtable maps;
	/**
	 * Maps "msgId/cmdId" of each sent change to its database, so a status can be traced back
	 * through its MsgRef and CmdRef.
	 */
	private Hashtable sentChanges;
	/**
	 * Last positive MaxMsgSize the server announced; 0 means the device's own limit applies.
	 */
	private int serverMaxMsgSize;
	/**
	 * Recomputed for each server message: true when it held a Sync, an item command or an Alert
	 * other than 222.
	 */
	private boolean serverCommands;
	/**
	 * Set once changesMessage has placed the last client change.
	 */
	private boolean allSent;
	private int sentCount;
	private int receivedCount;

	/**
	 * The session itself works with the name synchronize is given, under which the account's
	 * databases are kept; for the "Google" account both names are the same.
	 */
	public ClientCoreImpl(Configuration config, SyncSettings settings, String accountName) {
		this.config = config;
		this.settings = settings;
	}

	public void setProgressListener(ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Records are committed and anchors moved only when the whole session succeeds.
	 */
	public SyncResult synchronize(String nameForDatabase) {
		// 0 is success; each catch below replaces it.
		int code = 0;
		F1Exception failure = null;
		s = null;
		moved = null;
		try {
			// The state is built and the databases prepared inside the try, so their failures get
			// a code too.
			s = new SessionState(settings, config, nameForDatabase);
			s.prepareDatabases();
			runSession();
			// Reached only when runSession returns normally.
			s.succeeded();
			// A permanent redirect does not fail the session, it is reported alongside the result.
			if (moved != null) {
				code = 20;
				failure = moved;
			}
		} catch (OperationCancelledException e) {
			code = 1;
			failure = e;
		} catch (SynchronizationException e) {
			code = e.getCode();
			failure = e;
		} catch (HttpException e) {
			// A 503 from the server gives 19, any other HTTP error 3.
			code = e.getStatusCode() == 503 ? 19 : 3;
			failure = e;
		} catch (TransportException e) {
			code = 3;
			failure = e;
		} catch (DatabaseException e) {
			code = 7;
			failure = e;
		} catch (ConfigurationException e) {
			code = 5;
			failure = e;
		} catch (F1Exception e) {
			code = 6;
			failure = e;
		} catch (IOException e) {
			code = 6;
			failure = new F1Exception("bad message: " + e.getMessage(), e);
		} catch (RuntimeException e) {
			code = 6;
			failure = new F1Exception("session failed: " + e, e);
		} finally {
			if (s != null) {
				s.close();
			}
		}
		// The connection info holds the URL after any redirect.
		return new SyncResult(code, s != null ? s.getConnectionInfo().getUrl() : settings.getUrl(),
				failure);
	}

	private void runSession() throws F1Exception, IOException {
		deviceInfo = config.getDeviceInfo();
		// Without a factory, or when it has no codec for the version, the 1.2 codec is used.
		codec = config.getProtocolCodecFactory() != null
				? config.getProtocolCodecFactory().getProtocolCodec(settings.getVersion()) : null;
		if (codec == null) {
			codec = new SyncMLCodec12();
		}
		exchange = new Exchange(config.getTransport(), s.getConnectionInfo());
		exchange.setConnectionProperties(settings.getNetworkRetries(),
				settings.getNetworkRetryDelay(), settings.getConnectionTimeout());
		// These fields carry state between messages, so every session starts them empty.
		statuses = new Vector();
		maps = new Hashtable();
		sentChanges = new Hashtable();
		serverMaxMsgSize = 0;
		allSent = false;
		sentCount = 0;
		receivedCount = 0;

		// Example flow: init; final reply with Alert statuses leads to the changes; when they fit
		// in one message allSent is set; the final reply holding the server's Sync sets
		// serverCommands, so a Map message follows; a final reply with only statuses ends the
		// loop.
		boolean initDone = false;
		SyncMLMessage out = initMessage();
		while (true) {
			SyncMLMessage in = send(out);
			if (!process(in, initDone)) {
				// challenged: the init goes again with the new credentials
				statuses.removeAllElements();
				out = initMessage();
			} else if (!in.isFinal()) {
				// The server has more to send: once init is done and changes remain, more changes
				// go, else an Alert 222 asks for the next message.
				out = initDone && !allSent ? changesMessage() : nextMessageAlert();
			} else if (!initDone || !allSent) {
				initDone = true;
				out = changesMessage();
			} else if (serverCommands || !maps.isEmpty()) {
				out = mapMessage();
			} else {
				return;
			}
		}
	}

	/**
	 * Both directions use the settings' encoding; the listener hears of each exchange before
	 * encoding.
	 */
	private SyncMLMessage send(SyncMLMessage out) throws F1Exception, IOException {
		if (listener != null) {
			listener.communicating();
		}
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		codec.encode(out, request, settings.getEncoding());
		// Blocks until the whole response is read or the exchange fails.
		byte[] response = exchange.send(request.toByteArray(), listener);
		return codec.decode(new ByteArrayInputStream(response), settings.getEncoding());
	}

	/**
	 * A new message: its header with the credentials, and the statuses owed to the server.
	 */
	private SyncMLMessage newMessage() {
		SyncMLHeader header = new SyncMLHeader();
		header.setSessionId(s.getSessionId());
		// Message ids rise with each message; the keys of sentChanges are built from them.
		header.setMsgId(Integer.toString(s.nextMsgId()));
		header.setTarget(s.getConnectionInfo().getUrl());
		header.setSource(deviceInfo.getDeviceId());
		header.setMaxMsgSize(deviceInfo.getMaxMsgSize());
		s.setAuth(header, deviceInfo.isDeviceTabletType());
		SyncMLMessage message = new SyncMLMessage(header);
		// Each queued status gets a fresh command id in queue order, and the queue is then emptied
		// so no status goes twice.
		for (int i = 0; i < statuses.size(); i++) {
			SyncMLStatus status = (SyncMLStatus) statuses.elementAt(i);
			status.setCmdId(Integer.toString(s.nextCommandId()));
			message.addCommand(status);
		}
		statuses.removeAllElements();
		return message;
	}

	private SyncMLMessage initMessage() throws DatabaseException {
		SyncMLMessage message = newMessage();
		// One Alert per database, with its mode and both anchors.
		Enumeration e = s.getDcs();
		while (e.hasMoreElements()) {
			SyncDatabase db = (SyncDatabase) e.nextElement();
			SyncMLAlert alert = new SyncMLAlert(db.getSyncMLSyncMode(), db.getRemoteUri(),
					db.getSource(), db.getAnchor(), db.getNextAnchor());
			alert.setCmdId(Integer.toString(s.nextCommandId()));
			message.addCommand(alert);
		}
		s.alertSent();
		// Device information goes only when the settings force it.
		if (settings.isForceSendingDevinfo()) {
			SyncMLDevInf devInf = devInf();
			devInf.setCmdId(Integer.toString(s.nextCommandId()));
			message.addCommand(devInf);
		}
		// The init is always a single final message.
		message.setFinal(true);
		return message;
	}

	private SyncMLDevInf devInf() throws DatabaseException {
		// Per database, a content type is listed with its fields only when the database returns
		// fields for it.
		Vector stores = new Vector();
		Enumeration e = s.getDcs();
		while (e.hasMoreElements()) {
			SyncDatabase db = (SyncDatabase) e.nextElement();
			Database d = db.getDb();
			Hashtable fields = new Hashtable();
			Enumeration types = d.getContentTypes().elements();
			while (types.hasMoreElements()) {
				ContentType type = (ContentType) types.nextElement();
				Vector typeFields = d.getSupportedFields(type);
				if (typeFields != null) {
					fields.put(type, typeFields);
				}
			}
			stores.addElement(new SyncMLDevInfoDatastore(db.getSource(), d.getContentTypes(),
					fields, d.supportsFieldLevel(), d.supportsHierarchy(), d.supportsPhotoState()));
		}
		return new SyncMLDevInf(deviceInfo.getDeviceId(), deviceInfo.getManufacturer(),
				deviceInfo.getModel(), deviceInfo.getSoftwareVersion(),
				deviceInfo.getHardwareVersion(), deviceInfo.getFirmwareVersion(),
				deviceInfo.getDeviceType(), deviceInfo.isUTCSupported(), stores);
	}

	/**
	 * The client's changes, database after database, as far as they fit into one message. The
	 * message that holds the last of them is final.
	 */
	private SyncMLMessage changesMessage() throws DatabaseException, OperationCancelledException,
			IOException {
		SyncMLMessage message = newMessage();
		// The server's announced limit wins over the device's own.
		int limit = serverMaxMsgSize > 0 ? serverMaxMsgSize : deviceInfo.getMaxMsgSize();
		// The estimate starts with the header room plus one STATUS_SIZE for each status already in
		// the message.
		int size = MESSAGE_OVERHEAD + message.getCommands().size() * STATUS_SIZE;
		boolean hasItems = false;
		for (SyncDatabase db = s.getClientDc(); db != null; db = s.getNextClientDc()) {
			SyncMLSync sync = new SyncMLSync(db.getRemoteUri(), db.getSource());
			sync.setCmdId(Integer.toString(s.nextCommandId()));
			message.addCommand(sync);
			// For 204 and 205 (refresh and one-way from server in SyncML) the Sync goes without
			// items.
			if (db.getSyncMode() == 204 || db.getSyncMode() == 205) {
				continue;
			}
			DatabaseTraverser traverser = db.getTraverser();
			while (traverser.hasMoreRecords()) {
				DatabaseItem item = traverser.nextRecord();
				SyncMLItem change = toChange(db, item);
				int itemSize = ITEM_OVERHEAD + item.getId().length()
						+ (change.getBinaryData() != null ? change.getBinaryData().length : 0);
				// hasItems lets the first item in always, so a record larger than the limit still
				// goes alone. Example: limit 2000, size 1504, item with a 10-character id and 400
				// bytes gives 570, and 2074 exceeds 2000, so the record is rewound and this
				// non-final message returns; the next call starts again from getClientDc with a
				// new Sync command.
				if (hasItems && size + itemSize > limit) {
					traverser.rewindToPreviousRecord();
					return message;
				}
				change.setCmdId(Integer.toString(s.nextCommandId()));
				sync.getItems().addElement(change);
				// Lets changeAccepted find the database from the status the server returns for
				// this item.
				sentChanges.put(message.getHeader().getMsgId() + '/' + change.getCmdId(), db);
				size += itemSize;
				hasItems = true;
				if (listener != null) {
					listener.sendingItem(db.getSource(), item.getId(), ++sentCount);
				}
			}
		}
		// Reached only once every client database has run out of records.
		message.setFinal(true);
		allSent = true;
		s.setItemsSent();
		return message;
	}

	/**
	 * Deleted records go as Delete without data; in a slow sync every other record is an Add,
	 * else changed ones (also with the photo unchanged) are a Replace.
	 */
	private SyncMLItem toChange(SyncDatabase db, DatabaseItem item) throws DatabaseException {
		int modification = item.modification();
		SyncMLItem change;
		// Modification 4 is a delete and carries only the id.
		if (modification == 4) {
			change = new SyncMLItem(SyncMLElements.DELETE);
		} else {
			// Example: in a slow sync a record with modification 2 is sent as Add; in a normal
			// sync the same record is a Replace.
			change = new SyncMLItem(!db.isFullSync() && (modification == 2 || modification == 3)
					? SyncMLElements.REPLACE : SyncMLElements.ADD);
			change.setType(item.getContentType());
			change.setBinaryData(item.getBinaryValue());
		}
		change.setSource(item.getId());
		return change;
	}

	private SyncMLMessage nextMessageAlert() {
		SyncMLMessage message = newMessage();
		// The Alert names only the first database, and carries no anchors.
		SyncDatabase db = (SyncDatabase) s.getDcs().nextElement();
		SyncMLAlert alert = new SyncMLAlert(222, db.getRemoteUri(), db.getSource(), null, null);
		alert.setCmdId(Integer.toString(s.nextCommandId()));
		message.addCommand(alert);
		return message;
	}

	private SyncMLMessage mapMessage() {
		SyncMLMessage message = newMessage();
		// Every pending Map goes in this one final message, and clearing them keeps any from being
		// sent twice.
		Enumeration e = maps.elements();
		while (e.hasMoreElements()) {
			SyncMLMap map = (SyncMLMap) e.nextElement();
			map.setCmdId(Integer.toString(s.nextCommandId()));
			message.addCommand(map);
		}
		maps.clear();
		message.setFinal(true);
		return message;
	}

	/**
	 * Takes in a server message and queues the statuses it needs. Returns false when the server
	 * challenged the credentials.
	 */
	private boolean process(SyncMLMessage in, boolean initDone) throws F1Exception {
		SyncMLHeader header = in.getHeader();
		// A header without a positive MaxMsgSize keeps the earlier limit.
		if (header.getMaxMsgSize() > 0) {
			serverMaxMsgSize = header.getMaxMsgSize();
		}
		serverCommands = false;
		// Every server message gets a 200 for its SyncHdr, command reference "0".
		statuses.addElement(new SyncMLStatus(header.getMsgId(), "0", name(SyncMLElements.SYNC_HDR),
				header.getTarget(), header.getSource(), 200));
		Enumeration e = in.getCommands().elements();
		while (e.hasMoreElements()) {
			Object command = e.nextElement();
			if (command instanceof SyncMLStatus) {
				SyncMLStatus status = (SyncMLStatus) command;
				// CmdRef "0" answers the client's header, that is, the credentials; when they are
				// not accepted the rest of the message is left unprocessed.
				if ("0".equals(status.getCmdRef())) {
					s.processResponse(header, status);
					if (!s.isAuthenticated()) {
						return false;
					}
				} else if (name(SyncMLElements.ALERT).equals(status.getCmd())) {
					// Alert statuses matter only as the answer to the init.
					if (!initDone) {
						s.processAlertStatus(status);
					}
				} else {
					// Any other status answers a sent change or command.
					changeAccepted(status);
				}
			} else if (command instanceof SyncMLAlert) {
				SyncMLAlert alert = (SyncMLAlert) command;
				// Alert 222 only asks for the next message and is not a server command.
				serverCommands |= alert.getCode() != 222;
				statuses.addElement(new SyncMLStatus(header.getMsgId(), alert.getCmdId(),
						name(SyncMLElements.ALERT), alert.getTarget(), alert.getSource(), 200));
			} else if (command instanceof SyncMLSync) {
				serverCommands = true;
				applySync(header.getMsgId(), (SyncMLSync) command);
			} else if (command instanceof SyncMLItem) {
				serverCommands = true;
				SyncMLItem other = (SyncMLItem) command;
				// Of these other commands only Put is accepted; the rest get 406.
				statuses.addElement(new SyncMLStatus(header.getMsgId(), other.getCmdId(),
						name(other.getCommand()), other.getTarget(), other.getSource(),
						other.getCommand() == SyncMLElements.PUT ? 200 : 406));
			}
		}
		return true;
	}

	/**
	 * A change the server took (2xx, or 418 already there) is done: its record is committed at
	 * the end of a successful session.
	 */
	private void changeAccepted(SyncMLStatus status) {
		SyncDatabase db = (SyncDatabase) sentChanges.get(status.getMsgRef() + '/'
				+ status.getCmdRef());
		// Example: "201" or "418" marks the record as sent, "500" leaves it modified; data that is
		// not a number throws, ending the session with code 6.
		int code = Integer.parseInt(status.getData());
		// db is null when the status refers to anything not recorded in sentChanges, such as a
		// Sync command.
		if (db != null && ((code >= 200 && code < 300) || code == 418)) {
			db.getTraverser().itemSent(status.getSourceRef());
		}
	}

	/**
	 * Applies a server Sync: runs of the same command go to the database as one batch, in order;
	 * each item gets its status, and each added one a Map entry.
	 */
	private void applySync(String msgId, SyncMLSync sync) throws OperationCancelledException {
		// When no database matches the target the Sync gets 404 and its items get no statuses.
		s.setCurrentDc(sync.getTarget());
		SyncDatabase db = s.getCurrentDc();
		statuses.addElement(new SyncMLStatus(msgId, sync.getCmdId(), name(SyncMLElements.SYNC),
				sync.getTarget(), sync.getSource(), db != null ? 200 : 404));
		if (db == null) {
			return;
		}
		Vector items = sync.getItems();
		// Index 0 counts adds, 1 deletes, 2 replaces, 3 anything else.
		int[] counts = new int[4];
		for (int i = 0; i < items.size(); i++) {
			int command = ((SyncMLItem) items.elementAt(i)).getCommand();
			counts[command == SyncMLElements.ADD ? 0 : command == SyncMLElements.DELETE ? 1
					: command == SyncMLElements.REPLACE ? 2 : 3]++;
		}
		if (listener != null) {
			// The server's NumberOfChanges is used when given (0 or more), else the item count.
			listener.receivedChangesEstimation(db.getSource(), sync.getNumberOfChanges() >= 0
					? sync.getNumberOfChanges() : items.size(), counts[0], counts[1], counts[2],
					counts[3]);
		}
		int start = 0;
		// Example: Add, Add, Delete, Add gives three batches in order: two adds, one delete, one
		// add.
		while (start < items.size()) {
			int command = ((SyncMLItem) items.elementAt(start)).getCommand();
			Vector run = new Vector();
			while (start + run.size() < items.size()
					&& ((SyncMLItem) items.elementAt(start + run.size())).getCommand() == command) {
				SyncMLItem item = (SyncMLItem) items.elementAt(start + run.size());
				run.addElement(item);
				if (listener != null) {
					listener.receivingItem(db.getSource(), item.getSource() != null
							? item.getSource() : item.getTarget(), ++receivedCount);
				}
			}
			start += run.size();
			// Commands other than add, replace and delete get no results and so 406.
			Vector results = command == SyncMLElements.ADD ? s.processItemAdds(run)
					: command == SyncMLElements.REPLACE ? s.processItemReplaces(run)
					: command == SyncMLElements.DELETE ? s.processItemDeletes(run) : new Vector();
			for (int i = 0; i < run.size(); i++) {
				SyncMLItem item = (SyncMLItem) run.elementAt(i);
				// Results match the run by position; an add, replace or delete without a result
				// gets 510.
				SessionState.ModificationResult result = i < results.size()
						? (SessionState.ModificationResult) results.elementAt(i) : null;
				int code = result != null ? result.getCode()
						: command == SyncMLElements.ADD || command == SyncMLElements.REPLACE
						|| command == SyncMLElements.DELETE ? 510 : 406;
				statuses.addElement(new SyncMLStatus(msgId, item.getCmdId(), name(command),
						item.getTarget(), item.getSource(), code));
				// Each successful add maps the server's item id to the new local id under its
				// local source.
				if (command == SyncMLElements.ADD && result != null && result.isSuccess()) {
					SyncMLMap map = (SyncMLMap) maps.get(db.getSource());
					if (map == null) {
						map = new SyncMLMap(sync.getSource(), db.getSource());
						maps.put(db.getSource(), map);
					}
					map.addMapItem(item.getSource(), result.getLocalId());
				}
			}
		}
	}

	/**
	 * Turns a command id into its element name.
	 */
	private static String name(int id) {
		return SyncMLElements.MESSAGE.name(id);
	}

	/**
	 * One request and its response over the transport, with the retries, timeout and redirects
	 * of NetworkConnection. A permanent redirect is kept for the result.
	 */
	private class Exchange extends NetworkConnection {
		private final Transport transport;
		private final ConnectionInfo info;
		/**
		 * Reused by each attempt of a request.
		 */
		private final ByteArrayOutputStream response = new ByteArrayOutputStream();
		/**
		 * URLs already tried within one send, to stop a redirect loop.
		 */
		private final Vector visited = new Vector();
		private byte[] request;

		Exchange(Transport transport, ConnectionInfo info) {
			this.transport = transport;
			this.info = info;
		}

		byte[] send(byte[] request, ProgressListener pl) throws TransportException,
				OperationCancelledException {
			this.request = request;
			// Redirect history is kept per request only.
			visited.removeAllElements();
			requestNetwork(pl);
			return response.toByteArray();
		}

		public void runNetwork() throws HttpException, TransportException {
			synchronized (this) {
				// Checked under the lock: when the waiting caller has given up, a late worker
				// leaves the buffer alone.
				if (!isCallerActive()) {
					return;
				}
				// A retry starts with an empty buffer, not after the bytes of an earlier attempt.
				response.reset();
			}
			try {
				transport.prepare(info, request);
				InputStream in = transport.exchange();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					synchronized (this) {
						if (!isCallerActive()) {
							return;
						}
						response.write(buffer, 0, n);
					}
				}
			} catch (WrapperIOException e) {
				// The stream carried the transport's own exception, which is thrown again
				// unwrapped.
				throw (TransportException) e.getCause();
			} catch (IOException e) {
				// Other I/O failures become detail 1, the network-failure kind.
				throw new TransportException("I/O operation failed", e, 1);
			} catch (HttpException e) {
				// Only 301 and 302 are followed.
				if (e.getStatusCode() != 301 && e.getStatusCode() != 302) {
					throw e;
				}
				// The Location header is resolved against the current URL.
				String next = Utils.extractServerUrl(info.getUrl(), (String) e.getHeader("Location"));
				visited.addElement(info.getUrl());
				// The current URL is recorded before the check. Example: A to B to A: visited
				// holds A, B is new; then it holds A and B, so A is refused and the redirect is
				// thrown.
				if (visited.contains(next)) {
					throw e;
				}
				// A 301 marks the connection as moved and is kept for code 20; a 302 only changes
				// the URL for the session.
				if (e.getStatusCode() == 301) {
					info.setMoved(true);
					moved = e;
				}
				info.setUrl(next);
				// The same request bytes go again to the new URL.
				transport.close();
				runNetwork();
			}
		}

		public void closeNetwork() {
			transport.close();
		}
	}
}
