/*
 * An int held as an Integer that is stored as the four bytes of writeInt and read back with
 * readInt.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StorableInt implements Storable
{
    private Integer value;

    public StorableInt(int value)
    {
        this.value = Integer.valueOf(value);
    }

    public Integer getValue()
    {
        return value;
    }

    public void writeExternal(DataOutputStream out) throws IOException
    {
        out.writeInt(value.intValue());
    }

    public void readExternal(DataInputStream in) throws IOException
    {
        // Reading replaces whatever value was held, whether it came from the constructor or an
        // earlier read.
        value = Integer.valueOf(in.readInt());
    }
}
