package com.torsavio.android.sync.glue.dao2x;

import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDBMapping;
import com.torsavio.commons.lang.LangUtils;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.syncml.sdk.database.DatabaseField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <BR>
 * MappingProcessor holds the database mapping items, the column projections
 * and the mimetype data built from the database mapping. Used by contact DAOs.
 * 
 */
public class MappingProcessor2  implements BundleActivator
{

	/**
	 * Table column index of data type id.
	 */
	public static final int DATA_TABLE_ID_COLUMN = 0;

	/**
	 * Table column index of data contact id.
	 */
	public static final int DATA_TABLE_RAW_CONTACT_ID_COLUMN = DATA_TABLE_ID_COLUMN + 1;

	/**
	 * Table column index of data mime type.
	 */
	public static final int DATA_TABLE_MIME_TYPE_COLUMN = DATA_TABLE_RAW_CONTACT_ID_COLUMN + 1;

	/**
	 * Table name of raw contacts.
	 */
	public static final String CONTACTS = "raw_contacts";

	/**
	 * Table name of data.
	 */
	public static final String DATA = "data";

	/**
	 * Column name: mime type.
	 */
	public static final String MIMETYPE = "mimetype";


	/** Column name: raw contact id. */
	public static final String RAW_CONTACT_ID = "raw_contact_id";

	/**
	 * Table column index of group version.
	 */
	public static final int GROUP_VERSION_COLUMN = 1;

	/**
	 * Table column index of raw contact version.
	 */
	public static final int RAW_CONTRACTS_TABLE_VERSION_COLUMN = 1;

	/**
	 * Table column index of raw contact id.
	 */
	public static final int RAW_CONTRACTS_TABLE_ID_COLUMN = 0;	

	/**
	 * Items in the table.
	 */
	private List<AndroidDBMappingItem2> dbMappingItems;

	/**
	 * Read accounts.
	 */
	private AccountToSync[] fReadAccounts;

	/**
	 * Write accounts.
	 */
	private AccountToSync[] fWriteAccounts;

	/**
	 * Whether to use UTC time.
	 */
	private boolean fUseUtcDates;

	/**
	 * Table of all possible mimetypes as keys and their values - mimetypes are
	 * fusion or phone defined. True means that complex mimetype, false - fusion
	 * defined simple mimetype.
	 */
	private Map<String, Boolean> mimetypesComplexity;

	private String[] fDataProjection;

	private String[] fRawContactsProjection;

	private Set<DatabaseField> fDefaultDatabaseFields;

	private int fInitialContactVersion;

	private int fMaxItemSize;

	private String fSupportedMimeTypesQuery = null;

	/** Default value for integer fields */
	public static final int NO_VALUE = -1;

	/**
	 * Device mode taken from the mapping (phone or tablet).
	 */
	private boolean fTabletDeviceType = false;

	/**
	 * Hashtable which is filled in fillItemsAndSubitemsCache for having
	 * direct access to androidDBMappingItem by mimetype. It is filled with
	 * top level items that have a defined mimetype.
	 */
	private HashMap<String, List<AndroidDBMappingItem2>> itemsByMimeType;

	/**
	 * List of items without mimetype.
	 */
	private List<AndroidDBMappingItem2> itemsWithoutMimeType;

	/**
	 * Temporary fields holder. Used for dividing top level items and subitems.
	 */
	private List<AndroidDBMappingItem2> tempFields;	

	/**
	 * Temporary subfields holder. Used for dividing top level items and subitems.
	 */
	private List<AndroidDBMappingItem2> tempSubfields;	


