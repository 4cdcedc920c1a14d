package com.torsavio.sync.action;

/**
 * The SyncAgent can be requested to perform an operation (such as synchronize, wipe data, send a report) by
 * broadcasting an operation-specific broadcast message. This interface contains the constant names required to launch
 * these operations.
 * 
 */
public interface Actions {
	
	/**
	 * Constant for broadcast intent to initiate a synchronization session.
	 */
	public static final String ACTION_REQUEST_CLIENT_SYNC = "sp/action/clientSync";

	/**
	 * Constant for the common prefix of the action events used by the SyncAgent.
	 */
	public static final String ALL_ACTION_EVENTS = "sp/action/";

	/**
	 * Constant for broadcast intent to initialize the SyncAgent.
	 */
	public static final String ACTION_INITIALIZE = Actions.ALL_ACTION_EVENTS + "init";

	/**
	 * Constant for broadcast intent to provision the SyncAgent. Upon receiving this intent, the SyncAgent needs to
	 * discover and provision a " new" device from the WSG.
	 */
	public static final String ACTION_PROVISION = Actions.ALL_ACTION_EVENTS + "prov";

	/**
	 * Constant for broadcast intent to verify the WSG server connection.
	 */
	public static final String ACTION_VERIFICATION = Actions.ALL_ACTION_EVENTS + "verify";
	/**
	 * Constant for broadcast intent to synchronize data with the server.
	 */
	public static final String ACTION_SYNCHRONIZE = Actions.ALL_ACTION_EVENTS + "sync";
	/**
	 * Constant for broadcast intent to request a PIN used to confirm synchronization and wipe operations.
	 */
	public static final String ACTION_REQUEST_PIN = Actions.ALL_ACTION_EVENTS + "requestPIN";
	/**
	 * The parameter that contains C2DM registration ID
	 */
	public static final String PARAM_C2DM_REG_ID = "C2DM_REG_ID";
	/**
	 * Constant for broadcast intent to get the PIN.
	 */
	public static final String ACTION_GET_PIN = Actions.ALL_ACTION_EVENTS + "pin";
	/**
	 * Constant for broadcast intent to alter sync request content for push messaging. This intent manages push
	 * notifications which update or request modification to dataclass preferences, etc.
	 */
	public static final String ACTION_MODIFY_C2DM_ID_CHANGES = Actions.ALL_ACTION_EVENTS + "modifyC2dmIDChanges";
	
	/**
	 * Constant for broadcast intent raised when the device MDN is changed remotely or locally.
	 */
	public static final String ACTION_DEVICE_MDN_CHANGE = "com.torsavio.android.sync.service.ACTION_MDN_CHANGE";
	/**
	 * "newMdn" and "NewMdn" differ only in case. Hashtable and map lookups are case-sensitive, so
	 * they are separate keys and cannot be swapped.
	 */
	public static final String PARAM_OLD_MOBILE_DEVICE_NUMBER = "OLD_MOBILE_DEVICE_NUMBER";
	public static final String PARAM_NEW_MDN = "newMdn";
	public static final String PARAM_REMOTE_NEW_MDN = "NewMdn";
	
	
	
	/**
	 * Constant for broadcast intent to download the user's settings. This intent is broadcast for the purpose of
	 * downloading the user's device configuration settings.
	 */
	public static final String ACTION_DOWNLOAD_DEVICE_CONFIG = Actions.ALL_ACTION_EVENTS + "conf";

	/**
	 * Constant for broadcast intent to save the user's settings. This intent is broadcast for the purpose of saving the
	 * user's device configuration settings.
	 */
	public static final String ACTION_SAVE_DEVICE_CONFIG = Actions.ALL_ACTION_EVENTS + "confSave";

	/**
	 * Completion actions are a request action plus "/complete". Example: ACTION_INITIALIZE
	 * "sp/action/init" gives "sp/action/init/complete". All of these are compile-time constants
	 * inlined into the classes that use them, so changing a value means recompiling those classes.
	 */
	public static final String ACTION_INITIALIZE_COMPLETE = Actions.ALL_ACTION_EVENTS + "init/complete";

	public static final String ACTION_VERIFICATION_COMPLETE = Actions.ALL_ACTION_EVENTS + "verify/complete";

	/**
	 * Built from "provHandler", not "prov", so it is not simply ACTION_PROVISION + "/complete".
	 */
	public static final String ACTION_PROVISION_HANDLER_COMPLETE = Actions.ALL_ACTION_EVENTS + "provHandler/complete";

