/*
 * Holds one Status as text fields. The no-argument constructor serves the decoder, which fills
 * each field through setters, while the other constructor builds an answer from references and a
 * numeric code. Neither constructor sets CmdID or Chal.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * A Status: the answer to one command (CmdRef "0" answers the SyncHdr) of message MsgRef.
 */
public class SyncMLStatus {
	private String cmdId;
	private String msgRef;
	private String cmdRef;
	private String cmd;
	private String targetRef;
	private String sourceRef;
	private String data;
	/**
	 * Set by the decoder only when the Status has a Chal child; null otherwise.
	 */
	private SyncMLChal chal;

	public SyncMLStatus() {
	}

	public SyncMLStatus(String msgRef, String cmdRef, String cmd, String targetRef,
			String sourceRef, int code) {
		this.msgRef = msgRef;
		this.cmdRef = cmdRef;
		this.cmd = cmd;
		this.targetRef = targetRef;
		this.sourceRef = sourceRef;
		// The code is kept as decimal text, so 200 is stored as "200", the same form the decoder
		// reads from the Data element.
		this.data = Integer.toString(code);
	}

	public String getCmdId() {
		return cmdId;
	}

	public void setCmdId(String cmdId) {
		this.cmdId = cmdId;
	}

	public String getMsgRef() {
		return msgRef;
	}

	public void setMsgRef(String msgRef) {
		this.msgRef = msgRef;
	}

	public String getCmdRef() {
		return cmdRef;
	}

	public void setCmdRef(String cmdRef) {
		this.cmdRef = cmdRef;
	}

	/** The name of the answered command, such as "SyncHdr" or "Add". */
	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getTargetRef() {
		return targetRef;
	}

	public void setTargetRef(String targetRef) {
		this.targetRef = targetRef;
	}

	public String getSourceRef() {
		return sourceRef;
	}

	public void setSourceRef(String sourceRef) {
		this.sourceRef = sourceRef;
	}

	/** The status code as text. */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public SyncMLChal getChal() {
		return chal;
	}

	public void setChal(SyncMLChal chal) {
		this.chal = chal;
	}
}
