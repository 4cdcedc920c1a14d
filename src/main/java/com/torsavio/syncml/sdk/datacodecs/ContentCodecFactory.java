package com.torsavio.syncml.sdk.datacodecs;

/**
 * Finds the codec for a content type; null when there is none.
 */
public interface ContentCodecFactory
{
    public ContentCodec getContentCodec(String contentType, String message);
}
