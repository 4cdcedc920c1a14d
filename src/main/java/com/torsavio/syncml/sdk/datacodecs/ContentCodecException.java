/*
 * Thrown by the content codecs: the versit codecs use it with a message for unknown options and
 * wrap an IOException as its cause.
 */
package com.torsavio.syncml.sdk.datacodecs;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * Item content could not be encoded or decoded.
 */
public class ContentCodecException extends F1Exception {

	private static final long serialVersionUID = 1L;

	public ContentCodecException() {
		super();
	}

	public ContentCodecException(String message) {
		super(message);
	}

	public ContentCodecException(String message, Throwable cause) {
		super(message, cause);
	}
}
