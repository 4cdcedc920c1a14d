package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.executor.ExecutorService;

/**
 * Delivers an event to each EventHandler registration whose "event.topics" holds the event's
 * topic, from the highest ranking down. All handlers get the same Event. Once its result has
 * failed (Event.RESULT_FAILED), only registrations with "event.handle.fail.events" = TRUE still
 * get it. No lock is held while handlers run, so they may send events themselves.
 */
public class EventAdminImpl implements EventAdmin, BundleActivator {
	public static final String EVENT_TOPICS = "event.topics";

	public static final String EVENT_HANDLE_FAIL_EVENTS = "event.handle.fail.events";

	private static final String POST_QUEUE_NAME = EventAdminImpl.class.getName();

	private BundleContext fContext;

	public void start(BundleContext context) throws Exception {
		fContext = context;
	}

	public void stop(BundleContext context) throws Exception {
	}

	public void sendEvent(Event event) {
		String topic = event.getTopic();
		ServiceReference[] references = fContext.getServiceReferences(EventHandler.class.getName());

		for (int i = 0; i < references.length; i++) {
			ServiceReference reference = references[i];

			if (!isSubscribed(reference, topic)) {
				continue;
			}
			Event result = event.getResult();

			if (result != null && result.getOperationResult() == Event.RESULT_FAILED
					&& !Boolean.TRUE.equals(reference.getProperty(EVENT_HANDLE_FAIL_EVENTS))) {
				continue;
			}
			try {
				// A handler whose class could not be loaded is still a class name here.
				Object handler = reference.getService();

				if (handler instanceof EventHandler) {
					((EventHandler) handler).handleEvent(event, reference);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public void postEvent(final Event event) {
		ExecutorService executor = (ExecutorService) fContext.getService(ExecutorService.class.getName());

		executor.execute(new Runnable() {
			public void run() {
				sendEvent(event);
			}
		}, null, POST_QUEUE_NAME);
	}

	private static boolean isSubscribed(ServiceReference reference, String topic) {
		Object topics = reference.getProperty(EVENT_TOPICS);

		if (topics instanceof String[]) {
			String[] list = (String[]) topics;

			for (int i = 0; i < list.length; i++) {
				if (list[i].equals(topic)) {
					return true;
				}
			}
		}
		return false;
	}
}
