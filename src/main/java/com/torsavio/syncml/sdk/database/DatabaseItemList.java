/*
 * Works on a collection of DatabaseItem records by id: fetching one, enumerating by content type,
 * creating, adding, replacing and deleting. Each change comes in a single-item form and in a form
 * that takes a Vector of items, and replace also takes a clearPhoto flag. Every method may throw
 * DatabaseException.
 */
package com.torsavio.syncml.sdk.database;

import java.util.Vector;

public interface DatabaseItemList
{
    public DatabaseItem get(String id)
        throws DatabaseException;

    public DatabaseEnumeration items(String contenttype)
        throws DatabaseException;

    public DatabaseItem create(String id, byte[] buffer, String contenttypedatatype, String parentId )
        throws DatabaseException;

    public DatabaseItem add(byte[] bytebuf, String strId, String strParentId)
        throws DatabaseException;
    
    public void add(Vector databaseitems)
        throws DatabaseException;

    public DatabaseItem replace(String id, byte[] buffer, boolean clearPhoto)
        throws DatabaseException;
    
    public void replace(Vector databaseitems)
        throws DatabaseException;

    public void delete(String id)
        throws DatabaseException;
    
    public void delete(Vector databaseitems)
    throws DatabaseException;    
}
