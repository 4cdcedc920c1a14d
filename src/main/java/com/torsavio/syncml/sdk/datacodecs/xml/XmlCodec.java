package com.torsavio.syncml.sdk.datacodecs.xml;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.DatabaseFields;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.utils.VersitDateFormat;
import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlPullParser;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Base of the codecs for XML data formats (OMA DS File and Folder objects). decodeBinary reads
 * the item with xpp and makes one field per mapped element: the first mapping entry names the
 * root element; an element whose mapping has the EXTENSION flag is read from an Ext element whose
 * XName is the element's name and whose XVal holds the value. Dates are read as ISO 8601 basic
 * (20050102T030405Z). Elements without a mapping, and those mapped to DatabaseFields.IGNORED, give
 * no field. Subclasses supply the serializer, parser, mapping and element table.
 */
public abstract class XmlCodec implements ContentCodec
{
    /** The element ids of Ext's children in the File and Folder element tables. */
    private static final int TN_XNAME = 98;
    private static final int TN_XVAL = 97;

    protected XmlSerializer xs;
    protected XmlPullParser xpp;

    private final FieldMapping[] mapping;
    private final ElementsMap elements;

    protected XmlCodec(XmlSerializer xs, XmlPullParser xpp, FieldMapping[] mapping, ElementsMap elements)
    {
        this.xs = xs;
        this.xpp = xpp;
        this.mapping = mapping;
        this.elements = elements;
    }

    public Vector decodeBinary(byte[] buffer)
        throws ContentCodecException
    {
        Vector fields = new Vector();
        try
        {
            xpp.setInput(new ByteArrayInputStream(buffer), null);
            String xname = null;
            for (int event = xpp.next(); event != XmlPullParser.END_DOCUMENT; event = xpp.next())
            {
                if (event != XmlPullParser.START_TAG)
                {
                    continue;
                }
                int id = elements.id(xpp.getName());
                if (id == TN_XNAME)
                {
                    xname = xpp.nextText().trim();
                }
                else if (id == TN_XVAL)
                {
                    addField(fields, xname == null ? null : find(elements.id(xname), true), xpp.nextText());
                }
                else
                {
                    FieldMapping m = find(id, false);
                    if (m != null && m.getDbFieldId() != DatabaseFields.IGNORED)
                    {
                        addField(fields, m, xpp.nextText());
                    }
                }
            }
        }
        catch (XmlPullParserException e)
        {
            throw new ContentCodecException("cannot parse item", e);
        }
        catch (IOException e)
        {
            throw new ContentCodecException("cannot read item", e);
        }
        return fields;
    }

    /**
     * One SupportedField per supported database field that the mapping knows, named by its
     * element.
     */
    public Vector formatSupportedFields(Vector fields)
        throws ContentCodecException
    {
        Vector result = new Vector();
        for (int i = 0; i < fields.size(); i++)
        {
            DatabaseSupportedField field = (DatabaseSupportedField) fields.elementAt(i);
            for (int j = 0; j < mapping.length; j++)
            {
                if (mapping[j].getDbFieldId() == field.getFieldId())
                {
                    result.addElement(new SupportedField(elements.name(mapping[j].getElementId()),
                            field.getMaxSize(), field.mayTruncate(), field.getMaxOccurs()));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * application/vnd.omads-&lt;root element&gt;+wbxml or +xml, after the parser in use.
     */
    public String getContentType()
    {
        return "application/vnd.omads-" + elements.name(mapping[0].getElementId()).toLowerCase()
                + (xpp instanceof BaseWbxmlPullParser ? "+wbxml" : "+xml");
    }

    private FieldMapping find(int elementId, boolean extension)
    {
        for (int i = 0; i < mapping.length; i++)
        {
            if (mapping[i].getElementId() == elementId
                    && ((mapping[i].getFlags() & FieldMapping.EXTENSION) != 0) == extension)
            {
                return mapping[i];
            }
        }
        return null;
    }

    private static void addField(Vector fields, FieldMapping m, String text)
        throws ContentCodecException
    {
        if (m == null)
        {
            return;
        }
        text = text.trim();
        Object value;
        try
        {
            if ((m.getFlags() & FieldMapping.DATE) != 0)
            {
                value = VersitDateFormat.versitToDate(text, true);
            }
            else if ((m.getFlags() & FieldMapping.INTEGER) != 0)
            {
                value = Integer.valueOf(text);
            }
            else if ((m.getFlags() & FieldMapping.BASE64) != 0)
            {
                value = Base64.getMimeDecoder().decode(text);
            }
            else
            {
                value = text;
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new ContentCodecException("bad value '" + text + "'", e);
        }
        fields.addElement(new DatabaseFieldImpl(m.getDbFieldId(), value));
    }
}
