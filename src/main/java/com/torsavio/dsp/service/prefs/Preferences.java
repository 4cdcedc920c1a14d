package com.torsavio.dsp.service.prefs;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A named set of typed properties, shared between threads. Types: 0 String, 1 byte[], 2 Boolean,
 * 3 Integer, 4 Long. A Preferences made without a service lives in memory only.
 */
public class Preferences {
	private final String fName;

	private final PreferencesService fService;

	private final Hashtable fValues = new Hashtable();

	private final Hashtable fTypes = new Hashtable();

	public Preferences() {
		this(null, null);
	}

	public Preferences(String name, PreferencesService service) {
		fName = name;
		fService = service;
	}

	public String getName() {
		return fName;
	}

	/**
	 * Reads the stored properties into this object. Does nothing without a service.
	 */
	public void restore() throws IOException {
		if (fService != null) {
			fService.restore(this);
		}
	}

	/**
	 * Writes the properties to the service's storage. Does nothing without a service.
	 */
	public synchronized void store() throws IOException {
		if (fService != null) {
			fService.store(this);
		}
	}

	public synchronized void clear() {
		fValues.clear();
		fTypes.clear();
	}

	public int size() {
		return fValues.size();
	}

	public Enumeration keys() {
		return fValues.keys();
	}

	public boolean containsProperty(String key) {
		return fValues.containsKey(key);
	}

	/**
	 * Returns the type code, or -1 for a missing key.
	 */
	public int getPropertyType(String key) {
		Integer type = (Integer) fTypes.get(key);
		return (type == null) ? -1 : type.intValue();
	}

	public Object getPropertyValue(String key) {
		return fValues.get(key);
	}

	public synchronized void putProperty(String key, Object value, int type) {
		fValues.put(key, value);
		fTypes.put(key, Integer.valueOf(type));
	}

	public synchronized Object remove(String key) {
		fTypes.remove(key);
		return fValues.remove(key);
	}

	public String getString(String key, String defaultValue) {
		Object value = fValues.get(key);
		return (value == null) ? defaultValue : value.toString();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Object value = fValues.get(key);
		return (value == null) ? defaultValue : ((Boolean) value).booleanValue();
	}

	public int getInt(String key, int defaultValue) {
		Object value = fValues.get(key);
		return (value == null) ? defaultValue : ((Number) value).intValue();
	}

	public long getLong(String key, long defaultValue) {
		Object value = fValues.get(key);
		return (value == null) ? defaultValue : ((Number) value).longValue();
	}

	public void putString(String key, String value) {
		putProperty(key, value, 0);
	}

	public void putBoolean(String key, boolean value) {
		putProperty(key, Boolean.valueOf(value), 2);
	}

	public void putInt(String key, int value) {
		putProperty(key, Integer.valueOf(value), 3);
	}

	public void putLong(String key, long value) {
		putProperty(key, Long.valueOf(value), 4);
	}
}
