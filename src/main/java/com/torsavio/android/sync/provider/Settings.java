/*
 * Defines the contract for a settings content provider with two tables: mappings that link an MDN
 * number to two user names and a native flag, and name/value settings with a type and a dirty
 * flag. Static helpers wrap ContentResolver calls and bind the key to a "?" placeholder. Helpers
 * that return a Cursor leave closing it to the caller. getStringSetting, getIntSetting and
 * readSettingIdByName close their own cursor and return null or 0 when no row exists. The dirty
 * flag supports a two-step cycle: read the modified settings first, then clear the flag.
 */
package com.torsavio.android.sync.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Non-instantiable holder for the two table contracts.
 */
public final class Settings {
    private Settings() {
    }

    /**
     * Column names for the mappings table. Each row links an MDN number to an F1 user name and a
     * device user name.
     */
    public static interface MappingsTableColumns {

        public static final String MDN_NUMBER = "mdn_number";

        public static final String F1_USER_NAME = "f1_user_name";

        public static final String DEVICE_USER_NAME = "device_user_name";

        public static final String IS_NATIVE = "is_native";

    }

    /**
     * Contract for the mappings table. Its static helpers select rows by MDN number or device user
     * name.
     */
    public static final class MappingsTable implements MappingsTableColumns, BaseColumns {
        /**
         * A fully qualified content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.torsavio.android.sync.provider.settings/mappings");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of this table.
         */
        public static final String CONTENT_TYPE = "vnd.torsavio.cursor.dir/mappings";
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.torsavio.cursor.item/mappings";

        /**
         * The path of this table as appended to CONTENT_URI
         */
        public static final String CONTENT_DIRECTORY = "mappings";
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = MDN_NUMBER + " ASC";

        public static final String[] PROJECTION = new String[] { _ID, MDN_NUMBER, F1_USER_NAME, DEVICE_USER_NAME, IS_NATIVE };

        private MappingsTable() {
        }

        /**
         * Updates every row with the given MDN and returns the number changed. It never inserts,
         * so 0 means no mapping exists for that MDN.
         */
        public static int updateMappingByMDN(ContentResolver resolver, String mdn, ContentValues cv) {
            return resolver.update(CONTENT_URI, cv, MDN_NUMBER + "=?", new String[] { mdn });
        }

        /**
         * Despite the method name, it filters and sorts by MDN number. The projection omits
         * device_user_name, and the caller must close the returned cursor.
         */
        public static Cursor readMappingsByName(ContentResolver cr, String mdn) {
            return cr.query(CONTENT_URI, new String[] { _ID, MDN_NUMBER, F1_USER_NAME, IS_NATIVE }, MDN_NUMBER + "=?",
                    new String[] { mdn }, MDN_NUMBER);
        }

        /**
         * Selects mappings by device user name, with the same reduced projection as the MDN
         * lookup. The caller must close the returned cursor.
         */
        public static Cursor readMappingsByDeviceUserName(ContentResolver cr, String deviceUserName) {
            return cr.query(CONTENT_URI, new String[] { _ID, MDN_NUMBER, F1_USER_NAME, IS_NATIVE }, DEVICE_USER_NAME + "=?",
                    new String[] { deviceUserName }, DEVICE_USER_NAME);
        }
    }

    /**
     * Column names for the settings table. Settings are stored as name/value rows, with the value
     * held as a string.
     */
    public static interface SettingsTableColumns {

        /** The common column for the table that contains setting name */
        public static final String NAME = "name";

        /** The common column for the table that contains setting type */
        public static final String TYPE = "type";

        /**
         * The common column for the table that contains setting value string
         */
        public static final String VALUE = "value";

        /** The common column for the table that contains "dirty" flag */
        public static final String DIRTY = "dirty";

    }

    /**
     * Contract for the settings table. Rows are keyed by NAME, and the SETTING_ constants below
     * are the names used as keys.
     */
    public static final class SettingsTable implements SettingsTableColumns, BaseColumns {
        /**
         * A fully qualified content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.torsavio.android.sync.provider.settings/settings");
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of this table.
         */
        public static final String CONTENT_TYPE = "vnd.torsavio.cursor.dir/settings";
        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.torsavio.cursor.item/settings";

        /**
         * The path of this table as appended to CONTENT_URI
         */
        public static final String CONTENT_DIRECTORY = "settings";
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = NAME + " ASC";

        /**
         * Values stored in the NAME column, not column names.
         */
        public static final String SETTING_SYNC_URL = "sync.url";

        public static final String SETTING_CONFIG_URL = "config.url";

        public static final String SETTING_WSG_URL = "wsg.url";

        public static final String SETTING_AM_URL = "am.url";

        public static final String SETTING_APP_VERSION = "app.version";

        public static final String SETTING_API_LEVEL = "api.level";
        
