/*
 * Defines the contract for a content provider with three tables: per-account dataclass settings,
 * per-dataclass sync statistics, and the list of dataclasses. Each table has a column-name
 * interface and a class that carries its URI, MIME types, sort order and projection. Each table
 * class also serves as a row object. Its static lookups bind arguments to "?" placeholders, query
 * through a ContentResolver, copy the first matching row into a new instance and close the cursor,
 * and return null when nothing matches. DataclassSettings is the only type that can write back,
 * through store(). Statistics reads go through the private safeGet helpers at the end, which yield
 * -1 or null for a column the cursor lacks.
 */
package com.torsavio.android.sync.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Non-instantiable holder: callers use only its constants and nested types.
 */
public final class Dataclasses {
    private Dataclasses() {
    }

    /**
     * Sync result codes. The numeric order differs from the declaration order: succeeded 0, failed
     * 1, cancelled 2, incomplete 3.
     */
    public static final int SYNC_STATUS_CANCELLED = 2;
    public static final int SYNC_STATUS_SUCCEEDED = 0;
    public static final int SYNC_STATUS_FAILED = 1;
    public static final int SYNC_STATUS_INCOMPLETE = 3;

    /**
     * Column names for the settings table. ACCOUNT_NAME and DIRTY are not in
     * DataclassSettings.PROJECTION, so lookups through that class never read them from the cursor.
     */
    public static interface DataclassSettingsColumns {

        // Account name
        public static final String ACCOUNT_NAME = "account_name";

        // Dataclass name
        public static final String DATACLASS_NAME = "dataclass_name";

        // Sync Schedule Rule
        public static final String SYNC_SCHEDULE_RULE = "sync_schedule_rule";

        // Sync URL
        public static final String SYNC_URL = "sync_url";

        // Automatic Sync Indicator
        public static final String SYNC_AUTO = "sync_auto";

        // Enabled Indicator
        public static final String ENABLED = "enabled";

        // Dirty Indicator
        public static final String DIRTY = "dirty";

    }

    /**
     * Table contract plus a mutable row object. A row is identified by dataclass name and, when
     * one is given, account name, rather than by _ID.
     */
    public static final class DataclassSettings implements DataclassSettingsColumns, BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.torsavio.android.sync.provider.dataclasses/settings");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of this table.
         */
        public static final String CONTENT_TYPE = "vnd.torsavio.cursor.dir/dataclass_settings";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.torsavio.cursor.item/dataclass_settings";

        /**
         * The path of this table as appended to CONTENT_URI
         */
        public static final String CONTENT_DIRECTORY = "dataclass_settings";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

        /**
         * Constants for the projection of this table used by standard query functions.
         */
        public static final String[] PROJECTION = new String[] { _ID, DATACLASS_NAME, SYNC_SCHEDULE_RULE, SYNC_URL, SYNC_AUTO,
                ENABLED };

        /**
         * Row id copied from _ID on lookup. store() does not use it to match the row.
         */
        private long fId;

        private String fDataclassName;

        private String fSyncScheduleRule;

        private String fSyncUrl;

        private int fSyncAuto;

        private int fEnabled;

        /**
         * Not filled from the cursor: getByDataclassName copies its accountName argument here, and
         * store() uses it to narrow the update.
         */
        private String fAccountName;
        
        public String getAccountName() {
            return fAccountName;
        }

        public void setAccountName(String accountName) {
            fAccountName = accountName;
        }
        
        public long getId() {
            return fId;
        }

        public void setId(long id) {
            fId = id;
        }

        public String getDataclassName() {
            return fDataclassName;
        }

        public void setDataclassName(String dataclassName) {
            fDataclassName = dataclassName;
        }

        public String getSyncScheduleRule() {
            return fSyncScheduleRule;
        }

        public void setSyncScheduleRule(String syncScheduleRule) {
            fSyncScheduleRule = syncScheduleRule;
        }

        public String getSyncUrl() {
            return fSyncUrl;
        }

        public void setSyncUrl(String syncUrl) {
            fSyncUrl = syncUrl;
        }

