package com.torsavio.dsp.framework;

/**
 * Told of bundle state changes. bundleEvent 2 means the bundle has started.
 */
public interface BundleListener {
	void bundleEvent(int bundleEvent, Bundle bundle, Throwable throwable);
}
