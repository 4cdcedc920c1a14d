package com.torsavio.syncml.sdk.transport;

/**
 * The server did not answer within the connection timeout.
 */
public class ConnectionTimeoutException extends TransportException {

	private static final long serialVersionUID = 1L;

	public ConnectionTimeoutException() {
		super("connection timeout");
	}
}