	/**
	 * Lies under ALL_ACTION_EVENTS like the ACTION_ completions, even though its name has no
	 * ACTION_ prefix.
	 */
	public static final String CONFIG_HANDLER_COMPLETE = Actions.ALL_ACTION_EVENTS + "configHandler/complete";
		
	public static final String ACTION_SYNCHRONIZE_COMPLETE = Actions.ALL_ACTION_EVENTS + "sync/complete";
	
	public static final String EVENT_PROPERTY_HANDLER_COMPLETE = Actions.ALL_ACTION_EVENTS + "eventProperty/complete";

	
	//	 *********************************** wsg add account ***********************************
	
	/**
	 * The Intent event that is raised for creating associate account token.
	 */
	public static final String ACTION_WSG_CREATE_ASSOCIATE_ACCOUNT_TOKEN = Actions.ALL_ACTION_EVENTS + "createToken";

	/**
	 * The Intent event that is raised when creation of associated account token is complete.
	 */
	public static final String ACTION_WSG_CREATE_ASSOCIATE_ACCOUNT_TOKEN_COMPLETE = Actions.ALL_ACTION_EVENTS
			+ "createToken/compelete";

	// discovery intent events.

	/**
	 * The Intent event that is raised when application goes through the provision process.
	 */
	public static final String ACTION_WSG_PROVISION = Actions.ALL_ACTION_EVENTS + "wsgProvision";

	/**
	 * The Intent event that is raised when provisioning (i.e. discovery and account registration) of the new platform
	 * account is complete.
	 */

	public static final String ACTION_WSG_PROVISION_HANDLER_COMPLETE = Actions.ALL_ACTION_EVENTS
			+ "wsgProvHandler/complete";

	/**
	 * The Intent event that is raised for modifying endpoints
	 */
	public static final String ACTION_WSG_MODIFY_ENDPOINTS = Actions.ALL_ACTION_EVENTS + "wsg/modifyEndpoints";

	/**
	 * The Intent event that is raised for retrieving endpoints
	 */
	public static final String ACTION_WSG_RETRIEVE_ENDPOINTS = Actions.ALL_ACTION_EVENTS + "wsg/retrieveEndpoints";

	/**
	 * The Intent event that is raised for removing the account association from the WSG Endpoints
	 */
	public static final String ACTION_WSG_REMOVE_ACCOUNT_ASSOCIATION = Actions.ALL_ACTION_EVENTS
			+ "removeAccountAssociation";

	/**
	 * The Intent event that is raised when removing of account association is complete
	 */
	public static final String ACTION_WSG_REMOVE_ACCOUNT_ASSOCIATION_COMPLETE = Actions.ALL_ACTION_EVENTS
			+ "removeAccountAssociation/complete";

	/**
	 * Session load, store and response actions; all begin with "sp/action/", so a match on
	 * ALL_ACTION_EVENTS also catches them.
	 */
	public static final String SESSION_EVENT_LOAD = Actions.ALL_ACTION_EVENTS + "session/load";

	public static final String SESSION_EVENT_STORE = Actions.ALL_ACTION_EVENTS + "session/store";

	public static final String SESSION_EVENT_RESPONSE = Actions.ALL_ACTION_EVENTS + "session/resp";

	/**
	 * The accounts session has load and store only, with no response action of its own.
	 */
	public static final String ACCOUNTS_SESSION_EVENT_LOAD = Actions.ALL_ACTION_EVENTS + "accounts_session/load";

	public static final String ACCOUNTS_SESSION_EVENT_STORE = Actions.ALL_ACTION_EVENTS + "accounts_session/store";

	/**
	 * The parameter key for storing PIN
	 */
	public static final String PARAM_PIN = "PIN";
	/**
	 * The parameter key for storing the new PIN
	 */
	public static final String PARAM_NEW_PIN = "NEW_PIN";

	/**
	 * Unlike most parameter keys here, the value is the constant's own name.
	 */
	public static final String PARAM_ACCOUNT_TYPE = "PARAM_ACCOUNT_TYPE";

	/**
	 * The parameter key for storing password
	 */
	public static final String PARAM_PASSWORD = "PARAM_PASSWORD";

	/**
	 * Paired by name with ACTION_VALIDATE_MDN.
	 */
	public static final String PARAM_VALIDATE_MDN = "PARAM_VALIDATE_MDN";

