package com.torsavio.sync.glue.systeminfo;

import com.torsavio.dsp.service.systeminfo.SystemInfo;

/**
 * 
 *         This is a specialized SystemInfo interface for Syncplatform. It
 *         contains constants for What information the application wants to
 *         retrieve from the system.
 * 
 * @see SystemInfo
 */
public interface SyncplatformSystemInfo extends SystemInfo {

    /**
     * Name of a system property key which contains the default account management
     * url for the platform.
     */
    public static final String AM_CONNECTION_URL = "am_connection_url";

    /**
     * Name of a system property key which contains the default reference id of the application to receive the C2DM
     * message on the client.
     */
    public static final String C2DM_SENDER_ID = "c2dm_sender_id";

    /**
     * Name of a system property key which contains the configuration connection url.
     */
    public static final String CONFIG_CONNECTION_URL = "config_connection_url";

    /**
     * Name of a system property key which contains the connection network timeout in mSec.
     */
    public static final String CONNECTION_NETWORK_TIMEOUT = "network_timeout";

    /**
     * Name of a system property key which contains number of network retries
     */
    public static final String NETWORK_RETRIES_COUNT = "network_retries_count";

    /**
     * Name of a system property key which contains the delay between the network retries
     */
    public static final String NETWORK_RETRY_DELAY = "network_retry_delay";

    /**
     * Name of a system property key which contains the default sync management
     * url for the platform.
     */
    public static final String SM_CONNECTION_URL = "sm_connection_url";

    /**
     * Name of a system property key which contains the WSG connection url.
     */
    public static final String WSG_CONNECTION_URL = "wsg_connection_url";

    /**
     * Name of a system property key which contains the base model of the device.
     */
    public static final String SYNCPLATFORM_DEVICE_BASE_MODEL = "syncplatform_device_base_model";

    /**
     * Name of a system property key which contains the software version of the device.
     */
    public static final String SYNCPLATFORM_DEVICE_SOFTWARE_VERSION = "syncplatform_device_software_version";

    /**
     * Name of a system property key which contains the model type of the device.
     */
    public static final String SYNCPLATFORM_DEVICE_MODEL = "syncplatform_device_model";
    
    /**
     * Name of a system property key which contains the model type which google uses for the device.
     */
    public static final String SYNCPLATFORM_GOOGLE_DEVICE_MODEL = "syncplatform_google_device_model";

    /**
     * Name of a system property key which contains the maximum message size of the device.
     */
    public static final String SYNCPLATFORM_DEVICE_MAX_MSG_SIZE = "syncplatform_device_max_msg_size";

    /**
     * Name of a system property key which contains the device software type.
     */
    public static final String SYNCPLATFORM_DEVICE_SOFTWARE_TYPE = "device_software_type";

    /**
     * Name of a system property key which contains the device platform.
     */
    public static final String DEVICE_PLATFORM = "platform";

    /**
     * Name of the tablet property.
     */
    public static final String DEVICE_TABLET_TYPE = "device_tablet_type";
}