	/**
	 * Initializes the processor from the database mapping.
	 * 
	 * @throws SyncplatformServiceException
	 */
	private void init(AndroidDBMapping dbMapping) throws SyncplatformServiceException {
		// The first three entries must stay in this order to match DATA_TABLE_ID_COLUMN,
		// DATA_TABLE_RAW_CONTACT_ID_COLUMN and DATA_TABLE_MIME_TYPE_COLUMN.
		List<String> dataProjection = new ArrayList<String>();
		dataProjection.add(BaseColumns._ID);
		dataProjection.add(RAW_CONTACT_ID);
		dataProjection.add(MIMETYPE);

		// _ID and VERSION must stay first to match RAW_CONTRACTS_TABLE_ID_COLUMN and
		// RAW_CONTRACTS_TABLE_VERSION_COLUMN.
		List<String> rawContactsProjection = new ArrayList<String>();
		rawContactsProjection.add(BaseColumns._ID);
		rawContactsProjection.add(ContactsContract.RawContacts.VERSION);
		rawContactsProjection.add(ContactsContract.RawContacts.ACCOUNT_NAME);		
		
		mimetypesComplexity = new HashMap<String, Boolean>();

		dbMappingItems = dbMapping.getMappingItems();
		fReadAccounts = dbMapping.getReadAccounts();
		fWriteAccounts = dbMapping.getWriteAccounts();
		fInitialContactVersion = dbMapping.getInitialContactVersion();
		fUseUtcDates = dbMapping.isUsingUtcDates();
		fMaxItemSize = dbMapping.getMaxItemSize();
		fTabletDeviceType = dbMapping.getDeviceMode();
		System.out.println("MappingProcessor2  --- True" + fUseUtcDates);
		
		//Build column names for projections:
		if (dbMappingItems != null) {
			for (AndroidDBMappingItem2 mappingItem : dbMappingItems) {
				// Items of the "data" table index into the data projection; any other table is
				// taken as raw contacts.
				if (DATA.equals(mappingItem.getTable())) {
					calculateColumnIndexes(mappingItem, dataProjection);
				}
				else {
					calculateColumnIndexes(mappingItem, rawContactsProjection);
				}
			}
		}
		fDataProjection = new String[dataProjection.size()];
		dataProjection.toArray(fDataProjection);

		fRawContactsProjection = new String[rawContactsProjection.size()];
		rawContactsProjection.toArray(fRawContactsProjection);

		fDefaultDatabaseFields = dbMapping.getDefaultDatabaseFields();
		//Set mimetypes complexity for other code parts.
		mimetypesComplexity = dbMapping.getMimeTypesComplexity();

		//Init support mimetypes strings to use them without everytime re-building in every data cursor.
		StringBuilder buffer = new StringBuilder(((mimetypesComplexity.size() << 4) + 20));
		buffer.append("("); //$NON-NLS-N$
		buffer.append(MIMETYPE).append("=?");
		// There is one placeholder per supported mimetype, at least one, then the raw contact id.
		// With three mimetypes this gives "(mimetype=? OR mimetype=? OR mimetype=?)AND
		// raw_contact_id=?", so callers bind the mimetypes first, then the id.
		for(int i=1; i<mimetypesComplexity.size(); i++){
			buffer.append(" OR ").append(MIMETYPE).append("=?");
		}
		buffer.append(")AND ").append(RAW_CONTACT_ID).append("=?");
		fSupportedMimeTypesQuery = buffer.toString();

		//fill cache with dividing database items and subitems.
		fillItemsAndSubitemsCache();

		/*
		 * !!! IMPORTANT !!!
		 * Need the list to be sorted!
		 */
		Collections.sort(dbMappingItems);
	}

	/**
	 * Gets and sets the column index of the column name in the projection,
	 * adding the column to the projection if it is not there yet.
	 *
	 * @param mappingItem the mapping item
	 * @param projection the projection
	 */
	private void calculateColumnIndexes(AndroidDBMappingItem2 mappingItem, List<String> projection) {
		// Each distinct column is fetched once; an item whose column is already in the projection
		// reuses that index. For example, after [_id, raw_contact_id, mimetype], the first item on
		// data1 gets index 3 and later items on data1 reuse 3.
		int idx = projection.indexOf(mappingItem.getDataColumnName());
		if (idx == NO_VALUE) {
			projection.add(mappingItem.getDataColumnName());
			idx = projection.size() - 1;
		}
		mappingItem.setColumnIndex(idx);

		//Do for all restrictions as well.
		if (mappingItem.getRestrictions() != null) {
			for (MappingRestriction restiction : mappingItem.getRestrictions()) {
				idx = projection.indexOf(restiction.getColumnName());
				if (idx == NO_VALUE) {
					projection.add(restiction.getColumnName());
					idx = projection.size() - 1;
				}
				restiction.setColumnIndex(idx);
			}
		}
	}


	/**
	 * Gets the support mime types query string.
	 * 
	 * @return query string
	 */
	public String getSupportedMimeTypesQuery(){
		return fSupportedMimeTypesQuery;	
	}

	/**
	 * Method for converting the database item fields to DatabaseFields fields
	 * which are filled by server. Used when doing DBSync.
	 * <BR>
	 * Looks up an item without parent (parent id 0).
	 * 
	 * @param dbFieldId -
	 *           ID of the database item's field.
	 * 
	 * @return - AndroidDBMappingItem
	 */
	public AndroidDBMappingItem2 convertFieldIdToAndroidDBMappingItem(
			final int dbFieldId) {
		// Top-level items carry parent id 0.
		return convertFieldIdToAndroidDBMappingItem(dbFieldId, 0);
	}

	/**
	 * Gets the list of default database fields for the mapping.
	 *
	 * @return the list of default database fields.
	 */
	public Set<DatabaseField> getDefaultDatabaseFields() {
		return fDefaultDatabaseFields;
	}