	/**
	 * The parameter key for storing ACCESS code
	 */
	public static final String PARAM_ACCESS_CODE = "PARAM_ACCESS_CODE";

	/**
	 * The parameter key for storing the CR association the token
	 */
	public static final String PARAM_ASSOC_TOKEN = "TOKEN";

	/**
	 * The parameter key for storing the CR Auth Hash
	 */
	public static final String PARAM_AUTH_HASH = "AUTH_HASH";

	/**
	 * Its value is "EnablePinManagement", distinct from the action
	 * "sp/action/enablePinManagement".
	 */
	public static final String PARAM_ENABLE_PIN_MANAGEMENT = "EnablePinManagement";

	/**
	 * The parameter key for storing SSO token.
	 */
	public static final String PARAM_SSO_TOKEN = "APP_TOKEN";

	/**
	 * The parameter key for storing mobile device number.
	 */
	public static final String PARAM_MOBILE_DEVICE_NUMBER = "MOBILE_DEVICE_NUMBER";

	/**
	 * The parameter key for storing user name.
	 */
	public static final String PARAM_DEVICE_USER_NAME = "DEVICEUSERNAME";

	/**
	 * The parameter key for storing the fact that we need to create an account
	 * 
	 */
	public static final String PARAM_CREATE_ACCOUNT = "REUSE_ACCOUNT";

	/**
	 * The parameter key for a flag of either reuseing an existing link account or creating a new one
	 * 
	 * <P>
	 * Note: <CODE>Boolean</CODE> value expected
	 */
	public static final String PARAM_ALLOW_LINK_ACCOUNT = "ALLOW_LINK_ACCOUNT";

	/**
	 * The parameter key for storing the existing link account name.
	 */
	public static final String PARAM_EXISTING_LINK_ACCOUNT_NAME = "EXISTING_LINK_ACCOUNT_NAME";

	/**
	 * The parameter key for storing the event operation trigger
	 */
	public static final String PARAM_OPERATION_TRIGGER = "OP_TRIGGER";

	/**
	 * The parameter key for storing the Account Name of a that we need to either retry or reuse
	 */
	public static final String PARAM_RETRY_PENDING_ACCOUNT_NAME = "retryPendingAccountName";

	/**
	 * The parameter key of enabling/disabling the pin request
	 * 
	 * <P>
	 * Note: <CODE>Boolean</CODE> value expected
	 */
	public static final String PARAM_ALLOW_PIN_REQUEST = "ALLOW_PIN_REQUEST";

	/**
	 * The default paired with PARAM_ALLOW_PIN_REQUEST, given as a Boolean because that key expects
	 * a Boolean value.
	 */
	public static final Boolean DEFAULT_ALLOW_PIN_REQUEST = Boolean.TRUE;

	/**
	 * The stored key is "FORCEFULL_SYNC", which differs from the constant name, so always refer to
	 * it through the constant.
	 */
	public static final String PARAM_FORCED_SYNC = "FORCEFULL_SYNC";

	public static final String PARAM_SYNC_INITIATOR = "syncInitiator";
	public static final String PARAM_SYNC_DATACLASSES = "SYNC_DATACLASSES";

	/**
	 * Key string "retryEnabled".
	 */
	public static final String PARAM_OPERATION_RETRY = "retryEnabled";

	/**
	 * The parameter key for sync Progress listener
	 */
	public static final String PARAM_SYNC_PROGRESS_LISTENER = "syncProgressListener";

	/**
	 * The parameter key for storing a PIN confirmation URL.
	 */
	public static final String PARAM_UPDATE_URL = "updateURL";

	/**
	 * The parameter key for storing a SCHEDULE rule
	 */
	public static final String PARAM_SYNC_SCHEDULE_RULE = "syncScheduleRule";

	/**
	 * These two keys use dotted names, unlike the other parameter keys.
	 */
	public static final String PARAM_WSG_SCHEDULE_RULE = "sync.schedule";

	public static final String PARAM_WSG_DEVICE_MDN = "device.mdn";

	public static final String DEVICE_PASSWORD ="devicePassword";

	/**
	 * The parameter key for resolving an MDN change.
	 */
	public static final String PARAM_RESOLVE_MDN_CHANGE = "resolveMDNChange";

	/**
	 * The retrieve and modify table keys differ only by their first word.
	 */
	public static final String PARAM_RETRIEVE_TABLE = "retrieve_hashtable";

	public static final String PARAM_MODIFY_TABLE = "modify_hashtable";

