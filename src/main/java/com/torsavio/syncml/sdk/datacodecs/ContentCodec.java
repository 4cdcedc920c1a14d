/*
 * Converts a byte buffer to a Vector of fields and back, with a separate field-level encoder that
 * also takes an int modification code, an option setter and a content type query.
 */
package com.torsavio.syncml.sdk.datacodecs;

import java.util.Vector;

public interface ContentCodec
{
    public Vector decodeBinary(byte[] buffer)
        throws ContentCodecException;

    public Vector formatSupportedFields(Vector fields)
        throws ContentCodecException;

    public byte[] encodeBinary(Vector fields)
        throws ContentCodecException;

    public byte[] encodeBinaryFL(Vector fields, int itemModification)
        throws ContentCodecException;

    public void setOption(int option)
        throws ContentCodecException;

    public String getContentType();
}
