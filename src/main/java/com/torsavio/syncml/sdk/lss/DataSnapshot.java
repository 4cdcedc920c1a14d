package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.database.DatabaseItem;

/**
 * The local snapshot of a database: what each item looked like at the last sync, so changes
 * since then can be found.
 */
public interface DataSnapshot
{
    public void update(DatabaseItem item) throws DataSnapshotException;

    public int getSnapshotSize() throws DataSnapshotException;

    /**
     * 2 when the item's photo counts as changed since the snapshot, 3 when it is the same.
     */
    public int changedPhoto(DatabaseItem item) throws DataSnapshotException;
}
