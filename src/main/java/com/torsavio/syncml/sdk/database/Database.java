/*
 * Declares what a local record store must provide to take part in sync. It covers opening and
 * closing the store, listing content types and the fields each type supports, and counting or
 * returning all, modified or synced records as a DatabaseItemList. It also reads and stores the
 * anchor strings and selects a profile. Capability queries (maximum item size, photo state,
 * hierarchy, field level) let callers adapt to a store without knowing its class.
 */
package com.torsavio.syncml.sdk.database;

import java.util.Vector;

public interface Database
{
    public void open(String t, String th)
        throws DatabaseException;

    public Vector getContentTypes();

    public Vector getSupportedFields(ContentType ct)
        throws DatabaseException;

    public int getRecordsCount()
        throws DatabaseException;

    public DatabaseItemList getRecords()
        throws DatabaseException;

    public int getModifiedRecordsCount()
        throws DatabaseException;

    public DatabaseItemList getModifiedRecords()
        throws DatabaseException;
    
    public int getSyncedRecordsCount()
        throws DatabaseException;

    public int getMaxItemSize();

    public void commitClientRecords();

    public String getAnchor()
        throws DatabaseException;

    public String getNextAnchor()
        throws DatabaseException;

    public void setAnchor(String t)
        throws DatabaseException;

    public void setProfile(String t)
        throws DatabaseException;

    public boolean supportsPhotoState();

    public boolean supportsHierarchy();

    public boolean isModifiedRecords()
        throws DatabaseException;

    public void clear()
        throws DatabaseException;

    public void reset()
        throws DatabaseException;

    public void close()
        throws DatabaseException;

    public boolean supportsFieldLevel();

    public void setOperationsTimeout(int opt);
}
