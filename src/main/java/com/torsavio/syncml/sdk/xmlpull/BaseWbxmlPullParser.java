/*
 * Turns a WBXML byte stream into pull events. setInput resets all state and reads the header. Each
 * next() then works from a one-byte lookahead: it gathers consecutive string, entity and OPAQUE
 * tokens into one buffer, and it ends that TEXT event at the first other byte, which stays
 * buffered for the following call. Open element names are kept on a stack. The pop after an
 * END_TAG is deferred to the following call, so getName() and getDepth() still describe the
 * closing element. An element token without content yields a synthetic END_TAG on the next call.
 * The code page set by SWITCH_PAGE stays in force for later tags.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads WBXML as XmlPullParser events. Tag names come from the ElementsMap set as property
 * ElementsMap.MAP_PROPERTY, by (code page, token); a token the map lacks is an error.
 * SWITCH_PAGE, END, inline (STR_I) and table (STR_T) strings, character entities, literal tags
 * (named from the string table) and OPAQUE data are read; attributes, extensions and
 * processing instructions are refused. The public id is read and not checked.
 * <p>
 * Adjacent strings and OPAQUE data form one TEXT event. getText() gives it as text, OPAQUE bytes
 * decoded in the document's charset; getTextBytes() gives its raw bytes (strings encoded in that
 * charset, OPAQUE data as it came), and isOpaque() tells whether any OPAQUE data was in it. So a
 * decoder reads binary content with getTextBytes() and text with getText() or nextText().
 * nextToken() reports the same events as next().
 */
public class BaseWbxmlPullParser implements XmlPullParser
{
    /**
     * Only names with this prefix are accepted; they are stored for getFeature and never change
     * how this parser reads.
     */
    private static final String FEATURE_PREFIX = "torsavio.xml.feature.";

    private ElementsMap elements;
    private final Hashtable features = new Hashtable();

    private InputStream in;
    /**
     * -2 means no byte is buffered; -1 cannot serve as the marker because InputStream.read returns
     * it at end of stream.
     */
    private int peeked = -2;
    private String charset = "UTF-8";
    private byte[] stringTable = new byte[0];
    /**
     * This is the current code page; it persists across tags until another SWITCH_PAGE.
     */
    private int page;

    private int eventType = START_DOCUMENT;
    /**
     * This is the stack of open element names; its size is the depth.
     */
    private final Vector names = new Vector();
    /**
     * This is set for a tag without the content bit; the next call to next() turns it into END_TAG
     * without reading input.
     */
    private boolean emptyElement;
    /**
     * This defers the pop of an END_TAG's name to the next call, so the name stays readable during
     * the END_TAG event.
     */
    private boolean popOnNext;
    private String text;
    private byte[] textBytes;
    private boolean opaque;

    public void setFeature(String name, boolean state) throws XmlPullParserException
    {
        if (!name.startsWith(FEATURE_PREFIX))
        {
            throw new XmlPullParserException("unsupported feature: " + name);
        }
        features.put(name, Boolean.valueOf(state));
    }

    public boolean getFeature(String name)
    {
        // An unset feature reads false.
        return Boolean.TRUE.equals(features.get(name));
    }

    public void setProperty(String name, Object value) throws XmlPullParserException
    {
        if (!ElementsMap.MAP_PROPERTY.equals(name))
        {
            throw new XmlPullParserException("unsupported property: " + name);
        }
        // A value that is not an ElementsMap throws ClassCastException.
        elements = (ElementsMap) value;
    }

    public Object getProperty(String name)
    {
        return ElementsMap.MAP_PROPERTY.equals(name) ? elements : null;
    }

    public void setInput(Reader reader) throws XmlPullParserException
    {
        throw new XmlPullParserException("WBXML is read from an InputStream");
    }

