/*
 * Writes a SyncMLMessage through an XmlSerializer, naming every tag by looking its integer id up
 * in the ElementsMap. encode writes the header, then hands each command to processCommand, which
 * dispatches by runtime type to the overloaded processElement methods; a Sync sends its own items
 * back through processCommand. Every tag goes through startTag and endTag, which add xmlns
 * attributes only in XML. The wbxml flag, fixed at construction from the media type, also decides
 * how device information is embedded. For WBXML device information, processElement swaps the
 * shared xs field for a nested serializer and restores it afterwards, so the helpers write into
 * whichever serializer xs holds.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml11;

import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDevInf;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDevInfoDatastore;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLElements;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMessage;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLWbxmlSerializer;
import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlSerializer;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

/**
 * SyncML 1.1 encoder: writes a message element by element through the serializer, by the ids of
 * the ElementsMap. The media type decides how the device information is embedded: in WBXML as a
 * document of its own inside Data, in XML inline with its namespace.
 */
public class SyncMLEncoder
{
    /**
     * Every helper writes through this field, so replacing it for a while redirects all output;
     * processElement for device information relies on this.
     */
    protected XmlSerializer xs;
    /**
     * Names are always looked up here, even while xs holds the nested device-information
     * serializer.
     */
    protected ElementsMap elements;
    /** Read when a message is written, so a subclass may set it after this constructor. */
    protected String version = "1.1";

    private final boolean wbxml;

    public SyncMLEncoder(XmlSerializer xs, ElementsMap elements, String media)
    {
        this.xs = xs;
        this.elements = elements;
        // For example, "application/vnd.syncml+wbxml" gives true, while
        // "application/vnd.syncml+xml" or a null media gives false and selects XML.
        this.wbxml = media != null && media.endsWith("+wbxml");
    }

    /**
     * This is the LocURI of the Source in the device-information Put; a subclass may return
     * another path.
     */
    protected String getDevInfoUrl()
    {
        return "./devinf11";
    }

    public void encode(SyncMLMessage message) throws IOException
    {
        // Steps must run in this order: document start, SyncML root, header, SyncBody with the
        // commands and Final, then closing tags and document end.
        xs.startDocument("UTF-8", null);
        // With version "1.1" the namespace is "SYNCML:SYNCML1.1"; startTag writes it only in XML.
        startTag(SyncMLElements.SYNCML, "SYNCML:SYNCML" + version);
        processElement(message.getHeader());
        startTag(SyncMLElements.SYNC_BODY, null);
        Enumeration e = message.getCommands().elements();
        while (e.hasMoreElements())
        {
            // Commands are written in Vector order; an unknown type throws
            // IllegalArgumentException partway through, after earlier elements have reached the
            // serializer.
            processCommand(e.nextElement());
        }
        if (message.isFinal())
        {
            // Final sits inside SyncBody, after all commands.
            emptyTag(SyncMLElements.FINAL);
        }
        endTag(SyncMLElements.SYNC_BODY);
        endTag(SyncMLElements.SYNCML);
        xs.endDocument();
    }

    /**
     * Checks run in a fixed order, and each class is routed to one writer; a subclass may override
     * this method to handle more command types.
     */
    protected void processCommand(Object command) throws IOException
    {
        if (command instanceof SyncMLStatus)
        {
            processElement((SyncMLStatus) command);
        }
        else if (command instanceof SyncMLAlert)
        {
            processElement((SyncMLAlert) command);
        }
        else if (command instanceof SyncMLSync)
        {
            processElement((SyncMLSync) command);
        }
        else if (command instanceof SyncMLMove)
        {
            processElement((SyncMLMove) command);
        }
        else if (command instanceof SyncMLItem)
        {
            // The item's getCommand() supplies the element id of the change element, such as Add
            // or Replace, and the item is written inside it.
            processChange(((SyncMLItem) command).getCommand(), (SyncMLItem) command);
        }
        else if (command instanceof SyncMLMap)
        {
            processElement((SyncMLMap) command);
        }
        else if (command instanceof SyncMLDevInf)
        {
            processElement((SyncMLDevInf) command);
        }
        else
        {
            throw new IllegalArgumentException("unknown command " + command);
        }
    }

