/*
 * Reads and writes Android contacts for a sync engine, translating between sync-SDK DatabaseField
 * lists and ContactsContract raw_contacts and data rows by way of the mapping items held by
 * MappingProcessor2. Writes are queued as ContentProviderOperations in the shared list
 * fBatchOperations and applied with ContentResolver.applyBatch. Single-item add puts the
 * raw-contact insert first and back-references it from later inserts, while the Vector-based add,
 * replace and delete split the list once it would pass 490 operations. Replacing compares each
 * stored data row with the server's fields, queues an update or delete for it, then inserts
 * whatever server fields were left unmatched. Scratch ContentValues and the per-contact type
 * counter are shared instance state reset at the start of each item, and open must run before any
 * write because it picks the write account.
 */
package com.torsavio.android.sync.glue.dao2x;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.format.Time;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.commons.lang.LangUtils;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.session.Session;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.utils.VersitDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Both start and stop are empty, so all wiring happens in the constructor, which pulls the Android
 * Context, MappingProcessor2 and Session services out of the BundleContext.
 */
public class Contacts2DAOImpl implements AndroidDAO, BundleActivator {

		
	/**
	 * Patterns used both to parse stored date text, tried in a fallback order that depends on the
	 * value type, and to format outgoing dates; getSimpelDateFormat always applies them in GMT.
	 */
	private static final String DATE_FORMAT_YYYYMMDD = "yyyyMMdd";
	private static final String DATE_FORMAT_MMDDYYYY = "MM/dd/yyyy";
	private static final String DATE_FORMAT_Samsung = "yyyy-MM-dd";
	private static final String DATE_FORMAT_MMM_DD_YYYY = "MMM dd yyyy";
	private static final String DATE_FORMAT_EEE_MMM_DD_YYYY = "EEE MMM dd yyyy";
	private static final String DATE_FORMAT_EEEMMMDDYYYY = "EEE-MMM-dd-yyyy";


    /**
     * Pending provider operations for the current batch; every public write path clears it after
     * applying or failing, so leftovers never reach the next call.
     */
    private ArrayList<ContentProviderOperation> fBatchOperations =
        new ArrayList<ContentProviderOperation>();
    private ContentResolver fContentResolver;

    /**
     * Page size handed to PeoplePagedCursor when the service reference has no "pageSize" property.
     */
    public static final int DEFAULT_PAGE_SIZE = 100;
    
    /**
     * Scratch column values for the single row being built; callers clear it before each item and
     * after each row is queued.
     */
    private ContentValues fValues = new ContentValues();
    
	/**
	 * Set by getFieldFromServer and read straight after it by replaceAndroidDataToDatabaseField,
	 * so the two calls must stay adjacent.
	 */
	private boolean fExactMatch;
	
	/**
	 * Structured-name and organization columns are gathered here across all fields of one contact
	 * so that each becomes one data row, inserted after the field loop.
	 */
	private ContentValues fNameValues = new ContentValues();
	private ContentValues fOrgValues = new ContentValues();

    private Context fAndroidContext;

    private MappingProcessor2 fMappingProcessor;

    /**
     * Counts how many fields of each mapping item were read for the current contact, keyed by
     * object identity; isDatabaseFieldLimitReached compares these counts with each item's limit.
     */
    private IdentityHashMap<AndroidDBMappingItem2, Integer> fTypesCounter = new IdentityHashMap<AndroidDBMappingItem2, Integer>();

    /**
     * Chosen by open through findCorrectAccount; when it is null, every insert of a new raw
     * contact throws a DatabaseException.
     */
    private AccountToSync fWriteAccount;
    
    private PeoplePagedCursor fPeoplePagedCursor;

    private Preferences sessionPrefs;

    private String accountName;
    /**
     * One formatter reused for every pattern; getSimpelDateFormat re-applies the pattern on each
     * call, so a returned instance must be used before the next call.
     */
    private SimpleDateFormat fSimpleDateFormat;

    /**
     * The page size comes from this DAO's own service reference found by ANDROID_CONTACTS_DAO_PID;
     * e.g. a "pageSize" property of 50 yields pages of 50, and a missing reference or property
     * leaves 100.
     */
    public Contacts2DAOImpl(BundleContext context){
        fAndroidContext = (Context)context.getService(Context.class.getName());
        setContentResolver(fAndroidContext.getContentResolver());
        fMappingProcessor = (MappingProcessor2) context.getService(MappingProcessor2.class.getName());
        
        ServiceReference referenceToMyself = context.getServiceReferenceByPid(ANDROID_CONTACTS_DAO_PID);
        int pageSize = DEFAULT_PAGE_SIZE;
        if ( referenceToMyself != null ) {
        	Integer pageSizeFromProperties = (Integer) referenceToMyself.getProperty("pageSize");
            if (pageSizeFromProperties != null) {
            	pageSize = pageSizeFromProperties;
            }
        }

        // The session preferences are read later by findCorrectAccount for the
        // "device_tablet_type" flag.
        sessionPrefs = ((Session)context.getService(Session.class.getName())).getPreferences();
        
        fPeoplePagedCursor = new PeoplePagedCursor(fMappingProcessor, this,
            		pageSize, context);
    }
    
	public void start(BundleContext context) throws Exception {		
	}
	
	public void stop(BundleContext context) throws Exception {
	}
	
    /**
     * Added to the current time in milliseconds to build SOURCE_ID, so two contacts created in the
     * same millisecond still differ, e.g. counter 5 then 6 gives millis+5 and millis+6. It wraps
     * to 0 once it passes 999 and is static, so it is shared by every instance.
     */
    static int srcIdIncr =0;
    
	public void deleteNativeItem(String contactId) {
        // Deletes the raw contact as sync adapter, then its data rows.
        Uri.Builder builder = RawContacts.CONTENT_URI.buildUpon();
        // With CALLER_IS_SYNCADAPTER set to true the provider removes the raw contact outright
        // instead of only flagging it as deleted for a later sync.
        builder = builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString());
        Uri.Builder dataBuilder = Data.CONTENT_URI.buildUpon();

