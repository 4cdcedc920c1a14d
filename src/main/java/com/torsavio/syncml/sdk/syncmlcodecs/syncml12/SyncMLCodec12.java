/*
 * Implements ProtocolCodec by choosing a format from the media type: a media ending in "+wbxml"
 * selects WBXML, anything else, including null, selects XML. encode builds a serializer writing to
 * the stream and passes it to SyncMLEncoder12. decode builds a matching pull parser and passes it
 * to SyncMLDecoder. Both directions use the SyncMLElements.MESSAGE map.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml12;

import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDecoder;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLElements;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMessage;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLWbxmlSerializer;
import com.torsavio.syncml.sdk.xmlpull.BasePullParser;
import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlPullParser;
import com.torsavio.syncml.sdk.xmlpull.BaseXmlSerializer;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The SyncML 1.2 codec the engine uses when no other is registered: WBXML for
 * application/vnd.syncml+wbxml, XML otherwise.
 */
public class SyncMLCodec12 implements ProtocolCodec
{
    public int getSyncmlVersion()
    {
        return 2;
    }

    public void encode(SyncMLMessage message, OutputStream out, String media) throws IOException
    {
        // The WBXML serializer writes the SYNCML_1_2 public id into its header and takes the
        // element map to turn names into tokens.
        XmlSerializer xs = isWbxml(media)
                ? new SyncMLWbxmlSerializer(SyncMLWbxmlSerializer.SYNCML_1_2, SyncMLElements.MESSAGE)
                : new BaseXmlSerializer();
        xs.setOutput(out, "UTF-8");
        // The encoder receives the media too, so it picks the same format when embedding device
        // information.
        new SyncMLEncoder12(xs, SyncMLElements.MESSAGE, media).encode(message);
    }

    public SyncMLMessage decode(InputStream in, String media) throws IOException
    {
        try
        {
            XmlPullParser parser;
            if (isWbxml(media))
            {
                parser = new BaseWbxmlPullParser();
                // The WBXML parser must receive the map before reading; without it every tag token
                // is reported as unknown.
                parser.setProperty(ElementsMap.MAP_PROPERTY, SyncMLElements.MESSAGE);
            }
            else
            {
                parser = new BasePullParser();
                // XML is parsed with namespaces on, because the encoder marks SyncML, MetInf and
                // DevInf elements with xmlns attributes.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            }
            // A null encoding leaves the choice to the parser; for WBXML, the charset in the
            // document header decides.
            parser.setInput(in, null);
            return new SyncMLDecoder(SyncMLElements.MESSAGE).decode(parser);
        }
        catch (XmlPullParserException e)
        {
            // Parse errors become IOException with the parser's message, so callers handle stream
            // and format failures the same way.
            throw new IOException("cannot read SyncML message: " + e.getMessage());
        }
    }

    private static boolean isWbxml(String media)
    {
        return media != null && media.endsWith("+wbxml");
    }
}
