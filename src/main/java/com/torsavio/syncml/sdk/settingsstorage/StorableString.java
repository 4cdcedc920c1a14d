/*
 * A String stored with writeUTF, which writes a two-byte length followed by modified UTF-8, and
 * read back with readUTF.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The no-argument form holds null until a value is read.
 */
public class StorableString implements Storable
{
    private String value;

    public StorableString()
    {
    }

    public StorableString(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public void writeExternal(DataOutputStream out) throws IOException
    {
        // The value must not be null, and its encoded form must fit in 65535 bytes, or writeUTF
        // throws.
        out.writeUTF(value);
    }

    public void readExternal(DataInputStream in) throws IOException
    {
        value = in.readUTF();
    }
}
