package com.torsavio.dsp.service.systeminfo;

/**
 * SystemInfo interface
 */
public interface SystemInfo {

	/**
	 * Keys accepted by getProperty; the values come back as strings.
	 */
	public static final String DEVICE_ID = "device_id";
	public static final String DEVICE_MANUFACTURER = "device_manufacturer";
	public static final String DEVICE_MODEL = "device_model";
	public static final String DEVICE_IMSI = "device_imsi";
	public static final String DEVICE_MDN = "device_mdn";
	public static final String DEVICE_HARDWARE_VERSION = "device_hardware_version";
	public static final String DEVICE_SOFTWARE_VERSION = "device_software_version";
	public static final String DEVICE_TYPE = "device_type";
	/**
	 * This key is "firmware", without the "device_" prefix the other DEVICE_ keys carry, so
	 * matching keys by that prefix would miss it.
	 */
	public static final String DEVICE_FIRMWARE_VERSION = "firmware";
	public static final String DEVICE_NETWORK_TYPE = "network_type";
	/**
	 * These three carry no "device_" prefix either.
	 */
	public static final String NETWORK_TYPE_UNKNOWN = "unknown";
	public static final String NETWORK_TYPE_CDMA = "cdma";
	public static final String NETWORK_TYPE_GSM = "gsm";
	/**
	 * Returns the property of the current device.
	 * 
	 * @param key (DEVICE_ID, DEVICE_MANUFACTURER, DEVICE_MODEL,DEVICE_HARDWARE_VERSION, DEVICE_SOFTWARE_VERSION,
	 *            DEVICE_TYPE,)
	 * 
	 * @return The property as a string.
	 */
	public String getProperty(String key);

}
