/*
 * Builds plain-text requests for an account-management server and parses the server's replies, one
 * instance per exchange. A static factory writes a version line and an operation line first, then
 * each setter appends one "name=value" line ending in CRLF to a growing buffer, and getRequest
 * returns that text. setResponse splits a reply into name/value pairs that the getters look up by
 * name. Getters built on getParam throw when their field is missing, while the has/find-based ones
 * tolerate absence. One static phone-number field is written by createCheckUser and read later by
 * getAssociatedAccount, so it is shared by every instance.
 */
package com.torsavio.syncml.sdk.am;

import com.torsavio.syncml.sdk.utils.StringTokenizerStrict;
import com.torsavio.syncml.sdk.utils.VersitDateFormat;

import java.util.Date;
import java.util.Vector;

public class AMTransaction {
    /**
     * Constant groups reuse the same numbers (TRIAL_EXPIRED and NO_EMAIL are both 3; UPDATE and
     * VIA_SMS are both 1), so a number only has meaning together with the reply field it was read
     * from.
     */
    public static final int NO_UPDATES = 0;
    public static final int UPDATE = 1;
    public static final int UPDATE_MANDATORY = 2;
    public static final int VIA_SMS = 1;
    public static final int VIA_EMAIL = 2;
    public static final int TRIAL_EXPIRED = 0x3;
    public static final int NO_EMAIL = 0x3;
    public static final int TRIAL_NOT_EXPIRED = 2;
    public static final int PAID_EXPIRED = 0x4;
    public static final int NOT_TRIAL = 1;
    /**
     * RESULT_* values are listed out of numeric order (5 comes before 4); only the assigned number
     * matters, and getResult returns the raw parsed integer for comparison against these.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_FMS_CONNECTION_FAILED = 2;
    public static final int RESULT_WRONG_PIN = 3;
    public static final int RESULT_DEVICE_LOCKED = 5;
    public static final int RESULT_OPERATION_NOT_ALLOWED = 4;
    public static final int NONE = 0x5;
    public static final int RESULT_USER_NOT_ELIGIBLE = 6;
    public static final int RESULT_OPERATION_CANCELLED = 7;
    public static final int RESULT_UNKNOWN_OPERATION = 8;
    public static final int RESULT_INVALID_LOGON_DEVICE = 9;
    public static final int RESULT_USERNAME_IN_USE = 10;
    public static final int RESULT_ACCOUNT_LOCKED = 11;
    public static final int RESULT_INVALID_ACCOUNT = 12;
    public static final int RESULT_X_F1_MDN_MISSING = 13;
    public static final int RESULT_SSO_AUTHENTICATION_FAILED = 14;
    public static final int RESULT_SSO_SPC_UNREACHABLE = 15;
    public static final int VERIFY_STATUS_OK = 1;
    public static final int VERIFY_STATUS_NO_PAIR = 2;
    public static final int VERIFY_STATUS_NO_USER = 3;
    /**
     * These strings are the values of the "operation" line. Most are decimal strings, but two are
     * words. The factories below pass literal strings equal to these values rather than the
     * constants, so editing a constant here does not change what a factory sends.
     */
    public static final String CMD_CHECK_USER = "1";
    public static final String CMD_CREATE_ACCOUNT = "2";
    public static final String CMD_REUSE_ACCOUNT = "3";
    public static final String CMD_CHANGE_PIN = "4";
    public static final String CMD_REQUEST_PIN = "5";
    public static final String CMD_UPDATES_CHECK = "6";
    public static final String CMD_STORE_SCHEDULE = "7";
    public static final String CMD_RESTORE_SCHEDULE = "8";
    public static final String CMD_DELETE_ACCOUNT = "9";
    public static final String CMD_UPGRADE_ACCOUNT = "10";
    public static final String CMD_UPDATE_AUTO_SYNC = "11";
    public static final String CMD_GET_ITEMS_NUMBER = "12";
    public static final String CMD_GET_MAX_NUMBER_OF_USES = "13";
    public static final String CMD_GET_PC_STATUS = "14";
    public static final String CMD_UPDATE_DEVICE = "15";
    public static final String CMD_VERIFY_NUMBER = "16";
    public static final String CMD_SEND_MSG = "17";
    public static final String CMD_GET_NUMBER_OF_USES = "18";
    public static final String CMD_SET_NUMBER_OF_USES = "19";
    public static final String CMD_GET_UNSENT_ITEMS_COUNT = "20";
    public static final String CMD_GET_ACCOUNT_STATUS = "21";
    public static final String CMD_RETRIVE_LONG_CODES = "22";
    public static final String CMD_VERIFY_AND_CHECK = "23";
    public static final String CMD_SET_AUTO_SYNC = "24";
    public static final String CMD_GET_AUTO_SYNC = "25";
    public static final String CMD_SEND_MSG_WITH_ACCOUNT_STATUS = "26";
    public static final String CMD_GET_DEVICE = "27";
    public static final String CMD_UPDATE_PHONENUMBER = "28";
    public static final String CMD_GET_TIME_ZONES = "29";
    public static final String CMD_CHANGE_TIME_ZONE = "30";
    public static final String CMD_GET_AGENDA_FILTER = "31";
    public static final String CMD_FORGOT_PIN = "32";
    public static final String CMD_UPDATE_ACCOUNT = "33";
    public static final String CMD_STORE_DEVICE_INFO = "34";
    public static final String CMD_ACTION_REPORT = "35";
    public static final String CMD_UPDATE_SID = "UpdateSID";
    public static final String CMD_CREATE_ACCOUNT_ONLY = "40";
    public static final String CMD_TABLET_REQUEST_PIN = "41";
    public static final String CMD_GET_BILLING_OPTIONS = "GetBillingOptions";
    public static final String CMD_CREATE_ECHO_PIN = "38";
    public static final String CMD_GET_ACCESS_CODE = "39";
    /**
     * Key names for request and reply lines. Most setters and getters use the same text as
     * literals, so renaming one of these alone changes only the members that refer to the
     * constant, such as setPlatform, setDeviceType, getBillingOptions and getDeviceType.
     */
    private static final String VERSION = "version";
    /**
     * Written as the "version" value at the head of every request that comes from a factory.
     */
    private static final String PROTOVER = "1.1";
    private static final String OPERATION = "operation";
    private static final String PLATFORM = "platform";
    private static final String USERNAME = "username";
    private static final String MODEL_ID = "model_id";
    private static final String EXPIRATION_DATE = "expire_dt";
    private static final String RESULT = "result";
    private static final String CLIENTVER = "clientver";
    private static final String TEXT = "text";
    private static final String ASSOCIATED_ACCOUNT = "associatedaccount";
    private static final String NUMBER = "number";
    private static final String RULE = "rule";
    private static final String DEVICE_ID = "device_id";
    private static final String SYNC_TYPE = "synctype";
    private static final String MODTIME = "modtime";
    private static final String ITEMSNUM = "itemsnum";
    private static final String MAXUSES = "maxuses";
    private static final String KEY = "key";
    private static final String CLASSID = "classid";
    private static final String MCC = "mcc";
    private static final String SMS_PREFIXES = "sms_prefixes";
    private static final String USES = "uses";
    private static final String ITEMS = "items";
    private static final String ACCOUNT_STATUS = "accountstatus";
    private static final String STATUS = "status";
    private static final String SID = "sid";
    private static final String NEWPIN = "newpin";
    private static final String DATETIME = "datetime";
    // Action taken on the user app
    private static final String ACTION = "action";
    private static final String DEVICE_TYPE = "device_type";
    private static final String DEVICE_MODEL = "device_model";
    private static final String BRANDING_ID = "branding_id";
    private static final String FLAG = "flag";
    private static final String TIMEZONEID = "tz";
    private static final String JAVATIMEZONEID = "java_tz";
    private static final String RESULTSTRING = "resultstring";
    private static final String RESULTSTRING2 = "resultstring2";
    private static final String ACCOUNT_STATES = "account_statuses";
    private static final String TODO_FILTER = "todofilter";
    private static final String CAL_FILTER = "calfilter";
    private static final String PIN = "pin";
    private static final String PINSMS = "pinsms";
    private static final String BASE_MODEL = "base_model";
    private static final String URL = "url";
    private static final String DATATYPE = "datatype";
    private static final String EMAIL = "email";
    private static final String REGCODE = "regcode";
    private static final String AUTOBACKUP = "autobackup";
    private static final String NEW_NUMBER = "new_number";
    private static final String SESSIONID = "sessionid";
    private static final String DEVINF = "devinf";
    private static final String BILLING_OPTIONS = "billing_options";
    private static final String SSO_TOKEN = "app_token";
    private static final String DEVICE_NAME = "device_name";
    /**
     * Static, so every instance and thread sees the same value, and the latest createCheckUser
     * call overwrites it. It starts as "", which makes getAssociatedAccount return null until a
     * check-user transaction has been created.
     */
    private static String devicePhoneNumber = "";
    /**
     * Param pairs from the latest reply in arrival order; setResponse empties it first, and
     * duplicate names are all kept.
     */
    private Vector params;
    /**
     * Outgoing request text, only ever appended to and never cleared, so calling a setter twice
     * puts that key into the request twice.
     */
    private StringBuffer rq;

