package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * The local snapshot of item checksums could not be read or written.
 */
public class DataSnapshotException extends F1Exception {

	private static final long serialVersionUID = 1L;

	public DataSnapshotException(String message) {
		super(message);
	}

	public DataSnapshotException(String message, Throwable cause) {
		super(message, cause);
	}
}
