/*
 * Enumerates every item of an AndroidDatabase for a full sync: first all mobile group items, then
 * all items from the main DAO. hasMoreElements prefetches one item into fFetchedItem, and
 * nextElement hands it over and clears the slot, so repeated hasMoreElements calls do not advance.
 * Each fetched item has its checksum updated, is marked modification 1 and is cached in the
 * database.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.NoSuchElementException;

public class AndroidDatabaseAllItemsEnumeration implements DatabaseEnumeration {
	protected AndroidDatabase fDatabase;
	protected AndroidDatabaseItem fFetchedItem;
	protected boolean fHasMoreItems;
	/**
	 * Once the group DAO returns null, this flag stays false and groups are never queried again.
	 */
	private boolean isGroupItemExist = true;
	protected BundleContext fBundleContext;

	public AndroidDatabaseAllItemsEnumeration(AndroidDatabase database) {
		fDatabase = database;
		fFetchedItem = null;
		fHasMoreItems = true;
		fBundleContext = fDatabase.getBundleContext();
	}

	@Override
	public boolean hasMoreElements() throws DatabaseException, OperationCancelledException {
		if (fHasMoreItems && fFetchedItem == null) {
			AndroidDatabaseItem item = null;
			if (isGroupItemExist) {

				if (fDatabase.getMobileGroupDAO() != null)
					item = fDatabase.getMobileGroupDAO().getNextDatabaseItem();

				if (item == null) {
					isGroupItemExist = false;
					item = fDatabase.getDAO().getNextDatabaseItem();

				} else {
					// The "g" prefix keeps group ids apart from contact ids in the snapshot keys.
					item.setId("g" + item.getId());

				}
			} else {
				item = fDatabase.getDAO().getNextDatabaseItem();
			}
			if (item != null) {
				// Interruption is checked only after an item was fetched.
				if ((fDatabase.getInterruptRequestor() != null) && fDatabase.getInterruptRequestor().isInterruptRequested()) {
					throw new OperationCancelledException();
				}
				item.setDatabase(fDatabase);
				fDatabase.updateItemCrc(item);
				
				fDatabase.notifyDatabaseObserver(1);
				item.setModification(1);
				fDatabase.cacheDatabaseItem(item);
				fFetchedItem = item;
			} else {
				// Once cleared, later calls fetch nothing.
				fHasMoreItems = false;
			}
		}
		return fFetchedItem != null;
	}

	@Override
	public DatabaseItem nextElement() throws DatabaseException, OperationCancelledException {
		if (!hasMoreElements()) {
			throw new NoSuchElementException();
		}
		DatabaseItem item = fFetchedItem;
		fFetchedItem = null;
		return item;
	}
}
