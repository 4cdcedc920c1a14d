/*
 * Holds one record's sync data: id, content type, target, fields, version, field checksum, photo
 * field and checksum, account name and modification code. Binary value access and marking delegate
 * to the owning AndroidDatabase, so a database must be set through the constructor or setDatabase
 * before those calls. getPhotoId and getGoogleAccountId derive snapshot keys from the id.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Vector;

public class AndroidDatabaseItem implements DatabaseItem {
	private String fId;
	private String fContentType;
	private String fTarget;
	/**
	 * This is the checksum that AndroidDataSnapshot packs into the low 32 bits, with fVersion in
	 * the high 32 bits.
	 */
	private int fCrc;
	/**
	 * The enumerations set 1 for new, 2 for changed, 3 for photo-related and 4 for deleted. Only
	 * items whose value is nonzero are returned from the modified enumeration.
	 */
	private int fModification;
	private Vector<DatabaseField> fFields;
	private AndroidDatabase fDatabase;
	private int fVersion;
	private DatabaseField photofield;
	private boolean photoExist;
	private int photocrc;
	private String accountName;

	public AndroidDatabaseItem(AndroidDatabase fDB) {
		this.fDatabase = fDB;
	}

	public AndroidDatabaseItem() {
		this.fDatabase = null;
	}

	@Override
	public String getContentType() {
		return this.fContentType;
	}

	@Override
	public String getTarget() {
		return this.fTarget;
	}

	@Override
	public void setTarget(String target) {
		this.fTarget = target;

	}

	public void setContentType(String contentType) {
		this.fContentType = contentType;
	}

	public Vector<DatabaseField> getFields() {
		return this.fFields;
	}

	public void setFields(Vector<DatabaseField> fields) {
		this.fFields = fields;
	}

	public String getId() {
		return this.fId;
	}

	public void setId(String id) {
		this.fId = id;
	}

	public int getCrc() {
		return this.fCrc;
	}

	public void setCrc(int crc) {
		this.fCrc = crc;
	}

	public String getParentId() {
		// Items here never have a parent and are never field-level.
		return null;
	}

	public boolean isFieldLevel() {
		return false;
	}

	public void mark(boolean include) throws DatabaseException {
		// Throws NullPointerException when no database is set.
		this.fDatabase.markDatabaseItem(this, include);
	}

	public int modification() {
		return this.fModification;
	}

	public void setModification(int modification) {
		this.fModification = modification;
	}

	public byte[] getBinaryValue() throws DatabaseException {
		return this.fDatabase.getItemBinaryValue(this);
	}

	public void setBinaryValue(byte[] value) throws DatabaseException {
		this.fDatabase.setItemBinaryValue(this, value);

	}

	public void setDatabase(AndroidDatabase fDB) {
		fDatabase = fDB;
	}

	public void setVersion(int fVersion) {
		this.fVersion = fVersion;
	}

	public int getVersion() {
		return this.fVersion;
	}
	
	@Override
	public DatabaseField getPhotoField() {

		return photofield;
	}

	@Override
	public boolean photoExist() {
		System.out.println("--------------AndroidDatabaseItem:photoExist=" + photoExist);
		return photoExist;
	}

	@Override
	public void setPhotoField(DatabaseField field) {
		this.photofield = field;
	}

	@Override
	public void setPhotoexistance(boolean exist) {
		this.photoExist = exist;

	}

	@Override
	public String getPhotoId() {
		// Builds the photo snapshot key by appending a fixed suffix to the id. The key changes
		// whenever setId changes fId, including after the "g" prefix is added.
		return fId + "0x1fa18b380da2371c";
	}

	public int getPhotocrc() {
		return photocrc;
	}

	public void setPhotocrc(int photoCrc) {
		System.out.println("--------------AndroidDatabaseItem:setPhotocrc=" + photoCrc);
		this.photocrc = photoCrc;
	}

	@Override
	public void setAccountName(String account) {
		this.accountName = account;

	}
	
	@Override
	public String getAccountName() {
		
		return accountName;
	}

	@Override
	public String getGoogleAccountId() {		
		// For example, id "17" gives "17GMAIL", the key under which the account name is stored.
		return fId+"GMAIL";
	}
}
