/*
 * Presents a sync database's records as one forward-only sequence: every record on a full sync,
 * otherwise only modified ones, enumerated for the account name. The list loads lazily on first
 * use and is shared by traversal and all writes. A one-step rewind pushes back the last record
 * read. IDs reported through itemSent are buffered and replayed by commitRecords to clear their
 * modified marks.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseItemList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

class FlatDatabaseTraverser implements DatabaseTraverser {

    private final SyncDatabase db;

    private DatabaseItemList dbRecords;
    private DatabaseEnumeration dbRecordsEnum;

    /**
     * When set, the next nextRecord returns lastItem again instead of advancing, and
     * hasMoreRecords reports true even if the enumeration is exhausted.
     */
    private boolean rewinded;
    private DatabaseItem lastItem;

    /**
     * Item IDs written with writeUTF, each length-prefixed, so commitRecords can read them back in
     * order; idStatusCacheCount says how many to read.
     */
    private ByteArrayOutputStream idStatusCache;
    private int idStatusCacheCount;
    private String accountName;

    public FlatDatabaseTraverser(SyncDatabase db, String accountName) {
        this.db = db;
        this.accountName = accountName;
    }

    public boolean hasMoreRecords() throws DatabaseException,
            OperationCancelledException {

        ensureInitialized();
        return rewinded || dbRecordsEnum.hasMoreElements();
    }

    public DatabaseItem nextRecord() throws DatabaseException,
            OperationCancelledException {

        ensureInitialized();
        if (!rewinded) {
            lastItem = dbRecordsEnum.nextElement();
        }
        rewinded = false;
        return lastItem;
    }

    /**
     * Only one step of push-back is kept. A rewind before the list first loads has no effect,
     * since that load resets rewinded; a rewind after loading but before any nextRecord makes the
     * next call return null.
     */
    public void rewindToPreviousRecord() {
        if (rewinded) {
            throw new IllegalStateException(
                    "rewindToPreviousRecord is called twice");
        }

        rewinded = true;
    }

    private void ensureInitialized() throws DatabaseException {
        if (idStatusCache == null) {
            idStatusCache = new ByteArrayOutputStream();
            idStatusCacheCount = 0;
        }

        // Runs once per instance, so the full-or-modified choice is fixed by isFullSync at first
        // use.
        if (dbRecords == null) {
            dbRecords = db.isFullSync() ? db.getDb().getRecords() : db.getDb()
                    .getModifiedRecords();
            dbRecordsEnum = dbRecords.items(accountName);
            rewinded = false;
        }
    }

    private DatabaseItemList getSafeRecordsList() throws DatabaseException {
        ensureInitialized();
        return dbRecords;
    }

    public DatabaseItem add(byte[] data, String type, String parentId)
            throws DatabaseException {

        return getSafeRecordsList().add(data, type, parentId);
    }

    public DatabaseItem replace(String rid, byte[] data, boolean fieldLevel,
                                String parentId) throws DatabaseException {

        return getSafeRecordsList().replace(rid, data, fieldLevel);
    }

    public void delete(String rid, String parentId) throws DatabaseException {
        getSafeRecordsList().delete(rid);
    }

    public void commitRecords() {
        // Clear the modified mark of every item reported as sent.
        if (idStatusCache != null) {
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(idStatusCache.toByteArray()));

            // A DatabaseException for one ID is ignored and the loop moves on; a read failure
            // aborts as a RuntimeException. The buffer is not cleared, so a second call replays
            // the same IDs.
            for (int i = 0; i < idStatusCacheCount; i++) {
                try {
                    String itemId = dis.readUTF();
                    DatabaseItem item = getSafeRecordsList().get(itemId);
                    item.mark(false);
                } catch (IOException e) {
                    throw new RuntimeException("Failed to commit record: "
                            + e.toString());
                } catch (DatabaseException e) {
                }
            }
        }
    }

    public void itemSent(String itemId) {
        // Must follow some traversal or write call, since only ensureInitialized creates the
        // buffer. writeUTF rejects IDs whose encoded form exceeds 65535 bytes, which surfaces as a
        // RuntimeException.
        if (idStatusCache == null) {
            throw new IllegalStateException("status hashtable is null");
        }

        try {
            DataOutputStream dos = new DataOutputStream(idStatusCache);
            dos.writeUTF(itemId);
            idStatusCacheCount++;
        } catch (IOException e) {
            throw new RuntimeException("Failed to save status: "
                    + e.toString());
        }
    }

    public DatabaseItem create(String sourceUri, byte[] data, String type,
                               String parentId) throws DatabaseException {
        return getSafeRecordsList().create(sourceUri, data, type, parentId);
    }

    @Override
    public void executeAddBatchRecords(Vector dbAddRecords)
            throws DatabaseException {
        getSafeRecordsList().add(dbAddRecords);

    }

    @Override
    public void executeReplaceBatchRecords(Vector dbReplaceRecords)
            throws DatabaseException {
        getSafeRecordsList().replace(dbReplaceRecords);
    }

    @Override
    public void executeDeleteBatchRecords(Vector dbDeleteRecords)
            throws DatabaseException {
        getSafeRecordsList().delete(dbDeleteRecords);
    }

}
