package com.torsavio.syncml.sdk.settingsstorage;

import java.util.Enumeration;

/**
 * A named, persistent key-value store. open selects the store; the other calls work on the open
 * one. get(key, dflt) fills dflt from the stored value and returns it, or returns dflt as it was
 * when the key is absent.
 */
public interface SettingsStorage
{
    public void open(String name) throws SettingsStorageException;

    public void close() throws SettingsStorageException;

    public void save() throws SettingsStorageException;

    public void clear() throws SettingsStorageException;

    public Storable get(String key, Storable dflt) throws SettingsStorageException;

    public byte[] get(String key) throws SettingsStorageException;

    public void set(String key, Storable value) throws SettingsStorageException;

    public void set(String key, byte[] value) throws SettingsStorageException;

    public void delete(String key) throws SettingsStorageException;

    public Enumeration names() throws SettingsStorageException;
}