    /**
     * Reads the header: version, public id, charset and string table.
     */
    public void setInput(InputStream inputStream, String inputEncoding) throws XmlPullParserException
    {
        in = inputStream;
        // All parse state is reset so one instance can read another stream.
        peeked = -2;
        page = 0;
        names.removeAllElements();
        text = null;
        textBytes = null;
        emptyElement = false;
        popOnNext = false;
        eventType = START_DOCUMENT;
        try
        {
            // The version byte is read and not checked.
            read(); // version
            // The public id is a multi-byte integer, and 0 means a string-table index follows. For
            // example, the bytes 0xA4 0x01 give (0x24 << 7) | 0x01 = 0x1201.
            if (readInt() == 0)
            {
                readInt(); // public id as a string table index
            }
            // The charset is an IANA MIBenum; 3 and 4 are mapped, and every other value, including
            // 106 (0x6A), is read as UTF-8.
            switch (readInt())
            {
                case 3:
                    charset = "US-ASCII";
                    break;
                case 4:
                    charset = "ISO-8859-1";
                    break;
                default:
                    charset = "UTF-8";
                    break;
            }
            // The string table length comes first, then that many bytes; a length of 0 gives an
            // empty table, and any later table lookup then fails.
            stringTable = readBytes(readInt());
        }
        catch (IOException e)
        {
            throw new XmlPullParserException("cannot read WBXML header", this, e);
        }
    }

    public String getInputEncoding()
    {
        return charset;
    }

    public int next() throws XmlPullParserException, IOException
    {
        // This completes the deferred pop from the previous END_TAG.
        if (popOnNext)
        {
            names.removeElementAt(names.size() - 1);
            popOnNext = false;
        }
        // This is the synthetic END_TAG for an element token without content; no bytes are read.
        if (eventType == START_TAG && emptyElement)
        {
            emptyElement = false;
            eventType = END_TAG;
            popOnNext = true;
            return eventType;
        }
        // Text state is cleared so accessors report nothing stale for tag events.
        text = null;
        textBytes = null;
        opaque = false;
        ByteArrayOutputStream content = null;
        while (true)
        {
            int b = peek();
            // For example, an inline string "ab", OPAQUE data of 2 bytes, then END yield one TEXT
            // event of 4 bytes with isOpaque() true, and the END_TAG comes on the next call.
            if (b == -1 || b == BaseWbxmlSerializer.END || !isContent(b))
            {
                // Gathered text is returned first, and the ending byte stays peeked for the next
                // call.
                if (content != null)
                {
                    textBytes = content.toByteArray();
                    text = new String(textBytes, charset);
                    eventType = TEXT;
                    return eventType;
                }
                // This consumes the byte that was only peeked so far.
                read();
                if (b == -1)
                {
                    // End of stream is valid only with no open elements; otherwise the document
                    // was cut off.
                    if (!names.isEmpty())
                    {
                        throw new XmlPullParserException("unexpected end of document", this, null);
                    }
                    eventType = END_DOCUMENT;
                }
                else if (b == BaseWbxmlSerializer.END)
                {
                    if (names.isEmpty())
                    {
                        throw new XmlPullParserException("END outside of any element", this, null);
                    }
                    eventType = END_TAG;
                    popOnNext = true;
                }
                else
                {
                    // Any other byte is treated as a tag token, possibly preceded by a page
                    // switch.
                    startTag(b);
                }
                return eventType;
            }
            if (content == null)
            {
                content = new ByteArrayOutputStream();
            }
            readContent(content);
        }
    }

    public int nextToken() throws XmlPullParserException, IOException
    {
        return next();
    }

    /**
     * True for the tokens that make up text: strings, entities and OPAQUE data.
     */
    private boolean isContent(int b)
    {
        // 0x83 is STR_T and 0x02 is ENTITY, matching the cases in readContent.
        return b == BaseWbxmlSerializer.STR_I || b == 0x83 || b == 0x02 || b == BaseWbxmlSerializer.OPAQUE;
    }

    private void readContent(ByteArrayOutputStream content) throws IOException, XmlPullParserException
    {
        int b = read();
        switch (b)
        {
            // Inline string bytes up to the terminating 0 are copied raw, since they are already
            // in the document charset.
            case BaseWbxmlSerializer.STR_I:
                while ((b = read()) != 0)
                {
                    if (b == -1)
                    {
                        throw new XmlPullParserException("unterminated inline string", this, null);
                    }
                    content.write(b);
                }
                break;
            case 0x83: // STR_T
                // A table string is decoded and re-encoded in the charset, so all text in the
                // buffer shares one encoding.
                content.write(tableString(readInt()).getBytes(charset));
                break;
            case 0x02: // ENTITY
                // The entity value is a Unicode code point; Character.toChars also handles values
                // above U+FFFF.
                content.write(new String(Character.toChars(readInt())).getBytes(charset));
                break;
            default: // OPAQUE
                // OPAQUE bytes are copied unchanged and mark the event as opaque, although
                // getText() still decodes them in the charset.
                content.write(readBytes(readInt()));
                opaque = true;
                break;
        }
    }

