/*
 * Turns a server message from an XmlPullParser into a SyncMLMessage in two passes: read builds a
 * tree of Node objects from the first start tag, then decode walks SyncHdr and SyncBody by element
 * id. Ids are turned into names through the ElementsMap given to the constructor, so the ids used
 * here must match that map. Missing children give null fields rather than errors, because child
 * and text accept a null parent and chain through it.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import java.io.IOException;
import java.util.Vector;

import org.bouncycastle.util.encoders.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a server message. The message is first read into a tree of elements, so that the
 * children of an element are found by name whatever their order; elements this client has no use
 * for are skipped.
 */
public class SyncMLDecoder
{
    /** An element: its name, its text and its child elements. */
    private static final class Node
    {
        final String name;
        /**
         * Collects every TEXT event between the start and end tag, including text split around
         * child elements; text() trims it, but non-Base64 Data keeps it untrimmed.
         */
        final StringBuffer text = new StringBuffer();
        final Vector kids = new Vector();

        Node(String name)
        {
            this.name = name;
        }
    }

    private final ElementsMap elements;

    public SyncMLDecoder(ElementsMap elements)
    {
        this.elements = elements;
    }

    public SyncMLMessage decode(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // Skips the prolog and any other events before the root element; reaching END_DOCUMENT
        // first means there is no element to read.
        int event = parser.next();
        while (event != XmlPullParser.START_TAG)
        {
            if (event == XmlPullParser.END_DOCUMENT)
            {
                throw new XmlPullParserException("empty message");
            }
            event = parser.next();
        }
        Node root = read(parser);

        Node hdr = child(root, SyncMLElements.SYNC_HDR);
        SyncMLHeader header = new SyncMLHeader();
        header.setSessionId(text(hdr, SyncMLElements.SESSION_ID));
        header.setMsgId(text(hdr, SyncMLElements.MSG_ID));
        header.setTarget(locUri(hdr, SyncMLElements.TARGET));
        header.setSource(locUri(hdr, SyncMLElements.SOURCE));
        header.setRespURI(text(hdr, SyncMLElements.RESP_URI));
        // child returns null when SyncHdr has no Meta, and text then returns null too, so
        // MaxMsgSize stays 0.
        String maxMsgSize = text(child(hdr, SyncMLElements.META), SyncMLElements.MAX_MSG_SIZE);
        if (maxMsgSize != null)
        {
            header.setMaxMsgSize(Integer.parseInt(maxMsgSize));
        }

        SyncMLMessage message = new SyncMLMessage(header);
        Node body = child(root, SyncMLElements.SYNC_BODY);
        for (int i = 0; i < body.kids.size(); i++)
        {
            Node command = (Node) body.kids.elementAt(i);
            if (is(command, SyncMLElements.STATUS))
            {
                message.addCommand(status(command));
            }
            else if (is(command, SyncMLElements.ALERT))
            {
                message.addCommand(alert(command));
            }
            else if (is(command, SyncMLElements.SYNC))
            {
                message.addCommand(sync(command));
            }
            else if (is(command, SyncMLElements.FINAL))
            {
                message.setFinal(true);
            }
            else if (id(command.name) != 0)
            {
                // Status, Alert, Sync and Final also have ids in 1-99, so they must be tested
                // first. Any other SyncML-page element, such as Add, Replace, Delete, Put or Map,
                // becomes SyncMLItems appended to the message's own commands; MetInf and DevInf
                // names are dropped.
                changes(command, message.getCommands());
            }
        }
        return message;
    }

    private SyncMLStatus status(Node node)
    {
        SyncMLStatus status = new SyncMLStatus();
        status.setCmdId(text(node, SyncMLElements.CMD_ID));
        status.setMsgRef(text(node, SyncMLElements.MSG_REF));
        status.setCmdRef(text(node, SyncMLElements.CMD_REF));
        status.setCmd(text(node, SyncMLElements.CMD));
        status.setTargetRef(text(node, SyncMLElements.TARGET_REF));
        status.setSourceRef(text(node, SyncMLElements.SOURCE_REF));
        status.setData(text(node, SyncMLElements.DATA));
        // Chal is optional; when present, its Meta supplies Type and NextNonce, each null if
        // absent.
        Node chal = child(node, SyncMLElements.CHAL);
        if (chal != null)
        {
            Node meta = child(chal, SyncMLElements.META);
            SyncMLChal challenge = new SyncMLChal();
            challenge.setType(text(meta, SyncMLElements.TYPE));
            challenge.setNextNonce(text(meta, SyncMLElements.NEXT_NONCE));
            status.setChal(challenge);
        }
        return status;
    }

    private SyncMLAlert alert(Node node)
    {
        Node item = child(node, SyncMLElements.ITEM);
        Node anchor = child(child(item, SyncMLElements.META), SyncMLElements.ANCHOR);
        // Data must hold a number: "200" gives 200, but a missing Data gives null, and
        // Integer.parseInt then throws NumberFormatException. Target, Source and the anchors come
        // from the first Item only.
        SyncMLAlert alert = new SyncMLAlert(Integer.parseInt(text(node, SyncMLElements.DATA)),
                locUri(item, SyncMLElements.TARGET), locUri(item, SyncMLElements.SOURCE),
                text(anchor, SyncMLElements.LAST), text(anchor, SyncMLElements.NEXT));
        alert.setCmdId(text(node, SyncMLElements.CMD_ID));
        return alert;
    }

