package com.torsavio.syncml.sdk.datacodecs.versit;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * One property line of a versit object (vCard 2.1 and the like), and the reading and writing of
 * such lines. Reading accepts CRLF or LF line ends, folded lines (a line starting with a space or
 * tab continues the one before), quoted-printable values with soft line breaks, base64 values on
 * the following lines, group prefixes ("item1.TEL") and types given bare ("TEL;HOME") or as
 * TYPE=HOME,WORK. Writing quotes a value as UTF-8 quoted-printable when it holds anything but
 * printable ASCII.
 */
final class VersitProperty
{
    private static final String LATIN1 = "ISO-8859-1";

    /** Upper-case property name, without group. */
    final String name;
    /** Upper-case types, e.g. HOME, CELL. */
    final Vector types = new Vector();
    /** The value, with quoted-printable decoded; still escaped. */
    final String value;
    final boolean base64;

    private VersitProperty(String name, Vector params, String value)
        throws UnsupportedEncodingException
    {
        this.name = name;
        String encoding = null;
        String charset = "UTF-8";
        for (int i = 0; i < params.size(); i++)
        {
            String param = (String) params.elementAt(i);
            int eq = param.indexOf('=');
            String key = eq < 0 ? "TYPE" : param.substring(0, eq).trim().toUpperCase();
            String val = eq < 0 ? param.trim() : param.substring(eq + 1).trim();
            if (eq < 0 && (val.equalsIgnoreCase("QUOTED-PRINTABLE") || val.equalsIgnoreCase("BASE64")
                    || val.equalsIgnoreCase("8BIT") || val.equalsIgnoreCase("7BIT")))
            {
                key = "ENCODING";
            }
            if (key.equals("ENCODING"))
            {
                encoding = val.toUpperCase();
            }
            else if (key.equals("CHARSET"))
            {
                charset = val;
            }
            else if (key.equals("TYPE"))
            {
                String[] list = val.toUpperCase().split(",");
                for (int j = 0; j < list.length; j++)
                {
                    types.addElement(list[j].trim());
                }
            }
        }
        base64 = "BASE64".equals(encoding) || "B".equals(encoding);
        byte[] raw = value.getBytes(LATIN1);
        if ("QUOTED-PRINTABLE".equals(encoding))
        {
            raw = decodeQuotedPrintable(raw);
        }
        this.value = base64 ? value : new String(raw, charset);
    }

    /**
     * The properties of a versit object in order, BEGIN, VERSION and END included.
     */
    static Vector parse(byte[] data)
        throws UnsupportedEncodingException
    {
        String[] lines = new String(data, LATIN1).split("\r\n|\r|\n");
        Vector result = new Vector();
        int i = 0;
        while (i < lines.length)
        {
            StringBuffer line = new StringBuffer(lines[i++]);
            int colon = line.indexOf(":");
            if (colon < 0)
            {
                continue; // blank or stray line
            }
            String head = line.substring(0, colon).toUpperCase();
            boolean qp = head.indexOf("QUOTED-PRINTABLE") >= 0;
            boolean b64 = head.indexOf("ENCODING=B") >= 0;
            while (i < lines.length)
            {
                String next = lines[i];
                if (qp && line.length() > 0 && line.charAt(line.length() - 1) == '=')
                {
                    line.setLength(line.length() - 1);
                    line.append(next);
                }
                else if (next.length() > 0 && (next.charAt(0) == ' ' || next.charAt(0) == '\t'))
                {
                    line.append(next);
                }
                else if (b64 && next.length() > 0 && next.indexOf(':') < 0)
                {
                    line.append(next);
                }
                else
                {
                    break;
                }
                i++;
            }
            Vector params = split(head, ';', false);
            String name = ((String) params.elementAt(0)).trim();
            params.removeElementAt(0);
            result.addElement(new VersitProperty(name.substring(name.indexOf('.') + 1), params,
                    line.substring(colon + 1)));
        }
        return result;
    }

    /**
     * Splits at each unescaped separator; with unescape, "\;", "\," and "\\" become the character
     * after the backslash, and any other backslash stays.
     */
    static Vector split(String text, char separator, boolean unescape)
    {
        Vector parts = new Vector();
        StringBuffer part = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && ";,\\".indexOf(text.charAt(i + 1)) >= 0)
            {
                if (!unescape)
                {
                    part.append(c);
                }
                part.append(text.charAt(++i));
            }
            else if (c == separator)
            {
                parts.addElement(part.toString());
                part.setLength(0);
            }
            else
            {
                part.append(c);
            }
        }
        parts.addElement(part.toString());
        return parts;
    }

    /**
     * The text with "\;", "\," and "\\" turned into the character after the backslash.
     */
    static String unescape(String text)
    {
        return (String) split(text, '\u0000', true).elementAt(0);
    }

    /**
     * Escapes backslash, semicolon and comma with a backslash.
     */
    static String escape(String text)
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' || c == ';' || c == ',')
            {
                result.append('\\');
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Appends one property line; the value must be escaped already.
     */
    static void write(StringBuffer out, String nameAndParams, String value)
        throws UnsupportedEncodingException
    {
        boolean plain = true;
        for (int i = 0; i < value.length() && plain; i++)
        {
            plain = value.charAt(i) >= 0x20 && value.charAt(i) < 0x7F;
        }
        if (plain)
        {
            out.append(nameAndParams).append(':').append(value).append("\r\n");
            return;
        }
        out.append(nameAndParams).append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:");
        byte[] bytes = value.getBytes("UTF-8");
        int lineLength = 0;
        for (int i = 0; i < bytes.length; i++)
        {
            int b = bytes[i] & 0xFF;
            if (lineLength >= 72)
            {
                out.append("=\r\n");
                lineLength = 0;
            }
            if (b >= 0x21 && b < 0x7F && b != '=')
            {
                out.append((char) b);
                lineLength++;
            }
            else
            {
                out.append('=').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
                lineLength += 3;
            }
        }
        out.append("\r\n");
    }

    private static byte[] decodeQuotedPrintable(byte[] data)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++)
        {
            int hi;
            int lo;
            if (data[i] == '=' && i + 2 < data.length
                    && (hi = Character.digit(data[i + 1], 16)) >= 0
                    && (lo = Character.digit(data[i + 2], 16)) >= 0)
            {
                out.write((hi << 4) | lo);
                i += 2;
            }
            else
            {
                out.write(data[i]);
            }
        }
        return out.toByteArray();
    }
}