        public static final String SETTING_API_MIN_LEVEL = "api.min.level";

        public static final String SETTING_UPDATE_REMINDER_TIMEOUT = "update.reminder.timeout";

        public static final String SETTING_APP_STATE = "app.state";

        public static final String SETTING_DEVICE_PHONE_NUMBER = "device.phone.number";

        public static final String SETTING_GOOGLE_SYNC = "google.sync";

        public static final String SETTING_GOOGLE_STATE = "google.state";

        // Values of SETTING_APP_STATE
        public static final int SETTING_VALUE_APP_STATE_INITIAL = 0;

        /**
         * Value stored under SETTING_APP_STATE once provisioning is done; the INITIAL constant
         * above is 0.
         */
        public static final int SETTING_VALUE_APP_STATE_PROVISIONED = 1;

        /**
         * Values stored under SETTING_GOOGLE_STATE.
         */
        public static final int SETTING_VALUE_GOOGLE_STATE_INITIAL = 0;

        public static final int SETTING_VALUE_GOOGLE_STATE_PROVISIONED = 1;

        /**
         * Value for SETTING_GOOGLE_SYNC, as the name indicates.
         */
        public static final int GOOGLE_SYNC_DEFAULT_STATE = 0;

        /**
         * Table cursors contain the following columns
         */
        public static final String[] PROJECTION = new String[] { _ID, NAME, VALUE, TYPE };

        private SettingsTable() {
        }

        /**
         * Updates the row whose name matches. It returns the number of rows changed and inserts
         * nothing when the name is absent.
         */
        public static int updateSettingByName(ContentResolver resolver, String name, ContentValues cv) {
            return resolver.update(CONTENT_URI, cv, NAME + "=?", new String[] { name });
        }

        /**
         * Returns every row with this name, sorted by name. The caller must close the cursor.
         */
        public static Cursor readSettingByName(ContentResolver cr, String name) {
            return cr.query(CONTENT_URI, PROJECTION, NAME + "=?", new String[] { name }, NAME);
        }

        /**
         * Returns all rows with dirty = 1. Selection arguments are always bound as strings, hence
         * String.valueOf(1).
         */
        public static Cursor getModifiedSettingsCursor(ContentResolver contentResolver) {
            return contentResolver.query(SettingsTable.CONTENT_URI, PROJECTION, DIRTY + "=?", new String[] { String.valueOf(1) },
                    SettingsTable.NAME);
        }

        /**
         * Clears the flag only on rows that are currently dirty. Read them with
         * getModifiedSettingsCursor before calling this, because afterwards no row still matches
         * dirty = 1.
         */
        public static void resetModifiedSettingsDirtyFlag(ContentResolver contentResolver) {
            ContentValues dirtyValue = new ContentValues();
            dirtyValue.put(DIRTY, 0);
            contentResolver.update(SettingsTable.CONTENT_URI, dirtyValue, DIRTY + "=?", new String[] { String.valueOf(1) });
        }

        /**
         * Returns the value of the first matching row, or null when the setting is absent or the
         * query returns no cursor. The cursor is closed here.
         */
        public static String getStringSetting(ContentResolver contentResolver, String name) {
            Cursor cur = SettingsTable.readSettingByName(contentResolver, name);
            String result = null;
            if (cur != null) {
                if (cur.moveToFirst()) {
                    result = cur.getString(cur.getColumnIndex(SettingsTable.VALUE));
                }
                cur.close();
            }
            return result;
        }

        /**
         * Returns an Integer so that null can mean a missing setting, which a plain 0 could not
         * distinguish. The value column is read through Cursor.getInt.
         */
        public static Integer getIntSetting(ContentResolver contentResolver, String name) {
            Cursor cur = SettingsTable.readSettingByName(contentResolver, name);
            Integer result = null;
            if (cur != null) {
                if (cur.moveToFirst()) {
                    result = cur.getInt(cur.getColumnIndex(SettingsTable.VALUE));
                }
                cur.close();
            }
            return result;
        }

        /**
         * Returns the _ID of the first row with this name, or 0 when none exists. The finally
         * block closes the cursor on both paths.
         */
        public static long readSettingIdByName(ContentResolver cr,String settingName){
            Cursor c = SettingsTable.readSettingByName(cr, settingName);
            try {
                if (c != null && c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(SettingsTable._ID);
                    long id = c.getLong(columnIndex);
                    return id;
                }
            } finally {
                if (c != null)
                    c.close();
            }
            return 0;
        }
        
        /**
         * Deletes every row with this name and returns the number of rows removed; 0 means the
         * setting was absent.
         */
        public static int deleteSettingByName(ContentResolver cr, String name) {
            return cr.delete(CONTENT_URI, NAME + "=?", new String[] { name });
        }
    }
}
