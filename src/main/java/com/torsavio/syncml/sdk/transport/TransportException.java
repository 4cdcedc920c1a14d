/*
 * Base exception for transport failures, such as ConnectionTimeoutException; it passes message,
 * cause and an integer detail to F1Exception, and getName() returns "TransportException".
 */
package com.torsavio.syncml.sdk.transport;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * A failure of the transport layer.
 */
public class TransportException extends F1Exception {

	private static final long serialVersionUID = 1L;

	public TransportException(String message) {
		super(message);
	}

	public TransportException(String message, Throwable cause) {
		super(message, cause);
	}

	public TransportException(String message, Throwable cause, int detail) {
		super(message, cause, detail);
	}

	protected String getName() {
		return "TransportException";
	}
}
