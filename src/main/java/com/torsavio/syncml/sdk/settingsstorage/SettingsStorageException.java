package com.torsavio.syncml.sdk.settingsstorage;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * A settings store could not be read or written.
 */
public class SettingsStorageException extends F1Exception {

	private static final long serialVersionUID = 1L;

	public SettingsStorageException(String message) {
		super(message);
	}

	public SettingsStorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
