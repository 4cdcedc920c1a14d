package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.syncml.SyncML;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Helper of the SyncML server stand-in: one element of a SyncML message as a plain tree (name, text,
 * children), read from and written to WBXML or XML with kxml2, so the server reads elements in any
 * order and skips those it does not know. Not part of the app.
 */
final class SyncMLTree {

	/** kxml2's SyncML page 0, where 0x33 is spelled NumberOfChanged: renamed to NumberOfChanges. */
	private static final String[] PAGE0 = SyncML.TAG_TABLE_0.clone();
	/** MetInf, page 1; in XML its elements carry the namespace syncml:metinf. */
	private static final String[] PAGE1 = SyncML.TAG_TABLE_1;
	static {
		PAGE0[0x33 - 5] = "NumberOfChanges";
	}

	final String name;
	String text;
	final List<SyncMLTree> kids = new ArrayList<SyncMLTree>();

	SyncMLTree(String name) {
		this.name = name;
	}

	/** Adds an empty child and returns it. */
	SyncMLTree kid(String childName) {
		SyncMLTree k = new SyncMLTree(childName);
		kids.add(k);
		return k;
	}

	/** Adds a child holding the text (none if null) and returns this element. */
	SyncMLTree put(String childName, Object value) {
		if (value != null)
			kid(childName).text = value.toString();
		return this;
	}

	/** The first child by that name, or null. */
	SyncMLTree child(String childName) {
		for (SyncMLTree k : kids)
			if (k.name.equals(childName))
				return k;
		return null;
	}

	List<SyncMLTree> children(String childName) {
		List<SyncMLTree> l = new ArrayList<SyncMLTree>();
		for (SyncMLTree k : kids)
			if (k.name.equals(childName))
				l.add(k);
		return l;
	}

	/** The text at the end of a path of children, e.g. text("Target", "LocURI"); null if absent. */
	String text(String... path) {
		SyncMLTree n = this;
		for (int i = 0; n != null && i < path.length; i++)
			n = n.child(path[i]);
		return n == null ? null : n.text;
	}

	/** The first descendant by that name (depth first), or null. */
	SyncMLTree find(String descendant) {
		for (SyncMLTree k : kids) {
			SyncMLTree f = k.name.equals(descendant) ? k : k.find(descendant);
			if (f != null)
				return f;
		}
		return null;
	}

	/** Rough encoded size, for keeping a message under the client's MaxMsgSize. */
	int size() {
		int s = 2 * name.length() + 4 + (text == null ? 0 : text.length());
		for (SyncMLTree k : kids)
			s += k.size();
		return s;
	}

	static SyncMLTree read(byte[] body, boolean wbxml) throws XmlPullParserException, IOException {
		XmlPullParser p;
		if (wbxml) {
			WbxmlParser w = new WbxmlParser();
			w.setTagTable(0, PAGE0);
			w.setTagTable(1, PAGE1);
			p = w;
		} else {
			p = new KXmlParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		}
		p.setInput(new ByteArrayInputStream(body), wbxml ? null : "UTF-8");
		Deque<SyncMLTree> open = new ArrayDeque<SyncMLTree>();
		SyncMLTree root = null;
		// WbxmlParser hands OPAQUE data (vCards, DevInf) out only through nextToken().
		for (int e = wbxml ? p.nextToken() : p.next(); e != XmlPullParser.END_DOCUMENT; e = wbxml ? p.nextToken() : p.next()) {
			String t = null;
			if (e == XmlPullParser.START_TAG) {
				SyncMLTree n = new SyncMLTree(p.getName());
				if (open.isEmpty())
					root = n;
				else
					open.peek().kids.add(n);
				open.push(n);
			} else if (e == XmlPullParser.END_TAG) {
				open.pop();
			} else if (e == XmlPullParser.TEXT || e == XmlPullParser.CDSECT) {
				t = p.getText();
			} else if (e == WbxmlParser.WAP_EXTENSION && ((WbxmlParser) p).getWapExtensionData() instanceof byte[]) {
				t = new String((byte[]) ((WbxmlParser) p).getWapExtensionData(), StandardCharsets.UTF_8);
			}
			if (t != null && !open.isEmpty())
				open.peek().text = open.peek().text == null ? t : open.peek().text + t;
		}
		if (root == null)
			throw new XmlPullParserException("empty message");
		return root;
	}

	byte[] write(boolean wbxml) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlSerializer x;
		if (wbxml) {
			WbxmlSerializer w = new WbxmlSerializer();
			w.setTagTable(0, PAGE0);
			w.setTagTable(1, PAGE1);
			x = w;
		} else {
			x = new KXmlSerializer();
		}
		x.setOutput(out, "UTF-8");
		x.startDocument("UTF-8", null);
		emit(x, null, wbxml);
		x.endDocument();
		byte[] b = out.toByteArray();
		if (!wbxml)
			return b;
		// kxml2 writes public id 0x01 (unknown) as byte 1: name SyncML 1.2 (0x1201, multi-byte A4 01).
		byte[] c = new byte[b.length + 1];
		c[0] = b[0];
		c[1] = (byte) 0xA4;
		c[2] = 0x01;
		System.arraycopy(b, 2, c, 3, b.length - 2);
		return c;
	}

	private void emit(XmlSerializer x, SyncMLTree parent, boolean wbxml) throws IOException {
		x.startTag(null, name);
		if (!wbxml && parent == null)
			x.attribute(null, "xmlns", "SYNCML:SYNCML1.2");
		else if (!wbxml && metInf(name) && !metInf(parent.name))
			x.attribute(null, "xmlns", "syncml:metinf");
		if (text != null)
			x.text(text);
		for (SyncMLTree k : kids)
			k.emit(x, this, wbxml);
		x.endTag(null, name);
	}

	private static boolean metInf(String n) {
		for (String m : PAGE1)
			if (m.equals(n))
				return true;
		return false;
	}
}
