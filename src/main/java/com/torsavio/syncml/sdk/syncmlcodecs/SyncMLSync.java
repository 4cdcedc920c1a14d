/*
 * Holds one Sync command for the encoder: target and source URIs fixed at construction, a command
 * id set later, an optional change count and the list of commands written inside the Sync element.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.util.Vector;

/**
 * A Sync: the changes (SyncMLItem) for one database pair.
 */
public class SyncMLSync {
	private String cmdId;
	private final String target;
	private final String source;
	/**
	 * The SyncML 1.1 encoder writes NumberOfChanges only when this is 0 or more, so the default
	 * leaves the element out.
	 */
	private int numberOfChanges = -1;
	/**
	 * getItems returns this Vector itself, so callers fill it directly; the encoder passes each
	 * element to processCommand, which throws for a type it does not know.
	 */
	private final Vector items = new Vector();

	public SyncMLSync(String target, String source) {
		this.target = target;
		this.source = source;
	}

	public String getCmdId() {
		return cmdId;
	}

	public void setCmdId(String cmdId) {
		this.cmdId = cmdId;
	}

	public String getTarget() {
		return target;
	}

	public String getSource() {
		return source;
	}

	/** -1 when not given. */
	public int getNumberOfChanges() {
		return numberOfChanges;
	}

	public void setNumberOfChanges(int numberOfChanges) {
		this.numberOfChanges = numberOfChanges;
	}

	public Vector getItems() {
		return items;
	}
}
