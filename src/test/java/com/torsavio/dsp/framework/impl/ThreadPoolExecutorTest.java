/*
 * Checks that the ThreadPoolExecutor registered in the framework runs the tasks of one named queue
 * one at a time, while tasks on different queues run at once. Each task reports its end through a
 * listener that notes whether taskStarted came first. The listener adds the result to fEnds and
 * counts down fAllEnded. The test waits for all five ends, then compares the sorted list.
 */
package com.torsavio.dsp.framework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.SystemBundle;
import com.torsavio.dsp.service.executor.ExecutorListener;
import com.torsavio.dsp.service.executor.ExecutorService;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadPoolExecutorTest {
	private final List<String> fEnds = Collections.synchronizedList(new Vector<String>());

	/**
	 * Five, one per task submitted below.
	 */
	private final CountDownLatch fAllEnded = new CountDownLatch(5);

	private ExecutorListener listener(final String name) {
		return new ExecutorListener() {
			private boolean fStarted;

			public void taskStarted() {
				fStarted = true;
			}

			public void taskExecuted() {
				end(name + (fStarted ? " executed" : " executed unstarted"));
			}

			public void taskFailed(Exception e) {
				end(name + (fStarted ? " failed" : " failed unstarted"));
			}
		};
	}

	private void end(String what) {
		fEnds.add(what);
		fAllEnded.countDown();
	}

	@Test
	public void oneQueueRunsItsTasksOneByOneWhileTwoQueuesRunSideBySide() throws Exception {
		SystemBundle system = new Framework();
		system.init(new Hashtable<String, Object>());
		BundleContext context = system.getContext();
		context.registerService(ExecutorService.class.getName(), ThreadPoolExecutor.class.getName(), null, -1,
				ExecutorService.EXECUTOR_SERVICE_PID).setProperty("numthreads", 10);
		ExecutorService executor = (ExecutorService) context.getService(ExecutorService.class.getName());

		final AtomicInteger running = new AtomicInteger();
		final AtomicInteger overlaps = new AtomicInteger();
		// A second task running at once on the same queue would see running above 1. The throw
		// after the work checks that such an end arrives through taskFailed.
		Runnable serial = new Runnable() {
			public void run() {
				if (running.incrementAndGet() > 1) {
					overlaps.incrementAndGet();
				}
				sleep(100);
				running.decrementAndGet();
				throw new IllegalStateException("fails after its work");
			}
		};
		// Each of these two ends only when the other has started, so they must overlap.
		final CountDownLatch bothStarted = new CountDownLatch(2);
		// If the two did not run together, await would time out after 5 s, the assertion would
		// throw, and the listener would record failed instead of executed.
		Runnable meeting = new Runnable() {
			public void run() {
				bothStarted.countDown();
				try {
					assertTrue(bothStarted.await(5, TimeUnit.SECONDS));
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		};
		executor.execute(serial, listener("serial1"), "specificQueue_1");
		executor.execute(serial, listener("serial2"), "specificQueue_1");
		executor.execute(meeting, listener("meetingA"), "GeneralQueue");
		executor.execute(meeting, listener("meetingB"), "specificQueue_2");
		// Queued behind the two failing tasks, it shows that the queue keeps going after a
		// failure.
		executor.execute(new Runnable() {
			public void run() {
			}
		}, listener("after"), "specificQueue_1");

		assertTrue(fAllEnded.await(10, TimeUnit.SECONDS));
		// The extra 100 ms lets any callback beyond the fifth reach fEnds before the check.
		// Sorting removes the order in which the queues finished.
		sleep(100);
		Collections.sort(fEnds);
		assertEquals("[after executed, meetingA executed, meetingB executed, serial1 failed, serial2 failed]",
				fEnds.toString());
		assertEquals(0, overlaps.get());
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
