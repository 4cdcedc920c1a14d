package com.torsavio.dsp.framework;

/**
 * A unit of the framework. The only bundle is the system bundle, whose id is 0.
 */
public interface Bundle {
	int getId();

	BundleContext getContext();
}
