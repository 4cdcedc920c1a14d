package com.torsavio.syncml.sdk.database;

/**
 * A field a database can store, with the ids of its parts (empty for a plain field), its
 * maximum size and occurrences (0 for no limit) and whether a longer value may be truncated.
 */
public class DatabaseSupportedField
{
    private final int fieldId;
    private final int[] subFieldIds;
    private final int maxSize;
    private final int maxOccurs;
    private final boolean mayTruncate;

    public DatabaseSupportedField(int fieldId, int[] subFieldIds, int maxSize, int maxOccurs, boolean mayTruncate)
    {
        this.fieldId = fieldId;
        this.subFieldIds = subFieldIds;
        this.maxSize = maxSize;
        this.maxOccurs = maxOccurs;
        this.mayTruncate = mayTruncate;
    }

    public int getFieldId()
    {
        return fieldId;
    }

    public int[] getSubFieldIds()
    {
        return subFieldIds;
    }

    public int getMaxSize()
    {
        return maxSize;
    }

    public int getMaxOccurs()
    {
        return maxOccurs;
    }

    public boolean mayTruncate()
    {
        return mayTruncate;
    }
}
