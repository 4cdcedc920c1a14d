/*
 * Integer result codes shared by the sync services; the device configuration download service
 * reports them under the "resultCode" property of its response events. The values are not listed
 * in numeric order, and no two constants currently share a value, so a new code has to be checked
 * against every existing value.
 */
package com.torsavio.sync.service.common;

public interface ErrorCodes
{
    public static final int FMS_CONNECTION_FAILED = 22;
    
	public static final int ACCOUNT_ALREADY_EXISTS = 16;

	public static final int AUTHENTICATION_ERROR = 6;

	/**
	 * Reported by the download service when the transport throws a TransportException.
	 */
	public static final int COMMUNICATION_ERROR = 5;

	public static final int CONFIGURATION_ERROR = 7;

	public static final int DATABASE_ERROR = 10;

	public static final int INVALID_PARAMETERS_ERROR = 3;

	public static final int INVALID_SERVICE_STATE_ERROR = 1;

	public static final int PARAMETERS_MISSING_ERROR = 2;

	/**
	 * Reported by the download service when the server answers with HTTP status 503.
	 */
	public static final int SERVER_BUSY_ERROR = 8;

	/**
	 * Reported by the download service for a null response body and for any unmatched exception.
	 */
	public static final int UNKNOWN_ERROR = 11;

	public static final int UNSUPPORTED_DATACLASS_ERROR = 4;

	public static final int UPDATE_REQUIRED = 13;
	
	public static final int MANDATORY_UPDATE_REQUIRED = 14;
	
	public static final int PIN_FORMAT_INCORRECT = 12;

	public static final int MDN_CHANGED = 15;

	public static final int USER_NOT_ELIGIBLE = 19;

	public static final int DEVICE_LOCKED = 20;

	public static final int ACCOUNT_LOCKED = 21;
	
	public static final int SPC_CONNECTION_FAILED = 427;

    public static final int SYNC_SPC_CONNECTION_FAILED = 426;

	/**
	 * Reported by the download service when no Transport service can be obtained.
	 */
	public static final int REQUIRED_SERVICE_MISSING = 17;

	public static final int UNSUPPORTED_ROAMING_NETWORK_TYPE = 18;

	public static final int INVALID_TOKEN = 301;

	public static final int TOKEN_EXPRIRED = 302;

	public static final int OPERATION_NOT_ALLOWED = 23;

	public static final int RESULT_FAILED = 24;

	public static final int SYNC_UNAUTHORIZED_ERROR = 25;

	public static final int INVALID_ACCOUNT_STATE = 27;

	public static final int INVALID_SYNC_REQUEST = 28;

	public static final int SERVER_UNAVAILABLE_ERROR = 29;

	public static final int CONTACTS_SYNC_DISABLED = 30;

	/**
	 * Reported by the download service when the server answers with HTTP status 403.
	 */
	public static final int SERVER_FORBIDDEN_ERROR = 31;
	 
	/**
     * Indicates sync is temporarily disabled.
     */
    public static final int SYNC_TEMPORARILY_DISABLED = 32;
    
    public static final int DEVICE_CONFIG_NOT_FOUND = 33;

	public static final int LDAP_APPTOKEN_INVALID = 351;
	
	public static final int PIN_SMS_NOT_RECEIVED = 36;

	public static final int ACCOUNT_NOT_EXISTS = 404;

    public static final int USER_INVALID = 430;

}
