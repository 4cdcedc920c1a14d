package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * A sync session failed; the code is the SyncResult code it ends with.
 */
public class SynchronizationException extends F1Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public SynchronizationException(String message, int code) {
		super(message);
		this.code = code;
	}

	public SynchronizationException(String message, Throwable cause) {
		super(message, cause);
	}

	public int getCode() {
		return code;
	}
}
