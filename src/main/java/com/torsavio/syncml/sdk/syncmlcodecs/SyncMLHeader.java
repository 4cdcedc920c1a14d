/*
 * Holds the SyncHdr fields as plain settable values. SyncMLDecoder fills the session id, message
 * id, Target and Source LocURIs, RespURI and MaxMsgSize from a received message and leaves Cred
 * unset.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * The SyncHdr of a message.
 */
public class SyncMLHeader {
	private String sessionId;
	private String msgId;
	private String target;
	private String source;
	private String respURI;
	/**
	 * Stays 0 unless the decoder finds MaxMsgSize under the header's Meta; a non-numeric value
	 * makes Integer.parseInt throw there before this is set.
	 */
	private int maxMsgSize;
	private SyncMLCred cred;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/** The URL the server wants the next messages posted to, or null. */
	public String getRespURI() {
		return respURI;
	}

	public void setRespURI(String respURI) {
		this.respURI = respURI;
	}

	/** 0 when not given. */
	public int getMaxMsgSize() {
		return maxMsgSize;
	}

	public void setMaxMsgSize(int maxMsgSize) {
		this.maxMsgSize = maxMsgSize;
	}

	public SyncMLCred getCred() {
		return cred;
	}

	public void setCred(SyncMLCred cred) {
		this.cred = cred;
	}
}
