package com.torsavio.android.sync.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.commons.lang.LangUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that read and write the app's settings, mappings and dataclass tables through a
 * ContentResolver.
 */
public final class ContentProviderUtils {

	private ContentProviderUtils() {
		// Cannot be instantiated
	}

	/**
	 * Given a projection return the array that does not contain the passed field
	 * 
	 * @param projection
	 *            Projection array
	 * @param projectionField
	 *            Field to be removed
	 * @return the projection without the field
	 */
	public static String[] stripProjectionField(final String[] projection, final String projectionField) {
		// With a null or empty field, the caller's own array comes back unchanged, not a copy.
		String[] returnProjection = projection;
		List<String> newProjection = new ArrayList<String>();
		if (!LangUtils.isEmpty(projectionField)) {
			// Removes every entry matching the field, ignoring case, and keeps null entries.
			// Example: {"_id", "NAME", null} without "name" gives {"_id", null}.
			for (String str : projection) {
				if (str != null) {
					if (!projectionField.equalsIgnoreCase(str)) {
						newProjection.add(str);
					}
				} else {
					newProjection.add(str);
				}
			}
			returnProjection = newProjection.toArray(new String[newProjection.size()]);
		}
		return returnProjection;
	}

	/**
	 * Exclude the passed column name from the content values
	 * 
	 * @param cv
	 *            Incoming content values
	 * @param columnName
	 *            Column to be removed
	 * @return the same content values without the column
	 */
	public static ContentValues excludeCertainContentValue(final ContentValues cv, final String columnName) {
		// Mutates and returns the caller's instance; no copy is made.
		final ContentValues returnCv = cv;
		returnCv.remove(columnName);
		return returnCv;
	}

	/**
	 * Creates a setting in Application database if there are no setting
	 * available. If a previous setting was available based on the setting type,
	 * then it updates or modifies that setting.
	 * 
	 * @param contentResolver
	 *            the reference to {@link ContentResolver} object
	 * @param settingType
	 *            the type of the setting
	 * @param value
	 *            object value of setting
	 */
	public static void createOrUpdateSetting(final ContentResolver contentResolver, final String settingType, final Object value) {
		// Check
		if (null == value) {
			// A null value writes nothing, so an existing setting keeps its old value.
			return;
		}

		// Setting's content values
		ContentValues cv = new ContentValues();
		cv.put("name", settingType);
		// Values are always stored as text via toString().
		cv.put("value", value.toString());
		cv.put("type", "0");
		// Marks the setting as changed; updateSettingsContentProvider resets this to 0.
		cv.put("dirty", "1");

		// Read previous settings
		Cursor c = Settings.SettingsTable.readSettingByName(contentResolver, settingType);
		
		try{
			// The row is keyed by name: update if a row already exists, otherwise insert.
			if (c != null && c.moveToFirst()) {
				Settings.SettingsTable.updateSettingByName(contentResolver, settingType, cv);
			} else {
				contentResolver.insert(Settings.SettingsTable.CONTENT_URI, cv);
			}
		}finally{
			// The cursor is closed even if the update or insert throws.
			if (c!=null){
				c.close();
			}
		}
	}
	
	/**
	 * Creates a mapping in Application database if there is no mapping
	 * for the MDN. If a previous mapping was available for the MDN,
	 * then it updates that mapping.
	 * 
	 * @param contentResolver
	 *            the reference to {@link ContentResolver} object
	 * @param mappingMdn
	 *            the MDN of the mapping
	 * @param value
	 *            object value of the mapped user name
	 * @param userName 
	 *            the device user name
	 * @param isNative 
	 *            whether the mapping is native
	 */
	public static void createOrUpdateMappings(final ContentResolver contentResolver, final String mappingMdn, final Object value, String userName, boolean isNative) {

		// mapped values content values
		ContentValues cv = new ContentValues();
		cv.put("mdn_number", mappingMdn);
		// value must be non-null: toString() is called on it with no check.
		cv.put("f1_user_name", value.toString());
		cv.put("device_user_name", userName);
		cv.put("is_native", isNative);
		// Read previous mappings
		Cursor c = Settings.MappingsTable.readMappingsByName(contentResolver, mappingMdn);
		try{
		// Keyed by MDN: an existing mapping is overwritten, otherwise a new one is inserted.
		if (c != null && c.moveToFirst()) {
			Settings.MappingsTable.updateMappingByMDN(contentResolver, mappingMdn, cv);
		} else {
			contentResolver.insert(Settings.MappingsTable.CONTENT_URI, cv);
			}
		}finally{
			if (c!=null){
				c.close();
			}
		}
	}

