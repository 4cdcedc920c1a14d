/*
 * Builds, once per process, a fixed table of 28 mapping items that tie numeric field ids to a
 * table, data column and kind, type and aux values, and answers lookups in both directions.
 * getInstance creates the singleton and calls init, which fills the list, sorts it by natural
 * order and then sorts a separate array of list positions by content.
 * convertFieldIdToAndroidDBMappingItem and getTypeLimit binary-search the list by id. The
 * findDbMappingItem overloads binary-search the position array by content. Lookups only read the
 * two structures init builds.
 */
package com.torsavio.android.sync.glue.dao1x;

import com.torsavio.commons.lang.LangUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MappingProcessor {

	public static final String AUX_DATA = "aux_data";
	public static final String CONTACT_METHODS = "contact_methods";
	public static final String ORGANIZATIONS = "organizations";
	public static final String PHONES = "phones";
	public static final String GROUPSMEMBERSHIP = "groupmembership";
    public static final String PEOPLE  = "";

    public static final String TYPE = "type";
    public static final String KIND = "kind";
    
    /**
     * Marks an absent kind, type or aux; getTableProjection adds no column for it, and
     * getTypeLimit returns it for an unknown id.
     */
    public static final int NO_VALUE = -1;
	
    /**
     * Sorted by natural order in init; the id search treats that order as ascending getId.
     */
    private List<AndroidDBMappingItem> idToItem;
	/**
	 * Positions into idToItem ordered by compareByContent, so the list keeps its id order while
	 * content searches go through this array.
	 */
	private Integer indexByItemContent[];
    
    private static MappingProcessor instance = null; 
    
    protected MappingProcessor() {
    }

    /**
     * Synchronized so init runs once and other callers wait until both structures are built, since
     * instance is assigned before init fills them.
     */
    public static synchronized MappingProcessor getInstance() {
    	if (instance == null) {
    		instance = new MappingProcessor();
    		instance.init();
    	}
    	return instance;
    }

    private void init() {
    	
    	idToItem = new ArrayList<AndroidDBMappingItem>();
    	
    	AndroidDBMappingItem name = new AndroidDBMappingItem(1, null, NO_VALUE, NO_VALUE, 
    			"name", 1);
    	
    	AndroidDBMappingItem note = new AndroidDBMappingItem(8, null, NO_VALUE, NO_VALUE, 
    			"notes", 1);
    	
    	AndroidDBMappingItem starred= new AndroidDBMappingItem(86, null, NO_VALUE, NO_VALUE, 
                "starred", 1);
        
        AndroidDBMappingItem sendToVoiceMail= new AndroidDBMappingItem(87, null, NO_VALUE, NO_VALUE, 
                "send_to_voicemail", 1);
    	
        AndroidDBMappingItem group = new AndroidDBMappingItem(9, GROUPSMEMBERSHIP, NO_VALUE, NO_VALUE, 
    			"name", 0);
        
        AndroidDBMappingItem phoneHome = new AndroidDBMappingItem(29, PHONES, NO_VALUE, 1, 
    			"number", 0);
    	
    	AndroidDBMappingItem phoneMobile = new AndroidDBMappingItem(35, PHONES, NO_VALUE, 2, 
    			"number", 0);
    	
    	AndroidDBMappingItem phoneWork = new AndroidDBMappingItem(27, PHONES, NO_VALUE, 3, 
    			"number", 0);
    	
    	AndroidDBMappingItem faxWork = new AndroidDBMappingItem(26, PHONES, NO_VALUE, 4, 
    			"number", 0);
    	
    	AndroidDBMappingItem faxHome = new AndroidDBMappingItem(28, PHONES, NO_VALUE, 5,
    			"number", 0);
    	
    	AndroidDBMappingItem pager = new AndroidDBMappingItem(31, PHONES, NO_VALUE, 6, 
    			"number", 0);
    	
    	AndroidDBMappingItem phoneOther = new AndroidDBMappingItem(32, PHONES, NO_VALUE, 7, 
    			"number", 0);
        
    	AndroidDBMappingItem emailHome = new AndroidDBMappingItem(51, CONTACT_METHODS, 1, 1, 
    			"data", 0);
    	
    	AndroidDBMappingItem emailWork = new AndroidDBMappingItem(52, CONTACT_METHODS, 1, 2, 
    			"data", 0);
    	
    	AndroidDBMappingItem emailOther = new AndroidDBMappingItem(50, CONTACT_METHODS, 1, 3, 
    			"data", 0);
    	
        AndroidDBMappingItem addressHome = new AndroidDBMappingItem(17, CONTACT_METHODS, 2, 1, 
    			"data", 0);
    	
    	AndroidDBMappingItem addressWork = new AndroidDBMappingItem(16, CONTACT_METHODS, 2, 2, 
    			"data", 0);
    	
    	AndroidDBMappingItem addressOther = new AndroidDBMappingItem(917, CONTACT_METHODS, 2, 3, 
    			"data", 0);
        
        // The eight chat entries repeat table, column and the two numbers after the table,
        // differing only in the fifth argument; the aux overload of findDbMappingItem can choose
        // among entries whose content matches.
        AndroidDBMappingItem chatAIM = new AndroidDBMappingItem(89, CONTACT_METHODS, 3, 3, 0, 
    			"data", 1);
    	
    	AndroidDBMappingItem chatGoogleTalk = new AndroidDBMappingItem(93, CONTACT_METHODS, 3, 3, 5, 
    			"data", 1);

    	AndroidDBMappingItem chatICQ = new AndroidDBMappingItem(90, CONTACT_METHODS, 3, 3, 6, 
    			"data", 1);

    	AndroidDBMappingItem chatJabber = new AndroidDBMappingItem(94, CONTACT_METHODS, 3, 3, 7, 
    			"data", 1);
    	
    	AndroidDBMappingItem chatMSN = new AndroidDBMappingItem(92, CONTACT_METHODS, 3, 3, 1, 
    			"data", 1);
    	
    	AndroidDBMappingItem chatQQ = new AndroidDBMappingItem(96, CONTACT_METHODS, 3, 3, 4, 
    			"data", 1);
    	
    	AndroidDBMappingItem chatSkype = new AndroidDBMappingItem(95, CONTACT_METHODS, 3, 3, 3, 
    			"data", 1);
    	
    	AndroidDBMappingItem chatYahoo = new AndroidDBMappingItem(91, CONTACT_METHODS, 3, 3, 2, 
    			"data", 1);
        
        AndroidDBMappingItem organization = new AndroidDBMappingItem(19, ORGANIZATIONS, NO_VALUE, 1, 
    			"company", 1);
    	
    	AndroidDBMappingItem companyJobtitle = new AndroidDBMappingItem(21, ORGANIZATIONS, NO_VALUE, 1, 
    			"title", 1);
		
    	idToItem.add(name);
    	idToItem.add(note);
    	idToItem.add(starred);
    	idToItem.add(sendToVoiceMail);
    	idToItem.add(group);
    	idToItem.add(phoneHome);
    	idToItem.add(phoneMobile);
    	idToItem.add(phoneWork);
    	idToItem.add(faxWork);
    	idToItem.add(faxHome);
    	idToItem.add(pager);
    	idToItem.add(phoneOther);
    	
    	idToItem.add(emailHome);
    	idToItem.add(emailWork);
    	idToItem.add(emailOther);
    	
    	idToItem.add(chatAIM);
    	idToItem.add(chatGoogleTalk);
    	idToItem.add(chatICQ);
    	idToItem.add(chatJabber);
    	idToItem.add(chatMSN);
    	idToItem.add(chatQQ);
    	idToItem.add(chatSkype);
    	idToItem.add(chatYahoo);
    	
    	idToItem.add(addressHome);
    	idToItem.add(addressWork);
    	idToItem.add(addressOther);
    	
    	idToItem.add(organization);
    	idToItem.add(companyJobtitle);
    	
    	
    	//sort idToItem array by id
    	Collections.sort(idToItem);
    	
    	//create array of indexes sorted by items content
    	indexByItemContent = new Integer[idToItem.size()];
    	// Sorting positions rather than items gives a second ordering without reordering idToItem.
    	for (int i = 0; i < indexByItemContent.length; i++) {
    		indexByItemContent[i] = i;
    	}
    	Arrays.sort(indexByItemContent, new Comparator<Integer>() {
			public int compare(Integer index1, Integer index2) {
				AndroidDBMappingItem item1 = idToItem.get(index1);
				AndroidDBMappingItem item2 = idToItem.get(index2);
				// Same compareByContent call as findDbMappingItemIndex, so the array order and the
				// search direction agree; changing one means changing the other.
				return item1.compareByContent(item2.getTable(), item2.getDataColumnName(), 
						item2.getKind(), item2.getType());
			}
		});
    }

    /**
     * Returns the item whose id equals dbFieldId, or null. Bounds stay inclusive, so the loop
     * narrows to two adjacent positions. With ids ascending, searching 917 moves begin through 13,
     * 20, 23, 25 and 26, stops when middle equals begin, and finds the match at end, position 27.
     */
    public AndroidDBMappingItem convertFieldIdToAndroidDBMappingItem(int dbFieldId) {

    	//
    	//binary search over DBField 'id' - potentially non-unique
    	//
    	
		int beginIndex = 0;
		int endIndex = idToItem.size() - 1;
		AndroidDBMappingItem key = null;
		while (beginIndex < endIndex) {
			int middleIndex = (beginIndex + endIndex) >> 1;
			// Without this break, begin = middle would repeat forever once the bounds are
			// adjacent.
			if (middleIndex == beginIndex) {
				break;
			}
			AndroidDBMappingItem itm = idToItem.get(middleIndex);
			int retStatus = (dbFieldId - itm.getId());
			if (retStatus > 0) {
				beginIndex = middleIndex;
			}
			else if (retStatus < 0) {
				endIndex = middleIndex;				
			}
			else {
				key = itm;
				break;
			}
		}
		// Neither position 0 nor the last position is ever chosen as middle, so the remaining
		// bounds are compared here.
		if (key == null) {
			AndroidDBMappingItem itm = idToItem.get(beginIndex);
			int retStatus = (dbFieldId - itm.getId());
			if (retStatus == 0) {
				key = itm;
			}
		}
		if (key == null) {
			AndroidDBMappingItem itm = idToItem.get(endIndex);
			int retStatus = (dbFieldId - itm.getId());
			if (retStatus == 0) {
				key = itm;
			}
		}
		return key;    
    }

	/**
	 * Returns the live list, not a copy; reordering it would break both binary searches, since
	 * indexByItemContent holds positions into it.
	 */
	public List<AndroidDBMappingItem> getAllItems() {
		return idToItem;
	}
    
	/**
	 * Collects distinct non-empty table names, skipping entries with a null table; here that gives
	 * four: groupmembership, phones, contact_methods and organizations.
	 */
	public Collection<String> getTableNames() {
		Set<String> tables = new HashSet<String>();
		for (AndroidDBMappingItem aDBi : idToItem) {
			if (!LangUtils.isEmpty(aDBi.getTable())) {
				tables.add(aDBi.getTable());
			}
		}
		return tables;
	}

	/**
	 * A table that LangUtils.isEmpty accepts selects entries with a null table. Each selected
	 * entry adds its data column, plus type, kind or aux_data for each of those values that is not
	 * NO_VALUE. The set drops repeats, so the phone entries add number once. Array order follows
	 * HashSet iteration and is unspecified.
	 */
	public String[] getTableProjection(String table) {
		Set<String> columns = new HashSet<String>();
		for (AndroidDBMappingItem aDBi : idToItem) {
			boolean add = false;
			if (LangUtils.isEmpty(table)) {
				if (aDBi.getTable() == null) {
					add = true;
				}
			} else if (table.equals(aDBi.getTable())) {
					add = true;
			}
			if (add) {
				columns.add(aDBi.getDataColumnName());
				if (aDBi.getType() != NO_VALUE) columns.add(TYPE);
				if (aDBi.getKind() != NO_VALUE) columns.add(KIND);
				if (aDBi.getAux() != NO_VALUE) columns.add(AUX_DATA);
			}
		}
		Object[] columnsAsArray = columns.toArray();
		String[] projection = new String[columnsAsArray.length];
		for (int i = 0; i < columnsAsArray.length; i++) {
			projection[i] = columnsAsArray[i].toString();
		}
		return projection;
	}
	
	/**
	 * An unknown id yields NO_VALUE rather than an exception.
	 */
	public int getTypeLimit(int dbItemId) {
		AndroidDBMappingItem dbItem = convertFieldIdToAndroidDBMappingItem(dbItemId);
		return dbItem == null ? NO_VALUE : dbItem.getLimit();
	}
	
	/**
	 * When several entries match the content, the binary search returns whichever one it reaches
	 * first.
	 */
	public AndroidDBMappingItem findDbMappingItem(String table, String dataColomnName, int kind, int type) {
		int index = findDbMappingItemIndex(table, dataColomnName, kind, type);
		return index >= 0 ? idToItem.get(indexByItemContent[index]) : null;
	}
	
	public AndroidDBMappingItem findDbMappingItem(String table, String dataColomnName, int kind, int type, int aux) {
		int index = findDbMappingItemIndex(table, dataColomnName, kind, type);
		// Walks toward lower and then higher positions while the content still matches and returns
		// the first entry whose aux is equal. Returns null once the run of matches ends.
		int start = index;
		// A miss gives index -1, which skips this loop and, through the start >= 0 guard, the next
		// one, so null is returned.
		while (index >= 0) {
			AndroidDBMappingItem item = idToItem.get(indexByItemContent[index]);
			if (item.compareByContent(table, dataColomnName, kind, type) != 0) {
				break;
			}
			if (item.getAux() == aux) {
				return item;
			}
			index--;
		}
		for (index = start + 1; start >= 0 && index < indexByItemContent.length; index++) {
			AndroidDBMappingItem item = idToItem.get(indexByItemContent[index]);
			if (item.compareByContent(table, dataColomnName, kind, type) != 0) {
				break;
			}
			if (item.getAux() == aux) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Returns a position in indexByItemContent whose item matches by content, or -1. Directions
	 * are swapped relative to the id search because compareByContent runs on the stored item: a
	 * positive result means the stored item sorts after the key, so end moves down.
	 */
	private int findDbMappingItemIndex(String table, String dataColomnName, int kind, int type) {
		//
    	//binary search - MappingItem is unique
    	//
    	
		int beginIndex = 0;
		int endIndex = idToItem.size() - 1;
		int index = -1;
		while (beginIndex < endIndex) {
			int middleIndex = (beginIndex + endIndex) >> 1;
			if (middleIndex == beginIndex) {
				break;
			}
			AndroidDBMappingItem itm = idToItem.get(indexByItemContent[middleIndex]);
			int retStatus = itm.compareByContent(table, dataColomnName, kind, type);
			if (retStatus > 0) {
				endIndex = middleIndex;
			}
			else if (retStatus < 0) {
				beginIndex = middleIndex;				
			}
			else {
				index = middleIndex;
				break;
			}
		}
		// As in the id search, the two remaining bounds are tested directly, covering the first
		// and last positions in content order.
		if (index < 0) {
			AndroidDBMappingItem itm = idToItem.get(indexByItemContent[beginIndex]);
			int retStatus = itm.compareByContent(table, dataColomnName, kind, type);
			if (retStatus == 0) {
				index = beginIndex;
			}
		}
		if (index < 0) {
			AndroidDBMappingItem itm = idToItem.get(indexByItemContent[endIndex]);
			int retStatus = itm.compareByContent(table, dataColomnName, kind, type);
			if (retStatus == 0) {
				index = endIndex;
			}
		}
		return index;    
	}
    
}
