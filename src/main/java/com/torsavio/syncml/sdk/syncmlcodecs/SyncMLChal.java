package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * A server's authentication challenge: the auth type it wants and, for MD5, the next nonce
 * (Base64).
 */
public class SyncMLChal {
	private String type;
	private String nextNonce;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNextNonce() {
		return nextNonce;
	}

	public void setNextNonce(String nextNonce) {
		this.nextNonce = nextNonce;
	}
}