        public int getSyncAuto() {
            return fSyncAuto;
        }

        public void setSyncAuto(int syncAuto) {
            fSyncAuto = syncAuto;
        }

        public int getEnabled(){
            return fEnabled;
        }
        
        public void setEnabled(int enabled){
            fEnabled = enabled;
        }
        
        /**
         * Returns the first settings row whose dataclass name matches, optionally limited to one
         * account, or null if none matches. For example, ("acc", cr, "contacts") queries with
         * "dataclass_name=? and account_name=?" and the arguments {"contacts", "acc"}.
         */
        public static DataclassSettings getByDataclassName(String accountName, ContentResolver cr, String dataclassName) {
            // The trailing space is required so that the optional "and" clause appended below
            // forms valid SQL.
            String selectArgs = DATACLASS_NAME + "=? ";
            String[] argmts;
            // With a null account, only the dataclass name is matched, so a row from any account
            // can be returned.
            if (accountName != null) {
                selectArgs += "and account_name=?";
                argmts = new String[] { dataclassName, accountName};
            } else {
                argmts = new String[] { dataclassName };
            }

            // No sort order is given, so the provider's default decides which row comes first when
            // several match.
            final Cursor cursor = cr.query(CONTENT_URI, PROJECTION, selectArgs, argmts, null);

            try {
                // An empty cursor makes moveToFirst false; control then passes through the finally
                // block and the method returns null.
                if (cursor.moveToFirst()) {
                    DataclassSettings result = new DataclassSettings();
                    result.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
                    result.setDataclassName(cursor.getString(cursor.getColumnIndex(DATACLASS_NAME)));
                    result.setSyncScheduleRule(cursor.getString(cursor.getColumnIndex(SYNC_SCHEDULE_RULE)));
                    result.setSyncUrl(cursor.getString(cursor.getColumnIndex(SYNC_URL)));
                    result.setSyncAuto(cursor.getInt(cursor.getColumnIndex(SYNC_AUTO)));
                    result.setEnabled(cursor.getInt(cursor.getColumnIndex(ENABLED)));
                    // A result fetched without an account keeps a null account here. A later
                    // store() on it then updates the matching row for every account.
                    result.setAccountName(accountName);
                    return result;
                }
            } finally {
                // Runs on both return paths and if reading a column throws, so the cursor is
                // always released.
                cursor.close();
            }
            return null;
        }

        /**
         * Lookup with no account filter; it delegates with a null account.
         */
        public static DataclassSettings getByDataclassName(ContentResolver cr, String dataclassName) {
            return getByDataclassName(null, cr, dataclassName);
        }
        