    private void startTag(int b) throws IOException, XmlPullParserException
    {
        // After SWITCH_PAGE come the page byte and then the actual tag byte; the new page stays in
        // effect for following tags.
        if (b == BaseWbxmlSerializer.SWITCH_PAGE)
        {
            page = read();
            startTag(read());
            return;
        }
        // Bit 0x80 on a tag means attributes follow, which this parser refuses.
        if ((b & 0x80) != 0)
        {
            throw new XmlPullParserException("WBXML token 0x" + Integer.toHexString(b)
                    + " (attributes, extension or processing instruction) is not supported", this, null);
        }
        String tagName;
        // The low six bits select the tag. For example, 0x45 is token 0x05 with content, and 0x05
        // is the same tag as an empty element.
        if ((b & 0x3F) == 0x04) // LITERAL
        {
            tagName = tableString(readInt());
        }
        else
        {
            // A missing map gives the same error as an unknown token.
            ProtocolElement element = elements == null ? null : elements.element(page, b & 0x3F);
            if (element == null)
            {
                throw new XmlPullParserException("unknown WBXML tag 0x" + Integer.toHexString(b & 0x3F)
                        + " on page " + page, this, null);
            }
            tagName = element.getName();
        }
        names.addElement(tagName);
        emptyElement = (b & 0x40) == 0;
        eventType = START_TAG;
    }

    private String tableString(int index) throws IOException
    {
        // The string runs from the index to the next 0 byte, or to the end of the table if no 0
        // follows.
        if (index >= stringTable.length)
        {
            throw new IOException("string table index " + index + " out of range");
        }
        int end = index;
        while (end < stringTable.length && stringTable[end] != 0)
        {
            end++;
        }
        return new String(stringTable, index, end - index, charset);
    }

    private int peek() throws IOException
    {
        // At most one byte is buffered, and it is read only when first needed.
        if (peeked == -2)
        {
            peeked = in.read();
        }
        return peeked;
    }

    private int read() throws IOException
    {
        int b = peek();
        peeked = -2;
        return b;
    }

    /**
     * Each byte contributes 7 bits, most significant first, and a set high bit means more bytes
     * follow. For example, 0x81 0x00 gives 128.
     */
    private int readInt() throws IOException
    {
        int value = 0;
        int b;
        do
        {
            b = read();
            if (b == -1)
            {
                throw new IOException("unexpected end of WBXML");
            }
            value = (value << 7) | (b & 0x7F);
        }
        while ((b & 0x80) != 0);
        return value;
    }

    private byte[] readBytes(int length) throws IOException
    {
        byte[] data = new byte[length];
        int offset = 0;
        // A byte already taken into the lookahead belongs to the data, so it fills the first slot.
        if (length > 0 && peeked >= 0)
        {
            data[offset++] = (byte) peeked;
            peeked = -2;
        }
        // The loop repeats because InputStream.read may return fewer bytes than asked for.
        while (offset < length)
        {
            int n = in.read(data, offset, length - offset);
            if (n < 0)
            {
                throw new IOException("unexpected end of WBXML");
            }
            offset += n;
        }
        return data;
    }

    public int getEventType()
    {
        return eventType;
    }

    public String getName()
    {
        // On END_TAG the closing name is still on the stack because the pop is deferred.
        return eventType == START_TAG || eventType == END_TAG ? (String) names.lastElement() : null;
    }

    public String getText()
    {
        return eventType == TEXT ? text : null;
    }

    /**
     * The raw bytes of the current TEXT event, null for other events.
     */
    public byte[] getTextBytes()
    {
        return eventType == TEXT ? textBytes : null;
    }

    /**
     * Whether the current TEXT event held OPAQUE data.
     */
    public boolean isOpaque()
    {
        return eventType == TEXT && opaque;
    }

