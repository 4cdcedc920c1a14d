package com.torsavio.dsp.service.event;

import com.torsavio.dsp.framework.ServiceReference;

/**
 * Receives the events whose topic is listed in its registration's "event.topics" property.
 * reference is that registration.
 */
public interface EventHandler {
	void handleEvent(Event event, ServiceReference reference);
}
