package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes WBXML straight to the output stream. Tag names are turned into (page, token) through
 * the ElementsMap set as property ElementsMap.MAP_PROPERTY; a tag on another page than the
 * current one is preceded by SWITCH_PAGE. Text goes out as inline strings (STR_I), and
 * writeOpaque writes OPAQUE data. startDocument writes the header: version 1.2, unknown public
 * id, UTF-8, empty string table; a subclass overrides it for another header. Namespaces and
 * xmlns attributes are dropped, as the code page carries them; other attributes are refused.
 * Features named torsavio.xml.feature.* are accepted and kept.
 */
public class BaseWbxmlSerializer implements XmlSerializer
{
    public static final int SWITCH_PAGE = 0x00;
    public static final int END = 0x01;
    public static final int STR_I = 0x03;
    public static final int OPAQUE = 0xC3;

    private static final String FEATURE_PREFIX = "torsavio.xml.feature.";

    protected OutputStream writer;

    private ElementsMap elements;
    private final Hashtable features = new Hashtable();
    private final Vector names = new Vector();
    private ProtocolElement pending;
    private int page;

    public void setFeature(String name, boolean state)
    {
        if (!name.startsWith(FEATURE_PREFIX))
        {
            throw new IllegalStateException("unsupported feature: " + name);
        }
        features.put(name, Boolean.valueOf(state));
    }

    public boolean getFeature(String name)
    {
        return Boolean.TRUE.equals(features.get(name));
    }

    public void setProperty(String name, Object value)
    {
        if (!ElementsMap.MAP_PROPERTY.equals(name))
        {
            throw new IllegalStateException("unsupported property: " + name);
        }
        elements = (ElementsMap) value;
    }

    public Object getProperty(String name)
    {
        return ElementsMap.MAP_PROPERTY.equals(name) ? elements : null;
    }

    public void setOutput(OutputStream os, String encoding) throws IOException
    {
        writer = os;
        names.removeAllElements();
        pending = null;
        page = 0;
    }

    public void setOutput(Writer w)
    {
        throw new UnsupportedOperationException("WBXML is written to an OutputStream");
    }

    public void startDocument(String encoding, Boolean standalone) throws IOException
    {
        writer.write(0x02); // WBXML 1.2
        writer.write(0x01); // unknown public id
        writer.write(0x6A); // UTF-8
        writer.write(0x00); // no string table
    }

    public void endDocument() throws IOException
    {
        flushPending(false);
        writer.flush();
    }

    public void setPrefix(String prefix, String namespace)
    {
    }

    public String getPrefix(String namespace, boolean generatePrefix)
    {
        return null;
    }

    public int getDepth()
    {
        return names.size();
    }

    public String getNamespace()
    {
        return null;
    }

    public String getName()
    {
        return names.isEmpty() ? null : (String) names.lastElement();
    }

    public XmlSerializer startTag(String namespace, String name) throws IOException
    {
        flushPending(true);
        ProtocolElement element = elements == null ? null : elements.element(name, page);
        if (element == null)
        {
            throw new IllegalArgumentException("no WBXML token for <" + name + ">");
        }
        pending = element;
        names.addElement(name);
        return this;
    }

    public XmlSerializer attribute(String namespace, String name, String value)
    {
        if (!name.equals("xmlns") && !name.startsWith("xmlns:"))
        {
            throw new IllegalStateException("attributes are not written in WBXML: " + name);
        }
        return this;
    }

    /**
     * A tag with nothing written since its start goes out as one empty tag, without END.
     */
    public XmlSerializer endTag(String namespace, String name) throws IOException
    {
        if (pending != null)
        {
            flushPending(false);
        }
        else
        {
            writer.write(END);
        }
        names.removeElementAt(names.size() - 1);
        return this;
    }

    public XmlSerializer text(String text) throws IOException
    {
        flushPending(true);
        writer.write(STR_I);
        writer.write(text.getBytes("UTF-8"));
        writer.write(0);
        return this;
    }

    public XmlSerializer text(char[] buf, int start, int len) throws IOException
    {
        return text(new String(buf, start, len));
    }

    /**
     * Writes the bytes as OPAQUE content of the open tag.
     */
    public void writeOpaque(byte[] data) throws IOException
    {
        flushPending(true);
        writer.write(OPAQUE);
        writeInt(data.length);
        writer.write(data);
    }

    public void cdsect(String text) throws IOException
    {
        text(text);
    }

    public void entityRef(String text)
    {
        throw new UnsupportedOperationException("entity references are not written in WBXML");
    }

    public void processingInstruction(String text)
    {
        throw new UnsupportedOperationException("processing instructions are not written in WBXML");
    }

    public void docdecl(String text)
    {
        throw new UnsupportedOperationException("document type declarations are not written in WBXML");
    }

    public void comment(String text)
    {
    }

    public void ignorableWhitespace(String text)
    {
    }

    public void flush() throws IOException
    {
        writer.flush();
    }

    /**
     * Writes the pending start tag, with the content bit when content follows.
     */
    private void flushPending(boolean content) throws IOException
    {
        if (pending == null)
        {
            return;
        }
        if (pending.getPage() != page)
        {
            page = pending.getPage();
            writer.write(SWITCH_PAGE);
            writer.write(page);
        }
        writer.write((pending.getToken() & 0x3F) | (content ? 0x40 : 0));
        pending = null;
    }

    /**
     * Writes a multi-byte unsigned integer: 7 bits a byte, most significant first.
     */
    private void writeInt(int value) throws IOException
    {
        byte[] buf = new byte[5];
        int i = buf.length;
        do
        {
            buf[--i] = (byte) ((value & 0x7F) | (i == buf.length - 1 ? 0 : 0x80));
            value >>>= 7;
        }
        while (value != 0);
        writer.write(buf, i, buf.length - i);
    }
}
