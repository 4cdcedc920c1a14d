/*
 * Describes one stored record as the sync code sees it: its id, parent id and target, and its
 * content both as a Vector of fields and as raw bytes that can be replaced. It also carries a
 * content type, an int modification status, a field-level flag, and photo and account details. The
 * byte accessors and mark may throw DatabaseException.
 */
package com.torsavio.syncml.sdk.database;

import java.util.Vector;

public interface DatabaseItem
{
    public static final String PHOTO_ID_SUFFIX = "0x1fa18b380da2371c";
    public static final String GOOGLE_ACCOUNT_SUFFIX = "GMAIL";
    
    public String getId();

    public String getTarget(); 
    
    public void setTarget(String target);
    
    public String getParentId();
    
    public Vector getFields();

    public byte[] getBinaryValue()
        throws DatabaseException;
    
    public void setBinaryValue(byte[] buffer) throws DatabaseException;

    public String getContentType();

    public int modification();

    public boolean isFieldLevel();

    public void mark(boolean state)
        throws DatabaseException;
       
    public void setPhotoField(DatabaseField dbf);
    
    public DatabaseField getPhotoField();
    
    public void setPhotoexistance(boolean exist);
    
    public boolean photoExist();
    
    public String getPhotoId();
    
    public void setAccountName(String accountName);
    
    public String getAccountName();
    
    public String getGoogleAccountId();
}
