package com.torsavio.dsp.service.executor;

/**
 * taskStarted comes just before the task runs, then exactly one of taskExecuted (the task
 * returned) or taskFailed (it threw).
 */
public interface ExecutorListener {
	void taskStarted();

	void taskExecuted();

	void taskFailed(Exception e);
}
