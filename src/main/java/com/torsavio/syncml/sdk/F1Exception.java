package com.torsavio.syncml.sdk;

/**
 * Base of the SDK's checked exceptions. The detail tells the kind of failure:
 * 1 is a network failure, other values carry an HTTP or gateway code.
 */
public class F1Exception extends Exception {

	private static final long serialVersionUID = 1L;

	private int detail;

	public F1Exception() {
		super();
	}

	public F1Exception(String message) {
		super(message);
	}

	public F1Exception(String message, Throwable cause) {
		super(message, cause);
	}

	public F1Exception(String message, int detail) {
		super(message);
		this.detail = detail;
	}

	public F1Exception(String message, Throwable cause, int detail) {
		super(message, cause);
		this.detail = detail;
	}

	public int getExceptionDetail() {
		return detail;
	}

	protected String getName() {
		return "F1Exception";
	}
}