	/**
	 * Gets an integer setting value based on the type of setting specified in parameter.
	 * 
	 * @param contentResolver the reference to {@link ContentResolver} object
	 * @param settingType the type of setting
	 * @return the integer setting value <code>null</code> if setting type not found
	 */
	public static Integer getIntSetting(final ContentResolver contentResolver, final String settingType) {
		Cursor c = Settings.SettingsTable.readSettingByName(contentResolver, settingType);
		Integer settingValue = null;
		try {
			if (c != null) {
				// No row for the name yields null rather than a default number.
				if (c.moveToFirst()) {
					int columnIndex = c.getColumnIndex("value");
					settingValue = c.getInt(columnIndex);
				}
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}

		return settingValue;
	}

	/**
	 * Gets an string setting value based on the type of setting specified in parameter.
	 * 
	 * @param contentResolver the reference to {@link ContentResolver} object
	 * @param settingType the type of setting
	 * @return the string setting value <code>null</code> if setting type not found
	 */
	public static String getStringSetting(final ContentResolver contentResolver, final String settingType) {
		Cursor c = Settings.SettingsTable.readSettingByName(contentResolver, settingType);
		String settingValue = null;
		try {
			if (c != null) {
				if (c.moveToFirst()) {
					int columnIndex = c.getColumnIndex("value");
					settingValue = c.getString(columnIndex);

				}
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return settingValue;
	}	

	/**
	 * Updates the rows in Settings ContentProvider based on the ContentProvider
	 * URI data passed.
	 * 
	 * @param cr
	 *            Content Resolver
	 * @param uri
	 *            Content Provider URI
	 * @return Rows updated
	 */
	public static int updateSettingsContentProvider(final ContentResolver cr, final String uri) {
		// The uri must start with the settings CONTENT_URI string. Only its length is used, so the
		// prefix itself is not compared, and a shorter uri makes substring throw.
		String settingId = null;
		// Get the setting ID from the URI
		int contentPortionLength = Settings.SettingsTable.CONTENT_URI.toString().length();

		int idIndex;
		// Skips the '/' after the base. Example: base length 20, uri = base + "/7" gives id "7";
		// uri equal to base gives "" and every row is updated.
		if (uri.length() > contentPortionLength && uri.charAt(contentPortionLength) == '/') {
			idIndex = contentPortionLength + 1;
		}
		else {
			idIndex = contentPortionLength;
		}
		settingId = uri.substring(idIndex);

		boolean updateAll = false;

		// Without an id all settings are updated
		if (settingId == null || settingId.length() == 0) {
			updateAll = true;
		}

		// Update content provider
		ContentValues cv = new ContentValues();
		// Clears the dirty flag that createOrUpdateSetting sets to 1.
		cv.put("dirty", 0);
		int valuesUpdated = 0;
		if (updateAll) {
			Log.v(ContentProviderUtils.class.getName(), "Setting ID from Provider Uri: NULL. Updating all settings....");
			valuesUpdated = cr.update(Settings.SettingsTable.CONTENT_URI, cv, null, null);
			Log.v(ContentProviderUtils.class.getName(), "Number of rows updated: " + valuesUpdated);
		}
		else {
			Log.v(ContentProviderUtils.class.getName(), "Setting ID from Provider Uri:" + settingId);
			// The trailing segment is matched against _id as text.
			valuesUpdated = cr.update(Settings.SettingsTable.CONTENT_URI, cv, "_id=?", new String[] { settingId });
			Log.v(ContentProviderUtils.class.getName(), "Number of rows updated: " + valuesUpdated);
		}

		return valuesUpdated;
	}

	/**
	 * Updates the rows in Dataclasses ContentProvider based on the
	 * ContentProvider URI data passed.
	 * 
	 * @param cr
	 *            Content Resolver
	 * @param uri
	 *            Content Provider URI
	 * @return Rows updated
	 */
	public static int updateDataclassesContentProvider(final ContentResolver cr, final String uri) {
		// Same parsing as updateSettingsContentProvider, but the trailing segment is a dataclass
		// name, not an id.
		String dataclassName = null;
		// Get the dataclass name from the URI
		int contentPortionLength = Dataclasses.DataclassSettings.CONTENT_URI.toString().length();

		int idIndex;
		if (uri.length() > contentPortionLength && uri.charAt(contentPortionLength) == '/') {
			idIndex = contentPortionLength + 1;
		}
		else {
			idIndex = contentPortionLength;
		}
		dataclassName = uri.substring(idIndex);

		boolean updateAll = false;

		// Without a dataclass name all dataclass settings are updated
		if (dataclassName == null || dataclassName.length() == 0) {
			updateAll = true;
		}

		// Update content provider
		ContentValues cv = new ContentValues();
		// Clears dirty for the matched dataclass settings, across all accounts with that name.
		cv.put("dirty", 0);
		int valuesUpdated = 0;
		if (updateAll) {
			Log.v(ContentProviderUtils.class.getName(), "Setting ID from Provider Uri: NULL. Updating all settings....");
			valuesUpdated = cr.update(Dataclasses.DataclassSettings.CONTENT_URI, cv, null, null);
			Log.v(ContentProviderUtils.class.getName(), "Number of rows updated: " + valuesUpdated);
		}
		else {
			Log.v(ContentProviderUtils.class.getName(), "Setting ID from Provider Uri:" + dataclassName);
			valuesUpdated = cr.update(Dataclasses.DataclassSettings.CONTENT_URI, cv, "dataclass_name=?", new String[] { dataclassName });
			Log.v(ContentProviderUtils.class.getName(), "Number of rows updated: " + valuesUpdated);
		}

		return valuesUpdated;
	}

	/**
	 * Synchronizes the dataclass in the device when SyncAdapter is running. It
	 * updates also sync status information after the synchronization has been
	 * executed (successfully or not).
	 * 
	 * @param cr
	 *            the reference to {@link ContentResolver} object
	 * @param dataclassName
	 *            the name of dataclass to sync with
	 * @param acctName
	 *            account name of dataclass sync
	 * @param lastSyncStatus
	 *            Last sync status enum. Specify -1 if you don't want to update
	 *            this.
	 * @param lastSyncTime
	 *            Last sync time in milliseconds. Specify -1 if you don't want
	 *            to update this.
	 */
	public static void synchronizeDataclass(final ContentResolver cr, final String dataclassName, String acctName, final int lastSyncStatus, final long lastSyncTime, final long lastSuccessTime, final int syncedItemsCount, final int syncTotalItemsCount,
			final int pendingItemsCount) {

		// Create the dataclass statistics object's content values.
		ContentValues cv = new ContentValues();
		// A negative argument leaves its column out, so an update keeps the stored value and an
		// insert gets the table default.
		if (lastSyncTime >= 0) {
			cv.put("last_sync_time", lastSyncTime);
		}
		if (lastSyncStatus >= 0) {
			cv.put("last_sync_status", lastSyncStatus);
		}
		if (syncedItemsCount >= 0) {
			cv.put("synced_items_count", syncedItemsCount);
		}
		if (syncTotalItemsCount >= 0) {
			cv.put("total_items_count", syncTotalItemsCount);
		}
		if (pendingItemsCount >= 0) {
			cv.put("pending_items_count", pendingItemsCount);
		}
		if (lastSuccessTime >= 0) {
			cv.put("last_success_sync_time", lastSuccessTime);
		}

		if (acctName != null) {
			cv.put("account_name", acctName);
		}

		// Find if the record is already in the database
		String col[] = { "_id" };
		String selection = "dataclass_name=?and account_name=?";
		// The query result is used without a null check.
		Cursor c = cr.query(Dataclasses.DataclassStatistics.CONTENT_URI, col, selection, new String[] { dataclassName, acctName }, null);
		int datclassStatsId = 0;
		try {
			if (c.moveToNext()) {
				datclassStatsId = c.getInt(0);
			}
		}
		finally {
			c.close();
		}

		// If there is no entry then it creates a new
		if (datclassStatsId == 0) {
			// dataclass_name is only needed on insert; updates already select by it.
			cv.put("dataclass_name", dataclassName);
			cr.insert(Dataclasses.DataclassStatistics.CONTENT_URI, cv);
		}
		else { // if there is an entry, it updates the record
			// acctName is used as a selection value even when null, in which case account_name was
			// not put into cv.
			cr.update(Dataclasses.DataclassStatistics.CONTENT_URI, cv, "dataclass_name=? and account_name=?", new String[] { dataclassName, acctName });
		}
	}

	@SuppressWarnings("unused")
	private static Long fetchSelectedDataclassId(final ContentResolver cr, final String dataclassName) {
		// Find if the record is already in the database
		String col[] = { "_id" };
		Cursor c = cr.query(Dataclasses.Dataclass.CONTENT_URI, col, "name=?", new String[] { dataclassName }, null);
		Long id = null;
		if (c.moveToNext()) {
			int columnIndex = c.getColumnIndex("_id");
			id = c.getLong(columnIndex);
		}
		c.close();

		return id;
	}

	public static long getOrCreateDataclass(final ContentResolver cr, final String dataclassName) {
		long dataclassId;
		Dataclasses.Dataclass dc = Dataclasses.Dataclass.getDataclassByName(cr, dataclassName);
		if (dc != null) {
			dataclassId = dc.getId();
		}
		else {
			ContentValues cv = new ContentValues();
			cv.put("name", dataclassName);
			// The id is obtained by looking the row up again by name after the insert; that second
			// lookup must find it, or getId() fails on null.
			cr.insert(Dataclasses.Dataclass.CONTENT_URI, cv);

			dc = Dataclasses.Dataclass.getDataclassByName(cr, dataclassName);
			dataclassId = dc.getId();
		}
		return dataclassId;
	}

	/**
	 * This method create or updates the dataclass settings specified for in by the <code>dataclassName</code>. Right now it is used to register new dataclasses that claim they will sync.
	 * 
	 * 
	 * @param cr
	 *            the reference to {@link ContentResolver} object
	 * @param dataclassName
	 *            the name of the dataclass
	 * @param enabled
	 *            <code>true</code> if the dataclass sync is enabled
	 * @param syncAuto
	 *            <code>true</code> if the dataclass sync is done automatically.
	 * @param syncScheduleRule
	 *            the rule to follow to know when to sync automatically
	 * @param syncUri
	 *            the URI that identifies the dataclass for synchronization.
	 * @param accountName
	 *            The account name of the sync.
	 */
	public static void createOrUpdateDataclassSettings(final ContentResolver cr, final String dataclassName, boolean enabled, boolean syncAuto, String syncScheduleRule, String syncUri,
			final String accountName) {
		ContentValues cv = new ContentValues();
		cv.put("dataclass_name", dataclassName);
		// Booleans are stored as the strings "1" and "0".
		cv.put("enabled", (enabled) ? "1" : "0");
		cv.put("sync_auto", (syncAuto) ? "1" : "0");
		cv.put("sync_schedule_rule", syncScheduleRule);
		cv.put("sync_url", syncUri);
		// Registration writes the row as not dirty.
		cv.put("dirty", "0");
		cv.put("account_name", accountName);

		// Find if the record is already in the database
		String col[] = { "_id" };
		// One settings row per dataclass name and account pair.
		Cursor c = cr.query(Dataclasses.DataclassSettings.CONTENT_URI, col, "dataclass_name=? and account_name=?", new String[] { dataclassName, accountName },
				null);
		int existingDataclassSettingId = 0;
		if (c.moveToNext()) {
			int columnIndex = c.getColumnIndex("_id");
			existingDataclassSettingId = c.getInt(columnIndex);
		}
		c.close();

		// If it is already in the database, it overrides the dataclass settings.
		if (existingDataclassSettingId > 0) {
			// Updates by the found _id, so only that first matching row is overwritten.
			cr.update(Dataclasses.DataclassSettings.CONTENT_URI, cv, "_id=?", new String[] { Integer.toString(existingDataclassSettingId) });
		}
		// If it is not existing, it creates a new dataclass settings.
		else {
			cr.insert(Dataclasses.DataclassSettings.CONTENT_URI, cv);
		}
	}

	/**
	 * Remove and account entry from Dataclass Settings table
	 * 
	 * @param cr
	 *            {@link ContentResolver} instance
	 * @param dataclassName
	 *            Dataclass name
	 * @param accountName
	 *            Account in question
	 */
	public static void deleteAccountDataclassSettings(final ContentResolver cr, final String dataclassName, final String accountName) {
		// Find if the record is already in the database

		String col[] = { "_id" };
		// Looks up the first matching row and deletes only that one by _id.
		Cursor c = cr.query(Dataclasses.DataclassSettings.CONTENT_URI, col, "dataclass_name=? and account_name=?", new String[] { dataclassName, accountName },
				null);
		int existingDataclassSettingId = 0;
		if (c != null && c.moveToNext()) {
			int columnIndex = c.getColumnIndex("_id");
			existingDataclassSettingId = c.getInt(columnIndex);
		}
		if (c != null) {
			c.close();
		}

		// If it is already in the database, it deletes the dataclass settings.
		if (existingDataclassSettingId > 0) {
			cr.delete(Dataclasses.DataclassSettings.CONTENT_URI, "_id=?", new String[] { Integer.toString(existingDataclassSettingId) });
		}
	}

	/**
	 * Remove and account entry from Mappings table
	 * 
	 * @param cr
	 *            {@link ContentResolver} instance
	 * @param accountName
	 *            Account in question
	 */
	public static void deleteAccountDataclassMappings(final ContentResolver cr, final String accountName) {
		// Find if the record is already in the database

		String col[] = { "_id" };
		// The account name is matched against the mdn_number column.
		Cursor c = cr.query(Settings.MappingsTable.CONTENT_URI, col, "mdn_number=?", new String[] { accountName }, null);
		int existingDataclassSettingId = 0;
		if (c != null && c.moveToNext()) {
			int columnIndex = c.getColumnIndex("_id");
			existingDataclassSettingId = c.getInt(columnIndex);
		}
		if (c != null) {
			c.close();
		}

		// If it is already in the database, it deletes the mapping.
		if (existingDataclassSettingId > 0) {
			cr.delete(Settings.MappingsTable.CONTENT_URI, "_id=?", new String[] { Integer.toString(existingDataclassSettingId) });
		}
	}

	/**
	 * Remove and account entry from Dataclass Statistics table
	 * 
	 * @param cr
	 *            {@link ContentResolver} instance
	 * @param dataclassName
	 *            Dataclass name
	 * @param accountName
	 *            Account in question
	 */
	public static void deleteAccountDataclassStats(final ContentResolver cr, final String dataclassName, final String accountName) {

		String col[] = { "_id" };
		Cursor c = cr.query(Dataclasses.DataclassStatistics.CONTENT_URI, col, "dataclass_name=? and account_name=?", new String[] { dataclassName, accountName },
				null);
		int existingDataclassStatsId = 0;
		if (c != null && c.moveToNext()) {
			existingDataclassStatsId = c.getInt(0);
		}
		if (c != null) {
			c.close();
		}

		// If it is already in the database, it deletes the dataclass statistics.
		if (existingDataclassStatsId > 0) {
			// Only the first matching statistics row is removed.
			cr.delete(Dataclasses.DataclassStatistics.CONTENT_URI, "_id=?", new String[] { Integer.toString(existingDataclassStatsId) });
		}

	}

	/**
	 * Resets the dirty flag of the dataclass name passed.
	 * 
	 * @param cr
	 *            the reference to {@link ContentResolver} object
	 * @param dataclassName
	 *            the name of the dataclass settings to update dirty flag
	 */
	public static void resetDataclassDirtyFlag(final ContentResolver cr, final String dataclassName) {
		ContentValues cv = new ContentValues();
		cv.put("dirty", "0");

		// Applies to every settings row with this dataclass name, whatever the account.
		cr.update(Dataclasses.DataclassSettings.CONTENT_URI, cv, "dataclass_name=?", new String[] { dataclassName });
	}

}