    public void processElement(SyncMLHeader header) throws IOException
    {
        startTag(SyncMLElements.SYNC_HDR, null);
        writeSimpleTag(SyncMLElements.VER_DTD, version);
        // For version "1.1" this writes VerDTD "1.1" and VerProto "SyncML/1.1".
        writeSimpleTag(SyncMLElements.VER_PROTO, "SyncML/" + version);
        writeSimpleTag(SyncMLElements.SESSION_ID, header.getSessionId());
        writeSimpleTag(SyncMLElements.MSG_ID, header.getMsgId());
        writeLocURI(SyncMLElements.TARGET, header.getTarget());
        writeLocURI(SyncMLElements.SOURCE, header.getSource());
        // Cred is written only when present; its Meta holds the format and type, and its Data
        // holds the credential text.
        if (header.getCred() != null)
        {
            startTag(SyncMLElements.CRED, null);
            startTag(SyncMLElements.META, null);
            writeSimpleTag(SyncMLElements.FORMAT, header.getCred().getFormat());
            writeSimpleTag(SyncMLElements.TYPE, header.getCred().getType());
            endTag(SyncMLElements.META);
            writeSimpleTag(SyncMLElements.DATA, header.getCred().getData());
            endTag(SyncMLElements.CRED);
        }
        // A size of 0 or less leaves the whole Meta element out.
        if (header.getMaxMsgSize() > 0)
        {
            startTag(SyncMLElements.META, null);
            writeSimpleTag(SyncMLElements.MAX_MSG_SIZE, header.getMaxMsgSize());
            endTag(SyncMLElements.META);
        }
        endTag(SyncMLElements.SYNC_HDR);
    }

    public void processElement(SyncMLStatus status) throws IOException
    {
        startTag(SyncMLElements.STATUS, null);
        // These four elements are always written; a null value yields an empty element through
        // writeSimpleTag.
        writeSimpleTag(SyncMLElements.CMD_ID, status.getCmdId());
        writeSimpleTag(SyncMLElements.MSG_REF, status.getMsgRef());
        writeSimpleTag(SyncMLElements.CMD_REF, status.getCmdRef());
        writeSimpleTag(SyncMLElements.CMD, status.getCmd());
        // TargetRef and SourceRef are optional and are left out when null.
        if (status.getTargetRef() != null)
        {
            writeSimpleTag(SyncMLElements.TARGET_REF, status.getTargetRef());
        }
        if (status.getSourceRef() != null)
        {
            writeSimpleTag(SyncMLElements.SOURCE_REF, status.getSourceRef());
        }
        // Data carries the status value from getData().
        writeSimpleTag(SyncMLElements.DATA, status.getData());
        endTag(SyncMLElements.STATUS);
    }

    public void processElement(SyncMLAlert alert) throws IOException
    {
        startTag(SyncMLElements.ALERT, null);
        writeSimpleTag(SyncMLElements.CMD_ID, alert.getCmdId());
        // The alert code goes into Data.
        writeSimpleTag(SyncMLElements.DATA, alert.getCode());
        startTag(SyncMLElements.ITEM, null);
        writeLocURI(SyncMLElements.TARGET, alert.getTarget());
        writeLocURI(SyncMLElements.SOURCE, alert.getSource());
        // Anchors are written only when a next anchor exists; Last is still written then, and is
        // empty if getLast() is null.
        if (alert.getNext() != null)
        {
            startTag(SyncMLElements.META, null);
            startTag(SyncMLElements.ANCHOR, null);
            writeSimpleTag(SyncMLElements.LAST, alert.getLast());
            writeSimpleTag(SyncMLElements.NEXT, alert.getNext());
            endTag(SyncMLElements.ANCHOR);
            endTag(SyncMLElements.META);
        }
        endTag(SyncMLElements.ITEM);
        endTag(SyncMLElements.ALERT);
    }

    public void processElement(SyncMLSync sync) throws IOException
    {
        startTag(SyncMLElements.SYNC, null);
        writeSimpleTag(SyncMLElements.CMD_ID, sync.getCmdId());
        writeLocURI(SyncMLElements.TARGET, sync.getTarget());
        writeLocURI(SyncMLElements.SOURCE, sync.getSource());
        // Zero is written as NumberOfChanges 0; only negative values are left out.
        if (sync.getNumberOfChanges() >= 0)
        {
            writeSimpleTag(SyncMLElements.NUMBER_OF_CHANGES, sync.getNumberOfChanges());
        }
        Enumeration e = sync.getItems().elements();
        while (e.hasMoreElements())
        {
            // Items go through processCommand, so a SyncMLItem becomes its change element inside
            // Sync.
            processCommand(e.nextElement());
        }
        endTag(SyncMLElements.SYNC);
    }

    /**
     * SyncML 1.1 has no Move.
     */
    public void processElement(SyncMLMove move) throws IOException
    {
        // The exception stops the whole encode, and elements written before it stay in the output.
        throw new IllegalArgumentException("Move needs SyncML 1.2");
    }

