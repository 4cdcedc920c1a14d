package com.torsavio.syncml.sdk.configurator;

import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecFactory;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecFactory;
import com.torsavio.syncml.sdk.transport.Transport;

/**
 * What the sync engine takes from its host: databases, codecs, device information, settings
 * storage and transport. A getter gives null when the host has none.
 */
public interface Configuration
{
    public DatabaseFactory getDatabaseFactory();

    public DeviceInformation getDeviceInfo();

    public SettingsStorage getSettings();

    public Transport getTransport();

    public ContentCodecFactory getContentCodecFactory();

    public ProtocolCodecFactory getProtocolCodecFactory();
}
