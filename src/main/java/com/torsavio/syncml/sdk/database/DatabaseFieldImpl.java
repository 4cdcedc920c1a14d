package com.torsavio.syncml.sdk.database;

/**
 * A field as the databases and codecs build it.
 */
public class DatabaseFieldImpl implements DatabaseField
{
    private final int id;
    private final Object value;

    public DatabaseFieldImpl(int id, Object value)
    {
        this.id = id;
        this.value = value;
    }

    public int getId()
    {
        return id;
    }

    public Object getValue()
    {
        return value;
    }
}
