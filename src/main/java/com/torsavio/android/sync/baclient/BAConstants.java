/*
 * Gathers the string keys, intent extras, action names, dialog ids, request codes, status codes
 * and validation patterns used across the client as constants in one interface. No code runs here.
 * Each value only means something where one piece of code writes it and another reads or compares
 * the same value back, for example a preference key or an intent extra. Several fields share a
 * value, so changing one string or number can change how another one matches.
 */
package com.torsavio.android.sync.baclient;

public interface BAConstants {

    /**
     * This field has no modifiers, but as an interface field it is still implicitly public, static
     * and final, like the fields below.
     */
    String MDN_CHANGED_HANDLED = "mdn_changed_for_acc:";

    /**
     * Each field here is a compile-time constant, so Java copies its value into the code that uses
     * it at compile time; after changing a value, recompile those users and not only this
     * interface.
     */
    public static final String  NATIVE_MDN_UPDATED = "isNativeMdnUpdated";
    public static final String  IS_LINK_ACCOUNT_INVALID_STATE = "IS_LINK_ACCOUNT_INVALID_STATE";
    public static final String TOTAL_NATIVE_CONTACTS = "totalNativeContacts";
    public static final String NEW_ACCOUNT_TABLET_ACTIVITY = "NewAccountForTablet";
    public static final String NEW_ACCOUNT_ACTIVITY = "NewAccount";
    public static final String LINKED_ACCOUNT = "LinkedAccount";
    public static final String LINK_EXISTING_ACCOUNT = "LinkExistingAccount";
    public static final String RESTORE_ACCOUNT_ACTIVITY = "RestoreAccount";
    public static final String SEND_TOKEN_ACTIVITY = "SendToken";
    public static final String AUTH_PIN_RETRIVE_ACTIVITY = "AuthorizePinRetrieval";
    public static final String SETUP_WIZARD_HOME = "launchSetupWizardHome";

    public static final String PIN_RESTORE_AUTHORIZED = "PIN_RESTORE_AUTHORIZED";
    public static final String RESET_RECEIVER = "RESET_RECEIVER";
    public static final String SYNC_RECEIVER = "SYNC_RECEIVER";

    public static final String BA_CURRENT_SCHEDULE = "BA_CURRENT_SCHEDULE";
    public static final String BA_EULA_CONTENT_LAST_UPDATED = "BA_EULA_CONTENT_LAST_UPDATED";

    /**
     * Holds the same package string that ends BA_CLIENT_PACKAGE_PATH.
     */
    public static final String BA_INENT = "com.torsavio.android.sync.samsungi800baclient";

    public static final String BA_INTENT_EXTRAS_SYNC_ACCOUNT_NAME = "com.torsavio.android.sync.extra.ACCOUNT_NAME";
    public static final String BA_INTENT_EXTRAS_EULA_REQUEST = "eulaRequest";
    public static final String BA_INTENT_EXTRAS_IS_NEW_ACCOUNT = "IsNewAccount";
    public static final String BA_INTENT_EXTRAS_INVALID_LOGIN_EXTRAS = "InvalidLogin";
    public static final String BA_INTENT_EXTRAS_LINK_RESTORE = "LinkedAccountRestore";
    public static final String BA_INTENT_EXTRAS_REUSE_ACCOUNT = "ReuseAccounts";
    public static final String BA_INTENT_EXTRAS_ERROR_MESSAGE = "errorMessage";
    public static final String BA_INTENT_EXTRAS_PREFILL_MDN = "PREFILL_MDN";

    public static final String BA_INTENT_EXTRAS_NEW_ACCOUNT_EXIST="newAccountExist";
    public static final String BA_INTENT_EXTRAS_ACCESS_TIMESTAMP="accessCodeTimestamp";
    public static final String BA_INTENT_EXTRAS_NEW_LINK_EXISTING = "New_link_existing";

