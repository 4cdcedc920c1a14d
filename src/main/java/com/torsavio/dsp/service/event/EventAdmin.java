package com.torsavio.dsp.service.event;

/**
 * Delivers events to the registered EventHandlers.
 */
public interface EventAdmin {
	/**
	 * Returns after every matching handler has run.
	 */
	void sendEvent(Event event);

	/**
	 * Returns at once; the event is delivered later, in the order posted.
	 */
	void postEvent(Event event);
}
