/*
 * Callbacks reporting sync progress: state changes, each item sent or received with its IDs and
 * size, communication activity and retries, and estimated server changes per source; every method
 * is declared to throw OperationCancelledException.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;

public interface ProgressListener {
    void stateChanged(int state) throws OperationCancelledException;

    void sendingItem(String lid, String rid, int size) throws OperationCancelledException;

    void receivingItem(String lid, String rid, int size) throws OperationCancelledException;

    void communicating() throws OperationCancelledException;

    void receivedChangesEstimation(String sourceUri, int adds, int replaces, int deletes, int removes, int moves)
            throws OperationCancelledException;

	void retryCommunicating(int maxAttempts) throws OperationCancelledException;
}
