package com.torsavio.syncml.sdk.core;

/**
 * Runs sync sessions against a SyncML server.
 */
public interface ClientCore {
	/**
	 * The listener hears every exchange and item; a callback that throws
	 * OperationCancelledException ends the session with code 1.
	 */
	void setProgressListener(ProgressListener listener);

	/**
	 * Runs one whole session over the databases that are kept under the given account name.
	 */
	SyncResult synchronize(String nameForDatabase);
}
