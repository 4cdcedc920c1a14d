/*
 * Builds an XmlCodec for file records from three fixed pieces. MAPPING pairs each file tag id with
 * a DatabaseFields id, ELEMENTS gives each tag id a WBXML token and a tag name, and
 * FCWbxmlSerializer writes its own document header. The constructor passes all three to XmlCodec,
 * then registers the same ELEMENTS instance under one property name on xs and on xpp.
 */
package com.torsavio.syncml.sdk.datacodecs.file;

import com.torsavio.syncml.sdk.database.DatabaseFields;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.datacodecs.xml.FieldMapping;
import com.torsavio.syncml.sdk.datacodecs.xml.XmlCodec;
import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlPullParser;
import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlSerializer;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.ProtocolElement;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

public class FileCodec extends XmlCodec
{
    /**
     * Each row pairs a FileElements tag id with a DatabaseFields id and a third int. The root File
     * tag pairs with IGNORED, and the other eight tags cover the ids 200 to 207.
     */
    private static final FieldMapping[] MAPPING = {
                                                new FieldMapping(FileCodec.FileElements.TN_FILE, DatabaseFields.IGNORED, 0), 
                                                new FieldMapping(FileCodec.FileElements.TN_NAME, DatabaseFields.FILE_NAME, 0),
                                                new FieldMapping(FileCodec.FileElements.TN_ACCESSED, DatabaseFields.DATE_ACCESSED, 4),
                                                new FieldMapping(FileCodec.FileElements.TN_BODY, DatabaseFields.FILE_BODY, 64),
                                                new FieldMapping(FileCodec.FileElements.TN_CREATED, DatabaseFields.DATE_CREATED, 4),
                                                new FieldMapping(FileCodec.FileElements.TN_CTTYPE, DatabaseFields.FILE_CTTYPE, 0),
                                                new FieldMapping(FileCodec.FileElements.TN_MODIFIED, DatabaseFields.DATE_MODIFIED, 4),
                                                new FieldMapping(FileCodec.FileElements.TN_SIZE, DatabaseFields.FILE_SIZE, 16),
                                                new FieldMapping(FileCodec.FileElements.TN_DELETED, DatabaseFields.DATE_DELETED, 132)
                                                };
    /**
     * One static FileElements instance is shared by every FileCodec, and each constructor hands
     * this same object to XmlCodec and to both property calls.
     */
    private static final FileCodec.FileElements ELEMENTS = new FileCodec.FileElements();
    
    
    public FileCodec()
    {
        super( new FileCodec.FCWbxmlSerializer(), new BaseWbxmlPullParser(), MAPPING,
               FileCodec.ELEMENTS);
 
        xs.setProperty("torsavio.xml.property.syncml.map", FileCodec.ELEMENTS);
        
        try
        {
            xpp.setProperty("torsavio.xml.property.syncml.map", FileCodec.ELEMENTS);
        }
        catch (XmlPullParserException xppe)
        {
        }
    }

    /**
     * Every option value, zero included, is rejected with ContentCodecException, so callers that
     * set options must handle the throw.
     */
    public void setOption(final int option)
        throws ContentCodecException
    {
        throw new ContentCodecException("Setting options is not supported.");
    }
    
    private static final class FCWbxmlSerializer extends BaseWbxmlSerializer
    {
       
        /**
         * Writes a fixed four-byte WBXML header whatever the encoding and standalone arguments
         * are: version 0x01, public id 0x0D, charset 0x6A (IANA MIB number 106, UTF-8) and a zero
         * string-table length.
         */
        public void startDocument(String encoding, Boolean standalone) throws IOException,
                IllegalArgumentException, IllegalStateException
        {
            writer.write(0x01); // Version
            writer.write(0x0D); // P ID
            writer.write(0x6A); // CharSet
            writer.write(0x00); // No string table
        }       
    }

    public byte[] encodeBinary(Vector v)
        throws ContentCodecException
    {
        return null;
    }

    /**
     * Field-level encoding is not supported by this codec.
     * 
     * @param fields - list of fields and their values 
     * @param modification - modification status
     * 
     * @return always <code>null</code>.
     */
    public byte[] encodeBinaryFL(Vector fields, int modification) throws ContentCodecException
    {
        return null;
    }
    
    private static final class FileElements extends ElementsMap
    {
        /**
         * These tag ids key both MAPPING and the ProtocolElement table below; 3 and 4 are skipped.
         */
        public static final int TN_FILE     = 1;
        public static final int TN_NAME     = 2;
        public static final int TN_ACCESSED = 5;
        public static final int TN_BODY     = 6;
        public static final int TN_CREATED  = 7;
        public static final int TN_CTTYPE   = 8;
        public static final int TN_MODIFIED = 9;
        public static final int TN_SIZE     = 10;
        public static final int TN_DELETED  = 11;

        public FileElements()
        {
            version = 0x02;

            booleanTags = new Hashtable();
            mappingDefaultId = new Hashtable();
            mappingDefaultName = new Hashtable();
            mappingDefaultCode = new Hashtable();

            // Each ProtocolElement pairs a tag id with a WBXML token and the element name written
            // in XML.
            putToMap(new ProtocolElement(TN_FILE, 13 + 0x00, "File", 0));
            putToMap(new ProtocolElement(TN_NAME, 16 + 0x00, "name", 0));
            putToMap(new ProtocolElement(TN_ACCESSED, 6 + 0x00, "accessed", 0));
            putToMap(new ProtocolElement(TN_BODY, 8 + 0x00, "body", 0));
            putToMap(new ProtocolElement(TN_CREATED, 9 + 0x00, "created", 0));
            putToMap(new ProtocolElement(TN_CTTYPE, 10 + 0x00, "cttype", 0));
            putToMap(new ProtocolElement(TN_MODIFIED, 15 + 0x00, "modified", 0));
            putToMap(new ProtocolElement(TN_SIZE, 19 + 0x00, "size", 0));
            // Ext, XName and XVal get the literal ids 99, 98 and 97 instead of TN_ constants, and
            // MAPPING has no row for them.
            putToMap(new ProtocolElement(99, 12 + 0x00, "Ext", 0));
            putToMap(new ProtocolElement(98, 22 + 0x00, "XName", 0));
            putToMap(new ProtocolElement(97, 23 + 0x00, "XVal", 0));
            // name and x-f1-deleted both start from 16; adding 0x40 makes this token 80, so the
            // two tokens stay distinct.
            putToMap(new ProtocolElement(TN_DELETED, 16 + 0x40, "x-f1-deleted", 0));
        }
    }
}
