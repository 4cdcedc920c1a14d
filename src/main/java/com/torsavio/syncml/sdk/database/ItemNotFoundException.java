package com.torsavio.syncml.sdk.database;

/**
 * The item asked for is not in the store.
 */
public class ItemNotFoundException extends DatabaseException {

	private static final long serialVersionUID = 1L;

	public ItemNotFoundException() {
		super("item not found");
	}
}