    /**
     * These status codes are strings, not ints, running from "0" to "3"; compare them with equals
     * rather than by reference.
     */
    public static final String SYNC_STATUS_SUCCEEDED = "0";
    public static final String SYNC_STATUS_INCOMPLETE = "1";
    public static final String SYNC_STATUS_CANCELLED = "2";
    public static final String SYNC_STATUS_FAILED = "3";

    /**
     * Menu option ids run from 0 to 6 with no gaps.
     */
    public static final int ACCOUNTS_MENU_OPTION = 0;
    public static final int SCHEDULE_MENU_OPTION = 1;
    public static final int CHANGE_PIN_MENU_OPTION = 2;
    public static final int ABOUT_MENU_OPTION = 3;
    public static final int HELP_MENU_OPTION = 4;
    public static final int BACKUP_MENU_OPTION = 5;
    public static final int BACKUP_GOOGLE_CONTACTS_MENU_OPTION = 6;

    /**
     * Some dialog ids reuse numbers that the request codes below also use, for example 300, 200
     * and 2000, so check both groups before picking a new number.
     */
    public static final int PIN_FORMAT_ERROR_DLG_ID = 300;
    public static final int NEW_PIN_CONFIRM_ERROR_DLG_ID = 200;
    public static final int ACCESS_CODE_FORMAT_ERROR_DLG_ID = 2000;
    public static final int ACCESS_CODE_INVALID_ERROR_DLG_ID = 2001;
    public static final int ACCESS_CODE_EXPIRED_ERROR_DLG_ID = 2002;
    public static final int RESTORE_OP_COMPLETED_DLG_ID = 400;
    public static final int SELECT_SYNC_SCHEDULE_DLG_ID = 600;
    public static final int SYNC_IN_PROGRESS_DLG_ID = 500;
    public static final int ACCOUNT_EXISTS_ERROR_DLG_ID = 100;
    public static final int ACCOUNT_EXIST_ONDEVICE_ERROR_DLG_ID = 1900;
    public static final int ALLOW_RETAIN_LINK_CONTACTS_DLG = 2100;

    public static final int INVALID_MODEL_DIALOG = 1000;
    public static final int PREINSTALLED_MODEL_DIALOG = 1100;
    public static final int NEW_ACCOUNT_DIALOG = 1200;
    public static final int UNABLE_TO_SYNC_DIALOG = 1300;

    public static final int NEW_ACCOUNT_ACTIVITY_REQUEST = 300;
    public static final int RESTORE_ACTIVITY_REQUEST = 200;
    public static final int CHANGE_PIN_AUTHENTICATE_ACTIVITY_REQUEST = 500;
    public static final int CHANGE_PIN_NEWPIN_ACTIVITY_REQUEST = 600;
    public static final int CHANGE_PIN_SAMEVALUE_ERROR_DLG_ID = 800;
    /**
     * Has the same value, 2000, as ACCESS_CODE_FORMAT_ERROR_DLG_ID above.
     */
    public static final int INVALID_ACCOUNT = 2000;
    public static final int INCORRECT_PIN_ERROR_DLG_ID = 700;
    public static final int AUTHORIZE_PIN_RETRIEVE_ACTIVITY_REQUEST = 400;
    public static final int FORCE_NEW_ACCOUNT_REQUEST = 700;
    public static final int SOFTWARE_UPDATE_REQUEST = 1000;
    public static final int STARTUP_ERROR_MESSAGE = 1400;
    public static final int UPDATE_FAILED_DLG_ID = 5;
    public static final int MDN_CHANGED_DIALOG = 10;
    public static final int MDN_CHANGED_REQUEST = 800;
    public static final int PIN_CHANGED_REQUEST = 900;
    public static final int MULTIPLE_ACCOUNT_REQUEST = 1100;
    public static final int SEND_TOKEN_REQUEST = 1200;
    public static final int RESTORE_BOTH_ACCOUNTS_REQUEST = 1300;
    public static final int RESTORE_ASSOCIATED_ACCOUNT_REQUEST = 1400;
    public static final int  ADD_ACCOUNT_OPTIONS_SCREEN_REQUEST=1500;
    public static final int  LINK_EXISTING_ACCOUNT_REQUEST=1600;

