/*
 * Describes one logged record as passed to LogListener.logged: its level, message and exception.
 */
package com.torsavio.dsp.service.log;

public interface LogEntry {
	int getLevel();

	String getMessage();

	Throwable getException();
}
