package com.torsavio.syncml.sdk;

import java.io.IOException;

import com.torsavio.syncml.sdk.transport.TransportException;

/**
 * Carries a TransportException out of a stream method that may only throw IOException.
 */
public class WrapperIOException extends IOException {

	private static final long serialVersionUID = 1L;

	public WrapperIOException(TransportException cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