    /**
     * Leaves both buffers empty; without a following setCommand the request would lack its version
     * and operation lines, which is why creation goes through the static factories.
     */
    protected AMTransaction() {
        this.params = new Vector();
        this.rq = new StringBuffer();
    }

    /**
     * For example, createTransaction("6") leaves the request as "version=1.1\r\noperation=6\r\n".
     * A null or empty command drops the operation line, because the String addParam skips such
     * values.
     */
    public static AMTransaction createTransaction(final String command) {
        final AMTransaction tr = new AMTransaction();
        tr.setCommand(command);
        return tr;
    }

    /**
     * Besides building the request, this is the only place that sets the shared devicePhoneNumber.
     * Passing null here makes a later getAssociatedAccount call fail on its equalsIgnoreCase
     * check.
     */
    public static AMTransaction createCheckUser(final String number,
            final String clientVer) {
        final AMTransaction tr = createTransaction("1");
        tr.setNumber(number);
        tr.setClientVersion(clientVer);
        devicePhoneNumber = number;
        return tr;
    }

    /**
     * This factory and the next few send only the version and operation lines; the caller adds any
     * further fields through the public setters before taking getRequest.
     */
    public static AMTransaction createCreateNew() {
        return createTransaction("2");
    }

    public static AMTransaction createCreateAccountOnly() {
        return createTransaction("40");
    }

    public static AMTransaction createReuseOld() {
        return createTransaction("3");
    }

    public static AMTransaction createEchoPin() {
        return createTransaction("38");
    }

    public static AMTransaction createGetAccessCode() {
        return createTransaction("39");

    }