        getContentResolver().delete(builder.build(), RawContacts._ID + " = ? ", new String[] {contactId});
        getContentResolver().delete(dataBuilder.build(), Data.RAW_CONTACT_ID+"=?", new String[]{contactId});
        // Invalidating the paged cursor makes the next enumeration query again instead of serving
        // the cached page that still holds the removed contact.
        fPeoplePagedCursor.invalidate();
    }

    /**
     * Updates the existing raw contact in place; on any failure the pending operations are dropped
     * before the exception is wrapped, and the returned item is the argument itself, with its id
     * set by updateNativeItem.
     */
    public DatabaseItem replace(String id, DatabaseItem dbItem)
            throws DatabaseException {
        try {
            updateNativeItem(dbItem, id);
        } catch (Exception e) {
            fBatchOperations.clear();
            throw new DatabaseException("DatabaseItem add(DatabaseItem dbItem) " + e.toString(), e);
        }
        fPeoplePagedCursor.invalidate();
        return dbItem;
    }

    public DatabaseItem add(DatabaseItem dbItem) throws DatabaseException {
        // Queues the raw-contact insert first, so it is operation 0, which every data insert that
        // follows back-references for its raw_contact_id.
        createNativeItem();

        try {
            updateNativeItem(dbItem, null);
        } catch (Exception e) {
            fBatchOperations.clear();
            throw new DatabaseException("DatabaseItem add(DatabaseItem dbItem) " + e.toString(), e);
        }
  
        fPeoplePagedCursor.invalidate();
        
        return dbItem;
	}
    
    /**
     * The list is empty when this is called from add, so addToBatchInsert adds no raw_contact_id
     * to this insert; only the account type, account name and SOURCE_ID are set.
     */
    protected void createNativeItem() throws DatabaseException {
    	
    	fValues.clear();
 
        if(fWriteAccount == null){
        	throw new DatabaseException("Cannot add contact. No correct accounts found");
        }

        fValues.put(RawContacts.ACCOUNT_TYPE, fWriteAccount.getType());
        fValues.put(RawContacts.ACCOUNT_NAME, fWriteAccount.getName());

        if(srcIdIncr>999) srcIdIncr=0;
        fValues.put(RawContacts.SOURCE_ID, Long.toString(System.currentTimeMillis()+srcIdIncr++) );
        
		addToBatchInsert(RawContacts.CONTENT_URI, fValues, null);
    }
	
	
	/**
	 * Removes, as sync adapter, every raw contact matched by the account filter that
	 * PeoplePagedCursor builds, then forces the cursor to query again.
	 */
	public void clear() {
        Uri.Builder builder = RawContacts.CONTENT_URI.buildUpon();
        builder = builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString());
        fContentResolver.delete(builder.build(), 
                fPeoplePagedCursor.getAccountsWhereStatement(),
                null);
        fPeoplePagedCursor.invalidate();
    }
	
	/** Adds insert statement for the particular info to fBatchOperations. */
    private void addToBatchInsert(Uri uri, ContentValues values, String rawContactId) {
        Builder builder = ContentProviderOperation.newInsert(uri).withValues(values);
        
        if (rawContactId == null && !fBatchOperations.isEmpty()) {
        	builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
        } else if (rawContactId != null) {
        	builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
        }
        
        fBatchOperations.add(builder.build());
    }

    /** Adds update statement for the particular info to fBatchOperations. */
    private void addUpdateStatement(Uri uri, String rowIdColumn, String rowIdValue) {
        fBatchOperations.add(ContentProviderOperation.newUpdate(uri)
                .withSelection(rowIdColumn + "=?", new String[] { rowIdValue }).withValues(fValues)
                .build());
    }
    
    /** Adds delete statement with give row id. */
    private void addDataDeleteStatement(String dataRowId) {
        fBatchOperations.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection("_id=?", new String[] { dataRowId }).build());
    }
    
    /**
     * Internally calls ContentProvider#applyBatch()
     * 
     * @return The ID of the newly created raw-contact.
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    private String doBatchInsert() throws RemoteException, OperationApplicationException {
        String s = null;
        if (!fBatchOperations.isEmpty()) {
            try {
                ContentProviderResult[] results = fContentResolver.applyBatch(ContactsContract.AUTHORITY,
                        fBatchOperations);
                if (results.length != 0 && results[0].uri != null) {
                    return Long.toString(ContentUris.parseId(results[0].uri));
                }
            } finally {
                fBatchOperations.clear();
            }
        }
		return s;
    }

	protected void updateNativeItem(DatabaseItem dbItem, String rawContactId) 
			throws RemoteException, OperationApplicationException 
	{
	    // Resets the per-item limits so counts from a previously processed contact do not cap this
	    // one.
	    clearTypesCounter();
		// Adds each default field from the mapping processor whose id is not already present; this
		// changes the item's own field vector.
		addDefaultDatabaseFields( dbItem.getFields() );
		
		Vector<DatabaseField> fieldsFromServer = null;
		
		if ( rawContactId == null ){
			// don't read anything from the device... just add all fields
			fieldsFromServer = dbItem.getFields();
		} else {
            // Reads every stored data row of the raw contact, projected as the mapping processor
            // defines, so each can be compared with the incoming fields.
            Cursor dataCursor = fContentResolver.query(ContactsContract.Data.CONTENT_URI,
                    fMappingProcessor.getDataProjection(),
                    Data.RAW_CONTACT_ID + "=?",
                    new String[] { rawContactId },
                    Data.RAW_CONTACT_ID);
            
            // A copy of the incoming fields, so matched fields can be removed as device rows
            // consume them without touching the item's own vector; what is left after the loop is
            // inserted as new data.
            fieldsFromServer = new Vector<DatabaseField>();
            fieldsFromServer.addAll( dbItem.getFields() );
			Vector<DatabaseField> toReadFieldsFromDevice = new Vector<DatabaseField>();
			try {
		    	while (dataCursor.moveToNext()) {
		    		// Each device row is handled on its own: it is queued for update or delete,
		    		// and any server field that matched it leaves fieldsFromServer; the scratch
		    		// list is cleared so fields from one row do not carry into the next.
		    		replaceAndroidDataToDatabaseField(dataCursor, "data", toReadFieldsFromDevice, 
		    				fieldsFromServer, ((AndroidDatabaseItem)dbItem).modification());
		    		toReadFieldsFromDevice.clear();
		    	}
			} finally {
			    dataCursor.close();
			}

		}
		
		// replaceAndroidDataToDatabaseField leaves the last row's columns in fValues, so all three
		// buffers are emptied before building inserts.
		fValues.clear();
        fNameValues.clear();
        fOrgValues.clear();

        // Flag bits ORed into the initial version of a new contact: a true field 86 sets bit 30
        // and a true field 87 sets bit 29, so both true gives an adjustment of 0x60000000.
        int versionAdjustment = 0;
        
		for ( DatabaseField dbField : fieldsFromServer ) {
		    int fieldId = dbField.getId();
		    if ( 86==fieldId ) {
		        // The value must be a non-null Boolean; any other type fails the cast and null
		        // fails unboxing.
		        boolean userIsSim = (Boolean)dbField.getValue();
		        if ( userIsSim ) {
		            versionAdjustment |= (1<<30);
		        }
		    }
		    if ( 87==fieldId ) {
                boolean userIsFb = (Boolean)dbField.getValue();
                if ( userIsFb ) {
                    versionAdjustment |= (1<<29);
                }
		    }
		    
		    
			// Fields without a mapping item are skipped and write nothing.
			AndroidDBMappingItem2 androidMappedItem = fMappingProcessor.		            
					convertFieldIdToAndroidDBMappingItem(fieldId);
	
			if (androidMappedItem != null){
				Uri uri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, androidMappedItem.getTable());
				// Raw-contact fields become one update per field on the raw contact row; only
				// restrictions that are not access data become fixed column values here.
				if ("raw_contacts".equals(androidMappedItem.getTable())){
					if( androidMappedItem.getRestrictions() != null ) {
						for (MappingRestriction mrestriction : androidMappedItem.getRestrictions()) {
							if( mrestriction.isAccessData() == false ) {
								fValues.put(mrestriction.getColumnName(), mrestriction.getValue());
							}
						}
					}
					fillInValuesDependingOnComplexity(dbField, androidMappedItem, ((AndroidDatabaseItem)dbItem).modification());

	                Builder builder = ContentProviderOperation.newUpdate(uri)
	                    .withSelection(RawContacts._ID + "=?", new String[] { rawContactId })
	                    .withValues(fValues);
	                // For a new contact the id is not known yet, so selection argument 0 is
	                // replaced by the id from result 0, the raw-contact insert queued by
	                // createNativeItem.
	                if (rawContactId == null) {
	                	builder.withSelectionBackReference(0, 0);
	                }
	                fBatchOperations.add(builder.build());
				} else if ("data".equals(androidMappedItem.getTable())) {
					// Data rows carry their mimetype plus every restriction column, unlike
					// raw-contact rows, which skip the access-data restrictions.
					fValues.put(Data.MIMETYPE, androidMappedItem.getMimeType());
					if( androidMappedItem.getRestrictions() != null ) {
						for (MappingRestriction mrestriction : androidMappedItem.getRestrictions()) {
							fValues.put(mrestriction.getColumnName(), mrestriction.getValue());
						}
					}
					// One membership row is inserted per category, each with the group id found or
					// created by title; fValues is reused, so only the group column changes
					// between the inserts.
					if (GroupMembership.CONTENT_ITEM_TYPE.equals(androidMappedItem.getMimeType())) {
					    for (String category : (Vector<String>)dbField.getValue()) {
					        fValues.put(androidMappedItem.getDataColumnName(),
					            getOrCreateGroupId(category));
				            addToBatchInsert(uri, fValues, rawContactId);
					    }
					    fValues.clear();
					} else {
					    fillInValuesDependingOnComplexity(dbField, androidMappedItem, 0);
					    // Name and organization columns are merged rather than inserted at once,
					    // so several fields of one of these mimetypes end up in a single data row.
					    if (StructuredName.CONTENT_ITEM_TYPE.equals(androidMappedItem.getMimeType())) {
					        fNameValues.putAll(fValues);
					        fValues.clear();
					    } else if (Organization.CONTENT_ITEM_TYPE.equals(androidMappedItem.getMimeType())) {
					        fOrgValues.putAll(fValues);
					        fValues.clear();
					    } else {
				            addToBatchInsert(uri, fValues, rawContactId);
					    }
					}
                }
	            fValues.clear();
			}
		}
		// The merged name and organization rows go in after all other fields, each as a single
		// insert.
		if (fNameValues.size() > 0) {
		    addToBatchInsert(Data.CONTENT_URI, fNameValues, rawContactId);
		}
		if (fOrgValues.size() > 0) {
		    addToBatchInsert(Data.CONTENT_URI, fOrgValues, rawContactId);
		}

		// Applies everything queued for this item in one batch; for a new contact the result is
		// the new raw contact id.
		String id = doBatchInsert();
		AndroidDatabaseItem androidDbItem = (AndroidDatabaseItem)dbItem;
		// Only new contacts get an id and version from this call; a replaced contact keeps the id
		// it was given and its version is left unchanged.
		if ( rawContactId==null ) {
		    androidDbItem.setId( id );
            androidDbItem.setVersion( fMappingProcessor.getInitialContactVersion() | versionAdjustment );
		} else {
		    androidDbItem.setId( rawContactId );
		}
	}

    /**
     * Adds a group by the given title and
     * returns the group ID of the group. If it
     * is already created, this method returns the ID
     * of the existing group.
     *@param title Title of the group to be created
     *@return Group ID
     */
    private long getOrCreateGroupId(String title) {
        // Matches on title alone across all accounts and returns column 0 of the first match; when
        // nothing matches, a visible group in the write account is inserted at once, outside the
        // batch, so it remains even if the batch later fails.
        Cursor cursor = fContentResolver.query(ContactsContract.Groups.CONTENT_URI,
                Utils.addIDtoProjection(new String[0]), Groups.TITLE + "=?", new String[] { title }, null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(0);
            } else {
                ContentValues cv = new ContentValues();
                cv.put(Groups.ACCOUNT_NAME, fWriteAccount.getName());
                cv.put(Groups.ACCOUNT_TYPE, fWriteAccount.getType());
                cv.put(Groups.GROUP_VISIBLE, "1");
                cv.put(Groups.TITLE, title);
                Uri g = fContentResolver.insert(Groups.CONTENT_URI, cv);
                return ContentUris.parseId(g);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Fills in mapping defaults only for ids the item lacks; e.g. if a default with id 5 exists
     * and the item already has field 5, the item's own value is kept.
     */
    protected void addDefaultDatabaseFields(Vector<DatabaseField> fields) {
		Set<DatabaseField> defaultDatabaseFields = fMappingProcessor.getDefaultDatabaseFields();
		for(DatabaseField defaultDatabaseField: defaultDatabaseFields) {
			if(getDatabaseFieldById(defaultDatabaseField.getId(), fields) == null) {
				fields.add(defaultDatabaseField);
			}
		}
	}


	/**
	 * A master field's value is a Vector of subfields, each mapped by its own id together with the
	 * parent id to a column; the parent's non-access-data restrictions are written again after
	 * each subfield. Subfields are always written with modification 0, so only plain fields see
	 * the caller's modification code.
	 */
	private void fillInValuesDependingOnComplexity(DatabaseField dbField,
			AndroidDBMappingItem2 androidMappedItem, int modification) {
		
		if( androidMappedItem.hasSubitems() ) {
			Vector<DatabaseField> masterDbFieldSubFields = (Vector<DatabaseField>)dbField.getValue(); 
			for(DatabaseField dbSubField : masterDbFieldSubFields) {
				
				AndroidDBMappingItem2 androidSubMappedItem = fMappingProcessor.
						convertFieldIdToAndroidDBMappingItem(dbSubField.getId(), dbField.getId());

				if (androidSubMappedItem != null) {
					addNativeField(dbSubField, androidSubMappedItem, 0);
					
					//add the mappings for the parent Item
					if( androidMappedItem.getRestrictions() != null ) {
						for (MappingRestriction mSubRestriction : androidMappedItem.getRestrictions()) {
							if( mSubRestriction.isAccessData() == false ) {
								fValues.put(mSubRestriction.getColumnName(), mSubRestriction.getValue());
							}
						}
					}
				}
            }
		} else {
			addNativeField(dbField, androidMappedItem, modification);
		}
		
	}

	/**
	 * The content resolver is passed on again before init, since setContentResolver may have
	 * replaced it after construction.
	 */
	public void initNativeEnum(boolean modifiedRecords, boolean onlyCalculateContactsCount) {
		fPeoplePagedCursor.setContentResolver(fContentResolver);
		fPeoplePagedCursor.init(modifiedRecords, onlyCalculateContactsCount, accountName);
	}

    public AndroidDatabaseItem getNextDatabaseItem() throws DatabaseException {
        return fPeoplePagedCursor.getNextDatabaseItem(accountName);
    }

    public AndroidDatabaseItem getNextDatabaseItemWithoutFields() throws DatabaseException {
    	return fPeoplePagedCursor.getNextDatabaseItemWithoutFields();
    }
  
    public void fillCurrentDatabaseItem(AndroidDatabaseItem dbItem) throws DatabaseException {
    	fPeoplePagedCursor.fillCurrentDatabaseItem(dbItem);
    }

    public void fillCurrentDatabaseItemWithPhotoField(AndroidDatabaseItem dbItem) throws DatabaseException {
    	fPeoplePagedCursor.fillCurrentDatabaseItemWithPhotoField(dbItem);
    }
    
    protected ContentResolver getContentResolver() {
        return fContentResolver;
    }

    public void setContentResolver(ContentResolver contentResolver) {
        fContentResolver = contentResolver;
    }
    
    /**
     * Lists plain top-level items with no subfield ids and master items with the ids of their
     * children; when an account name is set and is not "Google" ignoring case, item 504 is left
     * out. Subitems are reported only inside their master's list.
     */
    public Vector<DatabaseSupportedField> getSupportedFields() {
    	Vector<DatabaseSupportedField> fields = new Vector<DatabaseSupportedField>();
    	Collection<AndroidDBMappingItem2> items = fMappingProcessor.getAllItems();
    	for(AndroidDBMappingItem2 adbItem : items){
    		if(accountName!=null && !accountName.equalsIgnoreCase("Google")){
    			if(adbItem.getId() == 504 )
    				continue;
    		}
    		if (adbItem.isNotSubitem() && !adbItem.hasSubitems()) {
    			fields.addElement(new DatabaseSupportedField(adbItem.getId(), 
    					new int[0], 0, adbItem.getLimit(), true));
    		}		
    			if(adbItem.hasSubitems()){
    				int [] subfields = getChildren(adbItem, items);
    				fields.addElement(new DatabaseSupportedField(adbItem.getId(), 
    					subfields, 0, adbItem.getLimit(), true));			
    		}
    		
    	}
    	return fields;
    }
    
    /**
     * Collects, in collection order, the ids of subitems whose parent id equals the given item's
     * id; an item with no children yields an empty array.
     */
    private int[] getChildren(AndroidDBMappingItem2 parentItem, Collection<AndroidDBMappingItem2> items){
    	List<AndroidDBMappingItem2> result = new ArrayList<AndroidDBMappingItem2>();
    	for (AndroidDBMappingItem2 childItem : items){
    		if (childItem.isSubitem() && parentItem.getId() == childItem.getParentId()){
    			result.add(childItem);
    		}
    	}
    	int[] subItems = new int[result.size()];
    	for (int i = 0; i< result.size(); i++){
    		subItems[i] = result.get(i).getId();
    	}    	
    	return subItems;
    }
    
    public int getTotalItems() {
    	fPeoplePagedCursor.setContentResolver(fContentResolver);
        return fPeoplePagedCursor.getTotalItems();
    }

    

    /**
     * Drops the cached page and clears the scratch buffers; fBatchOperations is not touched here.
     */
    public void close() {
        fPeoplePagedCursor.invalidate();
        fValues.clear();
        fNameValues.clear();
        fOrgValues.clear();
    }

    /**
     * The name must be stored before choosing the account, because findCorrectAccount reads
     * accountName in the tablet case.
     */
    public void open (String accountName){
	this.accountName = accountName;
        fWriteAccount = findCorrectAccount(fMappingProcessor.getWriteAccounts());
    }
    
    /**
     * Entries are tried in order. With the "device_tablet_type" preference set, the first entry is
     * renamed to the open account name and returned. A preverified entry, or one with neither name
     * nor type, is returned as is. Otherwise the first device account matching by name or by type
     * is copied into the entry, e.g. an entry with only a type takes the name of the first device
     * account of that type. No match, or no entries, gives null.
     */
    protected AccountToSync findCorrectAccount(AccountToSync[] writeAccounts) {
        Account[] accounts = AccountManager.get(fAndroidContext).getAccounts();
        for (AccountToSync sync : writeAccounts) {
        	
        	if(sessionPrefs.getBoolean("device_tablet_type", false)){
        		sync.setName(accountName);
		return sync;
        	}
        	
            if (sync.isPreverified()
                    || sync.getName() == null && sync.getType() == null) {
                return sync;
            }
            for (Account deviceAccount : accounts) {
                if (deviceAccount.name.equals(sync.getName())
                        || deviceAccount.type.equals(sync.getType())) {
                    sync.setName(deviceAccount.name);
                    sync.setType(deviceAccount.type);
                    return sync;
                }
            }
        }
        return null;
    }

	/******************** Methods declarations for Paged cursor interface ********************/

	public String readAndroidDataToDatabaseField(Cursor cursor,
			String tableName, Vector<DatabaseField> dbFieldsList) {
		
		// Raw-contact rows have no mimetype, so lookup uses null, and data rows read theirs from
		// projection column 2; the mimetype is returned even when no item maps it, so callers can
		// still branch on it.
		String mimetype = null;
		
		if( "raw_contacts".equals(tableName) == false ) {
			mimetype = cursor.getString(2);
		}
		
		List<AndroidDBMappingItem2> items = fMappingProcessor.getItems(mimetype);
		
		if( items == null ) {
			return mimetype;
		}
		
		for (AndroidDBMappingItem2 amdi : items) {
			readNextField(cursor, amdi, mimetype, dbFieldsList);
		}
		
		return mimetype;
	}

	private void readNextField(Cursor cursor, AndroidDBMappingItem2 mappedItem, String mimetype, 
            Vector<DatabaseField> dbFieldsList){
		
		// Rows failing the item's column or restriction checks add nothing; an id of -1 or a
		// reached limit also skips the item.
		if (checkItemRestrictions(cursor, mappedItem)) {
			int masterDbFieldId = mappedItem.getId();
			if (masterDbFieldId != -1 && !isDatabaseFieldLimitReached(mappedItem)) {
				if (mappedItem.hasSubitems()) { // It is a masterDField
					Vector<DatabaseField> subfields = new Vector<DatabaseField>();
					fillSubfields(cursor, subfields, mimetype, masterDbFieldId);
					// A master field is added only when at least one subfield was read, but its
					// count rises either way, so an empty row still uses up one place under the
					// limit.
					if (subfields.size() > 0) {
						addDatabaseField(dbFieldsList, masterDbFieldId,
								subfields);
					}
					incrementTypeCount(mappedItem);

				} else if (masterDbFieldId == 502) {
				    // actually, a simple field... related to the GROUP MIMETYPE
				    String title = getGroupNameById(
				        cursor.getString(mappedItem.getColumnIndex()) );
                    DatabaseField groupsField =
                        getDatabaseFieldById(502, dbFieldsList);
				    if (groupsField == null) {
				        groupsField = addDatabaseField(
	                            dbFieldsList, 502,
	                                new Vector<String>());
				    }
				    ((Vector<String>)groupsField.getValue()).add(title);
				    incrementTypeCount(mappedItem);
				} else { // It is simple field
					addDatabaseField(dbFieldsList, masterDbFieldId, cursor, mappedItem);
					incrementTypeCount(mappedItem);
				}
			}
		}
	}

	/**
	 * Converts one cursor column by the mapping's value type and appends it as a field; a null
	 * result adds nothing and returns null.
	 */
	private DatabaseField addDatabaseField(Vector<DatabaseField> dbFields, int dbFieldId,
            Cursor cursor, AndroidDBMappingItem2 mapping) {

        Object value = null;
        switch (mapping.getValueType()) {
            case 1 : {
                String strValue = cursor.getString(mapping.getColumnIndex());
				/*
				This is a fix for the smartphone with device Serial No. If record is read on a non-Google account -
				then, just ignore the google's result
				*/
            	if ( accountName!=null && accountName.equalsIgnoreCase("Google")) {
            		if(mapping.getId()==504 ) {
            			strValue = "google.device^" + strValue;
            		}
            	} else {
            		if(mapping.getId()==504 ) {
            			strValue = null;
            		}
            	}
            	// Empty text is dropped so that blank columns create no field.
            	if ( !LangUtils.isEmpty(strValue)) {
            		value = strValue;
            	}
                break;
            }
            case 2 : {
            	// Only the string "1" reads as true; "0", any other text and null all become
            	// false.
            	if ("1".equals(cursor.getString(mapping.getColumnIndex()))) {
            		value = Boolean.TRUE;
            	} else {
            		value = Boolean.FALSE;
            	}
                break;
            }
            case 3 : {
                String dateRaw = cursor.getString(mapping.getColumnIndex());
				if(dateRaw!=null) {
                	Time time = new Time();
                	// The RFC 3339 text's wall-clock fields are set on a UTC calendar, so they are
                	// read as UTC; e.g. 10:30 in the text becomes the instant 10:30 UTC, and the
                	// later zone switch does not move that instant.
                	time.parse3339(dateRaw);
                	TimeZone utc = TimeZone.getTimeZone("UTC");
                    TimeZone current = TimeZone.getTimeZone(Time.getCurrentTimezone());
                	Calendar cal = Calendar.getInstance( utc );
					cal.set(time.year, time.month, time.monthDay, time.hour, time.minute, time.second);
                	cal.set(Calendar.MILLISECOND,0);
                	// forces the fields to be computed in UTC before switching the time zone
                	cal.get(Calendar.HOUR_OF_DAY);
                	cal.setTimeZone(current);
                    value = new VersitDate(cal.getTime(), false);
                }
                break;
            }
            case 4 : {
                String dateRaw = cursor.getString(mapping.getColumnIndex());
                if(dateRaw!=null) {
                	try {
                		// Patterns are tried in order: yyyy-MM-dd, MM/dd/yyyy, yyyyMMdd, MMM dd
                		// yyyy, EEE-MMM-dd-yyyy, EEE MMM dd yyyy. parse(String) need not consume
                		// the whole text, so the first pattern accepting a leading part wins; if
                		// all fail, the value is null and no field is added.
                		value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_Samsung).parse(dateRaw).getTime(), true);
                	} catch (ParseException e1) {
                		try {
                			value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_MMDDYYYY).parse(dateRaw).getTime(), true);
                		} catch (ParseException e2) {
                			try {
                				value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_YYYYMMDD).parse(dateRaw).getTime(), true);
                			} catch (ParseException e3) {
                    			try {
                    				value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_MMM_DD_YYYY).parse(dateRaw).getTime(), true);
                    			} catch (ParseException e4) {
                    				try {
                    					value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_EEEMMMDDYYYY).parse(dateRaw).getTime(), true);
                    				} catch (ParseException e5) {
                    					try {
                    						value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_EEE_MMM_DD_YYYY).parse(dateRaw).getTime(), true);
                    					} catch (ParseException e6) {
                    						System.out.println ("DDD AndroidDBMappingItem2.VALUE_TYPE_DATE_MMDDYYYY exception555 setting value to null after trying all possible date formats");
                    						value = null;
                    					}

                        			}
                    			}
                			}
                		}
                	}
                }
                break;
            }
            case 5 : {

	    			try {
	    				// The column is read as milliseconds; any exception during the read leaves
	    				// the value null and adds no field.
	    				Long timeGMT = cursor.getLong(mapping.getColumnIndex());
	        			value = new VersitDate( timeGMT, true );
	    			} catch (Exception e3) {
	    				System.out.println ("VALUE_TYPE_DATE_LONG setting value to null ");
	    				 value = null;
	    			}

                break;
            }
            case 6 : {
                String dateRaw = cursor.getString(mapping.getColumnIndex());
                if(dateRaw!=null) {
	                try {
	                	// Same fallback chain as the other date case, but starting with yyyyMMdd
	                	// and then yyyy-MM-dd, so compact eight-digit dates are tried first.
	                	value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_YYYYMMDD).parse(dateRaw).getTime(), true);
	                } catch (ParseException e1) {
	                	try {
	                		value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_Samsung).parse(dateRaw).getTime(), true);
						} catch (ParseException e) {
	            			try {
	            				value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_MMDDYYYY).parse(dateRaw).getTime(), true);
	            			} catch (ParseException e2) {
                    			try {
                    				value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_MMM_DD_YYYY).parse(dateRaw).getTime(), true);
                    			} catch (ParseException e3) {
                    				try {
                    					value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_EEEMMMDDYYYY).parse(dateRaw).getTime(), true);
                    				} catch (ParseException e4) {
                    					try {
                    						value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_EEE_MMM_DD_YYYY).parse(dateRaw).getTime(), true);
                    					} catch (ParseException e5) {
                    						System.out.println ("DDD AndroidDBMappingItem2.VALUE_TYPE_DATE_MMDDYYYY exception555 setting value to null after trying all possible date formats");
                    						value = null;
                    					}

                        			} 
                    			}
	            			}
	            		}
	                }
                }
                break;
            }
            
            case 8 : {
                String dateRaw = cursor.getString(mapping.getColumnIndex());
                if(dateRaw!=null) {
	                try {
	                	// Starts with MM/dd/yyyy, then yyyy-MM-dd and yyyyMMdd, then the same
	                	// three named-month patterns.
	                	value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_MMDDYYYY).parse(dateRaw).getTime(), true);
					} catch (ParseException e) {
	                	try {
	                		value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_Samsung).parse(dateRaw).getTime(), true);
	                	} catch (ParseException e1) {
	                			try {
	                				value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_YYYYMMDD).parse(dateRaw).getTime(), true);
	                			} catch (ParseException e2) {
		            			try {
		            				value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_MMM_DD_YYYY).parse(dateRaw).getTime(), true);
		            			} catch (ParseException e3) {
		            				try {
		            					value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_EEEMMMDDYYYY).parse(dateRaw).getTime(), true);
		            				} catch (ParseException e4) {
		            					try {
		            						value = new VersitDate(getSimpelDateFormat(DATE_FORMAT_EEE_MMM_DD_YYYY).parse(dateRaw).getTime(), true);
		            					} catch (ParseException e5) {
		            						System.out.println ("DDD AndroidDBMappingItem2.VALUE_TYPE_DATE_MMDDYYYY exception555 setting value to null after trying all possible date formats");
		            						value = null;
		            					}
		                			}
		            			}
	                			}
	                		}
	            		}
	                }
                break;
            }
            case 7 : {
                // The blob is taken as is; printing its length assumes a non-null column, which
                // checkItemRestrictions ensures for photo rows.
                value = cursor.getBlob(mapping.getColumnIndex());
                System.out.println("binary value....:"+ ((byte[])value).length);
                break;
            }
            // Types not listed above throw, so a mapping with a new value type fails here rather
            // than being silently dropped.
            default: {
                throw new IllegalArgumentException("unsupported value type: " +
                        mapping.getValueType());
            }
        }
        return addDatabaseField(dbFields, dbFieldId, value);
    }
	
	/**
	 * Reuses one SimpleDateFormat, switching its pattern and forcing GMT on each call, so parsing
	 * and formatting use the same zone and round-trip a date unchanged.
	 */
	private SimpleDateFormat getSimpelDateFormat(String datePattern) {
		if ( fSimpleDateFormat == null ){
			fSimpleDateFormat = new SimpleDateFormat(datePattern);
		} else {
			fSimpleDateFormat.applyPattern(datePattern);
		}
		fSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return fSimpleDateFormat;
	}

	private boolean checkItemRestrictions(Cursor cursor, AndroidDBMappingItem2 mappedItem) {
		// Only leaves, meaning subitems or items without subitems, need their own column to be
		// filled; masters keep their data in subitems. Photo rows are tested for a non-null blob,
		// others for non-empty text.
		if(mappedItem.isSubitem() || (mappedItem.hasSubitems() == false)) {
			
			if( (mappedItem.getMimeType() != null) && 
					mappedItem.getMimeType().equals("vnd.android.cursor.item/photo")) {
				byte[] photoData = cursor.getBlob(mappedItem.getColumnIndex());
				if(photoData == null){
					return false;
				}
			}
			else {
				String data = cursor.getString(mappedItem.getColumnIndex());
				if( LangUtils.isEmpty(data) ) {
					return false;
				}
			}
		}
		// Each restriction that is not access data must match exactly; e.g. a restriction value
		// "2" against a row holding "1" rejects the item, and a null restriction value accepts
		// only a null column.
		if(mappedItem.getRestrictions() != null) {
			for(MappingRestriction restriction : mappedItem.getRestrictions()){
				if(restriction.isAccessData() == false ) {
					String columnValue = cursor.getString(restriction.getColumnIndex());
					if( ((restriction.getValue() != null) && (restriction.getValue().equals(columnValue) == false )) ||
							((restriction.getValue() == null) && (columnValue != null))) {
						return false;
					}
				}
			}
		}
		
		return true;
	}

	private void fillSubfields(Cursor cursor, Vector<DatabaseField> masterDbFieldSubFields, 
            String mimetype, int masterDbFieldId){
		
		// Only complex mimetypes carry subfields; for others, nothing is added.
		if(fMappingProcessor.isComplexMimetype(mimetype)){
		    List<AndroidDBMappingItem2> subItems = fMappingProcessor.getSubitems(mimetype, masterDbFieldId);

		    // Counts for the subitems are dropped first, so each master row gets its own fresh
		    // subitem limits, e.g. a limit of 1 allows one subfield of that kind per master row.
		    for (AndroidDBMappingItem2 amdi : subItems) {
		        fTypesCounter.remove(amdi);
		    }
			for(AndroidDBMappingItem2 mappedItem : subItems) {
				if(checkItemRestrictions(cursor, mappedItem)){
					int dbFieldId = mappedItem.getId();
					if(dbFieldId != -1 && (isDatabaseFieldLimitReached(mappedItem) == false )){
						addDatabaseField(masterDbFieldSubFields, dbFieldId, cursor, mappedItem);
						incrementTypeCount(mappedItem);
					}
				}
			}
		}

	}

	private void incrementTypeCount(AndroidDBMappingItem2 amdi) {
		Integer typeCounter = fTypesCounter.get(amdi);
		if(typeCounter == null)
			typeCounter = Integer.valueOf(0);
		fTypesCounter.put(amdi, (typeCounter+1));		
	}

	/**
	 * A limit of -1 always counts as reached, so the item is never read; 0 means unlimited;
	 * otherwise the limit is reached once the count equals it, e.g. with limit 2 the third
	 * matching row is skipped.
	 */
	private boolean isDatabaseFieldLimitReached(AndroidDBMappingItem2 androidDBMappingItem) {
		int limit = androidDBMappingItem.getLimit();
		if(limit == -1) return true;
		if(limit == 0) return false;
		
		Integer numberAlreadyAppear = fTypesCounter.get(androidDBMappingItem);
		if(numberAlreadyAppear == null || numberAlreadyAppear.intValue() < limit) {
			return false;
		}
		
		return true;
	}

	private DatabaseField addDatabaseField(Vector<DatabaseField> dbFields, int dbFieldId, Object dbFieldValue){
		DatabaseField result = null;
		if (dbFieldValue != null) {
			result = new DatabaseFieldImpl(dbFieldId, dbFieldValue);
			dbFields.add(result);
		}
		return result;
	}

	/**
	 * Returns the first field with the id, or null when none matches or the list is null.
	 */
	private DatabaseField getDatabaseFieldById(int fieldId, Vector<DatabaseField> dbFieldsList) {
	    if (dbFieldsList != null) {
	        for (DatabaseField dbField : dbFieldsList) {
	            if (fieldId == dbField.getId()) {
	                return dbField;
	            }
	        }
	    }
        return null;
	}
	
	private String getGroupNameById(String id) {
	    String result = "";
	    // The id text must be numeric, since Integer.valueOf throws otherwise; when the group row
	    // is missing, the title returned is the empty string.
	    Cursor groups = fContentResolver.query(
	        ContentUris.withAppendedId(
	            ContactsContract.Groups.CONTENT_URI,
	            Integer.valueOf(id).intValue()),
	        new String[] { Groups.TITLE }, null, null, null);
	    if (groups != null) {
	        try {
	            if (groups.moveToFirst()) {
	                result = groups.getString(0);
	            }
	        } finally {
	            groups.close();
	        }
	    }
	    return result;
	}
	
	protected void addNativeField(DatabaseField dataField, AndroidDBMappingItem2 mapping, int modification){
		// A missing server field or value writes SQL NULL, so an update clears that column; the
		// one exception, modification 3 on column data15, leaves the column out of fValues and so
		// unchanged.
		if (dataField == null || dataField.getValue() == null) {
			if(modification == 3 && mapping.getDataColumnName().equals("data15")){
				System.out.println ("---------addNativeField :: mapping.getDataColumnName():"+mapping.getDataColumnName().toString() );
			}
			else{
			fValues.putNull(mapping.getDataColumnName());
		}
	    } else {
	        switch (mapping.getValueType()) {
	        case 1:
	            fValues.put(mapping.getDataColumnName(), (String) dataField.getValue());
	            break;
	        case 2:
	            // Booleans are stored as the strings "1" and "0", which the reading side turns
	            // back into true and false.
	            fValues.put(mapping.getDataColumnName(), (Boolean) dataField.getValue()? "1" : "0");
	            break;
	        case 3:
	            // The text is RFC 3339 in local time. gmtoff is the zone's offset in seconds at that
	            // instant, daylight saving included; e.g. an offset of 3600000 ms gives 3600.
	            TimeZone timezone = TimeZone.getTimeZone(Time.getCurrentTimezone());
	            long timeLocal = ((Date)dataField.getValue()).getTime();
	            Time time = new Time(timezone.getID());
	            time.set(timeLocal);
	            time.gmtoff = timezone.getOffset(timeLocal) / 1000;
	            fValues.put(mapping.getDataColumnName(), time.format3339(false));
	            break;
	        case 4: {
	        	// Each date value type is written back in the first pattern of its read chain, in
	        	// GMT, so it parses on the first try when read again.
	        	String dateFormattedSamsung = getSimpelDateFormat(DATE_FORMAT_Samsung).format((Date)dataField.getValue());
		        fValues.put(mapping.getDataColumnName(), dateFormattedSamsung);
	            break;
	        }
	        case 5:
	        	Long timeLng = Long.valueOf(((Date)dataField.getValue()).getTime());
	        	// Stored as epoch milliseconds, matching the getLong read of the same value type.
	        	fValues.put(mapping.getDataColumnName(), timeLng);
	        	break;
	        case 6: {
	        	String dateFormatted = getSimpelDateFormat(DATE_FORMAT_YYYYMMDD).format((Date)dataField.getValue());
		        fValues.put(mapping.getDataColumnName(), dateFormatted);
	            break;
                }
	        case 8: {
	        	String dateFormatted = getSimpelDateFormat(DATE_FORMAT_MMDDYYYY).format((Date)dataField.getValue());
	        	fValues.put(mapping.getDataColumnName(), dateFormatted);
	            break;
	        }
	        case 7:{
	        	System.out.println("modification="+modification+";;"+dataField.getId());
	        	// With modification 3, field 501 puts no blob, so that column is left as stored.
	        	if(modification == 3 && dataField.getId() == 501){
	        		System.out.println ("---------addNativeField :: dataField.getId() == 501" );
	        	}
				else{
	        		fValues.put(mapping.getDataColumnName(), (byte[])dataField.getValue());
				}
	            break;
	        }
	        default:
	            throw new IllegalArgumentException("unsupported value type: " +
	                    mapping.getValueType());
	        }
	    }
	}


	/******************** Methods for Update Access Provider API ********************/
	
	public void replaceAndroidDataToDatabaseField(Cursor cursor,
			String tableName, Vector<DatabaseField> dbFieldsList,
			Vector<DatabaseField> fieldsFromServer, int modification) {
		
		// Starts with an empty fValues so that only this row's columns are written by any update
		// queued below.
		fValues.clear();
		AndroidDBMappingItem2 mappingItem = null;
	    String mimeType = readAndroidDataToDatabaseField(cursor, tableName, dbFieldsList);

	    boolean fieldCameFromServer = false;
	    // Group rows and rows that map to no fields are left alone: they are neither updated nor
	    // deleted here.
	    if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType) || dbFieldsList.isEmpty()) {
	        return; // won't be processed at the moment
	    }
	    
	    boolean exactMatch = true;
	    for ( DatabaseField fieldFromDevice : dbFieldsList ) {
	        mappingItem = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(fieldFromDevice.getId());
            
	        // Each device field takes its server counterpart out of fieldsFromServer, so it is not
	        // inserted again later; fillInContentValues then writes the server value, or NULL when
	        // there is none.
	        DatabaseField fieldFromServer = getFieldFromServer(fieldFromDevice, fieldsFromServer);
            fillInContentValues(fieldFromDevice, fieldFromServer, modification);
            if ( fieldFromServer!=null ) {
        		fieldCameFromServer = true;
            }
            if ( !fExactMatch ) {
                exactMatch = false;
            }
        }

        
        // On the data table, an unmatched device organization row takes over the first server
        // organization field, so the company data updates the existing row instead of inserting a
        // second one.
        if ("data".equals(tableName)) {
            if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                for (DatabaseField fieldFromServer : fieldsFromServer) {
                    AndroidDBMappingItem2 androidMappedItem = fMappingProcessor.convertFieldIdToAndroidDBMappingItem(
                        fieldFromServer.getId());
                    if (androidMappedItem != null
                            && Organization.CONTENT_ITEM_TYPE.equals(androidMappedItem.getMimeType())) {
                        exactMatch = false;
				        fillInValuesDependingOnComplexity(fieldFromServer, androidMappedItem, modification);
				        // The loop breaks right after the removal, which keeps the for-each
				        // iterator from going on over the changed vector.
				        fieldsFromServer.remove(fieldFromServer);
				        break;
				    }
                }
            }
    		// A row with a server counterpart is updated only when some field differs; a row with
    		// none is deleted, because the server no longer holds it.
    		if (fieldCameFromServer) {
    			if(!exactMatch ) {
					String dataRowId = cursor.getString(0);
					addUpdateStatement(Data.CONTENT_URI, Data._ID, dataRowId);
				}
    		} else {
    			//if the fieldsFromServer already deleted
                //And then check the photo, fieldCameFromServer may be false
	    		if(modification == 3 && mappingItem.getDataColumnName().equals("data15")){
	    					// In this case the row is kept: modification 3 with a data15 mapping
	    					// keeps the stored photo rather than deleting it.
	    					System.out.println ("------------Photo unchanged, do nothing------------------");
	    		}
	    		else{
	    			String dataRowId = cursor.getString(0);
	    			addDataDeleteStatement(dataRowId);
	    		}
    		}
		} else if (!exactMatch) {
			// It should be RawContacts table
			String rawContactsRowId = cursor.getString(0);
			addUpdateStatement(RawContacts.CONTENT_URI, RawContacts._ID, rawContactsRowId);
		}

	}

	private DatabaseField getFieldFromServer(DatabaseField fieldFromDevice, Vector<DatabaseField> fieldsFromServer) {
	    // Finds the server field to pair with a device field: the first exact match with the same
	    // id, otherwise the last same-id field seen. E.g. with server phones A and B and device B,
	    // B is matched exactly; with device C, B is taken with fExactMatch false, so the row is
	    // updated to B. The chosen field is removed from the list.
	    fExactMatch = false;
        int index = -1;
        if (fieldsFromServer != null) {
            for (int i = 0; i < fieldsFromServer.size(); i++) {
                DatabaseField fieldFromServer = fieldsFromServer.get(i);
                if (fieldFromServer.getId() == fieldFromDevice.getId()) {
                    index = i;
                	if (compareFieldValues(fieldFromDevice, fieldFromServer)) {
                	    fExactMatch = true;
                		break;
                	}
                }
            }
        }
        return (index>=0)? fieldsFromServer.remove(index) : null;
	}

	private boolean compareFieldValues(DatabaseField field1, DatabaseField field2) {
		// The mapping is looked up with parent id 0. For masters, equal sizes are required and
		// every server subfield must have a device subfield with the same id and an equal value,
		// null equalling null; plain fields compare values with null-safe equals.
		boolean result = false;
		AndroidDBMappingItem2 mappingItem = fMappingProcessor.
				convertFieldIdToAndroidDBMappingItem(field2.getId(), 0);
		if ( mappingItem.hasSubitems() ) {
			Vector<DatabaseField> subfields1 = (Vector<DatabaseField>) field2.getValue();
			Vector<DatabaseField> subfields2 = (Vector<DatabaseField>) field1.getValue();
			if ((subfields2 != null) && (subfields1 != null) && (subfields2.size() == subfields1.size())) {
				for (DatabaseField subfield1 : subfields1) {
					boolean valueExists = false;
					for (DatabaseField subfield2 : subfields2) {
						if ((subfield2.getId() == subfield1.getId()) && 
								(subfield1.getValue() == null?
								subfield2.getValue() == null :
								subfield1.getValue().equals(subfield2.getValue()))) {
							valueExists = true;
							break;
						}
					}
					if (valueExists == false) {
						return result;
					}
				}
				result = true;
			}
		} else {
			if ( field2.getValue() == null ) {
				result = (field1.getValue() == null);
			} else {
				result = field2.getValue().equals( field1.getValue() );
			}
		}
		return result;
	}

	private void fillInContentValues(DatabaseField fieldFromDevice,
			DatabaseField fieldFromServer, int modification) {
		AndroidDBMappingItem2 mappingItem = fMappingProcessor.
				convertFieldIdToAndroidDBMappingItem(fieldFromDevice.getId());
		// For masters, each device subfield is written with the server's same-id subfield or NULL,
		// which also covers a missing server field; server subfields unknown on the device are
		// then added, so the row ends up with the server's full set.
		if ( mappingItem.hasSubitems() ) {
			Vector<DatabaseField> vectorFromServer = null;
			if(fieldFromServer != null){
				vectorFromServer =(Vector<DatabaseField>) fieldFromServer.getValue();
			}
			Vector<DatabaseField> vectorFromDevice = (Vector<DatabaseField>) fieldFromDevice.getValue();
			for (DatabaseField subfieldFromDevice : vectorFromDevice) {
				mappingItem = fMappingProcessor.
						convertFieldIdToAndroidDBMappingItem(
							subfieldFromDevice.getId(), fieldFromDevice.getId()
							);
				addNativeField(getDatabaseFieldById(subfieldFromDevice.getId(),
				    		vectorFromServer),
						mappingItem, 0);
			}
			if (vectorFromServer != null) {
	            for (DatabaseField subfieldFromServer : vectorFromServer) {
	                if (getDatabaseFieldById(subfieldFromServer.getId(),
	                		vectorFromDevice) == null) {
	                	mappingItem = fMappingProcessor.
	    						convertFieldIdToAndroidDBMappingItem(
	    							subfieldFromServer.getId(), fieldFromDevice.getId()
	    							);
	    				addNativeField(subfieldFromServer, mappingItem, 0);
	                }
	            }
			}
		} else {
			addNativeField(fieldFromServer, mappingItem, modification);
		}
	}

	public void clearTypesCounter() {
		fTypesCounter.clear();
	}

	public AccountToSync getWriteAccount() {
		return fWriteAccount;
	}

	public boolean isUsingUtcDates() {
		return fMappingProcessor.isUsingUtcDates();
	}

	public int getMaxItemSize() {
		return fMappingProcessor.getMaxItemSize();
	}
	public void debug(String message) {
		System.out.println("Contact Batch:- Contacts2DAOImpl:" + message);
	}

	/**
	 * Queues a replace per item, applying the batch first whenever the next item would pass the
	 * size cap; ids are set to each item's target only after all batches succeed. Group
	 * memberships are deleted through the resolver at once, outside the batch.
	 */
	public void replace(Vector<DatabaseItem> databaseItems) throws DatabaseException {
		
		fBatchOperations.clear();
		int del_item_size = databaseItems.size();
		int i =0;
		for (i = 0; i < del_item_size; i++) {
			//test if adding the incoming contact would make the 
			//batch inconsistent
			if(isMaxBatchSize(databaseItems.get(i))){
				//call the executeBatch with existing items
				ContentProviderResult[] results = null;
				// j is used only in the debug line of executeBatch, as a contact count.
				int j = i-1;
				try {
					results = executeBatch(j,results);
					fBatchOperations.clear();
					//add this contact as a fresh start
					if(results!=null){
						addToReplaceBatch(databaseItems.get(i));
					}
				}
				catch(DatabaseException e){
					throw new DatabaseException("Contacts2DAOimpl:Unable to add item in Batch ", e);
				}
				// executeBatch throws on failure, so this early return is taken only when
				// applyBatch gives back null.
				if(results==null){
					return;
				}
			}
			else{
				addToReplaceBatch(databaseItems.get(i));
			}	
		}
		
		//if we are here normally i = databaseItems.size()
		
		if (!fBatchOperations.isEmpty()) {
			ContentProviderResult[] results = null;
			try {
				results = executeBatch(del_item_size,results);		
				fBatchOperations.clear();
			}
			catch(DatabaseException e){
				throw new DatabaseException("Contacts2DAOimpl:Unable to replace item in Batch ", e);
			}	
			if(results==null){
				return;
			}
		}
		
		for (i = 0; i < del_item_size; i++) {
			AndroidDatabaseItem androidDbItem = (AndroidDatabaseItem)databaseItems.get(i);
			// A replaced contact keeps its raw contact id, so its target becomes its id.
			androidDbItem.setId(androidDbItem.getTarget());
		}
		fBatchOperations.clear();
    }
    
    /**
     * Raw-contact ids are gathered in result order across all batches and assigned by position,
     * e.g. the third raw_contacts URI returned goes to item 2; this relies on each item producing
     * exactly one raw-contact insert, in item order.
     */
    public void add(Vector<DatabaseItem> databaseItems) throws DatabaseException {

        fBatchOperations.clear();
        Vector<String> rawContactIds = new Vector<String>();
        int size = databaseItems.size();
        int i = 0;
        for( i = 0; i < size; i++ ) {
        	
            if(isMaxBatchSize(databaseItems.get(i))){
				//call the executeBatch with existing items
				ContentProviderResult[] results = null;
				int j = i-1;
				try {
					results = executeBatch(j,results);
					findRawContactId(results,rawContactIds);
					fBatchOperations.clear();
					//add this contact as a fresh start
					addToBatch(databaseItems.get(i));
				}
				catch(DatabaseException e){
					throw new DatabaseException("Contacts2DAOimpl:Unable to add item in Batch ", e);
				}
				if(results==null){
					return;
				}
			}
			else{
				addToBatch(databaseItems.get(i));
			}
        }

		if (!fBatchOperations.isEmpty()) {
			ContentProviderResult[] results = null;
			try {
				results = executeBatch(size,results);	
				findRawContactId(results,rawContactIds);
				fBatchOperations.clear();
			}
			catch(DatabaseException e){
				throw new DatabaseException("Contacts2DAOimpl:Unable to add item in Batch ", e);
			}
			if(results==null){
				return;
			}	
		}

        for( i = 0; i < size; i++ ) {
            AndroidDatabaseItem androidDbItem = (AndroidDatabaseItem)databaseItems.get(i);
			androidDbItem.setId(rawContactIds.get(i));
	    }
        fBatchOperations.clear();
    }
	/**
	 * Estimates one operation per field plus one for the raw contact; e.g. 480 pending operations
	 * and an item of 12 fields gives 493, which is over 490, so the pending batch is applied
	 * first.
	 */
	private boolean isMaxBatchSize(DatabaseItem databaseItem){
		int nextContactQueryCount =1;
		if (databaseItem.getFields()!= null){
			nextContactQueryCount = nextContactQueryCount+databaseItem.getFields().size();
		}
		return (fBatchOperations.size()+nextContactQueryCount)>490;
	}
    /**
     * The results argument is overwritten and returned; noOfContact only feeds the timing log.
     * Both provider exceptions are rethrown as DatabaseException.
     */
    private ContentProviderResult[] executeBatch(int noOfContact, ContentProviderResult[] results) throws DatabaseException{
    	
    	try {
			long start = System.currentTimeMillis();
			results = fContentResolver.applyBatch(ContactsContract.AUTHORITY, fBatchOperations);
			debug("ContentResolver.applyBatch() : query=" + fBatchOperations.size() + 
			",contacts=" + noOfContact +
			",time=" + (System.currentTimeMillis() - start) + " ms");
		} catch (RemoteException e) {
			throw new DatabaseException("Contacts2DAOimpl:Unable to Execute Batch ", e);
		} catch (OperationApplicationException e) {
			throw new DatabaseException("Contacts2DAOimpl:Unable to Execute Batch ", e);
		}
		return results;
    	
    }
    /**
     * Only URIs whose path contains raw_contacts count, so data and group-membership inserts in
     * the same batch are skipped.
     */
    private Vector<String> findRawContactId(ContentProviderResult[] results, Vector<String> rawContactIds){
    	int size = results.length;
    	for (int i = 0; i<size ; i++ ){
			if(results[i].uri!= null){
				if(results[i].uri.getPath().contains("raw_contacts")){
					rawContactIds.add(Long.toString(ContentUris.parseId(results[i].uri)));
				}
			}
		}
		return rawContactIds;
    }
    
	/**
	 * The raw-contact insert lands at the current list size, and that index is the back reference
	 * for all of this item's data inserts; its values also hold any fields mapped to raw_contacts.
	 */
	private void addToBatch(DatabaseItem databaseItem) throws DatabaseException {
		long startTime = System.currentTimeMillis();
		fValues.clear();
 
        if(fWriteAccount == null){
        	throw new DatabaseException("Cannot add contact. No correct accounts found");
        }

        fValues.put(RawContacts.ACCOUNT_TYPE, fWriteAccount.getType());
        fValues.put(RawContacts.ACCOUNT_NAME, fWriteAccount.getName());

        if(srcIdIncr>999) srcIdIncr=0;
        fValues.put(RawContacts.SOURCE_ID, Long.toString(System.currentTimeMillis()+srcIdIncr++) );
        
        int rawContactInsertIndex = fBatchOperations.size();

		Vector<DatabaseField> serverFields = databaseItem.getFields();
		
		for ( DatabaseField databaseField : serverFields ) {
		    
			AndroidDBMappingItem2 androidMappedItem = fMappingProcessor.
					convertFieldIdToAndroidDBMappingItem(databaseField.getId());
			if (androidMappedItem != null && "raw_contacts".equals(androidMappedItem.getTable())){
				debug("-----Adding  values to raw_contact table11");
				if(androidMappedItem.getRestrictions() != null ) {
					for (MappingRestriction mrestriction : androidMappedItem.getRestrictions()) {
						if(mrestriction.isAccessData() == false ) {
							fValues.put(mrestriction.getColumnName(), mrestriction.getValue());
							debug("Value :" + mrestriction.getColumnName()+"--" + mrestriction.getValue());
						}
					}
				}
				fillInValuesDependingOnComplexity(databaseField, androidMappedItem, ((AndroidDatabaseItem)databaseItem).modification());
			}
		}
		
		Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
		
		builder.withValues(fValues);
		fBatchOperations.add(builder.build());		
		addFieldsToBatch(databaseItem,rawContactInsertIndex);
        debug("addToBatch():FieldMapping: " + (System.currentTimeMillis() - startTime) + " ms");
    }
	/**
	 * Queues two deletes per item: the raw contact, as sync adapter, and its data rows selected by
	 * raw_contact_id, both using the item's target as the id.
	 */
	private void addToDeleteBatch(DatabaseItem databaseItem) throws DatabaseException {
		long startTime = System.currentTimeMillis();
		Uri.Builder builder = RawContacts.CONTENT_URI.buildUpon();
		builder = builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString());
		Uri.Builder dataBuilder = Data.CONTENT_URI.buildUpon();
		String contactId = databaseItem.getTarget();
		final Builder builderForBatch = ContentProviderOperation.newDelete(builder.build());
		final Builder dataBuilderForBatch = ContentProviderOperation.newDelete(dataBuilder.build());
		builderForBatch.withSelection(RawContacts._ID + " = ? ", new String[] {contactId});
		dataBuilderForBatch.withSelection(Data.RAW_CONTACT_ID+"=?", new String[]{contactId});
		fBatchOperations.add(builderForBatch.build());
		fBatchOperations.add(dataBuilderForBatch.build());
		debug("addToDeleteBatch():FieldMapping: " + (System.currentTimeMillis() - startTime) + " ms");
	}	
    /**
     * Like updateNativeItem's replace path, but it queues into the shared batch instead of
     * applying it, and it sets the version even though the contact already exists.
     */
    private void addToReplaceBatch(DatabaseItem databaseItem) throws DatabaseException{
        fValues.clear();
        fNameValues.clear();
        fOrgValues.clear();
        
        String rawContactId = databaseItem.getTarget();
		clearTypesCounter();
        Cursor dataCursor = fContentResolver.query(ContactsContract.Data.CONTENT_URI,
                fMappingProcessor.getDataProjection(),
                Data.RAW_CONTACT_ID + "=?",
                new String[] { rawContactId },
                Data.RAW_CONTACT_ID);
        
        Vector<DatabaseField> fieldsFromServer = new Vector<DatabaseField>();
        fieldsFromServer.addAll( databaseItem.getFields() );
		Vector<DatabaseField> toReadFieldsFromDevice = new Vector<DatabaseField>();
		try {
	    	while (dataCursor.moveToNext()) {
	    		replaceAndroidDataToDatabaseField(dataCursor, "data", toReadFieldsFromDevice, 
	    				fieldsFromServer, ((AndroidDatabaseItem)databaseItem).modification());
	    		toReadFieldsFromDevice.clear();
	    	}
		} finally {
		    dataCursor.close();
		}


        int versionAdjustment = 0;
        
		for ( DatabaseField dbField : fieldsFromServer ) {
		    // Cleared per field because replaceAndroidDataToDatabaseField and the previous field
		    // leave columns behind.
		    fValues.clear();
		    int fieldId = dbField.getId();
		    if ( 86==fieldId ) {
		        boolean userIsSim = (Boolean)dbField.getValue();
		        if ( userIsSim ) {
		            versionAdjustment |= (1<<30);
		        }
		    }
		    if ( 87==fieldId ) {
                boolean userIsFb = (Boolean)dbField.getValue();
                if ( userIsFb ) {
                    versionAdjustment |= (1<<29);
                }
		    }
		    
		    
			AndroidDBMappingItem2 androidMappedItem = fMappingProcessor.		            
					convertFieldIdToAndroidDBMappingItem(fieldId);
	
			if (androidMappedItem != null){
				Uri uri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, androidMappedItem.getTable());
				if ("raw_contacts".equals(androidMappedItem.getTable()) && databaseItem.getTarget() != null ){
					if( androidMappedItem.getRestrictions() != null ) {
						for (MappingRestriction mrestriction : androidMappedItem.getRestrictions()) {
							if( mrestriction.isAccessData() == false ) {
								fValues.put(mrestriction.getColumnName(), mrestriction.getValue());
							}
						}
					}
					fillInValuesDependingOnComplexity(dbField, androidMappedItem, ((AndroidDatabaseItem)databaseItem).modification());

	                Builder builder = ContentProviderOperation.newUpdate(uri)
	                    .withSelection(RawContacts._ID + "=?", new String[] { databaseItem.getTarget() })
	                    .withValues(fValues);
	                fBatchOperations.add(builder.build());
				}

				if ("data".equals(androidMappedItem.getTable())) {
					if (GroupMembership.CONTENT_ITEM_TYPE.equals(androidMappedItem.getMimeType())) {
	                    Uri.Builder dataBuilder = Data.CONTENT_URI.buildUpon();
	                    ContentValues fGroupValues = new ContentValues();
	                    // Existing memberships of this mimetype are deleted at once, not in the
	                    // batch, then one insert is queued per category, so the contact ends up
	                    // with exactly the server's groups.
	                    getContentResolver().delete(dataBuilder.build(), Data.RAW_CONTACT_ID+"=? and "+Data.MIMETYPE+"=?", new String[]{databaseItem.getTarget(),androidMappedItem.getMimeType()});
						fGroupValues.put(Data.MIMETYPE, androidMappedItem.getMimeType());
	                    for (String category : (Vector<String>)dbField.getValue()) {
                            fGroupValues.put(androidMappedItem.getDataColumnName(),
                                getOrCreateGroupId(category));
                            addToBatchInsert(uri, fGroupValues, databaseItem.getTarget());
	                    }
                        fGroupValues.clear();
					}
					else
					{
					fValues.put(Data.MIMETYPE, androidMappedItem.getMimeType());
					if( androidMappedItem.getRestrictions() != null ) {
						for (MappingRestriction mrestriction : androidMappedItem.getRestrictions()) {
							fValues.put(mrestriction.getColumnName(), mrestriction.getValue());
						}
					}

				    fillInValuesDependingOnComplexity(dbField, androidMappedItem, ((AndroidDatabaseItem)databaseItem).modification());
				    if (StructuredName.CONTENT_ITEM_TYPE.equals(androidMappedItem.getMimeType())) {
				        fNameValues.putAll(fValues);
				        fValues.clear();
				    } else if (Organization.CONTENT_ITEM_TYPE.equals(androidMappedItem.getMimeType())) {
				        fOrgValues.putAll(fValues);
				        fValues.clear();
				    } else {
			            addToBatchInsert(uri, fValues, databaseItem.getTarget());
				    }
					}
                }
			}
		}
        fValues.clear();
		if (fNameValues.size() > 0) {
		    addToBatchInsert(ContactsContract.Data.CONTENT_URI, fNameValues, databaseItem.getTarget());
		}
		if (fOrgValues.size() > 0) {
		    addToBatchInsert(ContactsContract.Data.CONTENT_URI, fOrgValues, databaseItem.getTarget());
		}

		AndroidDatabaseItem androidDbItem = (AndroidDatabaseItem)databaseItem;
            // The version is the initial contact version ORed with the field 86 and 87 bits, as
            // for new contacts.
            androidDbItem.setVersion( fMappingProcessor.getInitialContactVersion() | versionAdjustment );
	    System.out.println("-------UPDATEFieldsToBatch.fMappingProcessor-:" + fMappingProcessor.getInitialContactVersion()+"--Version :"+androidDbItem.getVersion());
    }
	
	/**
	 * Queues the data rows of one new contact, each back-referencing the raw-contact insert at
	 * rawContactInsertIndex; fields mapped to raw_contacts are skipped here, since addToBatch
	 * already put them into that insert.
	 */
	private void addFieldsToBatch(DatabaseItem databaseItem,int rawContactInsertIndex){
		fValues.clear();
		fNameValues.clear();
		fOrgValues.clear();

		Vector<DatabaseField> fieldsFromServer = databaseItem.getFields();
        int versionAdjustment = 0;
		clearTypesCounter();

		
        for ( DatabaseField dbField : fieldsFromServer ) {
            int fieldId = dbField.getId();
            if ( 86==fieldId ) {
                boolean userIsSim = (Boolean)dbField.getValue();
                if ( userIsSim ) {
                    versionAdjustment |= (1<<30);
                }
            }
            if ( 87==fieldId ) {
        		boolean userIsFb = (Boolean)dbField.getValue();
        		if ( userIsFb ) {
        			versionAdjustment |= (1<<29);
        		}
            }
            
            AndroidDBMappingItem2 androidMappedItem = fMappingProcessor.
                    convertFieldIdToAndroidDBMappingItem(fieldId);
        	if (androidMappedItem != null){
                Uri uri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, androidMappedItem.getTable());
				if ("data".equals(androidMappedItem.getTable())) {
						fValues.put(Data.MIMETYPE, androidMappedItem.getMimeType());
						if( androidMappedItem.getRestrictions() != null ) {
							for (MappingRestriction mrestriction : androidMappedItem.getRestrictions()) {
								fValues.put(mrestriction.getColumnName(), mrestriction.getValue());
							}
						}
					// Restriction columns are put before this check here, so group rows also carry
					// them along with the mimetype.
					if (GroupMembership.CONTENT_ITEM_TYPE.equals(androidMappedItem.getMimeType())) {
                        for (String category : (Vector<String>)dbField.getValue()) {
                            fValues.put(androidMappedItem.getDataColumnName(),
                                getOrCreateGroupId(category));
                            addToBatchInsert(uri, fValues, rawContactInsertIndex);
                        }
                        fValues.clear();
                    } else
                       {
						fillInValuesDependingOnComplexity(dbField, androidMappedItem, ((AndroidDatabaseItem)databaseItem).modification());
						if (StructuredName.CONTENT_ITEM_TYPE.equals(androidMappedItem.getMimeType())) {
							fNameValues.putAll(fValues);
							fValues.clear();
						} else if (Organization.CONTENT_ITEM_TYPE.equals(androidMappedItem.getMimeType())) {
						fOrgValues.putAll(fValues);
							fValues.clear();
						} else {
				    	addToBatchInsert(uri, fValues, rawContactInsertIndex);
						}
					}
                }
        		fValues.clear();
        	}
		}   
		if (fNameValues.size() > 0) {
		    addToBatchInsert(ContactsContract.Data.CONTENT_URI, fNameValues, rawContactInsertIndex);
		}
		if (fOrgValues.size() > 0) {
		    addToBatchInsert(ContactsContract.Data.CONTENT_URI, fOrgValues, rawContactInsertIndex);
		}
		AndroidDatabaseItem androidDbItem = (AndroidDatabaseItem)databaseItem;
        androidDbItem.setVersion( fMappingProcessor.getInitialContactVersion() | versionAdjustment );
        System.out.println("-------addFieldsToBatch.fMappingProcessor-:" + fMappingProcessor.getInitialContactVersion()+"--Version :"+androidDbItem.getVersion());
	}
	
	/** Adds insert statement for the particular info to fBatchOperations. */
    private void addToBatchInsert(Uri uri, ContentValues values, int previousResultIndex) {
        Builder builder = ContentProviderOperation.newInsert(uri).withValues(values)
                    					.withValueBackReference(Data.RAW_CONTACT_ID, previousResultIndex);
        
        fBatchOperations.add(builder.build());
    }
    
    /**
     * Queues two deletes per item and applies them in batches of at most about 490 operations;
     * after all batches succeed each item gets the id i followed by "1", e.g. item 0 gets "01" and
     * item 12 gets "121".
     */
    public void delete(Vector<DatabaseItem> databaseItems) throws DatabaseException  {
    	
    	fBatchOperations.clear();
		int del_item_size = databaseItems.size();
		int i =0;
		for (i = 0; i < del_item_size; i++) {
			//test if adding the incoming contact would make the 
			//batch inconsistent
			if(isMaxBatchSize(databaseItems.get(i))){
				//call the executeBatch with existing items
				ContentProviderResult[] results = null;
				// j only reaches the debug line of executeBatch, as a contact count.
				int j = i-1;
				try {
					results = executeBatch(j,results);
					fBatchOperations.clear();
				}
				catch(DatabaseException e){
					throw new DatabaseException("Contacts2DAOimpl:Unable to delete item in Batch ", e);
				}
				//add this contact as a fresh start
				if(results!=null){
					AndroidDatabaseItem delItem = (AndroidDatabaseItem)databaseItems.get(i);
					addToDeleteBatch(delItem);
				}
				else{
					// Reached only when applyBatch returns null, since failures throw above; the
					// remaining items are left unqueued.
					return;
				}
			}
			else{
				AndroidDatabaseItem delItem = (AndroidDatabaseItem)databaseItems.get(i);
				addToDeleteBatch(delItem);
			}	
		}
		
		//if we are here normally i = databaseItems.size()
		
		if (!fBatchOperations.isEmpty()) {
			ContentProviderResult[] results = null;
			try {
				results = executeBatch(del_item_size,results);
				fBatchOperations.clear();
			}
			catch(DatabaseException e){
				throw new DatabaseException("Contacts2DAOimpl:Unable to delete item in Batch ", e);
			}	
			if(results==null){
				return;
			}
		}
		
		for (i = 0; i < del_item_size; i++) {
			AndroidDatabaseItem androidDbItem = (AndroidDatabaseItem)databaseItems.get(i);
			androidDbItem.setId(i+"1");
		}
		fBatchOperations.clear();
    }
}
