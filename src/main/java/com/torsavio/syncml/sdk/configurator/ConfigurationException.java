package com.torsavio.syncml.sdk.configurator;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * The configuration lacks what an operation needs.
 */
public class ConfigurationException extends F1Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}
}