    public void processElement(SyncMLMap map) throws IOException
    {
        startTag(SyncMLElements.MAP, null);
        writeSimpleTag(SyncMLElements.CMD_ID, map.getCmdId());
        writeLocURI(SyncMLElements.TARGET, map.getTarget());
        writeLocURI(SyncMLElements.SOURCE, map.getSource());
        Enumeration e = map.getMapItems().elements();
        while (e.hasMoreElements())
        {
            // Each map item is a String array: index 0 is the target LocURI and index 1 is the
            // source LocURI.
            String[] item = (String[]) e.nextElement();
            startTag(SyncMLElements.MAP_ITEM, null);
            writeLocURI(SyncMLElements.TARGET, item[0]);
            writeLocURI(SyncMLElements.SOURCE, item[1]);
            endTag(SyncMLElements.MAP_ITEM);
        }
        endTag(SyncMLElements.MAP);
    }

    /**
     * A Put of the device information.
     */
    public void processElement(SyncMLDevInf devInf) throws IOException
    {
        startTag(SyncMLElements.PUT, null);
        writeSimpleTag(SyncMLElements.CMD_ID, devInf.getCmdId());
        startTag(SyncMLElements.META, null);
        // The Meta Type names the embedding used below, XML or WBXML, to match the media type.
        writeSimpleTag(SyncMLElements.TYPE, wbxml ? "application/vnd.syncml-devinf+wbxml"
                : "application/vnd.syncml-devinf+xml");
        endTag(SyncMLElements.META);
        startTag(SyncMLElements.ITEM, null);
        writeLocURI(SyncMLElements.SOURCE, getDevInfoUrl());
        startTag(SyncMLElements.DATA, null);
        if (!wbxml)
        {
            // In XML the DevInf tree is written inline, and startTag gives it the "syncml:devinf"
            // namespace.
            writeDevInf(devInf);
        }
        else
        {
            // a WBXML document of its own, written with the same element ids
            ByteArrayOutputStream document = new ByteArrayOutputStream();
            // The message serializer is kept here because the writers below must write into the
            // nested document instead.
            XmlSerializer messageSerializer = xs;
            // The nested serializer writes its own header with the DEVINF_1_2 public id and
            // resolves names with its own SyncMLElements instance.
            xs = new SyncMLWbxmlSerializer(SyncMLWbxmlSerializer.DEVINF_1_2, new SyncMLElements(true));
            try
            {
                // The nested document goes to an in-memory buffer, so its bytes can then be
                // written as one block.
                xs.setOutput(document, "UTF-8");
                xs.startDocument("UTF-8", null);
                writeDevInf(devInf);
                xs.endDocument();
            }
            finally
            {
                // The finally block restores xs even when writing fails, so later tags never land
                // in the buffer; afterwards the bytes go into Data as OPAQUE. The cast holds when
                // the message serializer is a BaseWbxmlSerializer, as SyncMLCodec12 creates for
                // WBXML media.
                xs = messageSerializer;
            }
            ((BaseWbxmlSerializer) xs).writeOpaque(document.toByteArray());
        }
        endTag(SyncMLElements.DATA);
        endTag(SyncMLElements.ITEM);
        endTag(SyncMLElements.PUT);
    }

    private void writeDevInf(SyncMLDevInf devInf) throws IOException
    {
        startTag(SyncMLElements.DEV_INF, "syncml:devinf");
        // VerDTD repeats the message's version, so a subclass that changes version changes it here
        // too.
        writeSimpleTag(SyncMLElements.DI_VER_DTD, version);
        writeSimpleTag(SyncMLElements.MAN, devInf.getMan());
        writeSimpleTag(SyncMLElements.MOD, devInf.getMod());
        writeSimpleTag(SyncMLElements.SW_V, devInf.getSwV());
        writeSimpleTag(SyncMLElements.HW_V, devInf.getHwV());
        writeSimpleTag(SyncMLElements.FW_V, devInf.getFwV());
        writeSimpleTag(SyncMLElements.DEV_ID, devInf.getDevId());
        writeSimpleTag(SyncMLElements.DEV_TYP, devInf.getDevTyp());
        // UTC is an empty flag element, written only when isUTC() is true.
        if (devInf.isUTC())
        {
            emptyTag(SyncMLElements.UTC);
        }
        processDataStores(devInf.getDataStores());
        endTag(SyncMLElements.DEV_INF);
    }

    protected void processDataStores(Vector stores)
            throws IllegalArgumentException, IllegalStateException, IOException
    {
        // Each store gets its own DataStore element; any element that is not a
        // SyncMLDevInfoDatastore throws ClassCastException.
        Enumeration e = stores.elements();
        while (e.hasMoreElements())
        {
            startTag(SyncMLElements.DATA_STORE, null);
            processDataStoreGeneric((SyncMLDevInfoDatastore) e.nextElement());
            endTag(SyncMLElements.DATA_STORE);
        }
    }

