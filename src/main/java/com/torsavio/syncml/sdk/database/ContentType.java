package com.torsavio.syncml.sdk.database;

/**
 * A MIME type and version a database stores, such as text/x-vcard 2.1. preferred tells whether
 * it is the database's preferred type for receiving and sending. Equal type and version make
 * equal objects, so a ContentType can key a Hashtable.
 */
public class ContentType
{
    private final String type;
    private final String version;
    private final boolean preferred;

    public ContentType(String type, String version, boolean preferred)
    {
        this.type = type;
        this.version = version;
        this.preferred = preferred;
    }

    public String getType()
    {
        return type;
    }

    public String getVersion()
    {
        return version;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ContentType))
        {
            return false;
        }
        ContentType other = (ContentType) o;
        return equal(type, other.type) && equal(version, other.version);
    }

    public int hashCode()
    {
        return (type == null ? 0 : type.hashCode()) * 31 + (version == null ? 0 : version.hashCode());
    }

    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
