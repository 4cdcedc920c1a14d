/*
 * Holds one Alert as plain values. The decoder passes the parsed code, the Item's Target and
 * Source LocURIs and its Meta Anchor Last and Next to the constructor, then sets the CmdID, the
 * only field that changes after construction.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * An Alert: a sync mode (or 222 "next message") for one database pair, with its anchors.
 */
public class SyncMLAlert {
	private String cmdId;
	private int code;
	private String target;
	private String source;
	private String last;
	private String next;

	public SyncMLAlert(int code, String target, String source, String last, String next) {
		this.code = code;
		this.target = target;
		this.source = source;
		this.last = last;
		this.next = next;
	}

	public String getCmdId() {
		return cmdId;
	}

	public void setCmdId(String cmdId) {
		this.cmdId = cmdId;
	}

	public int getCode() {
		return code;
	}

	public String getTarget() {
		return target;
	}

	public String getSource() {
		return source;
	}

	public String getLast() {
		return last;
	}

	public String getNext() {
		return next;
	}
}
