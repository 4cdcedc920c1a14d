/*
 * Checks that a StreamPreferencesService reads back, in a new service instance, the values that an
 * earlier instance stored. MemoryPreferencesService keeps each stream's bytes in the test's shared
 * fFiles table, keyed by preferences id. A second service therefore sees what the first one wrote
 * when its stream was closed, as it would after a process restart. The test stores five typed
 * values plus one key that it then removes. It then checks the count, the values and one type code
 * from a fresh service.
 */
package com.torsavio.dsp.service.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.junit.Test;

public class PreferencesTest {
	/** The storage outlives each service, as files outlive a restart. */
	private final Hashtable<String, byte[]> fFiles = new Hashtable<String, byte[]>();

	private class MemoryPreferencesService extends StreamPreferencesService {
		protected OutputStream getOutputStream(final String id) {
			// The bytes reach fFiles only when close() runs, so a stream that is written but never
			// closed leaves nothing for the next service to read.
			return new ByteArrayOutputStream() {
				public void close() {
					fFiles.put(id, toByteArray());
				}
			};
		}

		protected InputStream getInputStream(String id) throws IOException {
			// An id with no stored bytes throws FileNotFoundException; the last assertion of the
			// test expects an empty Preferences for such an id.
			if (!fFiles.containsKey(id)) {
				throw new FileNotFoundException(id);
			}
			return new ByteArrayInputStream(fFiles.get(id));
		}

		public void removePreferences(String id) {
			fFiles.remove(id);
		}

		public void renamePreferences(String oldId, String newId) {
		}

		public void resetPrefernces() {
			// Only the inherited fPrefsMap is cleared; the stored bytes in fFiles stay.
			fPrefsMap.clear();
		}
	}

	@Test
	public void storedPreferencesReadBackAfterARestartOfTheService() throws IOException {
		Preferences prefs = new MemoryPreferencesService().getPreferences("session");
		prefs.putString("phoneNumber", "15550001");
		prefs.putProperty("anchor", new byte[] { 1, 2 }, 1);
		prefs.putBoolean("device_tablet_type", true);
		prefs.putInt("network_timeout_int", 110);
		prefs.putLong("lastSyncTime_contacts", 1234567890123L);
		prefs.putString("removed", "x");
		prefs.remove("removed");
		prefs.store();

		// The fresh service shares only fFiles with the first one, so every read below comes from
		// the bytes that store() wrote.
		Preferences restored = new MemoryPreferencesService().getPreferences("session");
		// Five, not six: the "removed" key was put and then removed before store(), so it was
		// never written.
		assertEquals(5, restored.size());
		assertEquals("15550001", restored.getString("phoneNumber", null));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) restored.getPropertyValue("anchor"));
		assertEquals(true, restored.getBoolean("device_tablet_type", false));
		assertEquals(110, restored.getInt("network_timeout_int", 0));
		// The key stored with putLong is expected to come back with type code 4, so the type
		// survives the write and the read, not just the value.
		assertEquals(4, restored.getPropertyType("lastSyncTime_contacts"));
		assertEquals(1234567890123L, restored.getLong("lastSyncTime_contacts", 0));
		assertFalse(restored.containsProperty("removed"));
		// No bytes are stored under "Session_other", so its Preferences holds nothing.
		assertEquals(0, new MemoryPreferencesService().getPreferences("Session_other").size());
	}
}
