/*
 * One query that running code can poll to learn whether an interrupt was requested.
 */
package com.torsavio.syncml.sdk.am;

public interface InterruptRequestor {
    boolean isInterruptRequested();
}