    /**
     * SourceRef, the preferred content type both ways (the first one) and the sync types 1 to 7.
     */
    protected void processDataStoreGeneric(SyncMLDevInfoDatastore ds) throws IOException
    {
        writeSimpleTag(SyncMLElements.DI_SOURCE_REF, ds.getSourceRef());
        // An empty content-type list leaves out both Rx-Pref and Tx-Pref; otherwise the first
        // entry is written twice, once under each id.
        if (!ds.getContentTypes().isEmpty())
        {
            ContentType preferred = (ContentType) ds.getContentTypes().elementAt(0);
            int[] ids = { SyncMLElements.RX_PREF, SyncMLElements.TX_PREF };
            for (int i = 0; i < ids.length; i++)
            {
                startTag(ids[i], null);
                writeSimpleTag(SyncMLElements.CT_TYPE, preferred.getType());
                writeSimpleTag(SyncMLElements.VER_CT, preferred.getVersion());
                endTag(ids[i]);
            }
        }
        startTag(SyncMLElements.SYNC_CAP, null);
        // SyncCap always lists seven SyncType elements, 1 to 7, whatever the store supports.
        for (int type = 1; type <= 7; type++)
        {
            writeSimpleTag(SyncMLElements.SYNC_TYPE, type);
        }
        endTag(SyncMLElements.SYNC_CAP);
    }

    /**
     * Add, Replace, Delete, Copy or Move (tag) with its item.
     */
    protected void processChange(int tag, SyncMLItem cmd) throws IOException
    {
        // The tag parameter is the element id, so one method writes every change kind.
        startTag(tag, null);
        writeSimpleTag(SyncMLElements.CMD_ID, cmd.getCmdId());
        startTag(SyncMLElements.ITEM, null);
        writeItemId(cmd);
        writeItemMeta(cmd);
        if (cmd.getBinaryData() != null)
        {
            // The bytes are decoded as UTF-8 and written as text, so in WBXML they travel as a
            // string, not as OPAQUE data.
            writeSimpleTag(SyncMLElements.DATA, new String(cmd.getBinaryData(), "UTF-8"));
        }
        endTag(SyncMLElements.ITEM);
        endTag(tag);
    }

    protected void writeItemId(SyncMLItem cmd) throws IOException
    {
        // A null Target or Source is left out entirely, unlike writeLocURI, which writes an empty
        // LocURI for a null uri.
        if (cmd.getTarget() != null)
        {
            writeLocURI(SyncMLElements.TARGET, cmd.getTarget());
        }
        if (cmd.getSource() != null)
        {
            writeLocURI(SyncMLElements.SOURCE, cmd.getSource());
        }
    }

    protected void writeItemMeta(SyncMLItem cmd)
            throws IllegalArgumentException, IllegalStateException, IOException
    {
        // Meta with Type is written only when the item has a type.
        if (cmd.getType() != null)
        {
            startTag(SyncMLElements.META, null);
            writeSimpleTag(SyncMLElements.TYPE, cmd.getType());
            endTag(SyncMLElements.META);
        }
    }

    /**
     * &lt;X&gt;&lt;LocURI&gt;uri&lt;/LocURI&gt;&lt;/X&gt;
     */
    protected void writeLocURI(int id, String uri) throws IOException
    {
        // A null uri still produces the wrapper element with an empty LocURI inside.
        startTag(id, null);
        writeSimpleTag(SyncMLElements.LOC_URI, uri);
        endTag(id);
    }

    /**
     * An element holding text; a null text leaves it empty.
     */
    protected void writeSimpleTag(int id, String text) throws IOException
    {
        startTag(id, null);
        // Null produces an empty element; the element itself is always written.
        if (text != null)
        {
            xs.text(text);
        }
        endTag(id);
    }

    protected void writeSimpleTag(int id, int value) throws IOException
    {
        // For example, 7 becomes the text "7"; this is how sizes, counts and sync types are
        // written.
        writeSimpleTag(id, Integer.toString(value));
    }

    /**
     * In XML, a MetInf element carries its namespace, as does an element given one.
     */
    private void startTag(int id, String namespace) throws IOException
    {
        // In WBXML no attribute is written, so namespaces are dropped there.
        xs.startTag(null, elements.name(id));
        if (!wbxml)
        {
            // Ids 100 to 199 are treated as MetInf elements and get "syncml:metinf" unless the
            // caller passed a namespace; with a given namespace that namespace wins.
            if (namespace == null && id >= 100 && id < 200)
            {
                namespace = "syncml:metinf";
            }
            if (namespace != null)
            {
                // The namespace is written as a plain xmlns attribute, not through the
                // serializer's prefix handling.
                xs.attribute(null, "xmlns", namespace);
            }
        }
    }

    private void endTag(int id) throws IOException
    {
        // The end tag is named through the same map as the start tag, so an id always maps to a
        // matching pair.
        xs.endTag(null, elements.name(id));
    }

    private void emptyTag(int id) throws IOException
    {
        // An empty element is written as a start and end pair; whether it becomes a self-closing
        // tag depends on the serializer.
        startTag(id, null);
        endTag(id);
    }
}
