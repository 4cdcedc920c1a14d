/*
 * Names the string keys for extras and parameters passed to the sync service. The values are
 * case-sensitive and mix styles, for example "accountName" versus "ALLOW_LINK_ACCOUNT", so a
 * hand-typed key must match exactly.
 */
package com.torsavio.android.sync.rpc;

public interface ConfigurationParams {
	/**
	 * Same key that the alarm receiver copies from the incoming alarm intent to the service
	 * request.
	 */
	public static final String PARAM_ACCOUNT_NAME = "accountName";
	public static final String PARAM_ALLOW_LINK_ACCOUNT = "ALLOW_LINK_ACCOUNT";
	public static final String PARAM_ALLOW_PIN_REQUEST = "ALLOW_PIN_REQUEST";
	public static final String PARAM_EXISTING_LINK_ACCOUNT_NAME = "EXISTING_LINK_ACCOUNT_NAME";
	public static final String PARAM_RETRY_PENDING_ACCOUNT_NAME = "retryPendingAccountName";
	public static final String GOOGLE_SYNC = "GOOGLE_SYNC";
	public static final String PARAM_REUSE_ACCOUNT = "REUSE_ACCOUNT";
	public static final String PARAM_PIN = "PIN";
	public static final String PARAM_RESOLVE_MDN_CHANGE = "resolveMDNChange";
	public static final String PARAM_PROVIDER_URI = "PROVIDER_URI";
	/**
	 * Name and value differ here: this constant maps to "FORCEFULL_SYNC", which is the string
	 * actually looked up.
	 */
	public static final String PARAM_FORCED_SYNC = "FORCEFULL_SYNC";
	public static final String PARAM_NEW_PIN = "NEW_PIN";
	public static final String PARAM_SYNC_DATACLASSES = "SYNC_DATACLASSES";
	public static final String PARAM_OLD_MOBILE_DEVICE_NUMBER = "OLD_MOBILE_DEVICE_NUMBER";
	public static final String PARAM_ACCESS_CODE = "PARAM_ACCESS_CODE";
	public static final String PARAM_VALIDATE_MDN = "PARAM_VALIDATE_MDN";
	public static final String PARAM_OPERATION_TRIGGER = "OP_TRIGGER";
	/**
	 * Matches the extra name that RefreshC2dmReceiver forwards with the refreshed registration ID.
	 */
	public static final String PARAM_C2DM_REG_ID = "C2DM_REG_ID";
	public static final String PARAM_ASSOC_TOKEN = "TOKEN";
	public static final String PARAM_SYNC_ADAPTER_EXTRAS = "SYNC_ADAPTER_EXTRAS";
	

}
