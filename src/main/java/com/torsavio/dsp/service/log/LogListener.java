package com.torsavio.dsp.service.log;

/**
 * Every LogListener service receives each entry that the LogService lets through.
 */
public interface LogListener {
	void logged(LogEntry entry);
}