	public static final String PARAM_RETRIEVE_ATTRIBUTE = "specificAttribute";

	/**
	 * Requests the account list; results travel under PARAM_GET_ACCOUNT_RESULT and
	 * PARAM_GET_USERNAME_RESULT.
	 */
	public static final String ACTION_GET_ACCOUNTS = Actions.ALL_ACTION_EVENTS + "getAccounts";

	public static final String PARAM_GET_ACCOUNT_RESULT = "getAccountResult";

	public static final String PARAM_GET_USERNAME_RESULT = "getUserNameResult";

	/**
	 * Key string "NativeAccountExists", capitalised unlike most keys here.
	 */
	public static final String PARAM_NATIVE_ACCOUNT_EXISTS = "NativeAccountExists";

	public static final String ACTION_CHECK_ACCOUNT = Actions.ALL_ACTION_EVENTS + "checkAccount";

	/**
	 * A generic cancel action under the common prefix.
	 */
	public static final String ACTION_CANCEL = Actions.ALL_ACTION_EVENTS + "cancel";

	/**
	 * A plain key with no "sp/action/" prefix, so a prefix match on ALL_ACTION_EVENTS will not
	 * catch it.
	 */
	public static final String CHECK_ACCOUNT_RESULT = "checkAccountResult";

	public static final String ACTION_REMOVE_ACCOUNT = Actions.ALL_ACTION_EVENTS + "removeAccount";

	/**
	 * Follows the "/complete" pattern on removeAccount, although its name starts with
	 * ACTION_UPDATE_.
	 */
	public static final String ACTION_UPDATE_REMOVE_ACCOUNT_COMPLETE = Actions.ALL_ACTION_EVENTS
			+ "removeAccount/complete";

	/**
	 * Same string as Event.OPERATION_ACCOUNT_NAME, so both constants address the same property
	 * entry.
	 */
	public static final String PARAM_ACCOUNT_NAME = "accountName";

	/**
	 * Update request, check and their completions; check completes as "updatesCheck/complete", not
	 * "checkForUpdate/complete".
	 */
	public static final String ACTION_UPDATE = Actions.ALL_ACTION_EVENTS + "updateOperation";
	public static final String ACTION_CHECK_FOR_UPDATE = Actions.ALL_ACTION_EVENTS + "checkForUpdate";

	public static final String ACTION_UPDATE_COMPLETE = Actions.ALL_ACTION_EVENTS + "updateOperation/complete";
	public static final String ACTION_UPDATES_CHECK_COMPLETE = Actions.ALL_ACTION_EVENTS + "updatesCheck/complete";

	public static final String ACTION_CHANGE_MDN = Actions.ALL_ACTION_EVENTS + "changeMdn";
	public static final String ACTION_CHANGE_PIN = Actions.ALL_ACTION_EVENTS + "changePin";
	public static final String ACTION_CHECK_MDN = Actions.ALL_ACTION_EVENTS + "checkMDN";
	/**
	 * Despite the ACTION_ prefix this is a plain key without "sp/action/".
	 */
	public static final String ACTION_CHECK_MDN_RESULT = "checkMDNResult";
	public static final String ACTION_VALIDATE_MDN = Actions.ALL_ACTION_EVENTS + "validateMDN";
	public static final String ACTION_MODIFY_DEVICE_PHONE_NUMBER = Actions.ALL_ACTION_EVENTS + "modifyDeviceNumber";
	public static final String ACTION_UPDATE_LINK_ACCOUNT = Actions.ALL_ACTION_EVENTS + "updateLinkAccount";

	public static final String ACTION_UPDATE_ACCOUNT_SETTINGS = Actions.ALL_ACTION_EVENTS + "updateAccountSettings";


	/**
	 * The action string is just "sp/action/token".
	 */
	public static final String ACTION_RETRY_TOKEN = Actions.ALL_ACTION_EVENTS + "token";
	public static final String ACTION_QUERY_SETTINGS_TABLE = Actions.ALL_ACTION_EVENTS + "querySettingsTable";
	public static final String ACTION_RESET = Actions.ALL_ACTION_EVENTS + "reset";


