/*
 * Writes a File object by hand through the serializer that FileCodec itself holds, so the tag
 * tokens come from the codec's own element table. It then decodes the bytes with the same codec.
 * Each element maps to one field id, and the Ext pair with XName x-f1-deleted becomes field 203.
 * Timestamps, size and body get typed values rather than text.
 */
package com.torsavio.syncml.sdk.datacodecs.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.datacodecs.file.FileCodec;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;
import org.xmlpull.v1.XmlSerializer;

/**
 * An OMA DS File object written with FileCodec's own WBXML serializer and element table, and
 * decoded by FileCodec into database fields.
 */
public class FileCodecTest {

	private static void element(XmlSerializer xs, String name, String text) throws Exception {
		xs.startTag(null, name).text(text).endTag(null, name);
	}

	@Test
	public void aFileObjectComesBackAsFields() throws Exception {
		FileCodec codec = new FileCodec();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Using the codec's serializer rather than a new one keeps writer and reader on the same
		// tokens.
		XmlSerializer xs = codec.xs;
		xs.setOutput(out, "UTF-8");
		xs.startDocument("UTF-8", null);
		xs.startTag(null, "File");
		element(xs, "name", "notes.txt");
		element(xs, "created", "20240102T030405Z");
		element(xs, "size", "5");
		element(xs, "cttype", "text/plain");
		element(xs, "body", "aGVsbG8=");
		xs.startTag(null, "Ext");
		element(xs, "XName", "x-f1-deleted");
		element(xs, "XVal", "20240103T000000Z");
		xs.endTag(null, "Ext").endTag(null, "File");
		xs.endDocument();

		Vector<?> fields = codec.decodeBinary(out.toByteArray());
		StringBuilder s = new StringBuilder();
		for (Object o : fields) {
			DatabaseField f = (DatabaseField) o;
			Object v = f.getValue();
			s.append(f.getId()).append('=').append(v instanceof Date ? ((Date) v).getTime()
					: v instanceof byte[] ? new String((byte[]) v, "UTF-8") : v).append(' ');
		}
		// Fields come out in document order. Compact UTC timestamps become epoch milliseconds, and
		// the base64 body is decoded to the bytes of hello.
		assertEquals("204=notes.txt 200=1704164645000 206=5 207=text/plain 205=hello 203=1704240000000 ", s.toString());
		// size is decoded to an Integer, not kept as the text 5.
		assertEquals(Integer.valueOf(5), ((DatabaseField) fields.get(2)).getValue());
		// The WBXML header: version byte, public id, charset byte and a zero-length string table.
		assertArrayEquals(new byte[] { 1, 0x0D, 0x6A, 0 }, java.util.Arrays.copyOf(out.toByteArray(), 4));
		assertEquals("application/vnd.omads-file+wbxml", codec.getContentType());
	}
}
