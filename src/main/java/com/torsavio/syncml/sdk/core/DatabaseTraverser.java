package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Vector;

/**
 * Walks the records of one database that a session sends, and applies the server's changes to
 * it.
 */
interface DatabaseTraverser {
	boolean hasMoreRecords() throws DatabaseException, OperationCancelledException;

	DatabaseItem nextRecord() throws DatabaseException, OperationCancelledException;

	/**
	 * The next nextRecord returns the last record again.
	 */
	void rewindToPreviousRecord();

	DatabaseItem add(byte[] data, String type, String parentId) throws DatabaseException;

	DatabaseItem replace(String rid, byte[] data, boolean fieldLevel, String parentId)
			throws DatabaseException;

	void delete(String rid, String parentId) throws DatabaseException;

	/**
	 * Clears the modified mark of every record the server has accepted.
	 */
	void commitRecords();

	void itemSent(String itemId);

	DatabaseItem create(String sourceUri, byte[] data, String type, String parentId)
			throws DatabaseException;

	void executeAddBatchRecords(Vector dbAddRecords) throws DatabaseException;

	void executeReplaceBatchRecords(Vector dbReplaceRecords) throws DatabaseException;

	void executeDeleteBatchRecords(Vector dbDeleteRecords) throws DatabaseException;
}
