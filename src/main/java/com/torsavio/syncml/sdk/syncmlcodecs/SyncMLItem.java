package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * A change command (Add, Replace, Delete, Copy, Move) with its one item. The command is the
 * element id of SyncMLElements; the command's Meta Type, when the item has none, is copied in.
 */
public class SyncMLItem {
	private final int command;
	private String cmdId;
	private String target;
	private String source;
	private String parentTarget;
	private String parentSource;
	private byte[] data;
	private String type;
	private boolean fieldLevel;

	public SyncMLItem(int command) {
		this.command = command;
	}

	public int getCommand() {
		return command;
	}

	public String getCmdId() {
		return cmdId;
	}

	public void setCmdId(String cmdId) {
		this.cmdId = cmdId;
	}

	/** The id on the receiving side (a LUID when the server sends). */
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	/** The id on the sending side (a GUID when the server sends). */
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getParentTarget() {
		return parentTarget;
	}

	public void setParentTarget(String parentTarget) {
		this.parentTarget = parentTarget;
	}

	public String getParentSource() {
		return parentSource;
	}

	public void setParentSource(String parentSource) {
		this.parentSource = parentSource;
	}

	public byte[] getBinaryData() {
		return data;
	}

	public void setBinaryData(byte[] data) {
		this.data = data;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Always 0: items are not split into chunks, so no size is announced.
	 */
	public int getSize() {
		return 0;
	}

	public boolean isFieldLevel() {
		return fieldLevel;
	}

	public void setFieldLevel(boolean fieldLevel) {
		this.fieldLevel = fieldLevel;
	}
}