    public static final String RESET_SHORT_CODE = "##7373822";
    public static final String DEBUG_SHORT_CODE = "#33284";
    public static final String DEBUG_VALID_MDN = "DEBUG_VALID_MDN";
    public static final int OPTIONAL_MANDATORY_DLG_ID = 1700;

    public static final String C2DM_REG_ID = "C2DM_REG_ID";
    public static final int BA_EULA_ACCEPT_REQUEST = 100;
    public static final String BA_ENDUSERLICENSEACCEPTED_BY_USER = "BA_ENDUSERLICENSEACCEPTED_BY_USER";

    public static final String BA_INTENT_EXTRAS_ANOTHER_BAAPP = "AnotherBAApp";
    public static final String SENDER_ID = "sender";
    public static final String APP_ID = "app";
    public static final String DEVICE_LOCAL_ID = "device_id";
    public static final String BA_NEED_TO_SHOW_PIN = "show_pin_on_start_up";
    public static final String BA_MOBILE_PHONE_NUMBER = "BA_MOBILE_PHONE_NUMBER";
    /**
     * The default PIN is four digits, so it satisfies ACCEPTABLE_PIN_FORMAT, which accepts 4 to 8
     * digits.
     */
    public static final String BA_PIN_DEFAULT = "0000";
    public static final String BA_PIN = "BA_PIN";

    public static final String BA_UPDATED_MDN = "updatedMdn";
    public static final String BA_TRACKED_ACCOUNT_NAME = "BA_TRACKED_ACCOUNT_NAME";
    public static final String BA_ACCOUNT_CREATED = "BA_ACCOUNT_CREATED";
    public static final String BA_MOBILE_DEVICE_NUMBER = "MOBILE_DEVICE_NUMBER";
    /**
     * This name also appears as the file name in CLIENT_SHARED_FILE_PATH; Android stores
     * preferences opened under a name in shared_prefs/<name>.xml, so the two values must change
     * together.
     */
    public static final String BA_APP_PREFERENCES = "BA_APP_PREFERENCES";
    public static final String MOBILE_NUMBER = "MOBILE_NUMBER";
    public static final String CREATE_ACCOUNT_AUTH_PASSWORD = "authPasswd";
    public static final String CREATE_ACCOUNT_USER_NAME = "userName";


    public static final int MDN_EMPTY_ERROR_DLG_ID = 1400;
    public static final int MDN_FORMAT_ERROR_DLG_ID = 1300;

    public static final String WIFI_DONT_SHOW_MESSAGE_AGAIN = "WIFI_DONT_SHOW_MESSAGE_AGAIN";
    public static final int BA_CANNOT_RUN_ERROR_DLG_ID = 900;

    public static final String UPDATE_CHECK_RESULT_STATUS = "failure.status";
    public static final String UPDATE_URL = "failure.updUrl";

    /**
     * Three distinct ints, 0, 1 and 2, for the update-check outcomes; the code that reads the
     * check result compares against these exact numbers.
     */
    public static final int UPDATE_NOTREQUIRED = 0;
    public static final int UPDATE_OPTIONAL = 1;
    public static final int UPDATE_MANDATORY = 2;
    public static final int UPDATE_MANDATORY_DLG_ID = 1600;
    public static final int EULA_TERMS_CONDITIONS_DLG = 2003;
    public static final int TOKEN_EXPIRED_ERROR_DLG_ID = 1600;
    public static final int TOKEN_FORMAT_ERROR_DLG_ID = 1500;
    public static final int MDN_INVALID_ERROR_DLG_ID = 1800;
    public static final int SYNC_GOOGLE_CONTACTS_DLG_ID = 1500;

