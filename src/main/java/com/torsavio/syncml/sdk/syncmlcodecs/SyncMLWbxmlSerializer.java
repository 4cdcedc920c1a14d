package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlSerializer;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import java.io.IOException;

/**
 * WBXML serializer of a SyncML or DevInf document, whose header names the document's public id.
 */
public class SyncMLWbxmlSerializer extends BaseWbxmlSerializer
{
    /** -//SYNCML//DTD SyncML 1.2//EN */
    public static final int SYNCML_1_2 = 0x1201;
    /** -//SYNCML//DTD DevInf 1.2//EN */
    public static final int DEVINF_1_2 = 0x1203;

    private final int publicId;

    public SyncMLWbxmlSerializer(int publicId, ElementsMap elements)
    {
        this.publicId = publicId;
        setProperty(ElementsMap.MAP_PROPERTY, elements);
    }

    public void startDocument(String encoding, Boolean standalone) throws IOException
    {
        writer.write(0x02); // WBXML 1.2
        writer.write(0x80 | publicId >> 7);
        writer.write(publicId & 0x7F);
        writer.write(0x6A); // UTF-8
        writer.write(0x00); // no string table
    }
}
