/*
 * A Long stored as the eight bytes of writeLong and read back with readLong. setValue and
 * readExternal both replace the held value.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The no-argument form holds null until a value is set or read.
 */
public class StorableLong implements Storable
{
    private Long value;

    public StorableLong()
    {
    }

    public StorableLong(long value)
    {
        this.value = Long.valueOf(value);
    }

    public Long getValue()
    {
        return value;
    }

    public void setValue(long value)
    {
        this.value = Long.valueOf(value);
    }

    public void writeExternal(DataOutputStream out) throws IOException
    {
        // A value must have been given to the constructor, set or read before this is called,
        // since the held Long is unboxed here.
        out.writeLong(value.longValue());
    }

    public void readExternal(DataInputStream in) throws IOException
    {
        value = Long.valueOf(in.readLong());
    }
}
