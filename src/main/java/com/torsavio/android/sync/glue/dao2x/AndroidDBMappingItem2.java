package com.torsavio.android.sync.glue.dao2x;

import java.util.List;

/**
 * One line of the database mapping: a field id and the table, mimetype and column that hold it.
 * A subitem is a part of a master item's row (for example the street of an address) and carries
 * the master's id as its parent id; top-level items have parent id 0. Items sort by id, then by
 * parent id.
 */
public class AndroidDBMappingItem2 implements Comparable<AndroidDBMappingItem2> {

	private int fId;

	private int fParentId;

	private String fTable;

	private String fMimeType;

	private String fDataColumnName;

	/**
	 * How the column value is converted: 1 String, 2 Boolean as "1"/"0", 3 RFC 3339 date, 4
	 * yyyy-MM-dd, 5 long milliseconds, 6 yyyyMMdd, 7 blob, 8 MM/dd/yyyy.
	 */
	private int fValueType;

	/**
	 * -1 never read, 0 unlimited, n at most n fields per contact.
	 */
	private int fLimit;

	private List<MappingRestriction> fRestrictions;

	private boolean fHasSubitems;

	/**
	 * Index of the column in the projection, set by MappingProcessor2.
	 */
	private int fColumnIndex = -1;

	/**
	 * Creates a top-level item.
	 */
	public AndroidDBMappingItem2(int id, String table, String mimeType, String dataColumnName,
			int valueType, int limit, List<MappingRestriction> restrictions) {
		fId = id;
		fTable = table;
		fMimeType = mimeType;
		fDataColumnName = dataColumnName;
		fValueType = valueType;
		fLimit = limit;
		fRestrictions = restrictions;
	}

	/**
	 * Creates a subitem of parent, in the parent's table and mimetype, and marks the parent as
	 * having subitems.
	 */
	public AndroidDBMappingItem2(AndroidDBMappingItem2 parent, int id, String dataColumnName,
			int valueType, int limit, List<MappingRestriction> restrictions) {
		this(id, parent.fTable, parent.fMimeType, dataColumnName, valueType, limit, restrictions);
		fParentId = parent.fId;
		parent.fHasSubitems = true;
	}

	public int getId() {
		return fId;
	}

	public int getParentId() {
		return fParentId;
	}

	public String getTable() {
		return fTable;
	}

	public String getMimeType() {
		return fMimeType;
	}

	public boolean compareMimeType(String mimeType) {
		return fMimeType == null ? mimeType == null : fMimeType.equals(mimeType);
	}

	public String getDataColumnName() {
		return fDataColumnName;
	}

	public int getValueType() {
		return fValueType;
	}

	public int getLimit() {
		return fLimit;
	}

	/**
	 * @return the restrictions, or null when the item has none.
	 */
	public List<MappingRestriction> getRestrictions() {
		return fRestrictions;
	}

	public int getColumnIndex() {
		return fColumnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		fColumnIndex = columnIndex;
	}

	public boolean isSubitem() {
		return fParentId != 0;
	}

	public boolean isNotSubitem() {
		return fParentId == 0;
	}

	public boolean hasSubitems() {
		return fHasSubitems;
	}

	public int compareTo(AndroidDBMappingItem2 other) {
		return fId != other.fId ? fId - other.fId : fParentId - other.fParentId;
	}
}
