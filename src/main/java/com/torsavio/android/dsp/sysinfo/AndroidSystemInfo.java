/*
 * Answers device keys from Android: the secure-settings ID, the phone line number, Build fields,
 * and a network type derived from the telephony service's phone type. start stores the Android
 * context taken from the bundle context, and every lookup uses it, so getProperty must not be
 * called before start.
 */
package com.torsavio.android.dsp.sysinfo;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

/**
 * Device values read from the Android APIs. Keys it does not know give null.
 */
public class AndroidSystemInfo implements SystemInfo, BundleActivator {
	private Context fContext;

	public void start(BundleContext context) throws Exception {
		fContext = (Context) context.getService(Context.class.getName());
	}

	public void stop(BundleContext context) throws Exception {
	}

	public String getProperty(String key) {
		if (DEVICE_ID.equals(key)) {
			return Settings.Secure.getString(fContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		} else if (DEVICE_MDN.equals(key)) {
			// Fetches the telephony service again on each call rather than keeping it.
			return getTelephonyManager().getLine1Number();
		} else if (DEVICE_MANUFACTURER.equals(key)) {
			return Build.MANUFACTURER;
		} else if (DEVICE_MODEL.equals(key)) {
			return Build.MODEL;
		} else if (DEVICE_HARDWARE_VERSION.equals(key)) {
			return Build.HARDWARE;
		} else if (DEVICE_SOFTWARE_VERSION.equals(key)) {
			return Build.VERSION.RELEASE;
		} else if (DEVICE_FIRMWARE_VERSION.equals(key)) {
			return Build.VERSION.INCREMENTAL;
		} else if (DEVICE_NETWORK_TYPE.equals(key)) {
			// Only CDMA and GSM get their own values; any other phone type, such as none or SIP,
			// maps to NETWORK_TYPE_UNKNOWN.
			switch (getTelephonyManager().getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_CDMA:
				return NETWORK_TYPE_CDMA;
			case TelephonyManager.PHONE_TYPE_GSM:
				return NETWORK_TYPE_GSM;
			default:
				return NETWORK_TYPE_UNKNOWN;
			}
		}
		// Reached by any key matched by none of the checks, null included, since each check calls
		// equals on the constant.
		return null;
	}

	private TelephonyManager getTelephonyManager() {
		return (TelephonyManager) fContext.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
