package com.torsavio.syncml.sdk.syncmlcodecs;

import java.util.Vector;

/**
 * A Map: the local ids the client gave to the items the server added, as {target GUID, source
 * LUID} pairs.
 */
public class SyncMLMap {
	private String cmdId;
	private final String target;
	private final String source;
	private final Vector mapItems = new Vector();

	public SyncMLMap(String target, String source) {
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

	public void addMapItem(String target, String source) {
		mapItems.addElement(new String[] { target, source });
	}

	public Vector getMapItems() {
		return mapItems;
	}
}
