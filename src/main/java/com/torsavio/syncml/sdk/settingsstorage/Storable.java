package com.torsavio.syncml.sdk.settingsstorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A value that a SettingsStorage keeps as the bytes it writes.
 */
public interface Storable
{
    public void writeExternal(DataOutputStream out) throws IOException;

    public void readExternal(DataInputStream in) throws IOException;
}
