package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.executor.ExecutorListener;
import com.torsavio.dsp.service.executor.ExecutorService;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A pool of "numthreads" threads (property of the registration with EXECUTOR_SERVICE_PID). Each
 * named queue is worked by at most one thread at a time, so its tasks run one after another in
 * the order given; other queues use the other threads. Idle threads end after a minute.
 */
public class ThreadPoolExecutor implements ExecutorService, BundleActivator {
	private java.util.concurrent.ThreadPoolExecutor fPool;

	// queue name -> Vector of waiting {task, listener}; a queue is present while a thread works it
	private final Hashtable fQueues = new Hashtable();

	public void start(BundleContext context) throws Exception {
		int threads = 1;
		ServiceReference reference = context.getServiceReferenceByPid(EXECUTOR_SERVICE_PID);
		Object numThreads = (reference != null) ? reference.getProperty("numthreads") : null;

		if (numThreads != null) {
			threads = Integer.parseInt(numThreads.toString());
		}
		fPool = new java.util.concurrent.ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		fPool.allowCoreThreadTimeOut(true);
	}

	public void stop(BundleContext context) throws Exception {
		fPool.shutdown();
	}

	/**
	 * listener may be null.
	 */
	public void execute(Runnable task, ExecutorListener listener, final String queueName) {
		synchronized (fQueues) {
			Vector queue = (Vector) fQueues.get(queueName);

			if (queue != null) {
				queue.addElement(new Object[] { task, listener });
				return;
			}
			queue = new Vector();
			queue.addElement(new Object[] { task, listener });
			fQueues.put(queueName, queue);
		}
		fPool.execute(new Runnable() {
			public void run() {
				runQueue(queueName);
			}
		});
	}

	private void runQueue(String queueName) {
		while (true) {
			Object[] next;

			synchronized (fQueues) {
				Vector queue = (Vector) fQueues.get(queueName);

				if (queue.isEmpty()) {
					fQueues.remove(queueName);
					return;
				}
				next = (Object[]) queue.remove(0);
			}
			try {
				runTask((Runnable) next[0], (ExecutorListener) next[1]);
			} catch (Throwable t) {
				// a listener that throws must not stop the queue
				t.printStackTrace();
			}
		}
	}

	private static void runTask(Runnable task, ExecutorListener listener) {
		try {
			if (listener != null) {
				listener.taskStarted();
			}
			task.run();
		} catch (Throwable t) {
			if (listener != null) {
				listener.taskFailed((t instanceof Exception) ? (Exception) t : new Exception(t));
			}
			return;
		}
		if (listener != null) {
			listener.taskExecuted();
		}
	}
}
