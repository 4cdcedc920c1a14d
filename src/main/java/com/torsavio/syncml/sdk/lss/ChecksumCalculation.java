package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.database.DatabaseItem;

/**
 * Checksums of an item's fields and of its photo alone.
 */
public interface ChecksumCalculation
{
    public int calculate(DatabaseItem item) throws DataSnapshotException;

    public int calculatePhotoField(DatabaseItem item) throws DataSnapshotException;
}
