/*
 * Mutable holder for one connection's settings (URL, encoding, SSO flag, moved flag,
 * modified-since value and an MDN string) that the Transport methods receive; it does no
 * validation, and each getter returns whatever was last set.
 */
package com.torsavio.syncml.sdk.transport;

public class ConnectionInfo
{
    private String  url;
    private String  mdn;
    private boolean isSSOEnabled;
    /**
     * Defaults: moved is false and modified-since is the empty string, so getModifiedSince returns
     * null only if null is set explicitly; url, mdn and encoding start as null.
     */
    private boolean isMoved = false;
    private String  isModified = ""; 
    private String  encoding;

    public ConnectionInfo()
    {
    }

    public boolean isMoved()
    {
        return this.isMoved;
    }

    public void setMoved(boolean isMoved)
    {
        this.isMoved = isMoved;
    }

    public String getEncoding()
    {
        return this.encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public String getUrl()
    {
        return this.url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
    
    public void setModifiedSince(String isModified) {
        this.isModified =isModified;
    }
    
    public String getModifiedSince() {
        return this.isModified;
    }
    
    public void setSSOEnabled(boolean isSSOEnabled) {
        this.isSSOEnabled = isSSOEnabled;
    }
    
    public boolean isSSOEnabled() {
        return this.isSSOEnabled;
    }

    public void set_X_F1_MDN(String mdn)
    {
        this.mdn = mdn;
    }

    public String get_X_F1_MDN()
    {
        return this.mdn;
    }
}
