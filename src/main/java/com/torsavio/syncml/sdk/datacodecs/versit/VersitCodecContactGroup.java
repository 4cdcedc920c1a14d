/*
 * Converts a contact group between versit text and a Vector of fields. Decoding parses the buffer
 * into property lines through VersitProperty and keeps each NAME line as a MOBILE_GROUP_NAME
 * field, ignoring every other line. Encoding writes the BEGIN and VERSION header, one NAME line
 * per non-null group name and the END line, and returns them as UTF-8 bytes. formatSupportedFields
 * reports only the name field.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseFields;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;

import java.io.IOException;
import java.util.Vector;

/**
 * A contact group (text/x-f1-mobilecontactgroup 1.0) to and from its one field, the group name
 * (MOBILE_GROUP_NAME), written as a versit object:
 * BEGIN:X-F1-MOBILECONTACTGROUP, VERSION:1.0, NAME:&lt;name&gt;, END:X-F1-MOBILECONTACTGROUP.
 * Options are not supported.
 */
public class VersitCodecContactGroup implements ContentCodec
{
    private static final String OBJECT = "X-F1-MOBILECONTACTGROUP";
    private static final String NAME = "NAME";

    public VersitCodecContactGroup()
    {
    }

    public String getContentType()
    {
        return "text/x-f1-mobilecontactgroup";
    }

    public void setOption(int option)
        throws ContentCodecException
    {
        throw new ContentCodecException("Setting options is not supported.");
    }

    public Vector decodeBinary(byte[] buffer)
        throws ContentCodecException
    {
        Vector fields = new Vector();
        try
        {
            Vector lines = VersitProperty.parse(buffer);
            for (int i = 0; i < lines.size(); i++)
            {
                VersitProperty line = (VersitProperty) lines.elementAt(i);
                // Several NAME lines give several fields; lines with any other name add nothing.
                if (line.name.equals(NAME))
                {
                    fields.addElement(new DatabaseFieldImpl(DatabaseFields.MOBILE_GROUP_NAME,
                            VersitProperty.unescape(line.value)));
                }
            }
        }
        catch (IOException e)
        {
            // A parse failure is rethrown as a codec error with the IOException as its cause, so
            // callers deal with one exception type.
            throw new ContentCodecException("cannot read group", e);
        }
        return fields;
    }

    public byte[] encodeBinary(Vector fields)
        throws ContentCodecException
    {
        StringBuffer out = new StringBuffer("BEGIN:" + OBJECT + "\r\nVERSION:1.0\r\n");
        try
        {
            for (int i = 0; i < fields.size(); i++)
            {
                DatabaseField field = (DatabaseField) fields.elementAt(i);
                // Fields with other ids and names whose value is null are skipped, so an empty
                // Vector still gives an object with only the header and the END line.
                if (field.getId() == DatabaseFields.MOBILE_GROUP_NAME && field.getValue() != null)
                {
                    VersitProperty.write(out, NAME, VersitProperty.escape(field.getValue().toString()));
                }
            }
            out.append("END:" + OBJECT + "\r\n");
            // getBytes with a charset name declares UnsupportedEncodingException, an IOException,
            // which is why this call sits inside the try.
            return out.toString().getBytes("UTF-8");
        }
        catch (IOException e)
        {
            throw new ContentCodecException("cannot write group", e);
        }
    }

    public byte[] encodeBinaryFL(Vector fields, int itemModification)
        throws ContentCodecException
    {
        // The modification kind makes no difference for groups; the bytes are the same as from
        // encodeBinary.
        return encodeBinary(fields);
    }

    public Vector formatSupportedFields(Vector fields)
        throws ContentCodecException
    {
        Vector result = new Vector();
        for (int i = 0; i < fields.size(); i++)
        {
            DatabaseSupportedField field = (DatabaseSupportedField) fields.elementAt(i);
            if (field.getFieldId() == DatabaseFields.MOBILE_GROUP_NAME)
            {
                // The database's size, truncation and occurrence limits are passed on under the
                // property name NAME; every other supported field is dropped.
                result.addElement(new SupportedField(NAME, field.getMaxSize(), field.mayTruncate(),
                        field.getMaxOccurs()));
            }
        }
        return result;
    }
}
