/*
 * Declares what a native item store offers the sync layer. It can read items one at a time, with
 * or without their fields, and fill a given item later. It can add, replace or delete items singly
 * or in Vector batches. The constants are lookup keys, not data.
 */
package com.torsavio.android.sync.glue.dao;

import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;

import java.util.Vector;

public interface AndroidDAO {

    /**
     * Both identifier keys are built from this interface's fully qualified name plus a suffix, so
     * they stay distinct from each other and follow the package name.
     */
    public static final String ANDROID_CONTACTS_DAO_PID = AndroidDAO.class.getName() + "/pid";

    public static final String ANDROID_GROUPCONTACTS_DAO_PID = AndroidDAO.class.getName() + "/grouppid";

    public static final String PAGE_SIZE = "pageSize";

    public Vector<DatabaseSupportedField> getSupportedFields();

    public void clear() throws DatabaseException;
    public int getMaxItemSize();

    public AccountToSync getWriteAccount();

    public void initNativeEnum(boolean b, boolean writingMode) throws DatabaseException;

    public void open(String key);

    public void close();

    public AndroidDatabaseItem getNextDatabaseItem() throws DatabaseException;

    public AndroidDatabaseItem getNextDatabaseItemWithoutFields() throws DatabaseException;

    public void fillCurrentDatabaseItem(AndroidDatabaseItem item) throws DatabaseException;

    public void fillCurrentDatabaseItemWithPhotoField(AndroidDatabaseItem item)
            throws DatabaseException;

    public boolean isUsingUtcDates();

    public void deleteNativeItem(String key) throws DatabaseException;

    /**
     * The single-item add and replace return a DatabaseItem while the Vector overloads return
     * nothing, so a caller needing the stored result for each item must use the single-item forms.
     */
    public DatabaseItem replace(String key, DatabaseItem itm) throws DatabaseException;

    public void replace(Vector<DatabaseItem> items) throws DatabaseException;

    public DatabaseItem add(DatabaseItem itm) throws DatabaseException;

    public int getTotalItems();

    public void add(Vector<DatabaseItem> items) throws DatabaseException;

    public void delete(Vector<DatabaseItem> itemsToDelete) throws DatabaseException;
}
