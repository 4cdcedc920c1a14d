/*
 * Keeps a per-item sync snapshot in a SettingsStorage key/value store so that changes since the
 * last sync can be detected. Each item id maps to a long that packs the item version into the high
 * 32 bits and a field checksum into the low 32 bits. Photo checksums are stored under the item id
 * plus the photo suffix. Google account names are stored as bytes under the id plus "GMAIL".
 * update and updateVersion write the packed values, while changed, changedPhoto, exists and
 * missing compare them with current items. cleanGoogleContacts purges the entries of removed
 * Google accounts, and each storage failure is rethrown as DataSnapshotException.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.lss.ChecksumCalculation;
import com.torsavio.syncml.sdk.lss.DataSnapshot;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;
import com.torsavio.syncml.sdk.lss.HashcodeCalc;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableLong;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class AndroidDataSnapshot implements DataSnapshot {
	protected SettingsStorage fSettingsStorage;
	/**
	 * getCalculation returns fCrcCalc, and changedPhoto uses fPhotoCrcCalc to compute the photo
	 * field checksum. Both start as HashcodeCalc and can be replaced through their setters.
	 */
	private ChecksumCalculation fCrcCalc = new HashcodeCalc();
	private ChecksumCalculation fPhotoCrcCalc = new HashcodeCalc();

	public AndroidDataSnapshot(SettingsStorage settingsStorage) {
		fSettingsStorage = settingsStorage;
	}

	/*
	 * Stores the version in the high 32 bits and the field crc in the low
	 * 32 bits; a higher stored version is kept.
	 */
	@Override
	public void update(DatabaseItem item) throws DataSnapshotException {
		try {
		 	long fullCrc;
			// The item must be an AndroidDatabaseItem. Otherwise the ClassCastException escapes
			// unwrapped, because only SettingsStorageException is caught.
			AndroidDatabaseItem ldbItem = (AndroidDatabaseItem) item;
			
			Long crc = getCrc(item);
			if (crc != null) {
				// The stored version is never lowered here. For example, with stored
				// 0x0000000500001234 the version is 5. An item at version 3 is saved as version 5
				// with its new checksum, and an item at version 7 is saved as version 7.
				int fversion = (int) (crc >> 32);
				if (fversion > ldbItem.getVersion())
					fullCrc = combineIntegersToLong(fversion, ldbItem.getCrc());
				else
					fullCrc = combineIntegersToLong(ldbItem.getVersion(), ldbItem.getCrc());
			} else {
				// With no stored value, this is the first time the item is recorded. The Google
				// account name is therefore written only on this first insertion.
				fullCrc = combineIntegersToLong(ldbItem.getVersion(), ldbItem.getCrc());
				
				// where account name is present and ends with @gmail.com 
				if (item.getAccountName() != null && item.getAccountName().endsWith("@gmail.com")) 
				{
					// This key is later read back by cleanGoogleContacts and skipped by missing
					// and getSnapshotSize.
					fSettingsStorage.set(item.getGoogleAccountId(), item.getAccountName().getBytes());
				} 		
			}
			
			// The packed value overwrites any earlier entry for the id.
			fSettingsStorage.set(item.getId(), new StorableLong(fullCrc));
		} catch (SettingsStorageException e) {
			throw new DataSnapshotException("settings store failure", e);
		}

	}

	/*
	 * Replaces the stored version, keeping the stored field crc
	 */
	public void updateVersion(String contactId, int version) throws DataSnapshotException {
		try {
			// An entry for contactId is expected to exist, since its value is unboxed on the next
			// line. The store is written only when the version differs, and the low 32 bits are
			// kept as they were.
			StorableLong crc = (StorableLong) fSettingsStorage.get(contactId, new StorableLong());
			int fieldCrc = crc.getValue().intValue();
			int snapshotVersion = (int) (crc.getValue() >> 32);
			if (snapshotVersion != version) {
				crc.setValue(combineIntegersToLong(version, fieldCrc));
				fSettingsStorage.set(contactId, crc);
			}

		} catch (SettingsStorageException e) {
			throw new DataSnapshotException("settings store failure", e);
		}

	}

	private long combineIntegersToLong(int x, int y) {
		// Masking with 0xFFFFFFFFL stops a negative y from sign-extending into the high half. For
		// example, x=2 and y=-1 give 0x00000002FFFFFFFF. Unmasked, y would fill all 64 bits and
		// wipe out the version.
		return (((long) x & 0xFFFFFFFFL) << 32) | ((long) y & 0xFFFFFFFFL);
	}

	public void delete(String id) throws DataSnapshotException {
		try {
			fSettingsStorage.delete(id);
		} catch (SettingsStorageException e) {
			throw new DataSnapshotException("settings store failure", e);
		}
	}

	public Long getCrc(DatabaseItem item) throws DataSnapshotException {
		try {
			// A null value means the id has no snapshot entry, the same test that exists uses.
			StorableLong l = (StorableLong) fSettingsStorage.get(item.getId(), new StorableLong());
			return l.getValue();
		} catch (SettingsStorageException e) {
			throw new DataSnapshotException("settings store failure", e);
		}
	}

	public Long getPhotoCrc(DatabaseItem item) throws DataSnapshotException {
		try {
			StorableLong l = (StorableLong) fSettingsStorage.get(item.getPhotoId(), new StorableLong());
			return l.getValue();
		} catch (SettingsStorageException e) {
			throw new DataSnapshotException("settings store failure", e);
		}
	}

	/**
	 * Only the version half is compared, not the checksum. An item with no entry counts as
	 * changed.
	 */
	public boolean changed(DatabaseItem item) throws DataSnapshotException {
		boolean result = true;
		try {
			StorableLong l = (StorableLong) fSettingsStorage.get(item.getId(), new StorableLong());

			if (l.getValue() == null) {
				result = true;
			} else {
				int version = (int) (l.getValue() >> 32);
				result = version != ((AndroidDatabaseItem) item).getVersion();
				System.out.println("--Old------------ version--:" + version + "::--New----------" + " Version--:" + ((AndroidDatabaseItem) item).getVersion());

			}
		} catch (SettingsStorageException e) {
			throw new DataSnapshotException("settings store failure", e);
		}
		return result;
	}

	public boolean exists(String id) throws DataSnapshotException {
		boolean result = false;
		try {
			StorableLong l = (StorableLong) fSettingsStorage.get(id, new StorableLong());
			result = l.getValue() != null;
		} catch (SettingsStorageException e) {
			throw new DataSnapshotException("settings store failure", e);
		}
		return result;
	}

	public void close() throws DataSnapshotException {
		try {
			fSettingsStorage.close();
		} catch (SettingsStorageException e) {
			throw new DataSnapshotException("settings store failure", e);
		}
	}

	/**
	 * Gathers every stored key except photo and Google-account keys, then removes the id of each
	 * passed record. What remains are snapshot ids with no current record. Group ids with the "g"
	 * prefix are kept, unlike in getSnapshotSize. Each element of records must be a DatabaseItem.
	 */
	public Enumeration missing(Enumeration records) throws DataSnapshotException {
		Vector missingIds = new Vector();
		try {
			Enumeration keysEnum = fSettingsStorage.names();
			while (keysEnum.hasMoreElements()) {
				String id = (String) keysEnum.nextElement(); 
				System.out.println("--------AndroidDataSnapshot:missing add-id-before="+id);
				// skip photo and Google account entries
				if(id.endsWith("0x1fa18b380da2371c") || id.endsWith("GMAIL")) 
				{					  	
					continue;
				}
				System.out.println("--------AndroidDataSnapshot:missing add-id-after="+id);
				missingIds.add(id);
	
			}
			while (records.hasMoreElements()) {
				String id = ((DatabaseItem) records.nextElement()).getId();
				if (missingIds.contains(id))
				{  missingIds.remove(id);
				}
				System.out.println("--------AndroidDataSnapshot:missing remove-id="+id);
			}
		} catch (SettingsStorageException e) {
			throw new DataSnapshotException("settings store failure", e);
		}
		return missingIds.elements();
	}

	/**
	 * Clears the whole store, including photo and Google-account entries.
	 */
	public void reset() throws DataSnapshotException {
		try {
			fSettingsStorage.clear();
		} catch (SettingsStorageException e) {
			
			e.printStackTrace();
			throw new DataSnapshotException("settings store failure", e);
		}
	}

	public ChecksumCalculation getCalculation() {
		return fCrcCalc;
	}

	public void setCalculation(ChecksumCalculation calculation) {
		fCrcCalc = calculation;
	}

	public ChecksumCalculation getPhotoCalculation() {
		return fPhotoCrcCalc;
	}

	public void setPhotoCalculation(ChecksumCalculation calculation) {
		fPhotoCrcCalc = calculation;
	}

	@Override
	public int getSnapshotSize() throws DataSnapshotException {
		int count = 0 ;
		try {
			Enumeration keysEnum = fSettingsStorage.names();
			while (keysEnum.hasMoreElements()) {
				String val = (String) keysEnum.nextElement();
				if(val.startsWith("g")|| val.endsWith("0x1fa18b380da2371c") || val.endsWith("GMAIL"))
					continue;
				count = count + 1;
			}
			return count;
		}catch (SettingsStorageException e) {
			throw new DataSnapshotException("settings store failure", e);
		}
	}
	// deletes the photo crc entry if present
	public void photoDelete(String PhotoId) throws DataSnapshotException{
		
		System.out.println("--------AndroidDataSnapshot:photodelete---------  :"+PhotoId);
		try {
			// exists is checked first, so a missing photo entry is never passed to delete.
			if(exists(PhotoId))
			{ 
			    fSettingsStorage.delete(PhotoId);
			}
			
		} catch (SettingsStorageException e) {
			throw new DataSnapshotException("----------settings store failure", e);
		}
	}
	
	// change to crc's photo field
	@Override
	public int changedPhoto(DatabaseItem item) throws DataSnapshotException {
		 
		// Returns 2 or 3, the same codes the modified-items enumeration stores as modification,
		// where 3 means only the photo is unchanged. The result is 2 when either stored entry is
		// absent or the computed photo checksum differs from the low 32 bits of the stored photo
		// value.
		int photodiff = 2 ;
		 
		System.out.println("--------AndroidDataSnapshot:changePhoto---------"+item.getPhotoId() +"==="+item.getId());
		try {
			// checking the result of photo field for item id 
			StorableLong l = (StorableLong) fSettingsStorage.get(item.getPhotoId(), new StorableLong());
			Long lPhotoCrc = l.getValue();
			System.out.println(" ----------photo crc = "+lPhotoCrc);
			// checking total crc of item id from settings storage
			StorableLong lTotal = (StorableLong) fSettingsStorage.get(item.getId(), new StorableLong());
			Long lTotalCrc = lTotal.getValue();
			System.out.println(" --------Contact crc from setting storage "+ lTotalCrc + "photo present "+item.photoExist());
			// if photo crc or total crc of contact is null
			// then it is 2
			if(lPhotoCrc == null || lTotalCrc == null)
				return photodiff;
			else {
				/*
				 * compare the calculated photo crc value of item
				 * with photo crc from settinggs storage if not equal 
				 * then it is 2, otherwise 3
				 */
				int xcrc = fPhotoCrcCalc.calculatePhotoField(item);
				if (xcrc != lPhotoCrc.intValue())
				     photodiff = 2;
				else 
					 photodiff = 3;
			}
			
		}catch (SettingsStorageException e) {
			throw new DataSnapshotException("---settings store failure", e);
		}
		return photodiff;
		
	}

	/**
	 * Returns only the keys that end with "GMAIL", which update writes for Google accounts.
	 */
	public Enumeration getGoogleIds() throws DataSnapshotException {
		
		Vector<String> missingIds = new Vector<String>();
		try {
			Enumeration keysEnum = fSettingsStorage.names();
			while (keysEnum.hasMoreElements()) {
				String id = (String) keysEnum.nextElement();
				
				if(!id.endsWith("GMAIL")) 
				{					  	
					continue;
				}
				
				missingIds.add(id);
			}
		} catch (SettingsStorageException e) {
			throw new DataSnapshotException("settings store failure", e);
		}
		return missingIds.elements();
		
	}
	private String getItemID(String googleItemId)
	{
		
		// The key must end with "GMAIL", which getGoogleIds guarantees. For example, "42GMAIL"
		// gives "42".
		return googleItemId.substring(0,googleItemId.length()-"GMAIL".length());
	}

	public void cleanGoogleContacts(List<String> deletedGoogleAccounts)
			throws DataSnapshotException {
		try {
			Enumeration googleIds = getGoogleIds();
			while (googleIds.hasMoreElements()) {
				String googleItemId = (String) googleIds.nextElement();
				String itemId = getItemID(googleItemId);
				// Decoded with the platform default charset, matching getBytes in update.
				String val = new String(fSettingsStorage.get(googleItemId));
				// For a removed account this drops the Google-account entry, the item's packed
				// entry and its photo entry. A photo delete failure is only printed, so the loop
				// continues.
				if (deletedGoogleAccounts.contains(val)) {
					delete(googleItemId);
					delete(itemId);
					// Delete photo record .
					try {
						photoDelete(itemId+"0x1fa18b380da2371c");
					} catch (DataSnapshotException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (SettingsStorageException e) {
			throw new DataSnapshotException("settings store failure", e);
		}
		
	}
	
}
