package com.torsavio.dsp.service.log;

/**
 * Levels are java.util.logging values: 800 info, 900 warning, 1000 error. Integer.MIN_VALUE logs
 * everything.
 */
public interface LogService {
	void log(int level, String message);

	void log(int level, String message, Throwable exception);

	/**
	 * Logs at info level (800).
	 */
	void i(String message);
}
