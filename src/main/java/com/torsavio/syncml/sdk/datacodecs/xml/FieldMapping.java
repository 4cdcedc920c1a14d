package com.torsavio.syncml.sdk.datacodecs.xml;

/**
 * Links an element of an XML data format to a DatabaseFields id. The flags tell how the element
 * text turns into the field value: DATE, INTEGER or BASE64, else the text itself; EXTENSION marks
 * a property carried as Ext/XName/XVal with the element's name as XName.
 */
public class FieldMapping
{
    public static final int DATE = 4;
    public static final int INTEGER = 16;
    public static final int BASE64 = 64;
    public static final int EXTENSION = 128;

    private final int elementId;
    private final int dbFieldId;
    private final int flags;

    public FieldMapping(int elementId, int dbFieldId, int flags)
    {
        this.elementId = elementId;
        this.dbFieldId = dbFieldId;
        this.flags = flags;
    }

    public int getElementId()
    {
        return elementId;
    }

    public int getDbFieldId()
    {
        return dbFieldId;
    }

    public int getFlags()
    {
        return flags;
    }
}
