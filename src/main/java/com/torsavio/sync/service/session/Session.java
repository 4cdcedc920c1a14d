/*
 * Holds one Preferences object per Session, created on first request, and exposes its entries as
 * strings through SystemInfo. The constants are the key names and default values that callers use
 * for connection URLs, network timing, device identity, provisioning state and per-sync counters.
 * getProperty always goes through the synchronized getPreferences, so a value can be read before
 * any caller has asked for the preferences, and all readers share the same instance.
 */
package com.torsavio.sync.service.session;

import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

/** Session info */
public class Session implements SystemInfo {

	public static final String AM_CONNECTION_URL = "am_connection_url";

	public static final String WSG_CONNECTION_URL = "wsg_connection_url";

    public static final String CONFIG_CONNECTION_URL = "config_connection_url";

    public static final String SM_CONNECTION_URL = "sm_connection_url";

	/**
	 * Keys ending in _AS_INT name settings read as integers; the DEFAULT_NETWORK_* constants below
	 * give their fallback values.
	 */
	public static final String CONNECTION_NETWORK_TIMEOUT_AS_INT = "network_timeout_int";

	public static final String NETWORK_RETRY_DELAY_AS_INT = "network_retry_delay_int";

	public static final String NETWORK_RETRIES_COUNT_AS_INT = "network_retries_count_int";

    /**
     * Same key string as AccountsSession.SYNC_TYPE_IN_PROGRESS, so both classes address one entry
     * name.
     */
    public static final String SYNC_TYPE_IN_PROGRESS = "syncTypeInProgress";

    public static final String AM_CONNECTION_ENCODING = "conEnc";

    public static final String ASSOC_TOKEN = "assocToken";

    public static final String SUPPORTED_DATACLASSES = "smSupportedDataClasses";

    public static final String CLIENT_VERSION = "syncplatform_device_software_version";

    public static final String DEVICE_ID = "device_id";

    public static final String PLATFORM = "platform";

    public static final String IS_SYNC_ENABLED = "isSyncEnabled";

    /**
     * Same key string as AccountsSession.STATE_PROVISIONED.
     */
    public static final String STATE_PROVISIONED = "phProvisionState";

    public static final String GOOGLE_STATE_PROVISIONED = "googleProvisionState";

    public static final String RETRY_PENDING_ACCOUNT_NAME = "retryPendingAccountName";

    public static final String DEFAULT_AM_CONNECTION_ENCODING = "text/plain";

    /**
     * Units of these three defaults are not fixed by this class; they go with the matching _AS_INT
     * keys.
     */
    public static final int DEFAULT_NETWORK_TIMEOUT = 110;

    public static final int DEFAULT_NETWORK_RETRIES_COUNT = 3;

    public static final int DEFAULT_NETWORK_RETRY_DELAY = 5;

    public static final String DEVICE_MODEL = "syncplatform_device_model";

    public static final String GOOGLE_DEVICE_MODEL = "syncplatform_google_device_model";

    /**
     * AccountsSession.getProperty(String) asks other SystemInfo services for this key and uses the
     * answer as the account name.
     */
    public static final String DEVICE_PHONE_NUMBER = "phoneNumber";

    public static final String DEVICE_BASE_MODEL = "syncplatform_device_base_model";

    public static final String DEVICE_MANUFACTURER_MODEL = "device_manufacturer_model";

    public static final String DEVICE_NAME = "device_name";

    public static final String DEVICE_TABLET_TYPE = "device_tablet_type";

    public static final String UPDATE_URL = "updateUrl";

    /**
     * These prefixes end in an underscore and are complete keys only once further text is
     * appended.
     */
    public static final String SYNCED_ITEMS_PREFIX = "syncedItems_";

    public static final String TOTAL_ITEMS_PREFIX = "totalItems_";

    public static final String LAST_SYNC_STATUS_PREFIX = "lastSyncStatus_";

    public static final String LAST_SYNC_TIME_PREFIX = "lastSyncTime_";

    public static final String LAST_SUCCESSFUL_SYNC_TIME_PREFIX = "lastSuccessfulSyncTime_";

    public static final String PENDING_ITEMS_PREFIX = "pendingItems_";

    public static final String NEED_RETRY = "NeedRetry";

    public static final String NETWORK_LOST_NEED_RETRY = "NetworkLostNeedRetry";

    /**
     * Null until the first getPreferences call, then never replaced.
     */
    private Preferences fPrefs;

    /**
     * Synchronized, so two threads making the first call together still end up with a single
     * Preferences instance.
     */
    public synchronized Preferences getPreferences() {
        if (fPrefs == null) {
            fPrefs = new Preferences();
        }
        return fPrefs;
    }

    /**
     * Not synchronized itself. It obtains the preferences through getPreferences, which creates
     * them when needed.
     */
    @Override
    public String getProperty(String name) {
        // A missing entry yields null; any other stored object is returned through its toString.
        Object value = getPreferences().getPropertyValue(name);
        return (value == null) ? null : value.toString();
    }

}