	public static final String PARAM_C2DM_PAYLOAD = "c2dmPayload";
	/**
	 * Broadcasts use the "sp/broadcast/" namespace, outside ALL_ACTION_EVENTS, so an "sp/action/"
	 * prefix match never sees them.
	 */
	public static final String ACTION_C2DM_MSG_RECEIVED = "sp/broadcast/c2dm";
	public static final String PARAM_SMS_PAYLOAD = "smsPayload";
	public static final String PARAM_SMS_ORIGINATOR = "smsOriginator";
	public static final String ACTION_SMS_RECEIVED = "sp/broadcast/sms";
	public static final String ACTION_ALARM_RECEIVED = "sp/broadcast/alarm";
	public static final String ACTION_NETWORK_CONNECTION_RESTORED = "sp/broadcast/network";
	public static final String ACTION_CORRUTPED_DB_RECEIVED = "sp/broadcast/corruptedDb";
	/**
	 * A remote change arrives under "sp/action/", while ACTION_DEVICE_MDN_CHANGE uses a separate
	 * package-style name.
	 */
	public static final String ACTION_REMOTE_MDN_CHANGE = Actions.ALL_ACTION_EVENTS + "remoteMdnChange";
	 /**The parameter that contains the alarm id
     */
	public static final String PARAM_ALARM_ID = "alarmId";
	/**
	 * The broadcast raised for an alarm notification
	 */
	public static final String ACTION_ALARM_NOTIFICATION = "sp/broadcast/alarmNotification";
	/**
	 * Google sync
	 */
	public static final String GOOGLE_SYNC = "googleSync";
	/**
	 * Google account name
	 */
	public final static String GOOGLE_ACCOUNT_NAME = "Google";
	
	/**
	 * Distinct from GOOGLE_ACCOUNT_NAME "Google"; one value is a type, the other a name.
	 */
	public static final String GOOGLE_ACCOUNT_TYPE = "google.device";
	
	/**
	 * A dotted key like the other "google." values.
	 */
	public static final String GOOGLE_STATE_PROVISIONED = "google.state.provisioned";
	
	/**
	 * Key string "googleSyncStatus".
	 */
	public final static String GOOGLE_SYNC_STATUS = "googleSyncStatus";
	
	
	 // applying dataclass settings intents

    /**
     * The intent event that is raised when applying dataclass settings is complete
     */
    static final String ACTION_DATACLASS_SETTINGS_COMPLETE = ALL_ACTION_EVENTS + "dataclassSettings/complete";

    /**
     * The intent event that is raised when applying settings is complete
     */
    public static final String ACTION_APPLY_SETTINGS_COMPLETE = ALL_ACTION_EVENTS + "applySettings/complete";

   
    /**
     * The intent event that is raised for applying dataclass settings 
     */
    public static final String ACTION_APPLY_DATACLASS_SETTINGS = ALL_ACTION_EVENTS + "applyDataclassSettings";

    /**
     * The intent event that is raised for applying settings
     */
    public static final String ACTION_APPLY_SETTINGS = ALL_ACTION_EVENTS + "applySettings";

    /**
     * The intent event that is raised for undo settings
     */
    public static final String ACTION_UNDO_SETTINGS = ALL_ACTION_EVENTS + "undoSettings";

    /**
     * The intent event that is raised when undo settings completed
     */
    public static final String ACTION_UNDO_SETTINGS_COMPLETE = ALL_ACTION_EVENTS + "undoSettings/complete";

    /**
     * The intent event that is raise for updating dataclass statistics
     */
    public static final String ACTION_UPDATE_DATACLASS_STATISTICS_COMPLETE = ALL_ACTION_EVENTS + "updateDataclassStatistics/complete";

    /**
     * The intent event that specifies items count for Dataclass Statistics
     */
    public static final String ACTION_UPDATE_ITEMS_COUNT_DATACLASS_STATISTICS = ALL_ACTION_EVENTS + "updateItemsCountDataclassStatistics";

    // end of applying dataclass settings intents
    
   
    
    public static final String ACTION_ENABLE_PIN_MANAGEMENT = Actions.ALL_ACTION_EVENTS + "enablePinManagement";
    
    /**
     * Fields of an interface are always public static final, so leaving out "public" changes
     * nothing.
     */
    static final String ACTION_UPDATE_SETTINGS_MDN = ALL_ACTION_EVENTS + "updateSettingsMDN";

    
    /**
     * Stores the schedule; the schedule itself travels under PARAM_SYNC_SCHEDULE_RULE or
     * PARAM_WSG_SCHEDULE_RULE.
     */
    public static final String ACTION_STORE_SYNC_SCHEDULE = Actions.ALL_ACTION_EVENTS + "storeSyncSchedule";
    
}
