/*
 * Supplies device identity, model and version strings, tablet and UTC flags, and a maximum message
 * size that can also be set.
 */
package com.torsavio.syncml.sdk.configurator;

public interface DeviceInformation {

	String getModel();

	String getManufacturer();

	String getGoogleModel();

	int getMaxMsgSize();

	String getBaseModel();

	String getHardwareVersion();

	String getSoftwareVersion();

	String getFirmwareVersion();

	String getDeviceType();

	String getDeviceId();

	boolean isDeviceTabletType();

	boolean isUTCSupported();

	void setMaxMsgSize(int size);

}
