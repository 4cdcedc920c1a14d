package com.torsavio.syncml.sdk.database;

/**
 * The store has no room for another item.
 */
public class DatabaseFullException extends DatabaseException {

	private static final long serialVersionUID = 1L;

	public DatabaseFullException() {
		super("database full");
	}
}
