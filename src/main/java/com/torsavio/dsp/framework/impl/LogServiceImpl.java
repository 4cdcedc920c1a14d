/*
 * Filters log calls against a minimum level that is read once, in start. Each accepted call is
 * handed on the caller's thread to the LogListener services found at that moment. start must run
 * before log, because the listeners are looked up through the context it stores.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.log.LogEntry;
import com.torsavio.dsp.service.log.LogListener;
import com.torsavio.dsp.service.log.LogService;

import java.util.logging.Level;

/**
 * Hands each entry at or above the "logger.level" of its registration to every LogListener
 * service. A listener that throws is skipped; logging goes on.
 */
public class LogServiceImpl implements LogService, BundleActivator {
	private BundleContext fContext;

	/**
	 * Integer.MIN_VALUE lets every level pass until start reads a "logger.level" property.
	 */
	private int fLevel = Integer.MIN_VALUE;

	public void start(BundleContext context) throws Exception {
		fContext = context;
		ServiceReference reference = context.getServiceReference(LogService.class.getName());
		Object level = (reference != null) ? reference.getProperty("logger.level") : null;

		if (level != null) {
			// The value's text must parse as an int, for example "800", which is INFO's intValue;
			// any other text makes start throw NumberFormatException.
			fLevel = Integer.parseInt(level.toString());
		}
	}

	public void stop(BundleContext context) throws Exception {
	}

	public void log(int level, String message) {
		log(level, message, null);
	}

	public void i(String message) {
		log(Level.INFO.intValue(), message, null);
	}

	public void log(final int level, final String message, final Throwable exception) {
		if (level < fLevel) {
			return;
		}
		LogEntry entry = new LogEntry() {
			public int getLevel() {
				return level;
			}

			public String getMessage() {
				return message;
			}

			public Throwable getException() {
				return exception;
			}
		};
		// The references are fetched on every call, so listeners registered after start are
		// reached as well.
		ServiceReference[] listeners = fContext.getServiceReferences(LogListener.class.getName());

		for (int i = 0; i < listeners.length; i++) {
			try {
				// getService may create the listener; an object that is not a LogListener is
				// passed over.
				Object listener = listeners[i].getService();

				if (listener instanceof LogListener) {
					((LogListener) listener).logged(entry);
				}
			} catch (Throwable t) {
				// a broken listener must not break the caller that logs
			}
		}
	}
}
