package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One dataclass of a session: its local database, the traverser over its records, its anchors
 * and its sync mode.
 */
class SyncDatabase {
	private final Database db;
	private final String source;
	private final String remoteUri;
	private final DatabaseTraverser traverser;
	private final Hashtable parentMap = new Hashtable();
	private int syncMode;
	private int syncMLSyncMode;

	/**
	 * A database that has never synced (anchor "0") starts with a slow sync, whatever mode the
	 * dataclass asks for.
	 */
	public SyncDatabase(SyncSettings.SyncDataclass dc, DatabaseFactory factory, String accountName)
			throws ConfigurationException, DatabaseException {
		db = factory.getDatabase(dc.getName(), accountName);
		if (db == null) {
			throw new ConfigurationException("no database for source " + dc.getName());
		}
		source = dc.getName();
		remoteUri = dc.getRemoteUri();
		syncMode = "0".equals(db.getAnchor()) ? 201 : dc.getSyncMode();
		traverser = new FlatDatabaseTraverser(this, accountName);
	}

	public void setSyncMode(int syncMode) {
		this.syncMode = syncMode;
	}

	public int getSyncMode() {
		return syncMode;
	}

	/**
	 * The Alert code sent to the server when it differs from the sync mode (260 remote search,
	 * 225 resume).
	 */
	public void setSyncMLSyncMode(int syncMLSyncMode) {
		this.syncMLSyncMode = syncMLSyncMode;
	}

	public int getSyncMLSyncMode() {
		return syncMLSyncMode != 0 ? syncMLSyncMode : syncMode;
	}

	/**
	 * Slow sync and refresh from client send every record, the other modes the modified ones.
	 */
	public boolean isFullSync() {
		return syncMode == 201 || syncMode == 203;
	}

	/** The local source URI, such as "contacts". */
	public String getSource() {
		return source;
	}

	/** The server's database URI, such as "CONTACTS". */
	public String getRemoteUri() {
		return remoteUri;
	}

	public Database getDb() {
		return db;
	}

	public DatabaseTraverser getTraverser() {
		return traverser;
	}

	public String getAnchor() throws DatabaseException {
		return db.getAnchor();
	}

	public String getNextAnchor() throws DatabaseException {
		return db.getNextAnchor();
	}

	public void updateAnchor() throws DatabaseException {
		db.setAnchor(db.getNextAnchor());
	}

	/**
	 * Clears the modified mark of the records the server accepted.
	 */
	public void commitRecords(boolean all) throws DatabaseException {
		traverser.commitRecords();
		db.commitClientRecords();
	}

	public void close() throws DatabaseException {
		db.close();
	}

	public void deleteRecord(String target, String parentTarget) throws DatabaseException {
		traverser.delete(target, parentTarget);
	}

	public String addRecord(byte[] data, String type, String parentId) throws DatabaseException {
		return traverser.add(data, type, parentId).getId();
	}

	public String replaceRecord(String id, byte[] data, String type, boolean fieldLevel,
			String parentTarget) throws DatabaseException {
		return traverser.replace(id, data, fieldLevel, parentTarget).getId();
	}

	/**
	 * The local id of the item's parent: given by the server, or the local id of an item the
	 * server added earlier under the parent's server id.
	 */
	public String lookupParent(SyncMLItem item) {
		if (item.getParentTarget() != null || item.getParentSource() == null) {
			return item.getParentTarget();
		}
		return (String) parentMap.get(item.getParentSource());
	}

	public boolean supportsHierarchy() {
		return db.supportsHierarchy();
	}

	public void addParentMap(String serverSource, String localId) {
		if (serverSource != null && localId != null) {
			parentMap.put(serverSource, localId);
		}
	}

	public DatabaseItem createAddRecord(String id, byte[] data, String type, String parentId)
			throws DatabaseException {
		return traverser.create(id, data, type, parentId);
	}

	public void executeAddItemsBatch(Vector items) throws DatabaseException {
		traverser.executeAddBatchRecords(items);
	}

	public void executeReplaceItemsBatch(Vector items) throws DatabaseException {
		traverser.executeReplaceBatchRecords(items);
	}

	public void executeDeleteItemsBatch(Vector items) throws DatabaseException {
		traverser.executeDeleteBatchRecords(items);
	}
}