        /**
         * Updates the existing rows that match this object's dataclass name and, if set, account
         * name, and returns how many rows changed. It never inserts: a count of 0 means no row
         * matched. Only enabled, schedule rule, URL and auto flag are written. The id, name and
         * account serve only to select rows, and dirty is left unchanged.
         */
        public int store(ContentResolver cr) {
            String selectArgs = DataclassSettings.DATACLASS_NAME + "=? ";
            String[] argmts;
            if (getAccountName() != null) {
                // Mirrors the selection built in getByDataclassName so that store() targets the
                // same rows a lookup would find.
                selectArgs += "and account_name=? ";
                argmts = new String[] { getDataclassName(), getAccountName() };
            } else {
                argmts = new String[] { getDataclassName() };
            }
            ContentValues cv = new ContentValues();
            cv.put(DataclassSettings.ENABLED, getEnabled());
            cv.put(DataclassSettings.SYNC_SCHEDULE_RULE, getSyncScheduleRule());
            cv.put(DataclassSettings.SYNC_URL, getSyncUrl());
            cv.put(DataclassSettings.SYNC_AUTO, getSyncAuto());
            return cr.update(DataclassSettings.CONTENT_URI, cv, selectArgs, argmts);
        }
    }

    /**
     * Column names for the statistics table. ACCOUNT_NAME serves only in selections and is absent
     * from DataclassStatistics.PROJECTION.
     */
    public static interface DataclassStatisticsColumns {

        // Account name
        public static final String ACCOUNT_NAME = "account_name";

        // Dataclass name
        public static final String DATACLASS_NAME = "dataclass_name";

        // Last synchronization time
        public static final String LAST_SYNC_TIME = "last_sync_time";

        // Status of the last synchronization
        public static final String LAST_SYNC_STATUS = "last_sync_status";

        // Last successful synchronization time
        public static final String LAST_SUCCESS_SYNC_TIME = "last_success_sync_time";

        // Total Items Count
        public static final String TOTAL_ITEMS_COUNT = "total_items_count";

        // Synced Items Count
        public static final String SYNCED_ITEMS_COUNT = "synced_items_count";

        // Pending Items Count
        public static final String PENDING_ITEMS_COUNT = "pending_items_count";

        // Last Update Time
        public static final String LAST_UPDATE_TIME = "last_update_time";
    }

    /**
     * Read-only row view: the constructor and setters are private, so callers obtain instances
     * only from getByDataclassName and cannot change them.
     */
    public static final class DataclassStatistics implements DataclassStatisticsColumns, BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.torsavio.android.sync.provider.dataclasses/stats");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of this table.
         */
        public static final String CONTENT_TYPE = "vnd.torsavio.cursor.dir/dataclass_stats";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.torsavio.cursor.item/dataclass_stats";

        /**
         * The path of this table as appended to CONTENT_URI
         */
        public static final String CONTENT_DIRECTORY = "dataclass_stats";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

        /**
         * Query parameter that asks the provider to refresh the statistics
         */
        public static final String REFRESH_DATA = "refresh_data";

        /**
         * Every field read in getByDataclassName is listed here, so the safeGet fallbacks apply
         * only if the provider returns fewer columns.
         */
        public static final String[] PROJECTION = new String[] { _ID, DATACLASS_NAME, LAST_SYNC_TIME, LAST_SYNC_STATUS,
                LAST_SUCCESS_SYNC_TIME, TOTAL_ITEMS_COUNT, SYNCED_ITEMS_COUNT, PENDING_ITEMS_COUNT, SYNCED_ITEMS_COUNT,
                LAST_UPDATE_TIME };

        private long fId;

        private String fDataclassName;

        private long fLastSyncTime;

        private int fLastSyncStatus;

        private long fLastSuccessSyncTime;

        private int fTotalItemsCount;

        private int fSyncedItemsCount;

        private int fPendingItemsCount;

        private long fLastUpdateTime;

        /**
         * Private so that every instance comes from a cursor lookup.
         */
        private DataclassStatistics() {
        }

        public long getId() {
            return fId;
        }

        private void setId(long id) {
            fId = id;
        }

        public String getDataclassName() {
            return fDataclassName;
        }

        private void setDataclassName(String dataclassName) {
            fDataclassName = dataclassName;
        }

        public long getLastSyncTime() {
            return fLastSyncTime;
        }

        private void setLastSyncTime(long lastSyncTime) {
            fLastSyncTime = lastSyncTime;
        }

        public int getLastSyncStatus() {
            return fLastSyncStatus;
        }

        private void setLastSyncStatus(int lastSyncStatus) {
            fLastSyncStatus = lastSyncStatus;
        }

        public long getLastSuccessSyncTime() {
            return fLastSuccessSyncTime;
        }

        private void setLastSuccessSyncTime(long lastSuccessSyncTime) {
            fLastSuccessSyncTime = lastSuccessSyncTime;
        }

        public int getTotalItemsCount() {
            return fTotalItemsCount;
        }

        private void setTotalItemsCount(int totalItemsCount) {
            fTotalItemsCount = totalItemsCount;
        }

        public int getPendingItemsCount() {
            return fPendingItemsCount;
        }

        private void setPendingItemsCount(int pendingItemsCount) {
            fPendingItemsCount = pendingItemsCount;
        }

        public int getSyncedItemsCount() {
            return fSyncedItemsCount;
        }

        private void setSyncedItemsCount(int syncedItemsCount) {
            fSyncedItemsCount = syncedItemsCount;
        }

        public long getLastUpdateTime() {
            return fLastUpdateTime;
        }

        private void setLastUpdateTime(long lastUpdateTime) {
            fLastUpdateTime = lastUpdateTime;
        }

        /**
         * Registers the observer on the statistics URI, including descendant URIs, and then issues
         * a query carrying refresh_data=true. Registration comes first, so any change notification
         * the provider sends while handling the refresh reaches the observer.
         */
        public static void scheduleRefresh(ContentResolver cr, ContentObserver observer) {
            // The data refresh action will be triggering each time there is a new
            // observer added for content changes in this method
            cr.registerContentObserver(CONTENT_URI, true, observer);
            // The query serves only as a trigger: its cursor is never read and is closed at once.
            // The null check covers a provider that returns no cursor.
            final Cursor c = cr.query(CONTENT_URI.buildUpon().appendQueryParameter(DataclassStatistics.REFRESH_DATA, "true").build(),
                    null, null, null, null);
            if (c != null) {
                c.close();
            }
        }

        /**
         * Same as the overload above, but passes an account_name selection, so the provider
         * receives the account whose statistics should be refreshed.
         */
        public static void scheduleRefresh(ContentResolver cr, ContentObserver observer, final String accountName) {
            // The data refresh action will be triggering each time there is a new
            // observer added for content changes in this method
            cr.registerContentObserver(CONTENT_URI, true, observer);
            final Cursor c = cr.query(CONTENT_URI.buildUpon().appendQueryParameter(DataclassStatistics.REFRESH_DATA, "true").build(),
                    null, ACCOUNT_NAME + " =?", new String[] { accountName }, null);
            if (c != null) {
                c.close();
            }
        }

        /**
         * Returns the first statistics row for the dataclass across all accounts, or null when
         * there is none.
         */
        public static DataclassStatistics getByDataclassName(ContentResolver cr, String dataclassName) {
            String selectArgs = DATACLASS_NAME + "=?";
            final Cursor cursor = cr.query(CONTENT_URI, PROJECTION, selectArgs, new String[] { dataclassName }, null);
            try {
                if (cursor.moveToFirst()) {
                    DataclassStatistics result = new DataclassStatistics();
                    // The safeGet helpers fall back to -1, or null for strings, when a column is
                    // missing. For example, a cursor without last_update_time gives
                    // getLastUpdateTime() == -1 instead of an exception.
                    result.setId(Dataclasses.safeGetLong(cursor, _ID));
                    result.setDataclassName(Dataclasses.safeGetString(cursor, DATACLASS_NAME));
                    result.setLastSyncTime(Dataclasses.safeGetLong(cursor, LAST_SYNC_TIME));
                    result.setLastSyncStatus(Dataclasses.safeGetInt(cursor, LAST_SYNC_STATUS));
                    result.setLastSuccessSyncTime(Dataclasses.safeGetLong(cursor, LAST_SUCCESS_SYNC_TIME));
                    result.setTotalItemsCount(Dataclasses.safeGetInt(cursor, TOTAL_ITEMS_COUNT));
                    result.setSyncedItemsCount(Dataclasses.safeGetInt(cursor, SYNCED_ITEMS_COUNT));
                    result.setPendingItemsCount(Dataclasses.safeGetInt(cursor, PENDING_ITEMS_COUNT));
                    result.setLastUpdateTime(Dataclasses.safeGetLong(cursor, LAST_UPDATE_TIME));
                    return result;
                }
            } finally {
                // Closed whether a row was found, none was found, or a read threw.
                cursor.close();
            }
            return null;
        }

        /**
         * Account-scoped variant. A null accountName gives the same selection as the two-argument
         * lookup apart from a trailing space.
         */
        public static DataclassStatistics getByDataclassName(ContentResolver cr, String dataclassName, String accountName) {
            String selectArgs = DATACLASS_NAME + "=? ";
            String[] argmts;
            if (accountName != null) {
                // The trailing space in "=? " keeps the concatenated clause valid SQL.
                selectArgs += "and account_name=?";
                argmts = new String[] { dataclassName, accountName };
            } else {
                argmts = new String[] { dataclassName };
            }
            final Cursor cursor = cr.query(CONTENT_URI, PROJECTION, selectArgs, argmts, null);
            try {
                if (cursor.moveToFirst()) {
                    DataclassStatistics result = new DataclassStatistics();
                    result.setId(Dataclasses.safeGetLong(cursor, _ID));
                    result.setDataclassName(Dataclasses.safeGetString(cursor, DATACLASS_NAME));
                    result.setLastSyncTime(Dataclasses.safeGetLong(cursor, LAST_SYNC_TIME));
                    result.setLastSyncStatus(Dataclasses.safeGetInt(cursor, LAST_SYNC_STATUS));
                    result.setLastSuccessSyncTime(Dataclasses.safeGetLong(cursor, LAST_SUCCESS_SYNC_TIME));
                    result.setTotalItemsCount(Dataclasses.safeGetInt(cursor, TOTAL_ITEMS_COUNT));
                    result.setSyncedItemsCount(Dataclasses.safeGetInt(cursor, SYNCED_ITEMS_COUNT));
                    result.setPendingItemsCount(Dataclasses.safeGetInt(cursor, PENDING_ITEMS_COUNT));
                    result.setLastUpdateTime(Dataclasses.safeGetLong(cursor, LAST_UPDATE_TIME));
                    return result;
                }
            } finally {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Column for the dataclass list table. The only non-id column is the name.
     */
    public static interface DataclassColumns {

        // Name of the dataclass
        public static final String NAME = "name";

    }

    /**
     * Contract for the list of known dataclasses, sorted by name by default, plus a row object
     * built only by getDataclassByName.
     */
    public static final class Dataclass implements DataclassColumns, BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.torsavio.android.sync.provider.dataclasses/dataclasses");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of this table.
         */
        public static final String CONTENT_TYPE = "vnd.torsavio.cursor.dir/dataclasses";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.torsavio.cursor.item/dataclasses";

        /**
         * The path of this table as appended to CONTENT_URI
         */
        public static final String CONTENT_DIRECTORY = "dataclasses";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = NAME + " ASC";

        /**
         * Constants for the projection of this table used by standard query functions.
         */
        public static final String[] PROJECTION = new String[] { _ID, NAME };

        public static final String DATACLASS_CONTACTS = "contacts";

        private long fId;

        private String fName;

        /**
         * Private: instances come only from getDataclassByName.
         */
        private Dataclass() {
        }

        public long getId() {
            return fId;
        }

        public void setId(long id) {
            fId = id;
        }

        public String getName() {
            return fName;
        }

        private void setName(String name) {
            fName = name;
        }

        /**
         * Looks up a dataclass by exact name and returns the first match, or null if the query
         * yields no rows. The cursor is closed in every case.
         */
        public static Dataclass getDataclassByName(ContentResolver cr, String dataclassName) {
            final Cursor cursor = cr.query(CONTENT_URI, PROJECTION, NAME + "=?", new String[] { dataclassName }, null);
            try {
                if (cursor.moveToFirst()) {
                    Dataclass dataclass = new Dataclass();
                    dataclass.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
                    dataclass.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                    return dataclass;
                }
            } finally {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * getColumnIndex returns -1 for a column the cursor lacks, and this helper then returns -1 as
     * well, so a stored -1 cannot be told apart from a missing column.
     */
    private static long safeGetLong(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        return index == -1 ? -1 : cursor.getLong(index);
    }

    /**
     * Same -1 convention as safeGetLong, for int columns.
     */
    private static int safeGetInt(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        return index != -1 ? cursor.getInt(index) : -1;
    }

    /**
     * Returns null for a missing column, matching what getString gives for a SQL NULL value.
     */
    private static String safeGetString(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        return index == -1 ? null : cursor.getString(index);
    }
}
