/*
 * Exception for failures of the local item store; all three constructors pass their arguments
 * straight to F1Exception.
 */
package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * A failure of the local item store.
 */
public class DatabaseException extends F1Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseException() {
		super();
	}

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
