package com.torsavio.android.sync.glue.dao2x;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.commons.lang.LangUtils;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ContactGroupsCursor {
	public static final String GOOGLE_ACCOUNT_DOMAIN_NAME = "@gmail.com";
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	private String accountName = null;
	private BundleContext fBundleContext;
	/**
	 * Names of the Google accounts on the device.
	 */
	private String[] googleAccount = null;
	
	/**
	 * Column index of the group title in the groups cursor.
	 */
	private int GROUP_TITLE_INDEX_IN_CURSOR = 2;
	
	/**
	 * From which content resolver to take groups.
	 */
	private ContentResolver fContentResolver;

	/**
	 * Mapping processor supplying the accounts to read.
	 */
	private MappingProcessor2 fMappingProcessor;

	/**
	 * Cursor over the groups table.
	 */
	private Cursor fGroupCursor;

	/**
	 * Number of records in fGroupCursor.
	 */
	private int fGroupCount;

	/**
	 * DAO of contact groups.
	 */
	private ContactGroup2DAOImpl fGroupdao;

	/**
	 * Current fGroupCursor position. Shows current database item that is read
	 * in getNextDatabaseItem method.
	 */
	private int fCurrentIndex;

	/**
	 * Query to execute on Groups provider table.
	 */
	private String fGroupsWhereStatement = null;

	/**
	 * Query to execute on Groups provider table plus additional statement 
	 * for getting only deleted groups.
	 */
	private String fGroupWhereStatementPlusDeleted = null;

	/**
	 * Constructor. 
	 * 
	 * @param mappingProcessor - MappingProcessor2.
	 */
	public ContactGroupsCursor(MappingProcessor2 mappingProcessor, ContactGroup2DAOImpl contactGroupDAO, BundleContext context) {
		fMappingProcessor = mappingProcessor;
		fGroupdao = contactGroupDAO;
		fBundleContext = context;
			
		//Choose groups for selected accounts:
		StringBuilder groupWhereStatement = new StringBuilder(128);
		StringBuilder groupWhereStatementDeleted = new StringBuilder(64);
		
		AccountToSync[] readAccounts = mappingProcessor.getReadAccounts();
		boolean oneOrMoreDeletedAccounts = false;
		if (readAccounts != null) {
			groupWhereStatement.append('(');
			groupWhereStatementDeleted.append('(');
			for (int i = 0; i < readAccounts.length; i++) {
                if (i > 0) {
                	groupWhereStatement.append(" or ");
                }
                appendAccountToSelection(readAccounts[i], groupWhereStatement);
                // Only accounts that clear deleted contacts go into the purge selection. The flag
                // puts " or " before every such account but the first.
                if (readAccounts[i].isClearDeletedContacts()) {
                    if (oneOrMoreDeletedAccounts) {
                    	groupWhereStatementDeleted.append(" or ");
                    }
                    oneOrMoreDeletedAccounts = true;
                    appendAccountToSelection(readAccounts[i], groupWhereStatementDeleted);
                }
			}
			groupWhereStatement.append(')');
			groupWhereStatementDeleted.append(')');
		}

		if (oneOrMoreDeletedAccounts) {
			// For one such account of type T and name N this yields "((account_type='T' and
			// account_name='N')) and deleted=1". When no account clears deleted contacts the field
			// stays null and init does no purge.
			groupWhereStatementDeleted.append(" and deleted=1"); //$NON-NLS-N$			
			fGroupWhereStatementPlusDeleted = groupWhereStatementDeleted.toString();
		}
		groupWhereStatement.append("and _id is not null");
		fGroupsWhereStatement = groupWhereStatement.toString();
		googleAccount = Utils.getGoogleAccounts(context);

	}

	/**
	 * Get total number of items.
	 * 
	 * @return - number of items.
	 * Initializes the cursor and calculates total number of items if needed.
	 */
	public int getTotalItems() {
		// Opens the cursor only to count, so no deleted groups are purged. The account name of the
		// last init, null at first, picks the selection.
		if (!isInitialized()) {
			init(false, true, accountName);
		}
		return fGroupCount;
	}

	/**
	 * Checks whether the groups cursor is initialized.
	 * 
	 * @return - true, if the cursor is initialized, false otherwise.
	 */
	public boolean isInitialized() {
		return (fGroupCursor != null);
	}

	/**
	 * Initialize the cursor.
	 * @param modifiedRecords - not used when creating the cursor.
	 * @param onlyCalculateRecordsCount - if false, groups flagged as deleted
	 * are removed before the cursor is opened.
	 * @param accountName - account name; "Google" selects the Google accounts.
	 */
	public void init(boolean modifiedRecords, boolean onlyCalculateRecordsCount, String accountName) {
		// Closes any earlier cursor and resets the index to -1, so every init restarts reading
		// from the first group.
		invalidate();

		// Deleted groups are purged only for a real read, and only when some read account asks to
		// clear deleted contacts; counting leaves the table untouched. Purging before the query
		// keeps those groups out of the cursor and its count.
		if (!onlyCalculateRecordsCount && fGroupWhereStatementPlusDeleted != null) {
			deleteRowsWithDeletedFlag();
		}

		// Refreshes the Google account list kept for getGoogleAccountWhereStatement when the
		// Google selection is requested.
		if(accountName != null){
			if(accountName.equalsIgnoreCase("Google")){
				googleAccount = Utils.getGoogleAccounts(fBundleContext);
			}
		}
		fGroupCursor = createGroupCursor(modifiedRecords, accountName);
		fGroupCount = fGroupCursor.getCount();
		this.accountName = accountName;
	}

	/**
	 * Create groups cursor.
	 * 
	 * @param invalidate - not used.
	 * @param accountName2 - account name; "Google" selects the Google accounts.
	 * @return cursor initialized.
	 */
	private Cursor createGroupCursor(boolean invalidate, String accountName2) {
		// fContentResolver must be set through setContentResolver before this runs.
		List<String> queryFields = new ArrayList<String>();
		queryFields.add(ContactsContract.Groups._ID);
		queryFields.add(ContactsContract.Groups.VERSION);
		// The projection order fixes the cursor columns read in getNextDatabaseItem: 0 is the id,
		// 1 the version, 2 the title and 3 the account name. Adding or reordering entries must be
		// matched there.
		queryFields.add(ContactsContract.Groups.TITLE);
		queryFields.add(ContactsContract.Groups.ACCOUNT_NAME);

		// Must stay equal to the position of TITLE in the projection below.
		GROUP_TITLE_INDEX_IN_CURSOR = 2;

		String[] projection = new String[queryFields.size()];
		queryFields.toArray(projection);

		String whereStatement = fGroupsWhereStatement.toString();
		Cursor RawContactsCursor ;
		if(accountName2 != null)
		{
			// The name "Google" is matched regardless of case and selects groups of the device's
			// Google accounts instead of the configured read accounts.
			if(accountName2.equalsIgnoreCase("Google")){
			RawContactsCursor = fContentResolver.query(
					ContactsContract.Groups.CONTENT_URI,
					projection, 
					getGoogleAccountWhereStatement(),	
					null,	//null for getting all records.
					ContactsContract.Groups._ID);	//to get all records sorted by id.
		}else{
			

		RawContactsCursor = fContentResolver.query(
				ContactsContract.Groups.CONTENT_URI,
				projection, 
			    whereStatement,	
				null,	//null for getting all records.
				ContactsContract.Groups._ID);	//to get all records sorted by id.
		}
		}
		else{
			RawContactsCursor = fContentResolver.query(
					ContactsContract.Groups.CONTENT_URI,
					projection, 
				    whereStatement,	
					null,	//null for getting all records.
					ContactsContract.Groups._ID);	//to get all records sorted by id.
			
		}
		return RawContactsCursor;		
	}

	/**
	 * Invalidate groups. 
	 * 
	 * Resets the current index and closes the groups cursor.
	 */
	public void invalidate() {
		//Reset the fields: 
		fCurrentIndex = -1;

		//Close the cursor.
		if (fGroupCursor != null) {
			fGroupCursor.close();
			fGroupCursor = null;
		}
	}

	/**
	 * Delete groups which have the deleted flag.
	 */
	private void deleteRowsWithDeletedFlag() {
		Uri.Builder builder = ContactsContract.Groups.CONTENT_URI.buildUpon();
		// Marking the caller as a sync adapter makes the contacts provider remove the rows instead
		// of only setting their deleted flag.
		builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString());
		fContentResolver.delete(builder.build(), fGroupWhereStatementPlusDeleted, null);
	}
	
	/**
	 * Set external content resolver.
	 * 
	 * @param contentResolver - content resolver to set.
	 */
	public void setContentResolver(ContentResolver contentResolver) {
		fContentResolver  = contentResolver;
	}

	/**
	 * Get next group from database into a db item.
	 * 
	 * @param accountName - not used.
	 * 
	 * @return - next database item, or null if there are no more groups.
	 * 
	 * @throws DatabaseException
	 */
	public AndroidDatabaseItem getNextDatabaseItem(String accountName)
	throws DatabaseException {
		AndroidDatabaseItem dbItem = null;

		if (fGroupCursor != null) {
			// Returns null both before init and after the last group. fCurrentIndex follows the
			// cursor position, starting from -1.
			if (fGroupCursor.moveToNext()) {
				fCurrentIndex++;
				//We got ID.
				int id = fGroupCursor.getInt(0);

				dbItem = new AndroidDatabaseItem();

				dbItem.setContentType("text/x-f1-mobilecontactgroup");

				//Set version
				int version = fGroupCursor.getInt(1);
				String account = fGroupCursor.getString(3);
				dbItem.setId(Utils.intToString(id));
				dbItem.setVersion(version);
				// Only accounts ending in "@gmail.com", the same text as
				// GOOGLE_ACCOUNT_DOMAIN_NAME, are copied to the item; others leave its account
				// name unset.
				if(account != null && account.endsWith("@gmail.com"))
					dbItem.setAccountName(account);

				Vector<DatabaseField> dbFieldsList = new Vector<DatabaseField>();

				//Database field id of the group name.
				int dbFieldId = 503;
				String dbFieldValue = fGroupCursor.getString(GROUP_TITLE_INDEX_IN_CURSOR);
				// An empty title is sent as a null field value rather than an empty string.
				if (LangUtils.isEmpty(dbFieldValue)) {
					//The field has no value, just mark it as "null".
					dbFieldValue = null;
				}
				DatabaseFieldImpl result = new DatabaseFieldImpl(dbFieldId, dbFieldValue);
				dbFieldsList.add(result);
				
				Utils.appendNameFieldIfNotExists(dbFieldsList);
				
				//Set list of the group's fields that have values we have obtained.
				dbItem.setFields(dbFieldsList);
			}
		}

		return dbItem;
	}


	/**
	 * Appends the account to selection.
	 *
	 * @param _account the account
	 * @param buffer the buffer
	 */
	private void appendAccountToSelection(AccountToSync _account, StringBuilder buffer) {
		// There are four cases, by which of name and type are set. An account with neither matches
		// only groups whose account type and name are both null. Each value is quoted through
		// escapeSqlValue.
		if (_account.getName() != null) {
			if (_account.getType() != null) {
				//account name, not null; account type, not null.
				buffer.append("(");
				buffer.append(ContactsContract.Groups.ACCOUNT_TYPE).append("='").append(escapeSqlValue(_account.getType())); //$NON-NLS-N$
				buffer.append("' and "); //$NON-NLS-N$
				buffer.append(ContactsContract.Groups.ACCOUNT_NAME).append("='").append(escapeSqlValue(_account.getName())).append('\'') ; //$NON-NLS-N$
				buffer.append(")");
			}
			else {
				//account name, not null; account type, null.
				buffer.append(ContactsContract.Groups.ACCOUNT_NAME).append("='").append(escapeSqlValue(_account.getName())).append('\'') ; //$NON-NLS-N$
			}
		}
		else {
			if (_account.getType() != null) {
				//account name, null; account type, not null.
				buffer.append(ContactsContract.Groups.ACCOUNT_TYPE).append("='").append(escapeSqlValue(_account.getType())).append('\''); //$NON-NLS-N$	
			}
			else {
				//account name, null; account type, null.
				buffer.append("("); //$NON-NLS-N$
				buffer.append(ContactsContract.Groups.ACCOUNT_TYPE).append(" is null and "); //$NON-NLS-N$
				buffer.append(ContactsContract.Groups.ACCOUNT_NAME).append(" is null)"); //$NON-NLS-N$
			}
		}		
	}

	/**
	 * Escapes single quotes of a value placed inside a quoted SQL literal.
	 *
	 * @param value the value
	 * @return the escaped value
	 */
	private static String escapeSqlValue(String value) {
		// Doubling single quotes keeps a value inside its SQL literal: a'b becomes a''b, giving
		// account_name='a''b'.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns the where statement selecting the accounts to read.
	 * @return where statement
	 */
	public String getAccountsWhereStatement() {
		// The statement includes the trailing "_id is not null" clause.
		return fGroupsWhereStatement;
	}

	protected String getGoogleAccountWhereStatement() {

		StringBuffer buffer = new StringBuffer(128);

		buffer.append('(');
		buffer.append(ContactsContract.Groups.ACCOUNT_TYPE).append("='").append(GOOGLE_ACCOUNT_TYPE).append('\'');
		buffer.append(')');

		// With accounts a and b the result is "(account_type='com.google')and (account_name='a' or
		// account_name='b')and _id is not null". With no accounts, every group of type com.google
		// is selected.
		if(googleAccount != null && googleAccount.length > 0){
			buffer.append("and ");
			buffer.append('(');
			
			for(int i =0; i<googleAccount.length; i++) {
				if (i > 0) {
					buffer.append(" or ");
				}

				buffer.append(ContactsContract.Groups.ACCOUNT_NAME).append("='"+escapeSqlValue(googleAccount[i])+"'");
			}

			buffer.append(')');
		}
		buffer.append("and _id is not null");

		return buffer.toString();
	}
}
