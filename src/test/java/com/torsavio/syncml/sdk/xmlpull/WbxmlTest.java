/*
 * Builds a small two-page ElementsMap, writes a document with BaseWbxmlSerializer and reads it
 * back with BaseWbxmlPullParser, both given the map under the same property, then compares the
 * event stream. The second test feeds the parser a document from kxml's WbxmlSerializer, which
 * puts inline text in the string table. It shows the parser follows string table references and
 * reads a header it did not write itself.
 */
package com.torsavio.syncml.sdk.xmlpull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParser;

/**
 * WBXML written by BaseWbxmlSerializer, or by another writer, read back by BaseWbxmlPullParser
 * with tags resolved through the ElementsMap.
 */
public class WbxmlTest {

	/** two code pages, as SyncML and MetInf */
	static class Elements extends ElementsMap {
		/**
		 * Type sits on page 1 and the rest on page 0, so writing Type inside Meta needs a page
		 * switch.
		 */
		Elements() {
			putToMap(new ProtocolElement(1, 0x2D, "SyncML", 0));
			putToMap(new ProtocolElement(2, 0x1A, "Meta", 0));
			putToMap(new ProtocolElement(3, 0x0F, "Data", 0));
			putToMap(new ProtocolElement(4, 0x12, "Final", 0));
			putToMap(new ProtocolElement(101, 0x13, "Type", 1));
		}
	}

	private static BaseWbxmlPullParser parser(byte[] doc) throws Exception {
		BaseWbxmlPullParser p = new BaseWbxmlPullParser();
		p.setProperty("torsavio.xml.property.syncml.map", new Elements());
		p.setInput(new ByteArrayInputStream(doc), null);
		return p;
	}

	/** the events read, one per line: tag names with < or /, text in quotes */
	private static String events(BaseWbxmlPullParser p) throws Exception {
		StringBuilder s = new StringBuilder();
		// Opaque text is marked so it can be told apart from inline text with the same characters.
		for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next())
			s.append(e == XmlPullParser.START_TAG ? "<" + p.getName() : e == XmlPullParser.END_TAG ? "/" + p.getName()
					: "'" + p.getText() + "'" + (p.isOpaque() ? " opaque" : "")).append(' ');
		return s.toString();
	}

	@Test
	public void tagsTextAndOpaqueBytesComeBack() throws Exception {
		// 0xC3 followed by 0x03, and a lone 0xFF, are not valid UTF-8, so these bytes can only
		// come back intact as opaque data.
		byte[] opaque = { 0, 1, (byte) 0xC3, 0x03, (byte) 0xFF };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BaseWbxmlSerializer s = new BaseWbxmlSerializer();
		s.setProperty("torsavio.xml.property.syncml.map", new Elements());
		s.setOutput(out, "UTF-8");
		s.startDocument("UTF-8", null);
		s.startTag(null, "SyncML").startTag(null, "Meta").startTag(null, "Type").text("text/x-vcard").endTag(null, "Type");
		s.endTag(null, "Meta").startTag(null, "Data");
		s.writeOpaque(opaque);
		s.endTag(null, "Data").startTag(null, "Data").text("héllo").endTag(null, "Data");
		s.startTag(null, "Final").endTag(null, "Final").endTag(null, "SyncML");
		s.endDocument();
		byte[] doc = out.toByteArray();
		// After the four header bytes, 0x6D is SyncML's 0x2D with the 0x40 has-content bit, 0x5A
		// is Meta's 0x1A with it, 0x00 0x01 switches to page 1, and 0x53 is Type's 0x13 with
		// content.
		assertArrayEquals(new byte[] { 2, 1, 0x6A, 0, 0x6D, 0x5A, 0, 1, 0x53 }, java.util.Arrays.copyOf(doc, 9));

		// getText of opaque data shows each invalid byte as U+FFFD, so only getTextBytes gives the
		// exact bytes.
		assertEquals("<SyncML <Meta <Type 'text/x-vcard' /Type /Meta <Data '\0\1\uFFFD\3\uFFFD' opaque /Data "
				+ "<Data 'héllo' /Data <Final /Final /SyncML ", events(parser(doc)));

		BaseWbxmlPullParser p = parser(doc);
		// Skips events up to the first opaque text, the content of the first Data.
		while (p.next() != XmlPullParser.TEXT || !p.isOpaque())
			;
		assertArrayEquals(opaque, p.getTextBytes());
		// Depth 2 counts SyncML and Data, the elements enclosing the opaque text.
		assertEquals(2, p.getDepth());
	}

	@Test
	public void stringTableAndPublicIdOfAnotherWriterAreRead() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WbxmlSerializer k = new WbxmlSerializer();
		k.setTagTable(0, new String[] { "Final", "x", "x", "x", "x", "x", "x", "x", "x", "x", "x", "x", "x", "x",
				"x", "x", "x", "x", "x", "x", "x", "Meta" }); // 0x05 + 21 = 0x1A
		// kxml numbers each page's names by index from 0x05, so Type at index 14 gets 0x05 + 14 =
		// 0x13, the same token Elements gives it on page 1.
		k.setTagTable(1, new String[] { "x", "x", "x", "x", "x", "x", "x", "x", "x", "x", "x", "x", "x", "x", "Type" });
		k.setOutput(out, "UTF-8");
		k.startDocument("UTF-8", null);
		k.startTag(null, "Meta").startTag(null, "Type").text("text/x-vcard").endTag(null, "Type").endTag(null, "Meta");
		k.endDocument();
		byte[] doc = out.toByteArray();
		assertEquals((byte) 0x83, doc[doc.length - 4]); // STR_T, index, END, END
		// The text arrives through a string table reference and still reads as plain text.
		assertEquals("<Meta <Type 'text/x-vcard' /Type /Meta ", events(parser(doc)));
	}
}
