package com.torsavio.android.sync.glue.dao;

/**
 * A contacts account named in the database mapping: its raw contacts are read, or new ones are
 * written, under this account type and name. Either may be null, which matches any value.
 */
public class AccountToSync {

	private String fName;

	private String fType;

	/**
	 * A preverified account is used for writing as the mapping names it, without looking for a
	 * matching account on the device.
	 */
	private boolean fPreverified;

	/**
	 * Whether rows flagged deleted under this account are purged before reading.
	 */
	private boolean fClearDeletedContacts;

	public AccountToSync(String name, String type, boolean preverified, boolean clearDeletedContacts) {
		fName = name;
		fType = type;
		fPreverified = preverified;
		fClearDeletedContacts = clearDeletedContacts;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public String getType() {
		return fType;
	}

	public void setType(String type) {
		fType = type;
	}

	public boolean isPreverified() {
		return fPreverified;
	}

	public boolean isClearDeletedContacts() {
		return fClearDeletedContacts;
	}
}
