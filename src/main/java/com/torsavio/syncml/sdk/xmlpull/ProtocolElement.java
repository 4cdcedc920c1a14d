package com.torsavio.syncml.sdk.xmlpull;

/**
 * One element of a protocol vocabulary: the id the codecs use for it, its WBXML token and code
 * page, and its tag name.
 */
public class ProtocolElement
{
    private final int id;
    private final int token;
    private final String name;
    private final int page;

    public ProtocolElement(int id, int wbxmlToken, String name, int page)
    {
        this.id = id;
        this.token = wbxmlToken;
        this.name = name;
        this.page = page;
    }

    public int getId()
    {
        return id;
    }

    /**
     * The token as given, which may carry bits above the 6-bit tag token to keep two table
     * entries apart; only the low six bits are written to or read from a WBXML stream.
     */
    public int getToken()
    {
        return token;
    }

    public String getName()
    {
        return name;
    }

    public int getPage()
    {
        return page;
    }
}
