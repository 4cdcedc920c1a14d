/*
 * Round-trips a contact through VersitCodecContacts and checks both the vCard text and the decoded
 * fields. contact builds the field list that encodeBinaryFL takes. dump flattens any field list to
 * id=value lines, so an encoded-then-decoded list can be compared in order with a freshly built
 * one. The second argument of encodeBinaryFL decides the photo. With 2 the photo goes out. With 3
 * it is left out and an X-F1-PHOTO-STATE:UNCHANGED line is written instead, which decoding turns
 * into a trailing field with id -111.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;
import com.torsavio.syncml.sdk.utils.VersitDate;

import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

/**
 * vCard 2.1 to fields and back, as AndroidDatabase encodes outgoing and decodes incoming contacts.
 */
public class VersitCodecContactsTest {

	/**
	 * Pairs ids[i] with values[i] as one field each; values needs at least as many entries as ids.
	 */
	private static Vector<DatabaseField> parts(int[] ids, String... values) {
		Vector<DatabaseField> v = new Vector<DatabaseField>();
		for (int i = 0; i < ids.length; i++)
			v.add(new DatabaseFieldImpl(ids[i], values[i]));
		return v;
	}

	/**
	 * Built anew on each call so the expected and the decoded lists never share objects; the
	 * photo, when asked for, is the last field.
	 */
	private static Vector<DatabaseField> contact(boolean withPhoto) {
		Vector<DatabaseField> f = new Vector<DatabaseField>();
		f.add(new DatabaseFieldImpl(1, parts(new int[] { 2, 3, 4 }, "Lee", "Ann", "Marie")));
		f.add(new DatabaseFieldImpl(29, "+1 555 0100"));
		f.add(new DatabaseFieldImpl(30, "+1 555 0101"));
		f.add(new DatabaseFieldImpl(26, "555 0102"));
		f.add(new DatabaseFieldImpl(51, "ann@home.example"));
		f.add(new DatabaseFieldImpl(52, "ann@work.example"));
		// The semicolon in the street value is the vCard component separator, so it must be
		// escaped on encode and come back inside one part.
		f.add(new DatabaseFieldImpl(61, parts(new int[] { 72, 73, 75, 76 }, "1 Main St; Apt 2", "Springfield", "12345", "USA")));
		// A comma and a backslash, both special in vCard values, must survive as well.
		f.add(new DatabaseFieldImpl(18, parts(new int[] { 19, 20 }, "Acme, Inc.", "R\\D")));
		f.add(new DatabaseFieldImpl(21, "Engineer"));
		// A line break and non-ASCII letters in the note must come back unchanged.
		f.add(new DatabaseFieldImpl(8, "Line one\nLíne twö"));
		f.add(new DatabaseFieldImpl(7, new VersitDate(327196800000L, true))); // 1980-05-15 UTC
		f.add(new DatabaseFieldImpl(9, new Vector<String>(Arrays.asList("Friends", "Work"))));
		f.add(new DatabaseFieldImpl(86, Boolean.TRUE));
		if (withPhoto) {
			// 700 bytes of i*7 wrap past 127, e.g. i=19 gives 133, cast to -123, so negative byte
			// values are covered too.
			byte[] photo = new byte[700];
			for (int i = 0; i < photo.length; i++)
				photo[i] = (byte) (i * 7);
			f.add(new DatabaseFieldImpl(501, photo));
		}
		return f;
	}

	/** id=value lines, parts nested, photos as their bytes, dates as their time */
	private static String dump(Vector<?> fields) {
		StringBuilder s = new StringBuilder();
		for (Object o : fields) {
			DatabaseField f = (DatabaseField) o;
			Object v = f.getValue();
			// Byte arrays are printed by content and dates by epoch milliseconds, since their own
			// toString would not compare equal. A vector of fields recurses in brackets, while
			// other vectors, such as the categories, print through toString as [Friends, Work].
			s.append(f.getId()).append('=').append(v instanceof byte[] ? Arrays.toString((byte[]) v)
					: v instanceof Date ? "" + ((Date) v).getTime()
					: v instanceof Vector && !((Vector<?>) v).isEmpty() && ((Vector<?>) v).get(0) instanceof DatabaseField
							? "[" + dump((Vector<?>) v) + "]" : v).append('\n');
		}
		return s.toString();
	}

	@Test
	public void aFullContactSurvivesEncodeAndDecode() throws Exception {
		VersitCodecContacts codec = new VersitCodecContacts();
		byte[] card = codec.encodeBinaryFL(contact(true), 2);
		String text = new String(card, "UTF-8");
		assertTrue(text, text.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\n") && text.endsWith("END:VCARD\r\n"));
		assertTrue(text, text.contains("TEL;HOME;VOICE:+1 555 0100\r\n") && text.contains("BDAY:19800515\r\n"));
		// dump is order sensitive, so the decoder must give the fields back in the order contact
		// adds them.
		assertEquals(dump(contact(true)), dump(codec.decodeBinary(card)));
	}

	@Test
	public void aCardFromAnotherWriterIsRead() throws Exception {
		// Written as another tool might write it: bare \n line ends, an item1. group prefix, TYPE=
		// parameters, a dashed BDAY, and a quoted-printable note whose soft line break joins its
		// two halves.
		String card = "BEGIN:VCARD\nVERSION:2.1\nN:Doe;John;;;\nitem1.TEL;TYPE=CELL,PREF:123\n"
				+ "EMAIL;TYPE=INTERNET:j@x.example\nTEL;X-CUSTOM:999\nBDAY:1970-01-02\n"
				+ "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:caf=C3=A9 =\nau lait\nCATEGORIES:A,B\nEND:VCARD\n";
		// Empty N components give no parts. The cell TEL maps to 30, the plain EMAIL to 50 and the
		// unknown TEL type to 32. The dashed birthday comes out as one day of milliseconds,
		// 86400000.
		assertEquals("1=[2=Doe\n3=John\n]\n30=123\n50=j@x.example\n32=999\n7=86400000\n8=café au lait\n9=[A, B]\n",
				dump(new VersitCodecContacts().decodeBinary(card.getBytes("UTF-8"))));
	}

	@Test
	public void anUnchangedPhotoIsLeftOutAndMarkedBothWays() throws Exception {
		VersitCodecContacts codec = new VersitCodecContacts();
		byte[] card = codec.encodeBinaryFL(contact(true), 3);
		String text = new String(card, "UTF-8");
		assertFalse(text, text.contains("PHOTO;"));
		assertTrue(text, text.contains("X-F1-PHOTO-STATE:UNCHANGED\r\n"));
		Vector<?> fields = codec.decodeBinary(card);
		// The marker takes the photo's place as the last field; once it is removed, the rest
		// matches a contact built without a photo.
		assertEquals(-111, ((DatabaseField) fields.lastElement()).getId());
		fields.remove(fields.size() - 1);
		assertEquals(dump(contact(false)), dump(fields));
		assertFalse(new String(codec.encodeBinaryFL(contact(true), 2), "UTF-8").contains("X-F1-PHOTO-STATE"));
	}
}
