package com.torsavio.dsp.framework;

import java.util.Hashtable;

/**
 * The framework itself, seen as bundle 0. init must come first; start runs the activators that
 * config holds under "systembundle.activators" and then tells the bundle listeners.
 */
public interface SystemBundle extends Bundle {
	void init(Hashtable<String, Object> config) throws Exception;

	void start() throws Exception;

	void stop() throws Exception;
}
