package com.torsavio.android.sync.glue.dao2x;

/**
 * A column=value condition of a mapping item, for example a phone row's type column. A
 * restriction that is not access data is written with the item and must match when the row is
 * read back; an access-data restriction is written to data rows only and is never matched.
 */
public class MappingRestriction {

	private String fColumnName;

	private String fValue;

	private boolean fAccessData;

	/**
	 * Index of the column in the projection, set by MappingProcessor2.
	 */
	private int fColumnIndex = -1;

	public MappingRestriction(String columnName, String value, boolean accessData) {
		fColumnName = columnName;
		fValue = value;
		fAccessData = accessData;
	}

	public String getColumnName() {
		return fColumnName;
	}

	public String getValue() {
		return fValue;
	}

	public boolean isAccessData() {
		return fAccessData;
	}

	public int getColumnIndex() {
		return fColumnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		fColumnIndex = columnIndex;
	}
}
