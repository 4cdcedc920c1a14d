/*
 * Writes a Storable through writeExternal into a byte array and reads it into a fresh instance
 * with readExternal, checking that the value comes back unchanged.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * Values kept in a SettingsStorage as the bytes they write.
 */
public class StorableTest {

	private static void copy(Storable from, Storable to) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		from.writeExternal(new DataOutputStream(bytes));
		to.readExternal(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test
	public void valuesSurviveWritingAndReading() throws Exception {
		StorableLong l = new StorableLong();
		// 0x500000007 sets bits in both 32-bit halves, so writing or reading only an int would
		// lose the 5.
		copy(new StorableLong(0x500000007L), l);
		assertEquals(Long.valueOf(0x500000007L), l.getValue());
		StorableString s = new StorableString();
		// Quotes, a slash and a non-ASCII letter check the string's byte form.
		copy(new StorableString("W/\"etag-é\""), s);
		assertEquals("W/\"etag-é\"", s.getValue());
	}
}
