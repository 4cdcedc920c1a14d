/*
 * Names the int change states an item can carry, from unchanged (0) through added, changed and
 * photo-unchanged to deleted (4).
 */
package com.torsavio.syncml.sdk.database;

public final class DatabaseItemModifications
{
    public static final int ITEM_NOT_CHANGED  = 0;
    public static final int ITEM_ADDED        = 1;
    public static final int ITEM_CHANGED      = 2;
    public static final int PHOTO_NOT_CHANGED = 3;
    public static final int ITEM_DELETED      = 4;
}
