/*
 * Adapts the generic XML codec to folder objects. A static element table gives each tag id an
 * element name and a second numeric code. The MAPPING array links six of those tag ids to field
 * numbers, so both must use the same constants. The constructor passes both tables to the base
 * class along with a new serializer and pull parser, then turns on relaxed processing and
 * prologue-free output.
 */
package com.torsavio.syncml.sdk.datacodecs.folder;

import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.datacodecs.xml.FieldMapping;
import com.torsavio.syncml.sdk.datacodecs.xml.XmlCodec;
import com.torsavio.syncml.sdk.xmlpull.BasePullParser;
import com.torsavio.syncml.sdk.xmlpull.BaseXmlSerializer;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.ProtocolElement;

import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

public class FolderCodec extends XmlCodec{

    /**
     * Built once and shared by every codec instance, because the table never changes.
     */
    private static final FolderElements ELEMENTS = new FolderElements();

    /** Mapping between folder and syncml protocol elements*/
    private static final FieldMapping[] MAPPING = new FieldMapping[]{
        new FieldMapping(FolderElements.TN_FOLDER, 0, 0),
        new FieldMapping(FolderElements.TN_ROLE, 301, 0),
        new FieldMapping(FolderElements.TN_NAME, 300, 0),
        new FieldMapping(FolderElements.TN_ACCESSED, 202, 4),
        new FieldMapping(FolderElements.TN_CREATED, 200, 4),
        new FieldMapping(FolderElements.TN_MODIFIED, 201, 4),
    };

    public FolderCodec() {
        super(new BaseXmlSerializer(), new BasePullParser(), MAPPING, ELEMENTS);
        xs.setFeature("torsavio.xml.feature.process.relaxed", true);
        xs.setFeature("torsavio.xml.feature.no.prologue", true);
        try {
            // setFeature on the parser can throw a checked exception; if it does, the parser keeps
            // its defaults and construction still completes.
            xpp.setFeature("torsavio.xml.feature.process.relaxed", true);
        } catch (XmlPullParserException e1) {}
    }

    public void setOption(int option) throws ContentCodecException {
        // Every call fails, whatever the value.
        throw new ContentCodecException( "Setting options is not supported." );
    }

    /*
     * binary encoding is not supported
     */
    public byte[] encodeBinary(Vector v) throws ContentCodecException {
        return null;
    }

    public byte[] encodeBinaryFL(Vector v, int modificationType)
                throws ContentCodecException {
        return null;
    }

    /**
     * Registers nine elements: the six tag constants plus Ext, XName and XVal under ids 99, 98 and
     * 97, which have no MAPPING entry.
     */
    private static final class FolderElements extends ElementsMap {

        public static final int TN_FOLDER = 1;
        public static final int TN_ROLE = 6;
        public static final int TN_NAME = 2;
        public static final int TN_ACCESSED = 5;
        public static final int TN_CREATED = 7;
        public static final int TN_MODIFIED = 9;

        public FolderElements() {
            super();
            version = 2;
            booleanTags = new Hashtable();
            mappingDefaultId = new Hashtable();
            mappingDefaultName = new Hashtable();
            mappingDefaultCode = new Hashtable();
            putToMap(new ProtocolElement(TN_FOLDER, 6, "Folder", 0));
            putToMap(new ProtocolElement(TN_ROLE, 7, "role", 0));
            putToMap(new ProtocolElement(TN_NAME, 8, "name", 0));
            putToMap(new ProtocolElement(TN_ACCESSED, 9, "accessed", 0));
            putToMap(new ProtocolElement(TN_CREATED, 10, "created", 0));
            putToMap(new ProtocolElement(TN_MODIFIED, 11, "modified", 0));
            putToMap(new ProtocolElement(99, 12, "Ext", 0));
            putToMap(new ProtocolElement(98, 22, "XName", 0));
            putToMap(new ProtocolElement(97, 23, "XVal", 0));
        }
    }
}
