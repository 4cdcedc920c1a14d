/*
 * Feeds each framework log entry into a LogUtility that writes it to a dated log file. start
 * captures the Android Context, the first call to logged builds the LogUtility with it and loads
 * its settings once, and every later call reuses that instance. The level setting loaded into
 * LogUtility statics picks the output level: "a" maps by entry level, "i", "e" and "w" force one
 * level, and any other value or a failed load writes nothing.
 */
package com.torsavio.android.dsp.service.log;

import android.content.Context;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.log.LogEntry;
import com.torsavio.dsp.service.log.LogListener;

import java.util.logging.Level;

public class AndroidLogHandler implements LogListener, BundleActivator {
	/**
	 * Set only by start; if logged runs first, the LogUtility gets a null Context, loading its
	 * settings fails inside getProperties and nothing is written.
	 */
	Context fcontext;
	/**
	 * Created lazily on the first entry and never rebuilt, so a failed settings load is not
	 * retried for the life of this handler.
	 */
	LogUtility fTestLogUtilityInstance;

	// Entry levels: 800 = info, 900 = warning, 1000 = error, anything else = fine
	public void logged(LogEntry entry) {
		if (fTestLogUtilityInstance == null) {
			fTestLogUtilityInstance = new LogUtility(fcontext);
			// The instance is assigned before loading, so the null check above skips this on every
			// later call even when loading failed.
			fTestLogUtilityInstance.getProperties();
		}
		// The settings are LogUtility statics, so any other LogUtility instance that loads them
		// also changes what this handler writes.
		if (LogUtility.fMessageLevel != null && LogUtility.fSystemInfoProperties != null) {
			// Entries without an exception pass their message unchanged, so a null message reaches
			// the file as "DSP - null".
			if (entry.getException() == null) {
				if (LogUtility.fMessageLevel.equalsIgnoreCase("a")) {
					switch (entry.getLevel()) {
					case 800:
						fTestLogUtilityInstance.addLogs(Level.INFO, "DSP", entry.getMessage(), null);
						break;

					case 900:
						fTestLogUtilityInstance.addLogs(Level.WARNING, "DSP", entry.getMessage(), null);
						break;

					case 1000:
						fTestLogUtilityInstance.addLogs(Level.SEVERE, "DSP", entry.getMessage(), null);
						break;
					default:
						fTestLogUtilityInstance.addLogs(Level.FINE, "DSP", entry.getMessage(), null);
						break;
					}

				} else if (LogUtility.fMessageLevel.equalsIgnoreCase("i")) {
					fTestLogUtilityInstance.addLogs(Level.INFO, "DSP", entry.getMessage(), null);
				} else if (LogUtility.fMessageLevel.equalsIgnoreCase("e")) {
					fTestLogUtilityInstance.addLogs(Level.SEVERE, "DSP", entry.getMessage(), null);
				} else if (LogUtility.fMessageLevel.equalsIgnoreCase("w")) {
					fTestLogUtilityInstance.addLogs(Level.WARNING, "DSP", entry.getMessage(), null);
				}
			} else {
			
				// With an exception attached, a null message is replaced by "-", so the line reads
				// "DSP - -" and the formatter adds the stack trace after it.
				if (LogUtility.fMessageLevel.equalsIgnoreCase("a")) {
					switch (entry.getLevel()) {
					case 800:
						fTestLogUtilityInstance.addLogs(Level.INFO, "DSP", (entry.getMessage() == null ? "-" : entry.getMessage()), entry.getException());
						break;

					case 900:
						fTestLogUtilityInstance.addLogs(Level.WARNING, "DSP", (entry.getMessage() == null ? "-" : entry.getMessage()), entry.getException());
						break;

					case 1000:
						fTestLogUtilityInstance.addLogs(Level.SEVERE, "DSP", (entry.getMessage() == null ? "-" : entry.getMessage()), entry.getException());
						break;
					default:
						fTestLogUtilityInstance.addLogs(Level.FINE, "DSP", (entry.getMessage() == null ? "-" : entry.getMessage()), entry.getException());
						break;
					}

				} else if (LogUtility.fMessageLevel.equalsIgnoreCase("i")) {
					fTestLogUtilityInstance.addLogs(Level.INFO, "DSP", (entry.getMessage() == null ? "-" : entry.getMessage()), entry.getException());
				} else if (LogUtility.fMessageLevel.equalsIgnoreCase("e")) {
					fTestLogUtilityInstance.addLogs(Level.SEVERE, "DSP", (entry.getMessage() == null ? "-" : entry.getMessage()), entry.getException());
				} else if (LogUtility.fMessageLevel.equalsIgnoreCase("w")) {
					fTestLogUtilityInstance.addLogs(Level.WARNING, "DSP", (entry.getMessage() == null ? "-" : entry.getMessage()), entry.getException());
				}
			}

		
		} else {
			// Reached when the properties object is null; if the level is also null, the entry is
			// dropped.
			if (LogUtility.fMessageLevel != null) {
				if (LogUtility.fMessageLevel.equalsIgnoreCase("a")) {

					switch (entry.getLevel()) {
					case 800:
						fTestLogUtilityInstance.addLogs(Level.INFO, "DSP", (entry.getMessage() == null ? "-" : entry.getMessage()), entry.getException());
						break;

					case 900:
						fTestLogUtilityInstance.addLogs(Level.WARNING, "DSP", (entry.getMessage() == null ? "-" : entry.getMessage()), entry.getException());
						break;

					case 1000:
						fTestLogUtilityInstance.addLogs(Level.SEVERE, "DSP", (entry.getMessage() == null ? "-" : entry.getMessage()), entry.getException());
						break;
					default:
						fTestLogUtilityInstance.addLogs(Level.FINE, "DSP", (entry.getMessage() == null ? "-" : entry.getMessage()), entry.getException());
						break;
					}

				} else if (LogUtility.fMessageLevel.equalsIgnoreCase("i")) {
					fTestLogUtilityInstance.addLogs(Level.INFO, "DSP", (entry.getMessage() == null ? "-" : entry.getMessage()), entry.getException());
				} else if (LogUtility.fMessageLevel.equalsIgnoreCase("e")) {
					fTestLogUtilityInstance.addLogs(Level.SEVERE, "DSP", (entry.getMessage() == null ? "-" : entry.getMessage()), entry.getException());
				} else if (LogUtility.fMessageLevel.equalsIgnoreCase("w")) {
					fTestLogUtilityInstance.addLogs(Level.WARNING, "DSP", (entry.getMessage() == null ? "-" : entry.getMessage()), entry.getException());
				}
			}
		}
	}

	public void start(BundleContext context) throws Exception {
		// Looks up the Context registered under its class name; this must run before the first
		// entry arrives.
		this.fcontext = (Context) context.getService(Context.class.getName());

	}

	/**
	 * Nothing is released here: the LogUtility and the Context stay referenced.
	 */
	public void stop(BundleContext context) throws Exception {

	}

}