	/**
	 * Method for converting the database item fields to DatabaseFields fields
	 * which are filled by server. Used when doing DBSync.
	 * <BR>
	 * Method is supposed to return the first occurrence of the item but it checks for
	 * equal items and returns first line of them.
	 * 
	 * @param dbFieldId -
	 *           ID of the database item's field.
	 * @param parent_id -
	 *           ID of the parent database field.
	 * 
	 * @return - the first matching AndroidDBMappingItem, or null if none matches.
	 */
	public AndroidDBMappingItem2 convertFieldIdToAndroidDBMappingItem(final int dbFieldId,
			final int parent_id) {

		// Binary search
		int low = 0;
		// This is a binary search over dbMappingItems, which init sorts. It assumes ascending
		// order by id and, for equal ids, by parent id. low and high stay inclusive and move to
		// mid rather than past it, so the loop ends when they are equal or adjacent.
		int high = dbMappingItems.size() - 1;

		/* To do binary search of the first occurrence. */
		AndroidDBMappingItem2 item = null;

		while (true) {
			/* If look at a center item and then consider only upper or lover subset according to the result. */
			int mid = (low + high) >> 1;
			// mid equals low once high - low is 0 or 1; for example, low 4 and high 5 give mid 4.
			if (mid != low) {
				/* Look at the middle item, adjust low or high. */
				AndroidDBMappingItem2 currentItem = dbMappingItems.get(mid);

				int res = dbFieldId - currentItem.getId();
				if (res == 0) {
					res = parent_id - currentItem.getParentId();
					if (res == 0) {
						// A hit in the middle need not be the first equal entry; low marks where
						// the backward scan starts.
						low = mid;
						item = currentItem;
						break;
					}
				}
				if (res > 0) {
					low = mid;
				}
				else {
					high = mid;
				}
			} else {
				/* If equal, check low and high and break. */

				AndroidDBMappingItem2 currentItem = dbMappingItems.get(low);
				int res = dbFieldId - currentItem.getId();

				// Both ends are checked, since either may hold the match when they are adjacent.
				int parentId = currentItem.getParentId();
				res = res == 0 ? parent_id - parentId : res;

				if (res == 0) {
					item = currentItem;
					break;
				}

				currentItem = dbMappingItems.get(high);

				res = dbFieldId - currentItem.getId();
				parentId = currentItem.getParentId();

				res = res == 0 ? parent_id - parentId : res;

				if (res == 0) {
					item = currentItem;
					low = high;
				}
				// No match at either end means the pair is absent, and null is returned.
				break;
			}
		}

		/* The found item may not be the first occurrence. Therefore go backwards till the first occurence. */
		if (item != null) {
			// Equal id and parent pairs sit next to each other in the sorted list, so walking back
			// until the first mismatch yields the earliest one.
			for (int i=low-1; i>=0; i--) {
				AndroidDBMappingItem2 currentItem = dbMappingItems.get(i);
				if (currentItem.getId() == dbFieldId && currentItem.getParentId() == parent_id) {
					/* Earlier occurrence found. */
					item = currentItem;
				}
				else {
					/* End searching since it is assured that the first occurrence is found. */
					break;
				}
			}
		}

		return item;
	}

	/**
	 * Getter for items.
	 * 
	 * @return - all mapped items.
	 */
	public Collection<AndroidDBMappingItem2> getAllItems() {
		// Returns the internal list, sorted by init.
		return dbMappingItems;
	}


	/**
	 * Check if mime type is complex or not.
	 * <BR>
	 * Complex means that it is mime type the deserialization of
	 * which has some additional functionality. For example, deserialization
	 * of phone numbers requires additional operation of getting a phone type (Home, 
	 * Work etc.).
	 * 
	 * @param mimetype - mimetype to be converted.
	 * @return - true if mime type is empty or complex, false otherwise.
	 */
	public boolean isComplexMimetype(String mimetype){
		// An empty or null mimetype counts as complex; a mimetype absent from the map counts as
		// simple.
		if(LangUtils.isEmpty(mimetype))
			return true;

		Boolean complexity = mimetypesComplexity.get(mimetype);
		return Boolean.TRUE.equals(complexity);
	}

	/**
	 * Gets the top level items for specified mimetype, or the items without
	 * mimetype if the mimetype is null.
	 *
	 * @return the items for mime type.
	 */
	public List<AndroidDBMappingItem2> getItems(String mimeType) {
		// A mimetype with no top-level items gives null, not an empty list. The cache must already
		// be filled by init.
		return mimeType == null ? itemsWithoutMimeType : itemsByMimeType.get(mimeType);
	}


