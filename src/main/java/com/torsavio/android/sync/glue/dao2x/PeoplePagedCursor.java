/*
 * Reads raw contacts from the Android contacts provider for sync and turns each one into an
 * AndroidDatabaseItem holding its id, a version and the fields from its raw_contacts row and its
 * data rows. The constructor builds the account selection strings once. init opens an id cursor
 * ordered by _ID, and each getNext call advances that cursor by one row. Field reads go through an
 * active page: two cursors over raw_contacts and data, limited to an _id range of at most pageSize
 * ids and walked forward in step with the id cursor, so items must be taken in ascending order.
 * setContentResolver must be called before init.
 */
package com.torsavio.android.sync.glue.dao2x;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PeoplePagedCursor {

	/**
	 * Single-bit flags ORed into a contact's version when it is starred or set to send to
	 * voicemail, so toggling either one changes the version; for example version 5 on a starred
	 * contact becomes 5 + 0x40000000 = 1073741829.
	 */
	public static final int VERSION_ADJUSTMENT_FAVORITE = 0x40000000;
	public static final int VERSION_ADJUSTMENT_VOICEMAIL = 0x20000000;
	public static final String GOOGLE_ACCOUNT_DOMAIN_NAME = "@gmail.com";
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private ContentResolver fContentResolver;
	private MappingProcessor2 fMappingProcessor;
	private Contacts2DAOImpl fDao;
	private Cursor fPeopleIdCursor;

	private Cursor fPeopleActivePageCursor;
	private Cursor fDataActivePageCursor;
	/**
	 * Bind values for the two placeholders in "_id>=? and _id<=?": the first and last raw contact
	 * id of the active page.
	 */
	private String[] fActivePageWhereStatementParams = new String[2];
	
	/**
	 * Holds the same first and last ids as fActivePageWhereStatementParams and is bound to the
	 * Google page queries.
	 */
	private String[] fActivePageGoogleWhereStatementParams = new String[2];
	private int fPeopleCount;
	/**
	 * Position of the current row in fPeopleIdCursor. It is -1 before the first row, so the first
	 * advance makes it 0, which is greater than the initial fPageEndIndex of -1 and forces a new
	 * page.
	 */
	private int fCurrentIndex;
	/**
	 * Index in fPeopleIdCursor of the last row covered by the active page; while fCurrentIndex
	 * stays at or below it, the open page cursors are reused.
	 */
	private int fPageEndIndex;
	private int fPageSize;
	private String fContactsWhereStatement;
	private String fContactsWhereStatementPlusDeleted;
	private String accountName =null;
	private String[] googleAccount=null;
	AccountToSync[] readAccounts;
	private BundleContext fBundleContext;

	// flags to optimize the way the id cursor is accessed.

	private boolean fFavoriteSupported;
	/**
	 * Set from whether the mapping processor has a mapping item for the given field id. These
	 * flags decide whether STARRED and SEND_TO_VOICEMAIL are added to the id cursor projection and
	 * folded into the version.
	 */
	private boolean fVoicemailSupported;

	public PeoplePagedCursor(MappingProcessor2 mappingProcessor, Contacts2DAOImpl dao, int pageSize, BundleContext bundleContext) {
		fMappingProcessor = mappingProcessor;
		fFavoriteSupported = mappingProcessor.convertFieldIdToAndroidDBMappingItem(86) != null;
		fVoicemailSupported = mappingProcessor.convertFieldIdToAndroidDBMappingItem(87) != null;
		fDao = dao;
		fPageSize = pageSize;		
		// if deleted records should be cleared it must be set in the where
		// statement.
		// build where statement once upfront.
		fBundleContext = bundleContext;
		StringBuilder builder = new StringBuilder(128);
		StringBuilder builderForDelete = new StringBuilder(64);
		boolean filterForDelete = false;
		// Every read account is ORed into the selection, and only accounts with
		// isClearDeletedContacts also go into the delete selection. For one such account with type
		// T and name N, the result is "((account_type='T' and account_name='N'))and contact_id is
		// not null" and "((account_type='T' and account_name='N')) and deleted=1".
		readAccounts = mappingProcessor.getReadAccounts();
		googleAccount=Utils.getGoogleAccounts(bundleContext);		
				
		
		if (readAccounts != null) {
			System.out.println("April 13 ..Read Account..."+readAccounts);
			builder.append('(');
			builderForDelete.append('(');
			
			for (int i = 0; i < readAccounts.length; i++) {
				System.out.println("April 13....Read Accounts..."+readAccounts.length+"  "+readAccounts[i].getType());
				if (i > 0)
					builder.append(" or ");
				
				appendAccountToSelection(readAccounts[i], builder);
				if (readAccounts[i].isClearDeletedContacts()) {
					if (filterForDelete) { // not first deleted account
						builderForDelete.append(" or ");
					}
					
					filterForDelete = true;

					appendAccountToSelection(readAccounts[i], builderForDelete);
				}
			}
			builder.append(')');
			builderForDelete.append(')');
		}
		
		// The delete statement stays null unless at least one account asked for deleted contacts
		// to be cleared, and init skips the delete in that case.
		if (filterForDelete) {
			builderForDelete.append(" and deleted=1");
			fContactsWhereStatementPlusDeleted = builderForDelete.toString();
		}
			builder.append("and contact_id is not null");
	
		System.out.println(" Where before statement= "+builder.toString());
		fContactsWhereStatement = builder.toString();
		System.out.println(" Where statement= "+fContactsWhereStatement);
	}

	// doubles single quotes so a value can be placed inside an SQL string literal
	private static String escapeSqlValue(String value) {
		// Example: a name such as O'Hara becomes O''Hara, which keeps the literal closed at the
		// right quote; a null value stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Picks the narrowest match the account allows: both type and name, only name, only type, or
	 * rows where both are null when the account has neither.
	 */
	private void appendAccountToSelection(AccountToSync account, StringBuilder builder) {
		if (account.getName() != null)
			if (account.getType() != null)
				builder.append("(account_type='").append(escapeSqlValue(account.getType())).append("' and account_name='").append(escapeSqlValue(account.getName())).append("')");
			else
				builder.append("account_name='").append(escapeSqlValue(account.getName())).append('\'');
		else if (account.getType() != null)
			builder.append("account_type='").append(escapeSqlValue(account.getType())).append('\'');
		else
			builder.append("(account_type is null and account_name is null)");
	}

	/**
	 * Closes any old cursors first. The flagged rows are deleted before the id cursor is opened so
	 * that the count does not include them. The count-only call from getTotalItems skips the
	 * delete. The Google account list is reloaded only when the account name is "Google", ignoring
	 * case.
	 */
	public void init(boolean optimizedInitialRead, boolean onlyCalculateRecordsCount, String accountName) {
		invalidate(); // invalidate old page			
		
		if (!onlyCalculateRecordsCount && fContactsWhereStatementPlusDeleted != null) {
			deleteRowsWithDeletedFlag();
		}

		if(accountName!=null && accountName.equalsIgnoreCase("Google")){
			googleAccount=Utils.getGoogleAccounts(fBundleContext);
			
		}
		fPeopleIdCursor = createPeopleIdCursor(optimizedInitialRead,accountName);			
		fPeopleCount = fPeopleIdCursor.getCount();
		this.accountName=accountName;
		System.out.println("April 13 ..Account name="+accountName);
	}

	private void deleteRowsWithDeletedFlag() {
		Uri fullUri = ContactsContract.RawContacts.CONTENT_URI;

		Uri.Builder builder = fullUri.buildUpon();

		// Passing CALLER_IS_SYNCADAPTER=true makes the provider remove the matching rows outright
		// rather than only marking them deleted.
		builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString());

		fullUri = builder.build();

		fContentResolver.delete(fullUri, fContactsWhereStatementPlusDeleted, null);
	}

	public boolean isInitialized() {
		return fPeopleIdCursor != null;
	}

	/**
	 * Resetting both indexes to -1 makes the next advance build a fresh page. fPeopleCount is
	 * zeroed here as well, so init has to read it again from the new id cursor.
	 */
	public void invalidateActivePage() {
		fCurrentIndex = -1;
		fPageEndIndex = -1;
		fPeopleCount = 0;

		if (fPeopleActivePageCursor != null) {
			fPeopleActivePageCursor.close();
			fPeopleActivePageCursor = null;
		}
		if (fDataActivePageCursor != null) {
			fDataActivePageCursor.close();
			fDataActivePageCursor = null;
		}
		
	}

	public void invalidate() {
		invalidateActivePage();
		if (fPeopleIdCursor != null) {
			fPeopleIdCursor.close();
			fPeopleIdCursor = null;
		}
	}
	

	/**
	 * The optimized projection always has _ID at column 0 and VERSION at column 1, followed by the
	 * optional STARRED and SEND_TO_VOICEMAIL columns and ACCOUNT_NAME.
	 * getNextDatabaseItemWithoutFields reads the version from column 1, so it relies on this form.
	 * The plain projection has only _ID and ACCOUNT_NAME.
	 */
	private Cursor createPeopleIdCursor(boolean optimizedInitialRead, String accountName) {
		String[] projection;
		System.out.println("April 13...2 "+accountName);
		if (optimizedInitialRead) {
			// only get changed records
			List<String> list = new ArrayList<String>();
			list.add(ContactsContract.RawContacts._ID);
			list.add(ContactsContract.RawContacts.VERSION);
			if (fFavoriteSupported)
				list.add(ContactsContract.RawContacts.STARRED);
			if (fVoicemailSupported)
				list.add(ContactsContract.RawContacts.SEND_TO_VOICEMAIL);
			list.add(ContactsContract.RawContacts.ACCOUNT_NAME);

			projection = new String[list.size()];
			list.toArray(projection);
		} else
			projection = new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME };
		
	

		String fContactWhereStmt;
		if(accountName!=null && accountName.equalsIgnoreCase("Google")){			
			fContactWhereStmt=getGoogleAccountWhereStatement();			
		}else{
			fContactWhereStmt=fContactsWhereStatement.toString()+" and (account_name = '"+accountName+"' or account_name is null "+ appendContactWhereStmt()+")";
		}
		System.out.println("Where fContactsWhere..."+fContactWhereStmt);
		// The query uses the Google selection when the account name is "Google" and the
		// constructor's account selection otherwise. Ordering by _ID is what lets the page logic
		// treat ids as ascending.
		Cursor cc=fContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, // table
				projection, // projection
				accountName!=null && accountName.equalsIgnoreCase("Google") ? fContactWhereStmt : fContactsWhereStatement, // where
				null, // from
				ContactsContract.RawContacts._ID); // order by
		System.out.print("Cursor Details..."+cc.getCount()+"projection= "+projection);
		return cc;
		
	}

	/**
	 * Adds one " or account_name = '<type>'" clause for each read account that has a type.
	 * Accounts without a type add nothing, and the result is empty when readAccounts is null.
	 */
	private String appendContactWhereStmt() {
		String fContactWhereStmt="";
		if (readAccounts != null) {
			for (int i = 0; i < readAccounts.length; i++) {
				if(readAccounts[i].getType()!=null){
					fContactWhereStmt+=" or account_name = '"+escapeSqlValue(readAccounts[i].getType())+"'";
				}
				
			}
		}
		return fContactWhereStmt;
	}

	/**
	 * Core method that browses through the active page to find the current
	 * contact. If the current contact is after the active page, the active page
	 * gets recreated.
	 * 
	 * @param personId
	 * @return true if we could move the person cursor to the current contact/
	 * @throws DatabaseException
	 */
	private boolean moveActivePageToCurrentContact(int personId) throws DatabaseException {
		boolean result = true;
		// Moving past the page end starts a page at the current index. Example: pageSize 50 and
		// 120 rows at index 0 give an end of 49; at index 100, the end is 149, which is clamped to
		// 119, the last row.
		if (fCurrentIndex > fPageEndIndex) {
			fPageEndIndex = fCurrentIndex + fPageSize; // get first index out of
														// page
			fPageEndIndex--; // get last index of this page
			if (fPageEndIndex >= fPeopleCount) {
				fPageEndIndex = fPeopleCount;
				fPageEndIndex--; // get last index of this page
			}
		}

		else if (fPeopleActivePageCursor != null) {
			// check if we are in the active page (must be updated on the
			// enumeration ordering).
			boolean isContactInPage = false;
			// Only scans forward from the current position, so a contact behind the cursor is
			// never found and causes a DatabaseException. Callers must therefore move through the
			// ids in ascending order.
			while (!fPeopleActivePageCursor.isAfterLast()) {
				if (fPeopleActivePageCursor.getInt(0) == personId) {
					isContactInPage = true;
					break;
				}
				fPeopleActivePageCursor.moveToNext();
			}

			if (!isContactInPage) {
				throw new DatabaseException("active page does not contain contact with id=" + personId);
			}

			// move data page to current contact. If data page has no entry for
			// this contact, do nothing
			// because it must keep the same position
			while (!fDataActivePageCursor.isAfterLast()) {
				if (fDataActivePageCursor.getInt(1) >= personId)
					break;
				fDataActivePageCursor.moveToNext();
			}

			return result;
		}

		// does not contain the current contact, we have to create a new page
		Log.d("PeoplePagedCursor", "creating active page: " + fCurrentIndex + '-' + fPageEndIndex);
		// The id cursor sits on the current row, which supplies the lower bound of the page. It is
		// then moved to the page end to read the upper bound and moved back, so the caller's
		// position is unchanged. moveToPosition fails if fPageEndIndex is out of range.
		String firstContactIdOfActivePage = fPeopleIdCursor.getString(0);
		if (fPeopleIdCursor.moveToPosition(fPageEndIndex)) {
			String lastContactIdOfActivePage = fPeopleIdCursor.getString(0);
			fActivePageWhereStatementParams[0] = firstContactIdOfActivePage;
			fActivePageWhereStatementParams[1] = lastContactIdOfActivePage;
			
			fActivePageGoogleWhereStatementParams[0] = firstContactIdOfActivePage;
			fActivePageGoogleWhereStatementParams[1] = lastContactIdOfActivePage;
			fPeopleIdCursor.moveToPosition(fCurrentIndex);
		} else {
			throw new DatabaseException("Cannot create active page: firstIndex=" + fCurrentIndex + ", lastIndex=" + fPageEndIndex);
		}

		if (fPeopleActivePageCursor != null) {
			try {
				fPeopleActivePageCursor.close();
			} catch (Exception e) {
			}
		}		

		// Both page queries add the id range to the same account selection that the id cursor
		// used, so the page holds the same contacts as the id range in fPeopleIdCursor.
		if(accountName!=null && accountName.equalsIgnoreCase("Google")){
			fPeopleActivePageCursor = fContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, // table
					fMappingProcessor.getRawContactsProjection(), // projection
					getGoogleAccountWhereStatement() + " and _id>=? and _id<=? ", // where
					fActivePageGoogleWhereStatementParams, // from
					null); // order by		
	
			
		}else{
			fPeopleActivePageCursor = fContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, // table
					fMappingProcessor.getRawContactsProjection(), // projection
					fContactsWhereStatement + " and _id>=? and _id<=?", // where
					fActivePageWhereStatementParams, // from
					null); // order by		
		}
		

		if (fDataActivePageCursor != null) {
			try {
				fDataActivePageCursor.close();
			} catch (Exception e) {
			}
		}

		if(accountName!=null && accountName.equalsIgnoreCase("Google")){
			// The data rows are ordered by RAW_CONTACT_ID, which lets the read loops collect one
			// contact's rows and stop at the first larger id.
			fDataActivePageCursor = fContentResolver.query(ContactsContract.Data.CONTENT_URI, // table
					fMappingProcessor.getDataProjection(), // projection
					getGoogleAccountWhereStatement() + " and raw_contact_id>=? and raw_contact_id<=?", // where	
					fActivePageGoogleWhereStatementParams, // from
					ContactsContract.Data.RAW_CONTACT_ID); // order by		
	
		}else{

		fDataActivePageCursor = fDataActivePageCursor = fContentResolver.query(ContactsContract.Data.CONTENT_URI, // table
				fMappingProcessor.getDataProjection(), // projection
				fContactsWhereStatement + " and raw_contact_id>=? and raw_contact_id<=?", // where
				fActivePageWhereStatementParams, // from
				ContactsContract.Data.RAW_CONTACT_ID); // order by		
		}	
		
		
		// Puts the data cursor on its first row; on an empty result it goes after last, so the
		// read loops do nothing.
		fDataActivePageCursor.moveToNext(); // get the first entry
		
		// now check if we are synchronized or not.
		return !(fPeopleActivePageCursor == null || !fPeopleActivePageCursor.moveToNext());

	}

	/**
	 * @return The next database item or null, if this was the last entry.
	 * @throws DatabaseException
	 */
	public AndroidDatabaseItem getNextDatabaseItem(String accountName) throws DatabaseException {

		int rawContactVersion;
		AndroidDatabaseItem dbItem = null;

		// Returns null when the id cursor is exhausted or not initialized, and also when a new
		// page comes back empty, in which case all cursors are closed first.
		if (fPeopleIdCursor != null && fPeopleIdCursor.moveToNext()) {
			fCurrentIndex++;
			int personId = fPeopleIdCursor.getInt(0);
			String personAccountName=fPeopleIdCursor.getString(fPeopleIdCursor.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_NAME));
			if (moveActivePageToCurrentContact(personId)) {
				dbItem = new AndroidDatabaseItem();
				dbItem.setContentType("text/x-vcard");
				// Column 1 of the page cursor is read as the version, so it depends on the order
				// of the mapping processor's raw contacts projection.
				rawContactVersion = fPeopleActivePageCursor.getInt(1);
				rawContactVersion += adjustRawContactVersion(fPeopleActivePageCursor);
				dbItem.setId(Utils.intToString(personId));
				dbItem.setVersion(rawContactVersion);

				if (personAccountName != null) {
					// The account name is copied onto the item only for names ending in
					// "@gmail.com"; for other accounts it is left unset.
					if (personAccountName.endsWith(GOOGLE_ACCOUNT_DOMAIN_NAME)) {						
						dbItem.setAccountName(personAccountName);
					}
				}

				fDao.clearTypesCounter();

				Vector<DatabaseField> dbFieldsList = new Vector<DatabaseField>();

				// The raw_contacts row is read first, and then every data row of this contact is
				// read, up to the first row that belongs to a larger raw contact id.
				fDao.readAndroidDataToDatabaseField(fPeopleActivePageCursor, "raw_contacts", dbFieldsList);

				while (!fDataActivePageCursor.isAfterLast()) {
					int rawContactId = fDataActivePageCursor.getInt(1);
				
					if (rawContactId > personId) {
						// this is a data for another contact, break now!
						break;
					}
					fDao.readAndroidDataToDatabaseField(fDataActivePageCursor, "data", dbFieldsList);
					fDataActivePageCursor.moveToNext();
				}

				Utils.appendNameFieldIfNotExists(dbFieldsList);

				dbItem.setFields(dbFieldsList);

				return dbItem;
			} else {
				invalidate();
			}
		}
		
		return dbItem;
	}

	/**
	 * 
	 * 
	 * @return The next database item without fields
	 * @throws DatabaseException
	 */
	public AndroidDatabaseItem getNextDatabaseItemWithoutFields() throws DatabaseException {
		AndroidDatabaseItem dbItem = null;
		if (fPeopleIdCursor != null && fPeopleIdCursor.moveToNext()) {			
			fCurrentIndex++;
			int personId = fPeopleIdCursor.getInt(0);
			// Reads the version straight from the id cursor without opening a page, so init must
			// have been called with optimizedInitialRead true for column 1 and the flag columns to
			// exist.
			int rawContactVersion = fPeopleIdCursor.getInt(1);
			String personAccountName=fPeopleIdCursor.getString(fPeopleIdCursor.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_NAME));
			rawContactVersion += adjustRawContactVersion(fPeopleIdCursor);
			dbItem = new AndroidDatabaseItem();
			dbItem.setId(Utils.intToString(personId));
			dbItem.setVersion(rawContactVersion);
			if (personAccountName != null) {
				if (personAccountName.endsWith(GOOGLE_ACCOUNT_DOMAIN_NAME)) {					
					dbItem.setAccountName(personAccountName);
			}
			}
		}
		return dbItem;
	}

	/**
	 * After retrieving an item using getNextDatabaseItemWithoutFields
	 * this method may be called to retrieve the fields. The current database
	 * item will be updated with the fields. Important: if the item is not the
	 * current item of the paged cursor an Exception will be thrown.
	 * 
	 * 
	 * @param dbItem
	 * @throws DatabaseException
	 */
	public void fillCurrentDatabaseItem(AndroidDatabaseItem dbItem) throws DatabaseException {

		// Uses the index already advanced by getNextDatabaseItemWithoutFields, so the item must be
		// the one that call returned last. On failure, all cursors are closed before the exception
		// is thrown.
		if (!moveActivePageToCurrentContact(Integer.valueOf(dbItem.getId()))) {
			invalidate();
			throw new DatabaseException("Cannot read sqlite fields for item: " + dbItem.getId());
		}

		fDao.clearTypesCounter();

		Vector<DatabaseField> dbFieldsList = new Vector<DatabaseField>();
		dbItem.setContentType("text/x-vcard");

		long personId = Long.valueOf(dbItem.getId());

		fDao.readAndroidDataToDatabaseField(fPeopleActivePageCursor, "raw_contacts", dbFieldsList);

		// Same per-contact data walk as in getNextDatabaseItem. The comparison is made against the
		// parsed item id, widened to long.
		while (!fDataActivePageCursor.isAfterLast()) {
			int rawContactId = fDataActivePageCursor.getInt(1);
			if (rawContactId > personId) {
				// this is a data for another contact, break now!
				break;
			}
			fDao.readAndroidDataToDatabaseField(fDataActivePageCursor, "data", dbFieldsList);
			fDataActivePageCursor.moveToNext();
		}

		Utils.appendNameFieldIfNotExists(dbFieldsList);

		dbItem.setFields(dbFieldsList);
	}

	
	/**
	 * Sets the photo field to null when the contact has no photo data row or its blob is null, so
	 * a missing photo is not an error.
	 */
	public void fillCurrentDatabaseItemWithPhotoField(AndroidDatabaseItem dbItem) throws DatabaseException {
		
		DatabaseField photoField = null;
		long contactId = Long.valueOf(dbItem.getId());
		
		byte[] dbFieldValue=openPhoto(contactId);		
		
		if (dbFieldValue != null) {
			photoField = new DatabaseFieldImpl(501, dbFieldValue);
		}		
				
		dbItem.setPhotoField(photoField);
	}

	private byte[] openPhoto(long contactId) {
	    byte[] photo = null;
	    // Looks up the photo data row for this raw contact id and reads its DATA15 blob.
	    Cursor cursor =   fContentResolver.query(ContactsContract.Data.CONTENT_URI,
	            new String[] { ContactsContract.Data.DATA15 },
	            "raw_contact_id=? AND mimetype='vnd.android.cursor.item/photo'",
	            new String[] { String.valueOf(contactId) }, null);
	    if (cursor != null) {
	    try {
	        // Returns null when no photo row exists. An exception while reading is printed and
	        // also leaves null, and the cursor is closed in either case.
	        if (!cursor.moveToFirst())
	                return photo;
	            photo = cursor.getBlob(0);
	            if (photo == null)
	            	return photo;
	        }catch(Exception e){
	        	e.printStackTrace();
	        
	      }
	        finally {  
	        cursor.close();       
	    }
	    }
	    return photo;
	}
	
	
	/**
	 * Each enabled flag looks up its column by name and throws if the cursor lacks it. Both bits
	 * can be set together, giving 0x60000000.
	 */
	private int adjustRawContactVersion(Cursor rawContactsCursor) {
		int versionAdjustment = 0;

		if (fFavoriteSupported) {
			int starredColumnIndex = rawContactsCursor.getColumnIndexOrThrow(ContactsContract.RawContacts.STARRED);
			if (rawContactsCursor.getInt(starredColumnIndex) != 0) { // Favorite
				versionAdjustment |= VERSION_ADJUSTMENT_FAVORITE;
			}
		}

		if (fVoicemailSupported) {
			int voicemailColumnIndex = rawContactsCursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SEND_TO_VOICEMAIL);
			if (rawContactsCursor.getInt(voicemailColumnIndex) != 0) { // Exclude
				// from
				// Voicemail
				versionAdjustment |= VERSION_ADJUSTMENT_VOICEMAIL;
			}
		}
		return versionAdjustment;
	}

	public int getTotalItems() {
		if (!isInitialized()) {
			// Opens only a count cursor with the plain projection and the last account name given
			// to init, which is null before the first init. The deleted-row cleanup is skipped.
			init(false, true,accountName); // just calculate the records
		}
		return fPeopleCount;
	}

	public void setContentResolver(ContentResolver contentResolver) {
		fContentResolver = contentResolver;
	}

	protected String getAccountsWhereStatement() {
		return fContactsWhereStatement;
	}
	
	/**
	 * With Google accounts x and y, this builds "(account_type='com.google')and (account_name='x'
	 * or account_name='y')and contact_id is not null". With no Google accounts, the name clause is
	 * left out.
	 */
	protected String getGoogleAccountWhereStatement(){
		
		StringBuffer builder = new StringBuffer(128);		
		builder.append('(');
		builder.append("account_type='"+GOOGLE_ACCOUNT_TYPE+"'");
		builder.append(')');
		if(googleAccount!=null && googleAccount.length>0){
			builder.append("and ");
			builder.append('(');
			for(int i=0;i< googleAccount.length;i++){
				if (i > 0)
					builder.append(" or ");
			builder.append("account_name='"+escapeSqlValue(googleAccount[i])+"'");
			
			}
			builder.append(')');
		}		

		builder.append("and contact_id is not null");
		
		
		return builder.toString();
		
	}

}