    /**
     * Returns a fresh char array of the whole text with start 0; when there is no text, both
     * holder values are -1.
     */
    public char[] getTextCharacters(int[] holderForStartAndLength)
    {
        String t = getText();
        if (t == null)
        {
            holderForStartAndLength[0] = -1;
            holderForStartAndLength[1] = -1;
            return null;
        }
        holderForStartAndLength[0] = 0;
        holderForStartAndLength[1] = t.length();
        return t.toCharArray();
    }

    public boolean isWhitespace() throws XmlPullParserException
    {
        if (eventType != TEXT)
        {
            throw new XmlPullParserException("not a TEXT event", this, null);
        }
        // trim() treats every character up to U+0020 as whitespace.
        return text.trim().length() == 0;
    }

    public boolean isEmptyElementTag() throws XmlPullParserException
    {
        if (eventType != START_TAG)
        {
            throw new XmlPullParserException("not a START_TAG event", this, null);
        }
        return emptyElement;
    }

    public int getDepth()
    {
        // During END_TAG the depth still counts the closing element.
        return names.size();
    }

    public void require(int type, String namespace, String name) throws XmlPullParserException
    {
        // The namespace argument is ignored, since WBXML elements carry none here.
        if (type != eventType || (name != null && !name.equals(getName())))
        {
            throw new XmlPullParserException("expected " + TYPES[type] + (name == null ? "" : " " + name), this, null);
        }
    }

    /**
     * An element with no content returns ""; on success the parser is left on the END_TAG, and a
     * child element instead of text throws.
     */
    public String nextText() throws XmlPullParserException, IOException
    {
        require(START_TAG, null, null);
        String result = "";
        if (next() == TEXT)
        {
            result = getText();
            next();
        }
        if (eventType != END_TAG)
        {
            throw new XmlPullParserException("END_TAG expected after text", this, null);
        }
        return result;
    }

    public int nextTag() throws XmlPullParserException, IOException
    {
        next();
        // One skip is enough, since adjacent strings already form a single TEXT event.
        if (eventType == TEXT && isWhitespace())
        {
            next();
        }
        if (eventType != START_TAG && eventType != END_TAG)
        {
            throw new XmlPullParserException("START_TAG or END_TAG expected", this, null);
        }
        return eventType;
    }

    public String getPositionDescription()
    {
        return TYPES[eventType] + (getName() == null ? "" : " " + getName()) + " (WBXML page " + page + ")";
    }

    public int getLineNumber()
    {
        // Binary input has no line or column position, so both report -1.
        return -1;
    }

    public int getColumnNumber()
    {
        return -1;
    }

    public String getNamespace()
    {
        return "";
    }

    public String getNamespace(String prefix)
    {
        return null;
    }

    public int getNamespaceCount(int depth)
    {
        return 0;
    }

    public String getNamespacePrefix(int pos)
    {
        throw new IndexOutOfBoundsException("no namespaces in WBXML");
    }

    public String getNamespaceUri(int pos)
    {
        throw new IndexOutOfBoundsException("no namespaces in WBXML");
    }

    public String getPrefix()
    {
        return null;
    }

    public void defineEntityReplacementText(String entityName, String replacementText) throws XmlPullParserException
    {
        throw new XmlPullParserException("entity replacement is not supported in WBXML");
    }

    public int getAttributeCount()
    {
        // A start tag reports no attributes, and any other event reports -1.
        return eventType == START_TAG ? 0 : -1;
    }

    public String getAttributeNamespace(int index)
    {
        throw new IndexOutOfBoundsException("no attributes");
    }

    public String getAttributeName(int index)
    {
        throw new IndexOutOfBoundsException("no attributes");
    }

    public String getAttributePrefix(int index)
    {
        throw new IndexOutOfBoundsException("no attributes");
    }

    public String getAttributeType(int index)
    {
        throw new IndexOutOfBoundsException("no attributes");
    }

    public boolean isAttributeDefault(int index)
    {
        throw new IndexOutOfBoundsException("no attributes");
    }

    public String getAttributeValue(int index)
    {
        throw new IndexOutOfBoundsException("no attributes");
    }

    public String getAttributeValue(String namespace, String name)
    {
        return null;
    }
}
