package com.torsavio.syncml.sdk;

/**
 * Thrown when the user or the caller asked to stop a running operation.
 */
public class OperationCancelledException extends F1Exception {

	private static final long serialVersionUID = 1L;

	public OperationCancelledException() {
		super("operation cancelled");
	}

	protected String getName() {
		return "OperationCancelledException";
	}
}
