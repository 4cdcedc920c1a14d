/*
 * Writes SyncML 1.2 messages by extending the 1.1 encoder. It sets its own version string and
 * device-info URI, and overrides datastore, item-id and item-meta output and Move handling. Every
 * element goes through the shared XmlSerializer xs, with names taken from the ElementsMap by
 * index. Each startTag must therefore be matched by an endTag for the same index, in nested order.
 * processDataStores walks each datastore, then each of its content types, then the supported
 * fields registered for that type, writing nested elements as it goes.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml12;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDevInfoDatastore;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLEncoder;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

public class SyncMLEncoder12 extends SyncMLEncoder
{
    public SyncMLEncoder12(XmlSerializer xs, ElementsMap elements, String media)
    {
        super(xs, elements, media);
        // Assigned after the superclass constructor has run, so it replaces any value the
        // superclass constructor leaves in version.
        version="1.2";
    }

    protected String getDevInfoUrl()
    {
        return "./devinf12";
    }

    // Element indices below refer to entries of the ElementsMap.
    protected void processDataStores(Vector stores)
            throws IllegalArgumentException, IllegalStateException,
            IOException
    {
        // Each datastore becomes one element 210 that wraps the generic datastore content,
        // optional flag elements and one element 218 listing content types and their fields; both
        // wrappers close only after every content type is written.
        Enumeration e = stores.elements();
        while (e.hasMoreElements())
        {
            SyncMLDevInfoDatastore ds = (SyncMLDevInfoDatastore) e
                    .nextElement();
            // Fields are looked up per ContentType object below; a null table means no field
            // elements at all, though the types themselves are still listed.
            Hashtable fields = ds.getSupportedFields();

            xs.startTag(null, elements.name(210));
            processDataStoreGeneric(ds);

            // Field-level and hierarchy support are each signalled by an empty element (228, 233)
            // whose presence alone carries the meaning; both follow the generic datastore content.
            if (ds.supportsFieldLevel())
            {
                xs.startTag(null, elements.name(228));
                xs.endTag(null, elements.name(228));
            }
            if (ds.supportsHierachy()) {
                xs.startTag(null, elements.name(233));
                xs.endTag(null, elements.name(233));
                }
             
            xs.startTag(null, elements.name(218));

            // Content types
            Enumeration types = ds.getContentTypes().elements();
            while (types.hasMoreElements())
            {
                ContentType type = (ContentType) types.nextElement();
                // Type and version are written as a pair for each content type, in this order,
                // before any property elements for that type.
                writeSimpleTag(214, type.getType());
                writeSimpleTag(221, type.getVersion());

                // Add X-F1-PHOTO-STATE property to xml node
                if(ds.isPhotostate() && type.getType().equals("text/x-vcard")) { 
                 xs.startTag(null, elements.name(222));
                 writeSimpleTag(219, "X-F1-PHOTO-STATE");
                 xs.endTag(null, elements.name(222));
           
                 System.out.println("----ADDED X-F1-PHOTO-STATE IN ENCODER");
                }

                if (fields != null)
                {
                    // The table maps the ContentType instance to a Vector of SupportedField; a
                    // type with no entry produces no field elements.
                    Vector ctFields = (Vector) fields.get(type);
                    if(ctFields != null)
                    {
                        Enumeration n = ctFields.elements();

                        // Fields

                        while (n.hasMoreElements())
                        {
                            // Each supported field is one element 222 whose children come in a
                            // fixed order: name, max size, truncation flag, max occurrences,
                            // values, then the TYPE, SUBFIELDS and MAXOCCURS parameter groups.
                            xs.startTag(null, elements
                                    .name(222));
                            SupportedField sf = (SupportedField) (n
                                    .nextElement());

                            writeSimpleTag(219, sf.getName());
                            // Zero or negative sizes and occurrence counts count as unset and are
                            // omitted.
                            if (sf.getMaxSize() > 0)
                            {
                                writeSimpleTag(225, Integer
                                        .toString(sf.getMaxSize()));
                            }
                            // The empty element 229 is written when truncation is not allowed, not
                            // when it is.
                            if (!sf.mayTruncate())
                            {
                                xs.startTag(null, elements
                                        .name(229));
                                xs.endTag(null, elements
                                        .name(229));
                            }
                            if (sf.getMaxOccurs() > 0)
                            {
                                writeSimpleTag(227, Integer
                                        .toString(sf.getMaxOccurs()));
                            }
                            if (sf.getValues() != null)
                            {
                                Vector values = sf.getValues();
                                // Each value becomes its own element 224, in Vector order.
                                for (int i = 0; i < values.size(); i++)
                                {
                                    String value = (String) values
                                            .elementAt(i);
                                    writeSimpleTag(224,
                                            value);
                                }
                            }
                            if (sf.getParams() != null)
                            {
                                // All params share one 223 group named TYPE; each entry is a
                                // String array joined with commas, so an array of HOME and VOICE
                                // is written as HOME,VOICE, and a one-element array has no comma.
                                xs.startTag(null, elements
                                        .name(223));
                                writeSimpleTag(220, "TYPE");
                                Enumeration p = sf.getParams().elements();
                                while (p.hasMoreElements())
                                {
                                    String[] param = (String[]) p
                                            .nextElement();
                                    StringBuffer formattedParam = new StringBuffer();
                                    for (int i = 0; i < param.length; ++i)
                                    {
                                        formattedParam.append(param[i]);
                                        if (i + 1 < param.length)
                                        {
                                            formattedParam.append(',');
                                        }
                                    }
                                    writeSimpleTag(224,
                                            formattedParam.toString());
                                }
                                xs.endTag(null,
                                        elements.name(223));
                            }

                            if (sf.getSubFields() != null)
                            {
                                xs.startTag(null, elements
                                        .name(223));
                                writeSimpleTag(220,
                                        "SUBFIELDS");
                                // The subfield list is written as a single value from its
                                // toString(), not as one element per subfield.
                                writeSimpleTag(224, sf
                                        .getSubFields().toString());

                                xs.endTag(null,
                                        elements.name(223));
                            }

                            if (sf.getPropsOccurs() != null)
                            {
                                xs.startTag(null, elements
                                        .name(223));
                                writeSimpleTag(220,
                                        "MAXOCCURS");
                                // Each FieldOccurrences becomes one value: its params joined by
                                // commas, then '=' and its count, so params HOME and VOICE with 2
                                // occurrences give HOME,VOICE=2.
                                Enumeration p = sf.getPropsOccurs()
                                        .elements();
                                while (p.hasMoreElements())
                                {
                                    StringBuffer formattedOccurs = new StringBuffer();
                                    SupportedField.FieldOccurrences focc = (SupportedField.FieldOccurrences) p
                                            .nextElement();
                                    String[] params = focc.getParams();
                                    for (int i = 0; i < params.length; ++i)
                                    {
                                        formattedOccurs.append(params[i]);
                                        if (i + 1 < params.length)
                                        {
                                            formattedOccurs.append(',');
                                        }
                                    }
                                    formattedOccurs.append('=');
                                    formattedOccurs.append(focc.getOccurs());
                                    writeSimpleTag(224,
                                            formattedOccurs.toString());
                                }

                                xs.endTag(null,
                                        elements.name(223));
                            }

                            xs.endTag(null, elements
                                    .name(222));
                        }
                    }
                }
            }
            
            // Closes the content-type list before the datastore element, in reverse of the opening
            // order, which the serializer needs for well-formed nesting.
            xs.endTag(null, elements.name(218));
            xs.endTag(null, elements.name(210));
        }
    }

    protected void writeItemId(SyncMLItem cmd) throws IOException
    {
        // When a parent source is present, it is written as element 38 before the base class
        // writes the item's own ids, so the parent URI comes first.
        if (cmd.getParentSource() != null)
        {
            writeLocURI(38, cmd.getParentSource());
        }
        super.writeItemId(cmd);
    }

    protected void writeItemMeta(SyncMLItem cmd)
        throws IllegalArgumentException, IllegalStateException, IOException
    {
        // The meta wrapper 11 opens only when there is a type or a nonzero size; the field-level
        // flag lives inside it, so an item marked field-level with no type and size 0 gets no flag
        // at all.
        if((cmd.getType() != null) || (cmd.getSize() != 0 ))
        {
            xs.startTag(null, elements.name(11));
            if(cmd.getType() != null)
            {
                writeSimpleTag(102, cmd.getType());
            }
            if(cmd.getSize() != 0)
            {
                writeSimpleTag(109, cmd.getSize());
            }
            if(cmd.isFieldLevel())
            {
                xs.startTag(null, elements.name(112));
                xs.endTag(null, elements.name(112));
            }
        
            xs.endTag(null, elements.name(11));
        }
    }
    /**
     * Outputs the "Move" commands.
     */
    public void processElement(SyncMLMove move) throws IOException
    {
        // Reuses the inherited processChange, passing element index 36.
        processChange(36, move);
    }
}
