package com.torsavio.android.sync.glue.dao2x;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.database.AndroidDatabase;
import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFields;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The groups of the mapping's accounts (ContactsContract.Groups) as items of type
 * text/x-f1-mobilecontactgroup whose one field, MOBILE_GROUP_NAME, is the group title. The
 * counterpart of Contacts2DAOImpl for groups; ContactGroupsCursor reads them. The database
 * enumerations give group ids the "g" prefix, so ids and targets handed back here may carry it.
 */
public class ContactGroup2DAOImpl implements AndroidDAO, BundleActivator {

    private ArrayList<ContentProviderOperation> fBatchOperations =
        new ArrayList<ContentProviderOperation>();

    private ContentResolver fContentResolver;

    private MappingProcessor2 fMappingProcessor;

    private ContactGroupsCursor fGroupsCursor;

    private AccountToSync fWriteAccount;

    private String accountName;

    /**
     * For the registration by class name; start then sets the DAO up.
     */
    public ContactGroup2DAOImpl() {
    }

    public ContactGroup2DAOImpl(BundleContext context) {
        init(context);
    }

    public void start(BundleContext context) throws Exception {
        init(context);
    }

    public void stop(BundleContext context) throws Exception {
    }

    private void init(BundleContext context) {
        fContentResolver = ((Context) context.getService(Context.class.getName())).getContentResolver();
        fMappingProcessor = (MappingProcessor2) context.getService(MappingProcessor2.class.getName());
        fGroupsCursor = new ContactGroupsCursor(fMappingProcessor, this, context);
    }

    public Vector<DatabaseSupportedField> getSupportedFields() {
        Vector<DatabaseSupportedField> fields = new Vector<DatabaseSupportedField>();
        fields.addElement(new DatabaseSupportedField(DatabaseFields.MOBILE_GROUP_NAME, new int[0], 0, 1, true));
        return fields;
    }

    /**
     * Removes, as sync adapter, every group matched by the cursor's account where-statement.
     */
    public void clear() {
        fContentResolver.delete(getSyncAdapterGroupsUri(), fGroupsCursor.getAccountsWhereStatement(), null);
        fGroupsCursor.invalidate();
    }

    public int getMaxItemSize() {
        return fMappingProcessor.getMaxItemSize();
    }

    public AccountToSync getWriteAccount() {
        return fWriteAccount;
    }

    public void initNativeEnum(boolean modifiedRecords, boolean onlyCalculateRecordsCount) {
        fGroupsCursor.setContentResolver(fContentResolver);
        fGroupsCursor.init(modifiedRecords, onlyCalculateRecordsCount, accountName);
    }

    /**
     * The contacts DAO is opened first and resolves the mapping's write account in place against
     * the device accounts, so new groups go to the account its contacts use.
     */
    public void open(String accountName) {
        this.accountName = accountName;
        AccountToSync[] writeAccounts = fMappingProcessor.getWriteAccounts();
        fWriteAccount = writeAccounts.length > 0 ? writeAccounts[0] : null;
    }

    public void close() {
        fGroupsCursor.invalidate();
        fBatchOperations.clear();
    }

    public AndroidDatabaseItem getNextDatabaseItem() throws DatabaseException {
        return fGroupsCursor.getNextDatabaseItem(accountName);
    }

    /**
     * Groups are read with their one field.
     */
    public AndroidDatabaseItem getNextDatabaseItemWithoutFields() throws DatabaseException {
        return getNextDatabaseItem();
    }

    public void fillCurrentDatabaseItem(AndroidDatabaseItem item) {
    }

    /**
     * Groups have no photo.
     */
    public void fillCurrentDatabaseItemWithPhotoField(AndroidDatabaseItem item) {
        item.setPhotoField(null);
    }

    public boolean isUsingUtcDates() {
        return fMappingProcessor.isUsingUtcDates();
    }

    public int getTotalItems() {
        fGroupsCursor.setContentResolver(fContentResolver);
        return fGroupsCursor.getTotalItems();
    }

    public void deleteNativeItem(String key) {
        fContentResolver.delete(getSyncAdapterGroupsUri(), Groups._ID + "=?", new String[] { getGroupRowId(key) });
        fGroupsCursor.invalidate();
    }

