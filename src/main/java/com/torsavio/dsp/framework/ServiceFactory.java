package com.torsavio.dsp.framework;

/**
 * A registered service that implements this is not handed out itself: each getService() on its
 * reference returns a new object from getService().
 */
public interface ServiceFactory {
	Object getService();

	void ungetService(Object service);
}
