package com.torsavio.sync.glue.settings;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceFactory;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.Storable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * The SettingsStorage service. Each named store is the PreferencesService node of the same name,
 * holding one byte array per key, so a store outlives the process once saved or closed.
 * Every getService() hands out a new storage, so one user can keep several stores open at once.
 */
public class SettingsStorageService implements SettingsStorage, ServiceFactory, BundleActivator {
    private static final int TYPE_BYTES = 1;

    private BundleContext fContext;

    private Preferences fStore;

    public void start(BundleContext context) throws Exception {
        fContext = context;
    }

    public void stop(BundleContext context) throws Exception {
    }

    public Object getService() {
        SettingsStorageService storage = new SettingsStorageService();
        storage.fContext = fContext;
        return storage;
    }

    public void ungetService(Object service) {
    }

    public void open(String name) throws SettingsStorageException {
        try {
            fStore = ((PreferencesService) fContext.getService(PreferencesService.class.getName())).getPreferences(name);
        } catch (IOException e) {
            throw new SettingsStorageException("failed to open settings " + name, e);
        }
    }

    /**
     * Saves the open store, then forgets it. Does nothing when no store is open.
     */
    public void close() throws SettingsStorageException {
        if (fStore != null) {
            save();
            fStore = null;
        }
    }

    public void save() throws SettingsStorageException {
        try {
            getStore().store();
        } catch (IOException e) {
            throw new SettingsStorageException("failed to save settings " + fStore.getName(), e);
        }
    }

    public void clear() throws SettingsStorageException {
        getStore().clear();
    }

    /**
     * Fills dflt from the stored value and returns it; without a stored value dflt comes back as
     * it was.
     */
    public Storable get(String key, Storable dflt) throws SettingsStorageException {
        byte[] data = get(key);
        if (data != null) {
            try {
                dflt.readExternal(new DataInputStream(new ByteArrayInputStream(data)));
            } catch (IOException e) {
                throw new SettingsStorageException("failed to read setting " + key, e);
            }
        }
        return dflt;
    }

    public byte[] get(String key) throws SettingsStorageException {
        return (byte[]) getStore().getPropertyValue(key);
    }

    public void set(String key, Storable value) throws SettingsStorageException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            value.writeExternal(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new SettingsStorageException("failed to write setting " + key, e);
        }
        set(key, bytes.toByteArray());
    }

    public void set(String key, byte[] value) throws SettingsStorageException {
        getStore().putProperty(key, value, TYPE_BYTES);
    }

    public void delete(String key) throws SettingsStorageException {
        getStore().remove(key);
    }

    public Enumeration names() throws SettingsStorageException {
        return getStore().keys();
    }

    private Preferences getStore() throws SettingsStorageException {
        if (fStore == null) {
            throw new SettingsStorageException("no settings open");
        }
        return fStore;
    }
}