    public static final String KEY_RESULTS_0 = "results_0";
    /**
     * OPERATION_RESULT_ACCOUNT_NAME and BA_INTENT_EXTRAS_ACCOUNT_NAME are the same string
     * "accountName", so a value stored under one is read back under the other.
     */
    public static final String OPERATION_RESULT_ACCOUNT_NAME = "accountName";
    public static final String BA_INTENT_EXTRAS_ACCOUNTEXISTS = "accountExists";
    public static final String BA_INTENT_EXTRAS_ACCOUNT_NAME = "accountName";
    public static final String BA_INTENT_EXTRAS_SENT_MDN = "sent_MDN";

    /**
     * Joined with CLIENT_SHARED_FILE_PATH, this gives the full path of the preferences file; the
     * second string starts with a slash and this one does not end with one, so plain concatenation
     * yields exactly one separator.
     */
    public static final String BA_CLIENT_PACKAGE_PATH="/data/data/com.torsavio.android.sync.samsungi800baclient";
    public static final String SYSTEM_INFO_FILE_NAME="system.properties";
    /**
     * The backslash is escaped, so the regex is \d{10,11}; under String.matches a whole string of
     * 10 or 11 digits passes (5551234567 does), while 9 digits or any non-digit fails.
     */
    public static final String ACCEPTABLE_MDN_FORMAT = "\\d{10,11}";
    /**
     * This is the same pattern with a wider range: 9 to 12 digits pass under a full match.
     */
    public static final String VF_ACCEPTABLE_MDN_FORMAT = "\\d{9,12}";
    /**
     * The pattern has no quantifier, so it matches exactly one word character (a letter, digit or
     * underscore) at a time.
     */
    public static final String ACCEPTABLE_TOKEN_FORMAT = "\\w";
    /**
     * Under a full match, 1234 and 12345678 pass, while 123 (too short) and 123456789 (too long)
     * fail.
     */
    public static final String ACCEPTABLE_PIN_FORMAT = "\\d{4,8}";

    public static final String CLIENT_SHARED_FILE_PATH = "/shared_prefs/BA_APP_PREFERENCES.xml";
    public static final String RETRY_AFTER_TIME="RETRY_AFTER_TIME";
    /**
     * Declared as a long so it can be passed where a long is expected without a cast; the unit is
     * set by the code that reads it.
     */
    public static final long MAX_WAIT_FOR_SERVICE = 60000;
    public static final String ON_UPGRADE = "onUpgrade";
    public static final String BA_OPTION_TO_LINK_ACCOUNT="option_to_link_account";
    public static final String ALLOW_LINK_ACCOUNT = "allow_link_account";
    public static final String DELETE_CONTACTS="deleteContacts";

    public static final String ALL_DEVICES="AllDevices";
    public static final String SCREEN_LOCK="Screen Lock";
	public static final String GOOGLE_ACCOUNT_NAME = "Google";
    /**
     * A sender and a receiver must use the identical string for an intent to match;
     * ACTION_DEVICE_MDN_CHANGE sits under a different package prefix from the two actions above
     * it.
     */
    public static final String RECEIVER_ACTION = "com.torsavio.android.sync.baclient.service.ReceiverAction";
    public static final String RESET_ACTION = "com.torsavio.android.sync.baclient.service.ResetAction";
    public static final String ACTION_DEVICE_MDN_CHANGE = "com.torsavio.android.sync.service.ACTION_MDN_CHANGE";
	public static final String PARAM_OLD_MOBILE_DEVICE_NUMBER = "OLD_MOBILE_DEVICE_NUMBER";
	
	/**
	 * Same string, "userName", as CREATE_ACCOUNT_USER_NAME, so the two keys are interchangeable
	 * wherever they are read.
	 */
	public static final String CHECK_ACCOUNT_RESULT_DEVICE_MDN = "userName";
   
	public static final String CHECK_ACCOUNT_RESULT_ASSOCIATED_ACCOUNT_MDN = "associatedAccountMdn";
	
	public static final String PARAM_ACCOUNT_TYPE = "PARAM_ACCOUNT_TYPE";
	
	public static final String PARAM_PASSWORD = "PARAM_PASSWORD";
	
}
