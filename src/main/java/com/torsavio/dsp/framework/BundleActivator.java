package com.torsavio.dsp.framework;

/**
 * A service that implements this is started with the registering bundle's context when it is
 * first instantiated.
 */
public interface BundleActivator {
	void start(BundleContext context) throws Exception;

	void stop(BundleContext context) throws Exception;
}
