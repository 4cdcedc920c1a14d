package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.OperationCancelledException;

/**
 * Walks the items of a database. Either call may read the store, so both can fail or be
 * cancelled.
 */
public interface DatabaseEnumeration
{
    public boolean hasMoreElements()
        throws DatabaseException, OperationCancelledException;

    public DatabaseItem nextElement()
        throws DatabaseException, OperationCancelledException;
}
