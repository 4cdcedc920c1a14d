/*
 * Holds the state of one SyncML client session: message and command counters, the credentials sent
 * in each header, the set of databases being synced, and suspend/resume data kept in a settings
 * store. The constructor loads the stored resume state, prepareDatabases builds the database table
 * from it, and getConnectionInfo must run before processResponse, which updates connInfo without
 * creating it. Incoming server commands are applied to currentDc through the processItem methods,
 * while getNextClientDc walks the databases whose local changes are sent. close commits records,
 * updates anchors, saves resume state and pending maps, and closes every database still in the
 * table.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFullException;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.ItemNotFoundException;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableInt;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCred;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Base64;

class SessionState {
	/**
	 * Outcome of applying one incoming item: a SyncML status code and, for adds and replaces, the
	 * local id the database returned.
	 */
	static class ModificationResult {
		private String localId;
		private int code;

		public int getCode() {
			return code;
		}

		public void setCode(final int code) {
			this.code = code;
		}

		/**
		 * Only 200 and 201 count as success, so the 211, 404, 420 and 510 codes set by the process
		 * methods all report failure.
		 */
		public boolean isSuccess() {
			return (getCode() == 200)
					|| (getCode() == 201);
		}

		public String getLocalId() {
			return localId;
		}

		public void setLocalId(final String localId) {
			this.localId = localId;
		}
	}

	/**
	 * An empty auth type means setAuth attaches no credentials at all; processResponse switches to
	 * it on status 212.
	 */
	private static final String AUTH_NONE = "";
	private static final String AUTH_BASIC = "syncml:auth-basic";
	private static final String AUTH_MD5 = "syncml:auth-md5";

	private static final String AUTH_TOKEN = "app_token";

	/**
	 * Resume states are read from the store in the constructor, consulted in prepareDatabases and
	 * written back in close.
	 */
	public static final int RESUME_NONE = 0;

	public static final int RESUME_CLIENT = 1;

	public static final int RESUME_SERVER = 2;

	private static final String SETTINGS_RESUME = "resume";

	/**
	 * Prefix only; each database's pending map is stored under this string followed by the hash
	 * code of its source name.
	 */
	private static final String SETTINGS_MAP = "delayedMap";

	/**
	 * Starts as basic; processResponse moves it to MD5 on a foreign challenge or to none on status
	 * 212.
	 */
	private String authType = AUTH_BASIC;

	/**
	 * Base64 nonce from the last server challenge; it is decoded and hashed into the MD5
	 * credential.
	 */
	private String nextNonce;

	private String sessionId;

	private int messageId;

	private int commandId;

	private boolean authenticated;

	private final SyncSettings settings;

	/**
	 * Databases keyed by source name; null until prepareDatabases runs.
	 */
	private Hashtable dcs;

	private Enumeration dcEnumeration;

	/**
	 * Target of incoming server commands, chosen by setCurrentDc; clientDc is the database whose
	 * local changes are currently being sent.
	 */
	private SyncDatabase currentDc;

	private SyncDatabase clientDc;

	private ConnectionInfo connInfo;

	private final Configuration config;
	private SettingsStorage srStore;
	private int resumeNext;
	private boolean succeeded;
	/**
	 * Pending SyncMLMap per source name, kept only while suspend/resume is enabled.
	 */
	private Hashtable delayedMap;

	private boolean alertSent = false;
	private boolean itemsSent = false;
	private boolean clientRecordsCommited = false;

	private String accountName;

	/**
	 * With suspend/resume off, srStore stays null and resumeNext stays 0, which is RESUME_NONE.
	 * With it on, the store opened here stays open until close, and a missing entry reads as 0.
	 */
	public SessionState(final SyncSettings settings,
			final Configuration config, String accountName)
			throws SynchronizationException {
		this.settings = settings;
		this.config = config;
		this.accountName = accountName;
		if (this.settings.isSuspendResumeEnabled()) {
			this.srStore = config.getSettings();
			try {
				this.srStore.open("SRSTATE");
				final Integer oldState = ((StorableInt) this.srStore.get(
						SETTINGS_RESUME, new StorableInt(0))).getValue();
				this.resumeNext = oldState;
			} catch (SettingsStorageException e) {
				throw new SynchronizationException("failed to open session state", e);
			}
		}
	}

	/**
	 * Built lazily from the clock: the millisecond time is cast to int and made positive, and a
	 * zero result becomes 1, so a cast giving -5 yields the id "5".
	 */
	public String getSessionId() {
		if (sessionId == null) {
			int time = Math.abs((int) System.currentTimeMillis());
			if (time == 0)
				time += 1;
			sessionId = Integer.toString(time);
		}

		return sessionId;
	}

	/**
	 * Resets the command counter, so the first nextCommandId in each message returns 1; message
	 * ids start at 1.
	 */
	public int nextMsgId() {
		commandId = 0;
		return ++messageId;
	}

	public int nextCommandId() {
		return ++commandId;
	}

	/**
	 * Builds "user[;google.device-user][;endpointId]:password" and puts it into a credential; for
	 * user "a", password "p" on a Google account outside the tablet app this is
	 * "a;google.device-a:p".
	 */
	public void setAuth(final SyncMLHeader header, boolean isTabletApp) {
		if (!authType.equals(AUTH_NONE)) {
			final SyncMLCred cred = new SyncMLCred();
            StringBuffer data = new StringBuffer();
            data.append(settings.getUser());
            if (this.accountName != null && this.accountName.equals("Google")) {
                data.append(';');
                data.append("google.device-"+settings.getUser());
            }
            
            if (isTabletApp && settings.getEndPointID() != null) {
            	data.append(';');
                data.append(settings.getEndPointID());
            }
            data.append(':');
            data.append(settings.getPassword());
			
			// getBytes uses the platform default charset, so non-ASCII user names or passwords
			// hash differently across platforms.
			final byte[] userPassword = data.toString().getBytes();

			// if sso is enabled then set auth type to app_token for all modes.
			if (settings.isSSOEnabled()) {
				cred.setType(AUTH_TOKEN);
			} else {
				cred.setType(authType);
			}
			cred.setFormat("b64");

			// The data branch follows authType, not the credential type, so with SSO on and basic
			// auth the type is app_token but the data is the plain Base64 string.
			if (authType.equals(AUTH_BASIC) || authType.equals(AUTH_TOKEN)) {
				cred.setData(new String(Base64.encode(userPassword)));
				header.setCred(cred);
			} else if (authType.equals(AUTH_MD5)) {
				// Computes B64(MD5(B64(MD5(user:password)) + ":" + decoded nonce)); BouncyCastle's
				// doFinal resets the digest, so reusing it for the second hash is sound.
				final MD5Digest digest = new MD5Digest();
				digest.update(userPassword, 0, userPassword.length);

				final byte[] pass1 = new byte[digest.getDigestSize()];
				digest.doFinal(pass1, 0);
				final byte[] pass1encoded = Base64.encode(pass1);

				final ByteArrayOutputStream os = new ByteArrayOutputStream();
				try {
                    os.write(pass1encoded);
                } catch (IOException e) {
                    // Ignore
                }
				os.write(':');
				// Without a nonce, the second hash covers only the encoded first hash and the
				// colon.
				if (nextNonce != null) {

					try {
                        Base64.decode(nextNonce, os);
                    } catch (IOException e) {
                        // Ignore
                    }
				}
				final byte[] pass2src = os.toByteArray();

				digest.update(pass2src, 0, pass2src.length);

				final byte[] pass2 = new byte[digest.getDigestSize()];
				digest.doFinal(pass2, 0);
				cred.setData(new String(Base64.encode(pass2)));
				header.setCred(cred);
			} else {
				throw new IllegalStateException("unknown authentication type");
			}
		}
	}

	/**
	 * Created once from settings; processResponse may later overwrite its URL with the server's
	 * RespURI, and later calls return that updated object.
	 */
	public ConnectionInfo getConnectionInfo() {
		if (connInfo == null) {
			connInfo = new ConnectionInfo();
			connInfo.setEncoding(settings.getEncoding());
			connInfo.setUrl(settings.getUrl());
			connInfo.setSSOEnabled(settings.isSSOEnabled());
			connInfo.set_X_F1_MDN(settings.get_X_F1_MDN());
		}

		return connInfo;
	}

	/**
	 * Any listed error code ends the session with a SynchronizationException carrying a numeric
	 * reason. Codes 200 and 212 mark the session authenticated, and 212 also stops credentials for
	 * later messages. For any other code, a challenge of the same type as the one sent means the
	 * credentials were rejected, while a different type switches to MD5 and keeps the nonce. For
	 * example, a 407 with an MD5 challenge after basic auth selects MD5, whatever type the
	 * challenge names.
	 */
	public void processResponse(final SyncMLHeader header,
			final SyncMLStatus status) throws SynchronizationException {
		if (header.getRespURI() != null) {
			connInfo.setUrl(header.getRespURI());
		}

		// A non-numeric status value makes parseInt throw NumberFormatException, not a
		// SynchronizationException.
		final int authCode = Integer.parseInt(status.getData());

		if (authCode == 101)
			throw new SynchronizationException("server is busy",
					8);
		else if (authCode == 410) {
			throw new SynchronizationException("expired",
					10);
		}
		else if (authCode == 418) {
			throw new SynchronizationException("item exists",
					11);
		} else if (authCode == 402) {
			throw new SynchronizationException("payment required",
					12);
		} else if (authCode == 500) {
			throw new SynchronizationException("server failure",
					15);
		} else if (authCode == 514) {
			throw new SynchronizationException("data sync failure",
					16);
		} else if (authCode == 425) {
			throw new SynchronizationException("permission denied",
					13);
		} else if (authCode == 401) {
			throw new SynchronizationException("unauthorized",
					17);
		} else if (authCode == 403) {
			throw new SynchronizationException("forbidden",
					18);
		} else if (authCode == 450) {
			throw new SynchronizationException("x-f1-mdn header missing",
					5);
		} else if (authCode == 451) {
			throw new SynchronizationException("sso unauthorized",
					17);
		} else if (authCode == 426) {
			throw new SynchronizationException("spc unreachable",
					21);
		} else if (authCode == 430) {
			throw new SynchronizationException("spc unreachable",
					22);
		} else if ((authCode == 200)
				|| (authCode == 212)) {
			authenticated = true;
			if (authCode == 212) {
				authType = AUTH_NONE;
			}
		} else if (status.getChal() == null) {
			throw new SynchronizationException("unknown status for SyncHdr: "
					+ authCode, 6);
		} else if (status.getChal().getType().equals(authType)) {
			throw new SynchronizationException("authentication failed",
					2);
		} else {
			authType = AUTH_MD5;
			nextNonce = status.getChal().getNextNonce();
		}
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * Runs only while dcs is null, so later calls do nothing. Each dataclass becomes a
	 * SyncDatabase; one that throws ConfigurationException is skipped. Remote search forces modes
	 * 204 and 260, and a pending resume forces 225 and reloads that database's stored map.
	 */
	public void prepareDatabases() throws DatabaseException,
			ConfigurationException {
		if (dcs == null) {
			dcs = new Hashtable();

			final Enumeration e = settings.getDataclasses().elements();
			while (e.hasMoreElements()) {
				final SyncSettings.SyncDataclass dc = (SyncSettings.SyncDataclass) e
						.nextElement();

				try {
					final SyncDatabase db = new SyncDatabase(
							dc, config.getDatabaseFactory(), accountName);
					if (settings.getRemoteSearch() != null) {
						db.setSyncMode(204);
						db.setSyncMLSyncMode(260);
					}

					if (settings.isSuspendResumeEnabled()
							&& (resumeNext != RESUME_NONE)) {
						db.setSyncMLSyncMode(225);

						// A server resume sets mode 204; a client resume changes a full-sync
						// database to 200 unless its mode is 205.
						if (resumeNext == RESUME_SERVER) {
							db
									.setSyncMode(204);
						} else if (db.isFullSync()
								&& (db.getSyncMode() != 205)) {
							db
									.setSyncMode(200);
						}

						if (delayedMap == null) {
							delayedMap = new Hashtable();
						}
						try {
							final SyncMLMap map = ((StorableSyncMLMap) this.srStore
									.get(SETTINGS_MAP
											+ db.getSource().hashCode(),
											new StorableSyncMLMap(null)))
									.getValue();
							if (map != null) {
								delayedMap.put(db.getSource(), map);
							}
						} catch (SettingsStorageException e1) {
							// Ignore resume errors
						}
					}
					dcs.put(db.getSource(), db);
				} catch (ConfigurationException e1) {
					// Skip dataclasses that fail to configure
				}
			}

			// Thrown only when every dataclass was skipped, before dcEnumeration and currentDc are
			// set.
			if (dcs.isEmpty()) {
				throw new ConfigurationException("no databases configured for sync");
			}

			// Both cursors start at the same first database; getNextClientDc advances this shared
			// enumeration afterwards.
			dcEnumeration = getDcs();
			currentDc = getNextClientDc();
		}
	}

	/**
	 * Each call returns a fresh enumeration; it is null before prepareDatabases, which the callers
	 * here use as the "not prepared" test.
	 */
	public Enumeration getDcs() {
		return dcs != null ? dcs.elements() : null;
	}

	/**
	 * Does nothing if prepareDatabases never ran. Records are committed, unless already committed,
	 * and anchors updated only after success or with suspend/resume on.
	 */
	public void close() {
		if (getDcs() != null) {
			if (settings.isSuspendResumeEnabled()) {
				try {
					this.srStore.set(SETTINGS_RESUME, new StorableInt(
							resumeNext));
				} catch (SettingsStorageException e) {
					// Ignore resume errors
				}
			}

			final Enumeration e = getDcs();
			while (e.hasMoreElements()) {
				final SyncDatabase db = (SyncDatabase) e.nextElement();

				try {
					if (succeeded || settings.isSuspendResumeEnabled()) {
						if (!clientRecordsCommited) {
							db.commitRecords(false);
						}
						db.updateAnchor();
					}
					if (settings.isSuspendResumeEnabled()
							&& (delayedMap != null)) {
						try {
							// The old map entry is deleted first, so a database whose pending map
							// was dropped leaves nothing stored for the next run.
							this.srStore.delete(SETTINGS_MAP
									+ db.getSource().hashCode());
							final SyncMLMap dcMap = (SyncMLMap) delayedMap
									.get(db.getSource());
							if (dcMap != null) {
								StorableSyncMLMap storeMap = new StorableSyncMLMap(
										dcMap);
								this.srStore.set(SETTINGS_MAP
										+ db.getSource().hashCode(), storeMap);
							}
						} catch (SettingsStorageException e1) {
						}
					}
				} catch (DatabaseException e1) {

				}
				// Reached even after a database error above, so every database left in dcs is
				// closed.
				try {
					db.close();
				} catch (DatabaseException e1) {
					// Ignore errors for close
				}
			}
			if (settings.isSuspendResumeEnabled()) {
				try {
					this.srStore.close();
				} catch (SettingsStorageException e2) {
					// Ignore resume errors
				}
			}
		}
	}

	/**
	 * Throws RuntimeException for a source not in dcs, and also fails if prepareDatabases has not
	 * run. Code 508 switches the database to mode 201 and drops its pending map; 200 changes
	 * nothing.
	 */
	public void processAlertStatus(final SyncMLStatus status) {
		final SyncDatabase db = (SyncDatabase) dcs.get(status.getSourceRef());

		if (db == null) {
			throw new RuntimeException("database not supported: "
					+ status.getSourceRef());
		}

		final int code = Integer.parseInt(status.getData());
		if (code == 508) {
			db.setSyncMode(201);
			if (settings.isSuspendResumeEnabled() && (delayedMap != null)) {
				delayedMap.remove(db.getSource());
			}
		} else if (code == 410) {
			if (settings.isSuspendResumeEnabled() && (delayedMap != null)) {
				delayedMap.remove(db.getSource());
			}
			// On 410 the database leaves the session: it is removed from dcs, the client cursor
			// advances, and it is closed here because close will no longer see it.
			dcs.remove(status.getSourceRef());
			currentDc = getNextClientDc();
			try {
				db.close();
			} catch (DatabaseException e) {
				// Ignore errors for close
			}
		} else if (code != 200) {
			throw new IllegalStateException("unknown status for Alert: "
					+ status.getData());
		}
	}

	public SyncDatabase getCurrentDc() {
		return currentDc;
	}

	public SyncDatabase getClientDc() {
		return clientDc;
	}

	/**
	 * Advances the shared enumeration; once exhausted, clientDc becomes null and stays null.
	 */
	public SyncDatabase getNextClientDc() {
		clientDc = null;
		if (dcEnumeration.hasMoreElements()) {
			clientDc = (SyncDatabase) dcEnumeration.nextElement();
		}
		return clientDc;
	}

	/**
	 * A target that is not in dcs also leaves currentDc null.
	 */
	public void setCurrentDc(final String target) {
		if (target != null) {
			currentDc = (SyncDatabase) dcs.get(target);
		} else {
			currentDc = null;
		}
	}

	/**
	 * Applied to currentDc; a missing item gives 211, any other database error gives 510.
	 */
	public ModificationResult processItemDelete(final SyncMLItem delete) {
		final ModificationResult result = new ModificationResult();

		try {
			currentDc.deleteRecord(delete.getTarget(), delete.getParentTarget());

			result.setCode(200);
		} catch (ItemNotFoundException e) {
			result.setCode(211);
		} catch (DatabaseException e) {
			result.setCode(510);
		}

		return result;
	}

	/**
	 * 201 carries the new local id; in a hierarchical database the server's source id is then
	 * mapped to that local id.
	 */
	public ModificationResult processItemAdd(final SyncMLItem add) {
		final ModificationResult result = new ModificationResult();

		try {
			result.setLocalId(currentDc.addRecord(add.getBinaryData(),
					add.getType(), currentDc.lookupParent(add)));
			result.setCode(201);

			if (currentDc.supportsHierarchy()) {
				currentDc.addParentMap(add.getSource(), result.getLocalId());
			}
		} catch (DatabaseFullException e) {
			result.setCode(420);
		} catch (DatabaseException e) {
			result.setCode(510);
		}

		return result;
	}
	
	/**
	 * Builds one DatabaseItem per incoming add, runs a single batch, then gives one result per
	 * input in order. A failed build leaves a null slot so indexes stay aligned. For three items
	 * whose second fails to build, slots is [a, null, c] and the results are 201, 510, 201 once
	 * the batch gives a and c ids. Items left without an id get 420 if the database was full, else
	 * 510.
	 */
	public Vector processItemAdds(final Vector syncmlItems) {
		int errorcode=510;
		Vector databaseItems = new Vector();
		int size=syncmlItems.size();
		SyncMLItem add = null;
		Vector slots = new Vector();
		for(int index = 0; index < size; index++) {
			add = (SyncMLItem) syncmlItems.get(index);
			try {
				databaseItems.add(currentDc.createAddRecord(null,
						    add.getBinaryData(),
							add.getType(), currentDc.lookupParent(add)));
				slots.add(databaseItems.lastElement());
			} catch (DatabaseException e) {
				e.printStackTrace();
				slots.add(null);
				errorcode=510;
			}
		}
		
		try {
			currentDc.executeAddItemsBatch(databaseItems);
		} catch (DatabaseFullException e) {
			errorcode=420;
		} catch (DatabaseException e) {

		}
		
		Vector mResults = new Vector();
		size=slots.size();
		DatabaseItem item = null;
		SyncMLItem syncmlItem = null;
		ModificationResult result = null;
		for(int dbIndex = 0; dbIndex < size; dbIndex++) {
			item = (DatabaseItem) slots.get(dbIndex);
			syncmlItem = (SyncMLItem)syncmlItems.get(dbIndex);
			result = new ModificationResult();
			if (item == null) {
				result.setCode(510);
			} else if (item.getId() != null && item.getId().trim().length() > 0) {
				result.setLocalId(item.getId());
				result.setCode(201);
			} else {
				result.setCode(errorcode); 
				
			}
			// Map the added item's source to its local id.
			if(currentDc.supportsHierarchy()) {
				currentDc.addParentMap(syncmlItem.getSource(), result.getLocalId());
			}
			mResults.add(result);
		}
		
		databaseItems.clear();
		
		return mResults;
	}
	
	/**
	 * Delete requests reuse createAddRecord with the target id and no data. Targets containing "g"
	 * are typed as contact groups and all others as vCards.
	 */
	public Vector processItemDeletes(final Vector syncmlItems) {
		int errorcode=510;
		Vector databaseItems = new Vector();
		int size=syncmlItems.size();
		SyncMLItem delete = null;
		Vector slots = new Vector();
		for(int index = 0; index < size; index++) {
			delete = (SyncMLItem) syncmlItems.get(index);
			try {
				if (delete.getTarget().contains("g")) {
					databaseItems.add(currentDc.createAddRecord(delete.getTarget(),
						 	null,
							"text/x-f1-mobilecontactgroup", delete.getParentTarget()));
				} else {
					databaseItems.add(currentDc.createAddRecord(delete.getTarget(),
						    null,
							"text/x-vcard", delete.getParentTarget()));
				}
				slots.add(databaseItems.lastElement());
			} catch (DatabaseException e) {
				e.printStackTrace();
				slots.add(null);
				errorcode=510;
			}
		}
		
		try {
			currentDc.executeDeleteItemsBatch(databaseItems);
		} catch (ItemNotFoundException e) {
			// Any item left without an id after the batch gets this code, so one missing item
			// marks every unconfirmed delete 404.
			errorcode=404;
		} catch (DatabaseFullException e) {
			errorcode=420;
		} catch (DatabaseException e) {

		}
		
		Vector mResults = new Vector();
		size=slots.size();
		DatabaseItem item = null;
		SyncMLItem syncmlItem = null;
		ModificationResult result = null;
		for(int dbIndex = 0; dbIndex < size; dbIndex++) {
			item = (DatabaseItem) slots.get(dbIndex);
			syncmlItem = (SyncMLItem)syncmlItems.get(dbIndex);
			result = new ModificationResult();
			if (item == null) {
				result.setCode(510);
			} else if (item.getId() != null && item.getId().trim().length() > 0) {
				result.setCode(200);
			} else {
				result.setCode(errorcode); 
			}
			mResults.add(result);
		}
		
		databaseItems.clear();
		
		return mResults;
	}

	/**
	 * 200 when the database kept the target id, 201 when replaceRecord returned a different one;
	 * 404 means the target was missing.
	 */
	public ModificationResult processItemReplace(final SyncMLItem replace) {
		final ModificationResult result = new ModificationResult();
		try {
			String targetId = replace.getTarget();
			result.setLocalId(currentDc.replaceRecord(targetId,
					replace.getBinaryData(), replace.getType(), replace
							.isFieldLevel(), replace.getParentTarget()));

			result.setCode(targetId.equals(result.getLocalId()) ? 200
					: 201);
		} catch (ItemNotFoundException e) {
			result.setCode(404);
		} catch (DatabaseFullException e) {
			result.setCode(420);
		} catch (DatabaseException e) {
			result.setCode(510);
		}

		return result;
	}
	
	
	/**
	 * Same slot scheme as processItemAdds; an item whose returned id differs from its target is
	 * reported 201, not 200.
	 */
	public Vector processItemReplaces(final Vector syncmlItems) {
		int errorcode=510;
		Vector databaseItems = new Vector();
		int size=syncmlItems.size();
		SyncMLItem replace = null;
		Vector slots = new Vector();
		for(int index = 0; index < size; index++) {
			replace = (SyncMLItem) syncmlItems.get(index);
			try {
				databaseItems.add(currentDc.createAddRecord(replace.getTarget(),
						    replace.getBinaryData(), replace.getType(), replace.getParentTarget()));
				slots.add(databaseItems.lastElement());
			} catch (DatabaseException e) {
				e.printStackTrace();
				slots.add(null);
				errorcode=510;
			}
		}
		
		try {
			currentDc.executeReplaceItemsBatch(databaseItems);
		} catch (ItemNotFoundException e) {
			errorcode=404;
		} catch (DatabaseFullException e) {
			errorcode=420;
		} catch (DatabaseException e) {

		}
		
		Vector mResults = new Vector();
		size=slots.size();
		DatabaseItem item = null;
		SyncMLItem syncmlItem = null;
		ModificationResult result = null;
		
		for(int dbIndex = 0; dbIndex < size; dbIndex++) {
			item = (DatabaseItem) slots.get(dbIndex);
			syncmlItem = (SyncMLItem)syncmlItems.get(dbIndex);
			result = new ModificationResult();
			
			if (item == null) {
				result.setCode(510);
			} else if (item.getId() != null && item.getId().trim().length() > 0) {
				result.setLocalId(item.getId());
				result.setCode(syncmlItem.getTarget().equals(result.getLocalId()) ? 200
						: 201);				
			} else {
				result.setCode(errorcode); 	
			}
			mResults.add(result);
			
		}
		
		databaseItems.clear();
		
		return mResults;
	}

	/**
	 * True only if every remaining database is in mode 202 or 203, and true when none remain;
	 * fails if prepareDatabases has not run.
	 */
	public boolean fromClientOnly() {
		boolean onlyFromClient = true;

		final Enumeration e = getDcs();
		while (e.hasMoreElements()) {
			final SyncDatabase db = (SyncDatabase) e.nextElement();
			if ((db.getSyncMode() != 202)
					&& (db.getSyncMode() != 203)) {
				onlyFromClient = false;
				break;
			}
		}
		return onlyFromClient;
	}

	/**
	 * The value is persisted only by close, and only with suspend/resume enabled.
	 */
	public void resumeNext(int state) {
		this.resumeNext = state;
	}

	public int getResumeNext() {
		return this.resumeNext;
	}

	/**
	 * Once set, close commits and updates anchors even with suspend/resume disabled.
	 */
	public void succeeded() {
		this.succeeded = true;
	}

	/**
	 * Returns the live table, so changes made by callers are what close persists.
	 */
	public Hashtable getDelayedMap() {
		return this.delayedMap;
	}

	public void setDelayedMap(Hashtable delayedMap) {
		this.delayedMap = delayedMap;
	}

	public boolean isAlertSent() {
		return alertSent;
	}

	/**
	 * These flags are one-way: nothing in this class clears them during a session.
	 */
	public void alertSent() {
		this.alertSent = true;
	}

	public boolean isItemsSent() {
		return itemsSent;
	}

	public void setItemsSent() {
		this.itemsSent = true;
	}

	public boolean isClientRecordsCommited() {
		return clientRecordsCommited;
	}

	/**
	 * Once set, close updates anchors without committing the client records a second time.
	 */
	public void setClientRecordsCommited() {
		this.clientRecordsCommited = true;
	}
}
