package com.torsavio.android.sync.glue.dao1x;

/**
 * One entry of the 1.x contacts mapping: a field id and the table, column, kind, type and aux
 * value that hold it. Entries sort by id.
 */
public class AndroidDBMappingItem implements Comparable<AndroidDBMappingItem> {

	private int fId;

	private String fTable;

	private int fKind;

	private int fType;

	private int fAux;

	private String fDataColumnName;

	private int fLimit;

	public AndroidDBMappingItem(int id, String table, int kind, int type, String dataColumnName, int limit) {
		this(id, table, kind, type, MappingProcessor.NO_VALUE, dataColumnName, limit);
	}

	public AndroidDBMappingItem(int id, String table, int kind, int type, int aux, String dataColumnName, int limit) {
		fId = id;
		fTable = table;
		fKind = kind;
		fType = type;
		fAux = aux;
		fDataColumnName = dataColumnName;
		fLimit = limit;
	}

	public int getId() {
		return fId;
	}

	public String getTable() {
		return fTable;
	}

	public String getDataColumnName() {
		return fDataColumnName;
	}

	public int getKind() {
		return fKind;
	}

	public int getType() {
		return fType;
	}

	public int getAux() {
		return fAux;
	}

	public int getLimit() {
		return fLimit;
	}

	/**
	 * Compares the given content with this entry's, by table, column, kind and type in that
	 * order; the sign follows the given content minus this one, as the id search does with ids.
	 * A null table or column sorts before any other.
	 */
	public int compareByContent(String table, String dataColumnName, int kind, int type) {
		int result = compareStrings(table, fTable);
		if (result == 0) {
			result = compareStrings(dataColumnName, fDataColumnName);
		}
		if (result == 0) {
			result = kind - fKind;
		}
		if (result == 0) {
			result = type - fType;
		}
		return result;
	}

	private static int compareStrings(String first, String second) {
		if (first == null || second == null) {
			return first == second ? 0 : (first == null ? -1 : 1);
		}
		return first.compareTo(second);
	}

	public int compareTo(AndroidDBMappingItem other) {
		return fId - other.fId;
	}
}
