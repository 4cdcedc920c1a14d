/*
 * Extends ConnectionInfo with HTTP request details for a WSG connection: constant header names and
 * values, a request method string, a per-instance header table, authorization header values and a
 * URL suffix. The mutable fields are public and can be set directly or through setters; nothing in
 * this class builds headers from them.
 */
package com.torsavio.syncml.sdk.transport;

import java.util.Hashtable;

public class WsgConnectionInfo extends ConnectionInfo {
    public static final String CONTENT_TYPE_HEADER = "Content-type";
    public static final String CONTENT_TYPE_VALUE = "application/xml";
    
    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String AUTHORIZATION_USER_NAME = "tablet_user";
    public static final String AUTHORIZATION_PASSWORD = "YOUR_PASSWORD";
    
    public static final String X_F1_CLIENT_AUTHORIZATION_HEADER = "X-F1-Client-Authorization";
    public static final String X_F1_CLIENT_AUTH_CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String X_F1_CLIENT_AUTH_CLIENT_PASSWORD = "YOUR_CLIENT_PASSWORD";
    public static final String X_F1_CLIENT_AUTH_ENTITY_NAME = "shared.tablet";
    public static final String X_F1_CLIENT_AUTH_TABLET_ENTITY = "tablet";
    
    public static final String X_F1_AUTHORIZATION_HEADER = "X-F1-Authorization-Type";
    public static final String X_F1_AUTHORIZATION_TOKEN_VALUE = "F1:Token";
    public static final String X_F1_AUTHORIZATION_PIN_VALUE = "F1:Pin";
    
    public static final String AUTHORIZATION_DOMAIN_HEADER = "Authorization-Domain";
    public static final String AUTHORIZATION_DOMAIN_VALUE = "torsavio";
    public static final String SSO_AUTHORIZATION_DOMAIN_VALUE="vzw.devices.sso.domain";
    
    /**
     * httpRequestType defaults to POST while isPostRequest defaults to false; the two fields are
     * independent, and nothing here keeps them consistent.
     */
    public String httpRequestType="POST";   
    public boolean isPostRequest = false;
    private String authorizationHeaderValue;
    /**
     * Each instance gets its own empty table; the raw Hashtable accepts keys and values of any
     * type.
     */
    public Hashtable headers = new Hashtable();

    private String XF1ClientAuthorization;
    /**
     * appendUrl has a setter but no getter, so readers use the public field.
     */
    public String appendUrl;

    public WsgConnectionInfo()
    {
    }
    
    public String getAuthorizationHeaderValue() {
            return authorizationHeaderValue;
    }

    public void setAuthorizationHeaderValue(String authorizationHeaderValue) {
            this.authorizationHeaderValue = authorizationHeaderValue;
    }

    public String getXF1ClientAuthorization() {
        return XF1ClientAuthorization;
    }

    public void setXF1ClientAuthorization(String xF1ClientAuthorization) {
        XF1ClientAuthorization = xF1ClientAuthorization;
    }

    public void setAppendURL(String appendUrl) {
        this.appendUrl = appendUrl;
    }

}
