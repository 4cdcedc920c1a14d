package com.torsavio.dsp.service.prefs;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * Provides a set of methods used to interact with the persistent storage. Extending classes are expected to provide
 * platform-dependent functionality and implementation.
 * 
 * <p><code>prefsService.getPreferences("AccountSettings");</code></p>
 */
public abstract class PreferencesService {

	/*
	 * A map of weak references to the Preferences objects that have been loaded, keyed by name, so that a name that is
	 * still in use is not restored twice.
	 */
	protected Hashtable fPrefsMap;

	/**
	 * Creates new PreferencesService instance
	 * 
	 */
	protected PreferencesService() {
		// Shared by every getPreferences call on this service. Hashtable's synchronized methods
		// guard each single get or put; getPreferences is synchronized to guard its get-then-put sequence.
		fPrefsMap = new Hashtable();
	}

	/**
	 * Removes a set of preferences from the PreferenceStorage.
	 * 
	 * @param id the Preferences to remove
	 * 
	 * @throws IOException in case of an error
	 */
	public abstract void removePreferences(String id) throws IOException;

	/**
	 * Restores a Preferences instance
	 * 
	 * @param prefs the Preferences object to restore into
	 * 
	 * @throws IOException if an error occurs in the restore
	 */
	protected abstract void restore(Preferences prefs) throws IOException;

	/**
	 * Persist the Preferences instance
	 * 
	 * @param prefs the Preferences object to save
	 * 
	 * @throws IOException in case an error occurs in the store operation
	 */
	protected abstract void store(Preferences prefs) throws IOException;

	/**
	 * Renames a Preferences instance
	 * 
	 * @param oldId the Preferences to rename
	 * @param newId the new name of the Preferences
	 * 
	 * @throws IOException in case an error occurs in the rename operation
	 */
	public abstract void renamePreferences(String oldId, String newId) throws IOException;

	/**
	 * Reset the Preferences storage.
	 * 
	 * @throws IOException in case an error occurs in the reset operation
	 */
	public abstract void resetPrefernces() throws IOException;

	/**
	 * Check if the preference for the given key is exists
	 * 
	 * @param key the key to check
	 * 
	 * @return true if preference exists. false otherwise
	 */
	public abstract boolean checkPreferenceExistence(String key);

	/**
	 * Fetches a Preferences instance from the fPrefsMap, restoring it from storage if it is not loaded.
	 * 
	 * @param id the preferences instance to fetch
	 * 
	 * @return the Preferences instance
	 * 
	 * @throws IOException in case an error occurs in the restore operation
	 */
	public synchronized Preferences getPreferences(String id) throws IOException {
		// A null id makes Hashtable throw NullPointerException here.
		WeakReference ref = (WeakReference)this.fPrefsMap.get(id);
		Preferences prefs = null;
		if (ref != null) {
			// The referent may already have been collected, so a present entry can still give
			// null.
			prefs = (Preferences)ref.get();
		}
		// Reached both for a name never loaded and for one whose instance was collected. Either
		// way a fresh instance is built from storage.
		if (prefs == null) {
			prefs = new Preferences(id, this);
			// If restore throws, nothing is put in the map, so a failed load is not cached and the
			// next call tries again.
			prefs.restore();

			// A weak reference lets an instance no one holds be collected. Its key stays in the
			// map with a cleared reference until the next load of that name replaces it.
			this.fPrefsMap.put(id, new WeakReference(prefs));
		}
		return prefs;
	}
}