	/**
	 * Gets the subitems for specified mimetype. These are items mapped from
	 * with parent id, therefore this id must be specified in order to
	 * get correct items.
	 *
	 * @return the items for mime type.
	 */
	public List<AndroidDBMappingItem2> getSubitems(String mimeType, int fieldID) {

		List<AndroidDBMappingItem2> subitems = new ArrayList<AndroidDBMappingItem2>();
		// This is a linear scan, and each candidate costs one binary search in
		// itemIsChildOfOtherDbField. A new list is returned every time, empty when nothing
		// matches.
		for (AndroidDBMappingItem2 candidate: tempSubfields) {
			if (candidate.compareMimeType(mimeType) && itemIsChildOfOtherDbField(candidate, fieldID)) {
				subitems.add(candidate);
			}
		}

		return subitems;
	}

	public void fillItemsAndSubitemsCache() {
		// The cache is built only once; later calls keep the first split even if the items change.
		// In init it runs before the sort, so these lists keep the mapping order.
		if (tempFields == null) {
			tempFields = new ArrayList<AndroidDBMappingItem2>();
			tempSubfields = new ArrayList<AndroidDBMappingItem2>();
			itemsByMimeType = new HashMap<String, List<AndroidDBMappingItem2>>();
			itemsWithoutMimeType = new ArrayList<AndroidDBMappingItem2>();

			List<AndroidDBMappingItem2> itemList;
			for (AndroidDBMappingItem2 item: dbMappingItems) {
				// Subitems go only to tempSubfields. Top-level items are grouped by mimetype or,
				// without one, kept in itemsWithoutMimeType.
				if (item.isSubitem()) {
					tempSubfields.add(item);
				}
				else {
					tempFields.add(item);
					if (item.getMimeType() == null) {
						itemsWithoutMimeType.add(item);
					}
					else {
						itemList = itemsByMimeType.get(item.getMimeType());
						if (itemList == null) {
							itemList = new ArrayList<AndroidDBMappingItem2>();
							itemsByMimeType.put(item.getMimeType(), itemList);
						}

						itemList.add(item);
					}
				}
			}
		}
	}

	/**
	 * Gets the array of accounts to sync specified for read.
	 *
	 * @return the read accounts.
	 */
	public AccountToSync[] getReadAccounts() {
		return fReadAccounts;
	}

	/**
	 * Gets the array of accounts to sync specified for write.
	 *
	 * @return the write accounts.
	 */
	public AccountToSync[] getWriteAccounts() {
		return fWriteAccounts;
	}

	/**
	 * Gets the list of supported by Android platform mime types.
	 *
	 * @return the list of supported by Android platform mime types.
	 */
	public Collection<String> getSupportedMimetypes() {
		// Returns a live key view of the complexity map, not a copy.
		return mimetypesComplexity.keySet();
	}

	/**
	 * Gets the complexity of each supported mime type.
	 *
	 * @return map of mime types to their complexity.
	 */
	public Map<String, Boolean> getMimeTypesComplexity() {
		return mimetypesComplexity;
	}

	/**
	 * Gets the data columns array of mapping.
	 *
	 * @return the data columns array.
	 */
	public String[] getDataProjection() {
		return fDataProjection;
	}

	/**
	 * Gets the raw contacts columns array of mapping.
	 *
	 * @return the raw contacts columns array.
	 */
	public String[] getRawContactsProjection() {
		return fRawContactsProjection;
	}

	/**
	 * Gets initial contact version.
	 * 
	 * @return initial contact version.
	 */
	public int getInitialContactVersion() {
		return fInitialContactVersion;
	}


	/**
	 * Checks if item is a sub item of specified database field.
	 *
	 * @param item the item.
	 * @param dbField the dbField to be parent of.
	 * @return true, if is a sub item of specified database field, false otherwise.
	 */
	public boolean itemIsChildOfOtherDbField(AndroidDBMappingItem2 item, int dbField) {
		// Compares against the id of the top-level item, with parent id 0, found for dbField.
		return item.getParentId() == convertFieldIdToAndroidDBMappingItem(dbField).getId();
	}

	@Override
	public void start(BundleContext context) throws Exception {
		// All mapping fields stay null or zero until start has run init with the mapping service
		// taken from the context.
		AndroidDBMapping dbMapping = (AndroidDBMapping) context.getService(AndroidDBMapping.class.getName());
		System.out.println("MappingProcessor2  start--- True" + fUseUtcDates);
		init(dbMapping);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}

	/**
	 * Returns true if UTC dates are used, false otherwise.
	 *
	 * @return boolean;
	 */
	public boolean isUsingUtcDates() {
		return fUseUtcDates;
	}

	/**
	 * Gets the maximum data item size taken from the mapping.
	 *
	 * @return maximum data item size
	 */
	public int getMaxItemSize() {
		return fMaxItemSize;
	}
}