    private SyncMLSync sync(Node node)
    {
        SyncMLSync sync = new SyncMLSync(locUri(node, SyncMLElements.TARGET),
                locUri(node, SyncMLElements.SOURCE));
        sync.setCmdId(text(node, SyncMLElements.CMD_ID));
        // NumberOfChanges is optional; when absent, setNumberOfChanges is not called.
        String changes = text(node, SyncMLElements.NUMBER_OF_CHANGES);
        if (changes != null)
        {
            sync.setNumberOfChanges(Integer.parseInt(changes));
        }
        for (int i = 0; i < node.kids.size(); i++)
        {
            Node command = (Node) node.kids.elementAt(i);
            // Only children with an Item are treated as changes, so the Sync's own Target, Source,
            // CmdID and Meta are passed over, and a command inside Sync that has no Item is not
            // recorded.
            if (child(command, SyncMLElements.ITEM) != null)
            {
                changes(command, sync.getItems());
            }
        }
        return sync;
    }

    /**
     * One SyncMLItem per Item of the command (one without ids for a command without Item). The
     * command's Meta Type and Format apply to items that give none.
     */
    private void changes(Node node, Vector out)
    {
        // The command id comes from the element name, e.g. Replace gives 28; it becomes the
        // command of every item made here.
        int command = id(node.name);
        String cmdId = text(node, SyncMLElements.CMD_ID);
        Node meta = child(node, SyncMLElements.META);
        String type = text(meta, SyncMLElements.TYPE);
        String format = text(meta, SyncMLElements.FORMAT);
        boolean hasItem = false;
        for (int i = 0; i < node.kids.size(); i++)
        {
            Node item = (Node) node.kids.elementAt(i);
            if (!is(item, SyncMLElements.ITEM))
            {
                continue;
            }
            hasItem = true;
            // Move gets its own subclass; every other command is a plain SyncMLItem carrying the
            // id.
            SyncMLItem change = command == SyncMLElements.MOVE ? new SyncMLMove()
                    : new SyncMLItem(command);
            change.setCmdId(cmdId);
            change.setTarget(locUri(item, SyncMLElements.TARGET));
            change.setSource(locUri(item, SyncMLElements.SOURCE));
            change.setParentTarget(locUri(item, SyncMLElements.TARGET_PARENT));
            change.setParentSource(locUri(item, SyncMLElements.SOURCE_PARENT));
            Node itemMeta = child(item, SyncMLElements.META);
            String itemType = text(itemMeta, SyncMLElements.TYPE);
            String itemFormat = text(itemMeta, SyncMLElements.FORMAT);
            change.setType(itemType != null ? itemType : type);
            // Field level is taken only from the item's own Meta; a FieldLevel under the command's
            // Meta is not consulted.
            change.setFieldLevel(child(itemMeta, SyncMLElements.FIELD_LEVEL) != null);
            Node data = child(item, SyncMLElements.DATA);
            if (data != null)
            {
                String value = data.text.toString();
                try
                {
                    // The item's Format wins over the command's. With no item Format and a command
                    // Format of "b64", the trimmed text is Base64-decoded; any other format, or
                    // none, keeps the untrimmed text as UTF-8 bytes.
                    change.setBinaryData("b64".equals(itemFormat != null ? itemFormat : format)
                            ? Base64.decode(value.trim()) : value.getBytes("UTF-8"));
                }
                catch (IOException e)
                {
                    // getBytes with a named charset declares UnsupportedEncodingException, an
                    // IOException, which is rethrown unchecked here.
                    throw new IllegalStateException(e.toString());
                }
            }
            out.addElement(change);
        }
        // A command with no Item still yields one SyncMLItem carrying only its command and CmdID,
        // so it is not lost.
        if (!hasItem)
        {
            SyncMLItem other = new SyncMLItem(command);
            other.setCmdId(cmdId);
            out.addElement(other);
        }
    }

    private static Node read(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // Called with the parser on a START_TAG. Nested start tags recurse and consume their own
        // end tags, so the END_TAG that stops this loop is the one closing this element.
        Node node = new Node(parser.getName());
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next())
        {
            if (event == XmlPullParser.START_TAG)
            {
                node.kids.addElement(read(parser));
            }
            else if (event == XmlPullParser.TEXT)
            {
                node.text.append(parser.getText());
            }
            else if (event == XmlPullParser.END_DOCUMENT)
            {
                throw new XmlPullParserException("message ends inside " + node.name);
            }
        }
        return node;
    }

    /** The SyncML element id of a name, 0 if it is none. */
    private int id(String name)
    {
        int id = elements.id(name);
        // Only ids 1-99, the SyncML page, count; MetInf ids (100 up), DevInf ids (200 up) and any
        // non-positive id give 0.
        return id > 0 && id < 100 ? id : 0;
    }

    private boolean is(Node node, int id)
    {
        return node.name.equals(elements.name(id));
    }

    private Node child(Node node, int id)
    {
        // A null parent yields null, which lets calls chain through optional elements without
        // checks.
        if (node != null)
        {
            for (int i = 0; i < node.kids.size(); i++)
            {
                Node kid = (Node) node.kids.elementAt(i);
                if (is(kid, id))
                {
                    return kid;
                }
            }
        }
        return null;
    }

    /** The trimmed text of the child, or null when there is no such child. */
    private String text(Node node, int id)
    {
        Node kid = child(node, id);
        return kid != null ? kid.text.toString().trim() : null;
    }

    private String locUri(Node node, int id)
    {
        return text(child(node, id), SyncMLElements.LOC_URI);
    }
}
