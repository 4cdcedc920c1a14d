package com.torsavio.syncml.sdk.xmlpull;

import java.util.Hashtable;

/**
 * The elements of one protocol (SyncML, a data format), indexed by id, by name and by WBXML
 * (page, token). Subclasses fill the tables in their constructor through putToMap; an
 * instance is handed to the WBXML serializer and parser as the property MAP_PROPERTY.
 * booleanTags is the subclasses' table of flag elements, whose presence alone carries the value.
 */
public class ElementsMap
{
    /**
     * The property name under which serializers and parsers take the map.
     */
    public static final String MAP_PROPERTY = "torsavio.xml.property.syncml.map";

    protected int version;

    protected Hashtable booleanTags = new Hashtable();

    /** Integer id to ProtocolElement. */
    protected Hashtable mappingDefaultId = new Hashtable();

    /**
     * Name to ProtocolElement (the first element put under a name), plus "page/name" to the
     * element of that page, so a name used on two pages resolves by page.
     */
    protected Hashtable mappingDefaultName = new Hashtable();

    /** Integer (page << 8 | token) to ProtocolElement. */
    protected Hashtable mappingDefaultCode = new Hashtable();

    protected void putToMap(ProtocolElement element)
    {
        mappingDefaultId.put(Integer.valueOf(element.getId()), element);
        if (!mappingDefaultName.containsKey(element.getName()))
        {
            mappingDefaultName.put(element.getName(), element);
        }
        mappingDefaultName.put(element.getPage() + "/" + element.getName(), element);
        mappingDefaultCode.put(Integer.valueOf((element.getPage() << 8) | element.getToken()), element);
    }

    /**
     * The tag name of an element id, or null for an unknown id.
     */
    public String name(int id)
    {
        ProtocolElement element = element(id);
        return element == null ? null : element.getName();
    }

    /**
     * The id of the element with this name, or -1 if there is none.
     */
    public int id(String name)
    {
        ProtocolElement element = (ProtocolElement) mappingDefaultName.get(name);
        return element == null ? -1 : element.getId();
    }

    public ProtocolElement element(int id)
    {
        return (ProtocolElement) mappingDefaultId.get(Integer.valueOf(id));
    }

    /**
     * The element with this name, preferring the one on the given page.
     */
    public ProtocolElement element(String name, int page)
    {
        ProtocolElement element = (ProtocolElement) mappingDefaultName.get(page + "/" + name);
        return element != null ? element : (ProtocolElement) mappingDefaultName.get(name);
    }

    /**
     * The element of a WBXML tag token (without the content and attribute bits) on a page.
     */
    public ProtocolElement element(int page, int token)
    {
        return (ProtocolElement) mappingDefaultCode.get(Integer.valueOf((page << 8) | token));
    }
}
