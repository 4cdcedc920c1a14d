package com.torsavio.syncml.sdk.syncmlcodecs;

import java.util.Vector;

/**
 * One SyncML message: its header, its commands in order (SyncMLStatus, SyncMLAlert, SyncMLSync,
 * SyncMLItem, SyncMLMap, SyncMLDevInf) and whether it ends its package (Final).
 */
public class SyncMLMessage {
	private final SyncMLHeader header;
	private final Vector commands = new Vector();
	private boolean last;

	public SyncMLMessage(SyncMLHeader header) {
		this.header = header;
	}

	public SyncMLHeader getHeader() {
		return header;
	}

	public Vector getCommands() {
		return commands;
	}

	public void addCommand(Object command) {
		commands.addElement(command);
	}

	public boolean isFinal() {
		return last;
	}

	public void setFinal(boolean last) {
		this.last = last;
	}
}
