package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes and reads SyncML messages of one SyncML version in a given media type
 * (application/vnd.syncml+wbxml or application/vnd.syncml+xml).
 */
public interface ProtocolCodec {
	/** 2 for SyncML 1.2. */
	int getSyncmlVersion();

	void encode(SyncMLMessage message, OutputStream out, String media) throws IOException;

	SyncMLMessage decode(InputStream in, String media) throws IOException;
}
