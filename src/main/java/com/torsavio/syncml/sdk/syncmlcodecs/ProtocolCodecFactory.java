package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * Finds the codec for a SyncML version; null when there is none.
 */
public interface ProtocolCodecFactory {
	ProtocolCodec getProtocolCodec(int syncmlVersion);
}
