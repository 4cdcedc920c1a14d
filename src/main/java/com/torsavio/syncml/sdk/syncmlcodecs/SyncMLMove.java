package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * A Move: the item goes under another parent.
 */
public class SyncMLMove extends SyncMLItem {
	public SyncMLMove() {
		super(SyncMLElements.MOVE);
	}
}
