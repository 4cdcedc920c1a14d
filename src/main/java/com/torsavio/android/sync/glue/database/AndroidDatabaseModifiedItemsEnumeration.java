/*
 * Enumerates only the items that differ from the snapshot: first mobile groups, then contacts,
 * then snapshot ids with no current record, reported as deletions. An item with no stored entry is
 * new (1). When the version differs, the checksum is recomputed, and the item is reported only if
 * the field or photo checksum changed; otherwise the snapshot is just refreshed. Contacts are
 * fetched without fields and filled only when a comparison needs them. Deleted ids are computed
 * once, after groups and contacts run out, from the database's checksum cache. For a Google
 * account, entries of removed Google accounts are purged first.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;

import java.util.Enumeration;
import java.util.List;

public class AndroidDatabaseModifiedItemsEnumeration extends
		AndroidDatabaseAllItemsEnumeration {
	private Enumeration<String> fDeletedIdsEnum = null;
	/**
	 * This is a separate flag from the parent's private one, and it is never reset, so groups are
	 * read only once.
	 */
	private boolean isGroupExists = true;

	public AndroidDatabaseModifiedItemsEnumeration(AndroidDatabase database) {
		super(database);
	}

	@Override
	public boolean hasMoreElements() throws DatabaseException,
			OperationCancelledException {
		if (fHasMoreItems && fFetchedItem == null) {
			AndroidDatabaseItem item = null;
			// Unchanged groups are cached and skipped, and the loop breaks at the first group with
			// a nonzero modification.
			while (isGroupExists) {

				if (fDatabase.getMobileGroupDAO() != null)
					item = fDatabase.getMobileGroupDAO().getNextDatabaseItem();

				if (item == null) {
					isGroupExists = false;
					break;
				}
				/*
				 * hack: appending "g" as prefix to group record for
				 * distinguishing from contact record, while item
				 * adding to settings storage
				 */
				item.setId("g" + item.getId());
				if ((fDatabase.getInterruptRequestor() != null)
						&& fDatabase.getInterruptRequestor()
								.isInterruptRequested()) {
					throw new OperationCancelledException();
				}
				try {
					Long crc = fDatabase.getDataSnapshot().getCrc(item);
					if (crc == null) {
						item.setModification(1);
						fDatabase.updateItemCrc(item);

					} else {
						int fversion = (int) (crc >> 32);
						// When the versions match, no checksum is computed and the item's
						// modification is left as it was fetched.
						if (fversion != item.getVersion()) {
							int calculatedCrc = crc.intValue();
							fDatabase.updateItemCrc(item);
							// For example, stored 0x0000000300000ABC with item version 4 triggers
							// a recompute. If the new checksum is still 0xABC, only the version
							// moved, so updateSnapshot records it without reporting a change.
							if (item.getCrc() != calculatedCrc) {
								item.setModification(2);
							} else {
								fDatabase.updateSnapshot(item);

							}
						}
					}
				} catch (DataSnapshotException ex) {
					throw new DatabaseException("failed to check item modification", ex);
				}
				item.setDatabase(fDatabase);
				fDatabase.notifyDatabaseObserver(1);
				fDatabase.cacheDatabaseItem(item);
				if (item.modification() != 0) {
					fFetchedItem = item;
					break;
				}
			}
			// Reached only after the group DAO is exhausted, and loops until a contact with a
			// nonzero modification is found.
			while (!isGroupExists) {
				item = fDatabase.getDAO().getNextDatabaseItemWithoutFields();
				if (item == null) {
					break;
				}

				if ((fDatabase.getInterruptRequestor() != null)
						&& fDatabase.getInterruptRequestor()
								.isInterruptRequested()) {
					throw new OperationCancelledException();
				}
				try {
					Long crc = fDatabase.getDataSnapshot().getCrc(item);
					// Both stored values are read before the item is filled, so the comparison
					// uses the previous snapshot.
					Long photocrc= fDatabase.getDataSnapshot().getPhotoCrc(item);
					if (crc == null) {
						item.setModification(1);
						// fetch for entire fields
						fDatabase.getDAO().fillCurrentDatabaseItem(item);
						fDatabase.updateItemCrc(item);
					} else {
						int fversion = (int) (crc >> 32);
						if (fversion != item.getVersion()) {
							fDatabase.getDAO().fillCurrentDatabaseItem(item);
							int calculatedCrc = crc.intValue();
							fDatabase.updateItemCrc(item);
							// A missing photo entry compares as 0, so an item whose photo checksum
							// is 0 is not flagged for its photo.
							if (photocrc==null)
							    photocrc= Long.parseLong("0");
							if (item.getCrc() != calculatedCrc
									||(item.getPhotocrc()!=photocrc.intValue())) {
								// Deciding the item's modification code is left to
								// findphotoChange.
								fDatabase.findphotoChange(item);
								System.out.println("-------AndroidDatabaseModifiedItemsEnumeration:else change---------");
							} else {
								fDatabase.updateSnapshot(item);

							}

						}
					}
				} catch (DataSnapshotException ex) {
					throw new DatabaseException("failed to check item modification", ex);
				}

				item.setDatabase(fDatabase);
				fDatabase.notifyDatabaseObserver(1);
				fDatabase.cacheDatabaseItem(item);
				if (item.modification() != 0) {
					// only the photo changed
					if(item.modification()==3)
						item=fDatabase.removePhotoField(item);
					fFetchedItem = item;
					break;
				}
			}
			if (fFetchedItem == null) {
				// Computed lazily, once, after both item sources are exhausted.
				if (fDeletedIdsEnum == null) {
					try {					
						if((fDatabase.getAccountName()!=null) && (fDatabase.getAccountName().equalsIgnoreCase("Google")))
						{
							System.out.println("the value of size datasnapshot" + fDatabase.getDataSnapshot().getSnapshotSize());
							// The snapshot size excludes groups, photo keys and Google-account
							// keys, so the purge runs only when contact entries exist.
							if(fDatabase.getDataSnapshot().getSnapshotSize() > 0)
							{
								List<String> deletedGoogleAccounts = Utils.getDeletedGoogleAccounts(fBundleContext);	
								if(!deletedGoogleAccounts.isEmpty())
								{
									 fDatabase.getDataSnapshot().cleanGoogleContacts(deletedGoogleAccounts);
									 Utils.cleanGoogleAccounts(deletedGoogleAccounts);
								}						
							}
						}
						// missing needs each element of the checksum cache to be a DatabaseItem.
						fDeletedIdsEnum = fDatabase.getDataSnapshot().missing(fDatabase.getCrcCache().elements());
						
					} catch (DataSnapshotException ex) {
						throw new DatabaseException("failed to get missing items", ex);
					}
				}
				if (fDeletedIdsEnum.hasMoreElements()) {
					// A deletion item carries only the id and modification 4.
					item = new AndroidDatabaseItem(fDatabase);
					item.setId(fDeletedIdsEnum.nextElement());
					item.setModification(4);
					fDatabase.cacheDatabaseItem(item);
					fFetchedItem = item;
				}
			}
			if (fFetchedItem == null) {
				// Set only when groups, contacts and deleted ids have all run out.
				fHasMoreItems = false;
			}
		}
		return (fFetchedItem != null);
	}
}