    public DatabaseItem replace(String key, DatabaseItem item) throws DatabaseException {
        Vector<DatabaseItem> items = new Vector<DatabaseItem>();
        item.setTarget(key);
        items.add(item);
        replace(items);
        return item;
    }

    /**
     * Renames each target group to the item's title. Each item's id becomes its target.
     */
    public void replace(Vector<DatabaseItem> items) throws DatabaseException {
        fBatchOperations.clear();
        for (DatabaseItem item : items) {
            fBatchOperations.add(ContentProviderOperation.newUpdate(Groups.CONTENT_URI)
                    .withSelection(Groups._ID + "=?", new String[] { getGroupRowId(item.getTarget()) })
                    .withValue(Groups.TITLE, getTitle(item)).build());
        }
        executeBatch();
        for (DatabaseItem item : items) {
            ((AndroidDatabaseItem) item).setId(item.getTarget());
        }
    }

    public DatabaseItem add(DatabaseItem item) throws DatabaseException {
        Vector<DatabaseItem> items = new Vector<DatabaseItem>();
        items.add(item);
        add(items);
        return item;
    }

    /**
     * Inserts one group per item under the write account. Each item's id becomes "g" and the new
     * group's row id, as the enumerations name groups.
     */
    public void add(Vector<DatabaseItem> items) throws DatabaseException {
        if (fWriteAccount == null) {
            throw new DatabaseException("Cannot add group. No correct accounts found");
        }
        fBatchOperations.clear();
        for (DatabaseItem item : items) {
            ContentValues values = new ContentValues();
            values.put(Groups.ACCOUNT_NAME, fWriteAccount.getName());
            values.put(Groups.ACCOUNT_TYPE, fWriteAccount.getType());
            values.put(Groups.GROUP_VISIBLE, "1");
            values.put(Groups.TITLE, getTitle(item));
            fBatchOperations.add(ContentProviderOperation.newInsert(Groups.CONTENT_URI).withValues(values).build());
        }
        ContentProviderResult[] results = executeBatch();
        for (int i = 0; i < items.size(); i++) {
            AndroidDatabaseItem item = (AndroidDatabaseItem) items.get(i);
            item.setId(AndroidDatabase.GROUPS_ID_PREFIX + ContentUris.parseId(results[i].uri));
            item.setVersion(fMappingProcessor.getInitialContactVersion());
        }
    }

    /**
     * Removes each target group as sync adapter.
     */
    public void delete(Vector<DatabaseItem> items) throws DatabaseException {
        fBatchOperations.clear();
        for (DatabaseItem item : items) {
            fBatchOperations.add(ContentProviderOperation.newDelete(getSyncAdapterGroupsUri())
                    .withSelection(Groups._ID + "=?", new String[] { getGroupRowId(item.getTarget()) }).build());
        }
        executeBatch();
    }

    /**
     * Applies the queued operations and empties the queue; the cursor is reread afterwards.
     */
    private ContentProviderResult[] executeBatch() throws DatabaseException {
        try {
            return fContentResolver.applyBatch(ContactsContract.AUTHORITY, fBatchOperations);
        } catch (RemoteException e) {
            throw new DatabaseException("ContactGroup2DAOImpl:Unable to Execute Batch ", e);
        } catch (OperationApplicationException e) {
            throw new DatabaseException("ContactGroup2DAOImpl:Unable to Execute Batch ", e);
        } finally {
            fBatchOperations.clear();
            fGroupsCursor.invalidate();
        }
    }

    /**
     * As sync adapter the provider removes group rows instead of only flagging them deleted.
     */
    private Uri getSyncAdapterGroupsUri() {
        return Groups.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString()).build();
    }

    /**
     * The groups row id of an item id or target, without the "g" prefix.
     */
    private static String getGroupRowId(String id) {
        return id.startsWith(AndroidDatabase.GROUPS_ID_PREFIX) ? id.substring(AndroidDatabase.GROUPS_ID_PREFIX.length()) : id;
    }

    /**
     * The group title field's value, or null when the item has none.
     */
    private static String getTitle(DatabaseItem item) {
        for (Object field : item.getFields()) {
            if (((DatabaseField) field).getId() == DatabaseFields.MOBILE_GROUP_NAME) {
                return (String) ((DatabaseField) field).getValue();
            }
        }
        return null;
    }
}