    /**
     * Lines go out in call order: number, username, pin, newpin, device_model, base_model,
     * clientver. Both the current and the new PIN travel in the same request.
     */
    public static AMTransaction createChangePIN(final String number, final String username,
                                                final String pin, final String newpin, final String deviceModel,
                                                final String baseModel, final String clientVer, final String deviceId) {
        final AMTransaction tr = createTransaction("4");
        tr.setNumber(number);
        tr.setUsername(username);
        tr.setPin(pin);
        tr.setNewPin(newpin);
        tr.setDeviceModel(deviceModel);
        tr.setBaseModel(baseModel);
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * The flag only chooses the operation code (41 for tablets, 5 otherwise); the fields that
     * follow are the same in both cases.
     */
    public static AMTransaction createRequestPIN(final String number, final String user,
                                                 final String deviceModel, final String baseModel, final String versionT, final boolean isTabletApp) {
        AMTransaction tr;
        if (isTabletApp) {
            tr = createTransaction(CMD_TABLET_REQUEST_PIN);
        } else {
            tr = createTransaction("5");
        }
        tr.setNumber(number);
        tr.setDeviceModel(deviceModel);
        tr.setUsername(user);
        tr.setClientVersion(versionT);
        tr.setBaseModel(baseModel);
        return tr;
    }

    public static AMTransaction createUpdatesCheck(final String deviceModel,
                                                   final String clientVer, final String baseModel) {
        final AMTransaction tr = createTransaction("6");
        tr.setDeviceModel(deviceModel);
        tr.setClientVersion(clientVer);
        tr.setBaseModel(baseModel);
        return tr;
    }

    /**
     * Credential rule used by most factories: a non-null ssoToken is sent as app_token and the pin
     * is left out; only a null token sends the pin. An empty but non-null token sends neither,
     * since addParam skips empty strings.
     */
    public static AMTransaction createStoreSchedule(final String number, final String username,
                                                    final String pin, final String rule, final String clientVer,
                                                    final String ssoToken) {
        final AMTransaction tr = createTransaction("7");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setScheduleRule(rule);
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * Same credential choice as createStoreSchedule; the request carries no rule line because the
     * server is asked for the stored one.
     */
    public static AMTransaction createRestoreSchedule(final String number, final String username,
                                                      final String pin, final String clientVer, final String ssoToken) {
        final AMTransaction tr = createTransaction("8");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * Identifies the account by number and username plus either app_token or pin, following the
     * same null test on ssoToken.
     */
    public static AMTransaction createDeleteAccount(final String number, final String username,
                                                    final String pin, final String clientVer, final String ssoToken) {
        final AMTransaction tr = createTransaction("9");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * Authenticates with a regcode line and has no pin or token branch.
     */
    public static AMTransaction createUpgradeAccount(final String number, final String username,
                                                     final String regCode, final String clientVer) {
        final AMTransaction tr = createTransaction("10");
        tr.setNumber(number);
        tr.setUsername(username);
        tr.setRegCode(regCode);
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * syncType goes through the int overload, so it is written even when 0. modTime is formatted
     * by VersitDateFormat, and a null date drops the modtime line.
     */
    public static AMTransaction createUpdateAutoSync(final String number, final String username,
                                                     final String pin, final int syncType, final Date modTime, final String clientVer,
                                                     final String ssoToken) {
        final AMTransaction tr = createTransaction("11");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setSyncType(syncType);
        tr.setModificationTime(modTime);
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * dataType is an int and so always appears, including 0 or a negative value.
     */
    public static AMTransaction createGetItemsNumber(final String number, final String username,
                                                     final String pin, final int dataType, final String clientVer,
                                                     final String ssoToken) {
        final AMTransaction tr = createTransaction("12");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setDataType(dataType);
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * Sends no pin or token, only number, username and client version.
     */
    public static AMTransaction createGetMaxNumberfUses(final String number,
            final String username, final String clientVer) {
        final AMTransaction tr = createTransaction("13");
        tr.setNumber(number);
        tr.setUsername(username);
        tr.setClientVersion(clientVer);
        return tr;
    }

    public static AMTransaction createGetPCStatus(final String number, final String username,
                                                  final String pin, final String clientVer, final String ssoToken) {
        final AMTransaction tr = createTransaction("14");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setClientVersion(clientVer);
        return tr;
    }

    public static AMTransaction createUpdateDevice(final String number, final String username,
                                                   final String pin, final String deviceId, final String deviceModel, final String clientVer,
                                                   final String baseModel, final String ssoToken) {
        final AMTransaction tr = createTransaction("15");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setDeviceId(deviceId);
        tr.setDeviceModel(deviceModel);
        tr.setClientVersion(clientVer);
        tr.setBaseModel(baseModel);
        return tr;
    }

    /**
     * Carries only the key and client version; no number or username is sent.
     */
    public static AMTransaction createVerifyNumber(final String key, final String clientVer) {
        final AMTransaction tr = createTransaction("16");
        tr.setKey(key);
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * Builds the same field set as createSendVerificationMsgWithAccountStatus; only the operation
     * code (17 versus 26) differs.
     */
    public static AMTransaction createSendVerificationMsg(final String number,
                                                          final String username, final String key, final String deviceModel, final String classId,
                                                          final String baseModel, final String clientVer) {
        final AMTransaction tr = createTransaction("17");
        tr.setNumber(number);
        tr.setUsername(username);
        tr.setKey(key);
        tr.setDeviceModel(deviceModel);
        tr.setClassId(classId);
        tr.setBaseModel(baseModel);
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * Read counterpart of createSetNumberofUses, with the same credential choice but no uses line.
     */
    public static AMTransaction createGetNumberofUses(final String number, final String username,
                                                      final String pin, final String clientVer, final String ssoToken) {
        final AMTransaction tr = createTransaction("18");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * usesNum is written through the int overload, so a zero count is still sent as "uses=0".
     */
    public static AMTransaction createSetNumberofUses(final String number, final String username,
                                                      final String pin, final int usesNum, final String clientVer, final String ssoToken) {
        final AMTransaction tr = createTransaction("19");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setNumUses(usesNum);
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * Adds the device and base model after the credential, so the server gets number, username,
     * credential, device_model, base_model and clientver.
     */
    public static AMTransaction createGetUnSentItemsCount(final String number,
                                                          final String username,
                                                          final String pin,
                                                          final String deviceModel,
                                                          final String baseModel,
                                                          final String clientVer,
                                                          final String ssoToken) {
        final AMTransaction tr = createTransaction("20");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setDeviceModel(deviceModel);
        tr.setBaseModel(baseModel);
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * Sends no credential; compare getAccountStatus and getAccountStates for reading the reply.
     */
    public static AMTransaction createGetAccountStatus(final String number,
            final String username, final String clientVer) {
        final AMTransaction tr = createTransaction("21");
        tr.setNumber(number);
        tr.setUsername(username);
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * Uses the word operation "GetBillingOptions"; the reply is read with getBillingOptions.
     */
    public static AMTransaction createGetBillingOptions(final String number, final String username, final String clientVer) {
        final AMTransaction tr = createTransaction("GetBillingOptions");
        tr.setNumber(number);
        tr.setUsername(username);
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * mcc is a boxed Integer, so null leaves out the mcc line, while any non-null value, zero
     * included, is written in decimal.
     */
    public static AMTransaction createRetrieveLongCodes(final String number,
                                                        final String username, final String deviceModel, final String clientVer,
                                                        final String baseModel, final Integer mcc) {
        final AMTransaction tr = createTransaction("22");
        tr.setNumber(number);
        tr.setUsername(username);
        tr.setDeviceModel(deviceModel);
        tr.setClientVersion(clientVer);
        tr.setBaseModel(baseModel);
        tr.setMCC(mcc);
        return tr;
    }

    /**
     * Same field set as createVerifyNumber under operation 23.
     */
    public static AMTransaction createVerifyAndCheck(final String key, final String clientVer) {
        final AMTransaction tr = createTransaction("23");
        tr.setKey(key);
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * The boolean goes out as "autobackup=1" or "autobackup=0", never as true/false text.
     */
    public static AMTransaction createSetAutoSync(final String number, final String username,
                                                  final String pin, final boolean autoBackup, final String clientVer,
                                                  final String ssoToken) {
        final AMTransaction tr = createTransaction("24");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setAutoBackup(autoBackup);
        tr.setClientVersion(clientVer);
        return tr;
    }

    public static AMTransaction createGetAutoSync(final String number, final String username,
                                                  final String pin, final String clientVer, final String ssoToken) {
        final AMTransaction tr = createTransaction("25");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * The result field of the reply can be read with getAccountStatus once setResponse has run, if
     * the server includes it.
     */
    public static AMTransaction createSendVerificationMsgWithAccountStatus(final String number,
                                                                           final String username, final String key, final String deviceModel, final String classId,
                                                                           final String baseModel, final String clientVer) {
        final AMTransaction tr = createTransaction("26");
        tr.setNumber(number);
        tr.setUsername(username);
        tr.setKey(key);
        tr.setDeviceModel(deviceModel);
        tr.setClassId(classId);
        tr.setBaseModel(baseModel);
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * Same credential choice; the reply may carry device_id, read with getDeviceId, which returns
     * null when it is absent.
     */
    public static AMTransaction createGetDevice(final String number, final String username,
                                                final String pin, final String clientVer, final String ssoToken) {
        final AMTransaction tr = createTransaction("27");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * The current device id goes under device_id and newDeviceId under new_number.
     */
    public static AMTransaction createUpdatePhoneNumber(final String number,
            final String username, final String pin, final String deviceId, final String newDeviceId,
            final String clientVer, final String ssoToken) {
        final AMTransaction tr = createTransaction("28");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setDeviceId(deviceId);
        tr.setNewNumber(newDeviceId);
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * Sends no credential; the reply's resultstring is parsed by getTimeZoneList.
     */
    public static AMTransaction createGetTimeZones(final String number, final String username, final String clientVer) {
        final AMTransaction tr = createTransaction("29");
        tr.setNumber(number);
        tr.setUsername(username);
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * Exactly one zone form is attempted: a non-null javaTimeZonId goes out as java_tz, otherwise
     * the numeric timeZoneId goes out as tz. An empty javaTimeZonId selects the java_tz branch and
     * is then skipped by addParam, so neither line is sent.
     */
    public static AMTransaction createChangeTimeZone(final String number,
            final String username, final String pin, final int timeZoneId, final String javaTimeZonId,
            final String clientVer, final String ssoToken) {
        final AMTransaction tr = createTransaction("30");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        if (javaTimeZonId == null) {
            tr.setTimeZoneId(timeZoneId);
        } else {
            tr.setJavaTimeZoneId(javaTimeZonId);
        }
        tr.setClientVersion(clientVer);
        return tr;
    }

    /**
     * Here clientver is appended before the credential, unlike most factories; the reply is read
     * with getCalendarFilter and getTasksFilter.
     */
    public static AMTransaction createGetAgendaFilter(final String number,
            final String username, final String clientVer, final String pin, final String ssoToken) {
        final AMTransaction tr = createTransaction("31");
        tr.setNumber(number);
        tr.setUsername(username);
        tr.setClientVersion(clientVer);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        return tr;
    }

    /**
     * flag is an int and is always written; there is no pin or token line.
     */
    public static AMTransaction createForgotPIN(final String number, final String username,
            final String clientVer, final int flag) {
        final AMTransaction tr = createTransaction("32");
        tr.setNumber(number);
        tr.setUsername(username);
        tr.setClientVersion(clientVer);
        tr.setFlag(flag);
        return tr;
    }

    /**
     * An empty or null email is left out by addParam, so the request then carries only identity
     * and credential lines.
     */
    public static AMTransaction createUpdateAccount(final String number, final String clientVer,
            final String username, final String pin, final String email, final String ssoToken) {
        final AMTransaction tr = createTransaction("33");
        tr.setNumber(number);
        tr.setClientVersion(clientVer);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setEmail(email);
        return tr;
    }

    /**
     * devinf is appended as one value with no encoding, so it must fit on a single line to survive
     * the CRLF framing.
     */
    public static AMTransaction createStoreDeviceInfo(final String number,
            final String username, final String clientVer, final String devinf) {
        final AMTransaction tr = createTransaction("34");
        tr.setNumber(number);
        tr.setClientVersion(clientVer);
        tr.setUsername(username);
        tr.setDevinf(devinf);
        return tr;
    }

    /**
     * Stamps datetime with the time of creation, not of sending. actionString goes under action
     * and additionalFlag under the result key, both as ints.
     */
    public static AMTransaction createActionReport(final String number,
                                                   final String username, final String pin, final String deviceId,
                                                   final String clientVer, final int actionString, final int additionalFlag,
                                                   final String ssoToken) {
        final AMTransaction tr = createTransaction("35");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setDeviceId(deviceId);
        tr.setClientVersion(clientVer);
        tr.setDateTime(new Date());
        tr.setAction(actionString);
        tr.setResult(additionalFlag);
        return tr;
    }

    /**
     * Uses the word operation "UpdateSID" and puts the sid argument under the "sid" key.
     */
    public static AMTransaction createUpdateSID(final String number,
            final String username, final String pin, final String deviceId, final String clientVer,
                                                final String sid, final String ssoToken) {
        final AMTransaction tr = createTransaction("UpdateSID");
        tr.setNumber(number);
        tr.setUsername(username);
        if (ssoToken != null) {
            tr.setSSOToken(ssoToken);
        } else {
            tr.setPin(pin);
        }
        tr.setDeviceId(deviceId);
        tr.setClientVersion(clientVer);
        tr.setSubscriberId(sid);
        return tr;
    }

    /**
     * Returns the text built so far without changing it, so it can be called repeatedly and
     * setters may still be called afterwards.
     */
    @Override
    public String toString() {
        return rq.toString();
    }

    public String getRequest() {
        return toString();
    }

    /**
     * Parses reply lines of the form name=value, split at the first '=', with an optional CR
     * before each LF. Parsing stops at the first line that has no '='. Whatever remains after the
     * last LF is then treated as one final pair split at its first '='. For example,
     * "result=0\r\nusername=bob" yields (result, 0) and then (username, bob) from the tail. Names
     * and values are not trimmed.
     */
    public void setResponse(final String rsp) {
        int n = 0;
        // Clears the previous reply so the getters only ever see the latest call.
        params.removeAllElements();
        while (true) {
            final int m = rsp.indexOf('\n', n);
            if (m == -1) {
                break;
            }
            // The '=' is searched from the start of the current line, so a p beyond m belongs to a
            // later line and means the current line has none.
            final int p = rsp.indexOf('=', n);
            if (p == -1 || p > m) {
                break;
            }
            // p < m guarantees m - 1 stays inside the current line. For "a=1\r\n" at n = 0: m = 4,
            // p = 1, e = 3, giving value "1".
            final int e = rsp.charAt(m - 1) != '\r' ? m : m - 1;
            params.addElement(new Param(rsp.substring(n, p), rsp
                                        .substring(p + 1, e)));
            n = m + 1;
        }
        // Handles a reply whose last line has no trailing LF. This tail is not CR-stripped, and it
        // is ignored if it contains no '='.
        if (n != rsp.length()) {
            final int p = rsp.indexOf('=', n);
            if (p != -1) {
                params.addElement(new Param(rsp.substring(n, p), rsp
                                            .substring(p + 1, rsp.length())));
            }
        }
    }

    /**
     * Null and empty values add nothing, which is how optional fields drop out of a request.
     * Values are appended as given, with no encoding of '=' or line breaks.
     */
    private void addParam(final String name, final String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        rq.append(name);
        rq.append('=');
        rq.append(value);
        rq.append("\r\n");
    }

    /**
     * Only the null check differs from the int overload; a non-null value is sent in decimal
     * through the String overload.
     */
    private void addParam(final String name, final Integer value) {
        if (value == null) {
            return;
        }
        addParam(name, value.toString());
    }

    /**
     * No skip condition, so primitive fields are always sent, including 0 and negative values.
     */
    private void addParam(final String name, final int i) {
        rq.append(name);
        rq.append('=');
        rq.append(i);
        rq.append("\r\n");
    }

    /**
     * A null date adds nothing; otherwise the date is formatted with dateTimeToVersit using the
     * same false flag that parseDate passes when reading.
     */
    private void addParam(final String name, final Date dt) {
        if (dt == null) {
            return;
        }
        rq.append(name);
        rq.append('=');
        rq.append(VersitDateFormat.dateTimeToVersit(dt, false));
        rq.append("\r\n");
    }

    /**
     * Must run before any other setter, because the version and operation lines are expected to
     * head the request and rq only appends.
     */
    private void setCommand(final String command) {
        addParam("version", PROTOVER);
        addParam("operation", command);
    }

    public void setPlatform(final String platform) {
        addParam(PLATFORM, platform);
    }

    public void setNumber(final String number) {
        addParam("number", number);
    }

    public void setUsername(final String username) {
        addParam("username", username);
    }

    public void setPin(final String newpin) {
        addParam("pin", newpin);
    }

    public void setSSOToken(final String ssoToken) {
        addParam("app_token", ssoToken);
    }

    public void setText(final String text) {
        addParam("text", text);
    }

    /**
     * Sent as 1 or 0, like setAutoBackup.
     */
    public void setPinSms(final boolean pinSms) {
        addParam("pinsms", pinSms ? 1 : 0);
    }

    public void setDeviceId(final String deviceid) {
        addParam("device_id", deviceid);
    }

    public void setDeviceModel(final String deviceId) {
        addParam("device_model", deviceId);
    }

    public void setBrandingId(final String brandingId) {
        addParam("branding_id", brandingId);
    }

    public void setClientVersion(final String clientVer) {
        addParam("clientver", clientVer);
    }

    public void setBaseModel(final String baseM) {
        addParam("base_model", baseM);
    }

    /**
     * Numeric counterpart of setJavaTimeZoneId; createChangeTimeZone calls at most one of them.
     */
    public void setTimeZoneId(final int timeZoneId) {
        addParam("tz", timeZoneId);
    }

    public void setJavaTimeZoneId(final String timeZoneId) {
        addParam("java_tz", timeZoneId);
    }

    public void setEmail(final String email) {
        addParam("email", email);
    }

    public void setNewPin(final String newpin) {
        addParam("newpin", newpin);
    }

    public void setScheduleRule(final String rule) {
        addParam("rule", rule);
    }

    public void setRegCode(final String regCode) {
        addParam("regcode", regCode);
    }

    public void setSyncType(final int syncType) {
        addParam("synctype", syncType);
    }

    /**
     * A null modTime is skipped by the Date overload, unlike the int fields.
     */
    public void setModificationTime(final Date modTime) {
        addParam("modtime", modTime);
    }

    public void setDataType(final int dataType) {
        addParam("datatype", dataType);
    }

    public void setKey(final String key) {
        addParam("key", key);
    }

    public void setClassId(final String classId) {
        addParam("classid", classId);
    }

    public void setMCC(final Integer mcc) {
        addParam("mcc", mcc);
    }

    public void setAutoBackup(final boolean autoBackup) {
        addParam("autobackup", autoBackup ? 1 : 0);
    }

    public void setNumUses(final int usesNum) {
        addParam("uses", usesNum);
    }

    public void setNewNumber(final String newNumber) {
        addParam("new_number", newNumber);
    }

    public void setFlag(final int flag) {
        addParam("flag", flag);
    }

    public void setSessionId(final String sid) {
        addParam("sessionid", sid);
    }

    public void setDevinf(final String devinf) {
        addParam("devinf", devinf);
    }

    public void setDateTime(final Date dt) {
        addParam("datetime", dt);
    }

    public void setAction(final int actionString) {
        addParam("action", actionString);
    }

    public void setDeviceName(final String deviceName) {
        addParam("device_name", deviceName);
    }

    public void setDeviceType(final String deviceType) {
        addParam(DEVICE_TYPE, deviceType);
    }

    public void setSubscriberId(final String sid) {
        addParam("sid", sid);
    }

    public void setResult(final int result) {
        addParam("result", result);
    }

    /**
     * Linear search that returns the first pair with that exact, case-sensitive name, or null;
     * with duplicate names the later ones are never reached.
     */
    private Param findParam(final String name) {
        for (int i = 0; i < params.size(); i++) {
            if (((Param) params.elementAt(i)).getName().equals(name)) {
                return (Param) params.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Used by required-field getters: a missing name throws IllegalArgumentException whose message
     * starts with the name.
     */
    private Param getParam(final String name) {
        final Param p = findParam(name);
        if (p == null) {
            throw new IllegalArgumentException(name
                                               + " response parameter not found");
        }
        return p;
    }

    /**
     * Strings shorter than 8 characters become null instead of being parsed. For example, an
     * expire_dt of "0" makes getExpirationDate return null.
     */
    private Date parseDate(final String s) {
        return s.length() < 8 ? null : VersitDateFormat.versitToDate(s, false);
    }

    /**
     * Throws IllegalArgumentException when result is absent and NumberFormatException when its
     * value is not a decimal int.
     */
    public int getResult() {
        return Integer.parseInt(getParam("result").getValue());
    }

    public String getUserName() {
        return getParam("username").getValue();
    }

    /**
     * This function is to get Device associated phone number with the help of the phonenumber,
     * which is given only at register time
     *
     * @return AssociatedNumber
     */

    public String getAssociatedAccount() {
        // Works from the shared devicePhoneNumber, not from the reply. If the last character is a
        // digit 0-5, the result is a fixed constant minus the whole number, as a decimal string;
        // for 6-9 it returns null. For example, a number ending in 3 takes the branch and one
        // ending in 7 returns null. A non-digit last character, or a number too long for a long,
        // throws NumberFormatException.
        String associatedAccount = null;; // associated account.
        String lastNum;
        if (!devicePhoneNumber.equalsIgnoreCase("")) {
            lastNum = devicePhoneNumber.substring(devicePhoneNumber.length() - 1);
            if (Integer.valueOf(lastNum).intValue() <= 5) {
                associatedAccount = String.valueOf(29999999999L
                                                   - Long.valueOf(devicePhoneNumber).longValue());
            }
        }
        return associatedAccount;
    }

    public int getStatus() {
        return Integer.parseInt(getParam("status").getValue());
    }

    /**
     * Call this first when model_id may be missing, since getModelId throws in that case.
     */
    public boolean hasModelId() {
        final Param p = findParam("model_id");
        return p != null;
    }

    public int getModelId() {
        final Param p = getParam("model_id");
        return Integer.parseInt(p.getValue());
    }

    public boolean hasExpirationDate() {
        return findParam("expire_dt") != null;
    }

    public Date getExpirationDate() {
        return parseDate(getParam("expire_dt").getValue());
    }

    /**
     * Differs from hasExpirationDate: a present expire_dt equal to exactly "0" gives false here
     * but true there.
     */
    public boolean isExpirationDate() {
        final Param p = findParam("expire_dt");
        return p != null && !p.getValue().equals("0");
    }

    public boolean hasPin() {
        final Param p = findParam("pin");
        return p != null;
    }

    public String getPin() {
        return getParam("pin").getValue();
    }

    /**
     * Optional field: absence yields null rather than an exception.
     */
    public String getUrl() {
        final Param p = findParam("url");
        return p == null ? null : p.getValue();
    }

    public String getRule() {
        return getParam("rule").getValue();
    }

    public int getSyncType() {
        return Integer.parseInt(getParam("synctype").getValue());
    }

    public Date getModificationTime() {
        return parseDate(getParam("modtime").getValue());
    }

    /**
     * Like the other int getters, this throws if itemsnum is missing or not numeric.
     */
    public int getItemsNum() {
        return Integer.parseInt(getParam("itemsnum").getValue());
    }

    public int getMaxNumUses() {
        return Integer.parseInt(getParam("maxuses").getValue());
    }

    public boolean hasNumber() {
        final Param p = findParam("number");
        return p != null;
    }

    public String getNumber() {
        return getParam("number").getValue();
    }

    public int getNumUses() {
        return Integer.parseInt(getParam("uses").getValue());
    }

    public int getUnsentItemsCount() {
        return Integer.parseInt(getParam("items").getValue());
    }

    public boolean hasAccountStates() {
        return findParam("account_statuses") != null;
    }

    /**
     * Splits account_statuses at '|' with StringTokenizerStrict (also given '\\') and returns the
     * tokens as strings in reply order. It throws if the field is absent, so check
     * hasAccountStates first.
     */
    public Vector getAccountStates() {
        final Vector accountStates = new Vector();
        final StringTokenizerStrict st = new StringTokenizerStrict(getParam(
                    "account_statuses").getValue(), '|', '\\');
        while (st.hasMoreTokens()) {
            accountStates.addElement(st.nextToken());
        }
        return accountStates;
    }

    public int getAccountStatus() {
        return Integer.parseInt(getParam("accountstatus").getValue());
    }

    /**
     * Each '|' token is split at ':' into a price and a second part for BillingOption; tokens
     * lacking the second part are dropped and any parts after it are ignored. For example, "a:b|c"
     * yields one option (a, b).
     */
    public Vector getBillingOptions() {
        final Vector billingOptions = new Vector();
        final StringTokenizerStrict st = new StringTokenizerStrict(getParam(BILLING_OPTIONS).getValue(), '|', '\\');
        while (st.hasMoreTokens()) {
            final StringTokenizerStrict st2 = new StringTokenizerStrict(st.nextToken(), ':');
            if (st2.hasMoreTokens()) {
                final String price = st2.nextToken();
                if (st2.hasMoreTokens()) {
                    final BillingOption option = new BillingOption(price, st2.nextToken());
                    billingOptions.addElement(option);
                }
            }
        }
        return billingOptions;
    }

    public String getCalendarFilter() {
        return getParam("calfilter").getValue();
    }

    public String getTasksFilter() {
        return getParam("todofilter").getValue();
    }

    public String getDeviceId() {
        final Param p = findParam("device_id");
        return p == null ? null : p.getValue();
    }

    /**
     * Entries of resultstring are separated by ';' and split at their first ':'; entries with no
     * ':' are skipped. resultstring2 and sms_prefixes are read as parallel ';' lists that advance
     * only for accepted entries, so "A:1;B;C:2" with prefixes "p1;p2" gives A p1 and C p2. A
     * missing or exhausted list gives null for that entry.
     */
    public Vector getCountryList() {
        Vector result = new Vector();
        StringTokenizerStrict tk = new StringTokenizerStrict(getParam(
                    "resultstring").getValue(), ';', '\\');
        StringTokenizerStrict tk2 = null;
        StringTokenizerStrict tk3 = null;
        Param p = null;
        p = findParam("resultstring2");
        if (p != null) {
            tk2 = new StringTokenizerStrict(p.getValue(), ';', '\\');
        }
        p = findParam("sms_prefixes");
        if (p != null) {
            tk3 = new StringTokenizerStrict(p.getValue(), ';', '\\');
        }
        while (tk.hasMoreTokens()) {
            String val = tk.nextToken();
            final int index = val.indexOf(':');
            if (index != -1) {
                String prefix = null;
                String smsPrefix = null;
                if (tk2 != null && tk2.hasMoreTokens()) {
                    prefix = tk2.nextToken();
                }
                if (tk3 != null && tk3.hasMoreTokens()) {
                    smsPrefix = tk3.nextToken();
                }
                final CountryInfo countryInfo = new CountryInfo(val.substring(
                                                    0, index), val.substring(index + 1), prefix, smsPrefix);
                result.addElement(countryInfo);
            }
        }
        // An empty list is returned as null, so callers must test for null rather than for an
        // empty Vector.
        if (result.isEmpty()) {
            result = null;
        }
        return result;
    }

    /**
     * Expects five comma-separated numbers in the order mode, month, day, day of week and time,
     * the last read as a long; non-numeric text throws NumberFormatException.
     */
    private TimeZoneInfo.ShiftDate parseShiftDate(final String s) {
        final StringTokenizerStrict st = new StringTokenizerStrict(s, ',');
        final TimeZoneInfo.ShiftDate dt = new TimeZoneInfo.ShiftDate();
        dt.setMode(Integer.parseInt(st.nextToken()));
        dt.setMonth(Integer.parseInt(st.nextToken()));
        dt.setDay(Integer.parseInt(st.nextToken()));
        dt.setDayOfWeek(Integer.parseInt(st.nextToken()));
        dt.setTime(Long.parseLong(st.nextToken()));
        return dt;
    }

    /**
     * Each ';' group is split at '|' and consumed five tokens at a time: name, id, offset in
     * minutes, a daylight flag where any nonzero value means true, and a rule. A group's token
     * count should be a multiple of five. As with getCountryList, no zones gives null.
     */
    public Vector getTimeZoneList() {
        Vector timeZones = new Vector();
        final StringTokenizerStrict st = new StringTokenizerStrict(getParam(
                                             "resultstring").getValue(), ';');
        while (st.hasMoreTokens()) {
            final StringTokenizerStrict st2 = new StringTokenizerStrict(
                st.nextToken(), '|');
            while (st2.hasMoreTokens()) {
                final TimeZoneInfo tzi = new TimeZoneInfo();
                tzi.setName(st2.nextToken());
                tzi.setId(Integer.parseInt(st2.nextToken()));
                tzi.setOffsetInMinutes(Integer.parseInt(st2.nextToken()));
                tzi.setDayLight(Integer.parseInt(st2.nextToken()) != 0);
                final String rule = st2.nextToken();
                final int n = rule.indexOf('/');
                // A rule "x/y" sets a start date from x and an end date from y. A rule with no '/'
                // or starting with '/' (n of -1 or 0) leaves both dates unset.
                if (n > 0) {
                    tzi.setStartDate(parseShiftDate(rule.substring(0, n)));
                    tzi.setEndDate(parseShiftDate(rule.substring(n + 1)));
                }
                timeZones.addElement(tzi);
            }
        }
        if (timeZones.isEmpty()) {
            timeZones = null;
        }
        return timeZones;
    }

    /**
     * Unlike getUserName, this never throws: it returns null when username is absent and the last
     * value when the name repeats.
     */
    public String getDeviceUserName() {
        String deviceUserName = null;
        for (int i = 0; i < params.size(); i++) {
            if (((Param) params.elementAt(i)).getName().equals("username")) {
                deviceUserName = ((Param) params.elementAt(i)).getValue();
            }
        }
        return deviceUserName;
    }

    /**
     * Scans every pair for the f1userid key and keeps the last match, or null.
     */
    public String getAccountUserName() {
        String accountUserName = null;
        for (int i = 0; i < params.size(); i++) {
            if (((Param) params.elementAt(i)).getName().equals("f1userid")) {
                accountUserName = ((Param) params.elementAt(i)).getValue();
            }
        }
        return accountUserName;
    }

    /**
     * Same last-match scan over the "password" key.
     */
    public String getDevicePassword() {
        String devicePassword = null;
        for (int i = 0; i < params.size(); i++) {
            if (((Param) params.elementAt(i)).getName().equals("password")) {
                devicePassword = ((Param) params.elementAt(i)).getValue();
            }
        }
        return devicePassword;
    }

    /**
     * The key "accountPassword" is matched case-sensitively, with the same last-match scan.
     */
    public String getAccountPassword() {
        String accountPassword = null;
        for (int i = 0; i < params.size(); i++) {
            if (((Param) params.elementAt(i)).getName().equals("accountPassword")) {
                accountPassword = ((Param) params.elementAt(i)).getValue();
            }
        }
        return accountPassword;
    }

    /**
     * Static and reply-independent: it returns the key text "device_type" itself, not a device
     * type received from the server.
     */
    public static String getDeviceType() {
        return DEVICE_TYPE;
    }

    /**
     * Getter method for auth hash
     * @return auth hash
     */
    public String getAuthHash() {
        // Optional field read with findParam, so an absent auth_hash gives null.
        final Param p = findParam(AUTH_HASH);
        return p == null ? null : p.getValue();
    }

    private static final String AUTH_HASH = "auth_hash";

    /**
     * Holds one reply pair exactly as setResponse cut it, with no trimming, so a reply line such
     * as "result = 0" stores the name "result " and getParam("result") will not find it.
     */
    private static class Param {
        private String name;
        private String value;

        Param(final String name, final String value) {
            this.name = name;
            this.value = value;
        }

        String getName() {
            return name;
        }

        String getValue() {
            return value;
        }
    }
}
