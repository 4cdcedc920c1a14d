/*
 * Loads the key/value pairs of the system.properties asset into a Properties object when the
 * bundle starts, then answers each getProperty lookup from that object.
 */
package com.torsavio.android.dsp.sysinfo;

import android.content.Context;

import com.torsavio.commons.io.IOUtils;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

import java.io.InputStream;
import java.util.Properties;

/**
 * Serves the keys of the application's assets/system.properties, read once at start.
 */
public class AndroidAssetsSystemInfo implements SystemInfo, BundleActivator {
	public static final String SYSTEM_INFO_FILE_NAME = "system.properties";

	private final Properties fProperties = new Properties();

	public void start(BundleContext context) throws Exception {
		Context androidContext = (Context) context.getService(Context.class.getName());
		// Opening throws when the asset is absent, so start fails before anything is loaded.
		InputStream input = androidContext.getAssets().open(SYSTEM_INFO_FILE_NAME);

		try {
			fProperties.load(input);
		} finally {
			// Closes the stream whether or not load succeeds.
			IOUtils.safeClose(input);
		}
	}

	public void stop(BundleContext context) throws Exception {
	}

	public String getProperty(String key) {
		// Gives null for a key the file does not define, and for every key until start has loaded
		// the file.
		return fProperties.getProperty(key);
	}
}
