package com.torsavio.dsp.service.executor;

/**
 * Runs tasks on a pool of threads. Tasks of one queue run one at a time, in the order given;
 * tasks of different queues run side by side.
 */
public interface ExecutorService {
	public static final String EXECUTOR_SERVICE_PID = ExecutorService.class.getName() + "/pid";

	void execute(Runnable task, ExecutorListener listener, String queueName);
}
