/*
 * Runs a synchronization when a start-sync event arrives and reports the outcome back on that same
 * event as a response event carrying a result code and a property table. handleEventInternal
 * stores the request id, and executeSync decides whether sync is allowed and picks the database
 * name. It then may fetch a token, builds SyncSettings from the event and preferences through
 * initSyncSettings, and runs ClientCore.synchronize, retrying on result codes 2 and 17. The result
 * code is mapped to a success, cancel or failure result, and some failures schedule an alarm-based
 * retry. Per-sync state such as fUniqueToken, fDiff, fLastSyncError and fPLInterrupter lives in
 * fields shared by these methods, so calls for one sync must not overlap with another.
 */
package com.torsavio.sync.service.sync;

import com.torsavio.android.sync.alarm.AlarmEvent;
import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;
import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.core.ClientCore;
import com.torsavio.syncml.sdk.core.ClientCoreImpl;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.core.SyncResult;
import com.torsavio.syncml.sdk.core.SyncSettings;
import com.torsavio.syncml.sdk.http.HttpException;

import java.util.Date;
import java.util.Hashtable;

/**
 * Handles start and cancel topics; every response it builds is published under
 * SM_EVENT_SYNC_RESPONSE, which is also passed to the superclass.
 */
public class SyncManager extends AbstractHandler {
    public static final String SM_FORCE_SEND_DEVINFO = "smForceSendDevinfo";

    public static final String SM_CONFLICT_RESOLUTION = "smConflictRes";
    public static final String SM_SYNC_INITIATOR_ID = "smSyncInitiatorID";

    public static final String SM_DATA_CLASSES = "smDataClasses";
    public static final String SM_LAST_SYNC_ERROR = "smLastSyncError";
    public static final String SM_FILTERING_ON = "smFilteringOn";
    public static final String SM_SYNC_MODE = "smSyncMode";
    public static final String SM_SYNC_BOX_URL = "smSyncBoxUrl";

    public static final String SM_SYNC_PROGRESS_LISTENER = "smSyncProgressListener";

    /**
     * Topic names are the fully qualified class name plus a suffix, so they cannot collide with
     * topics built the same way from other classes.
     */
    public static final String SM_EVENT_START_SYNC = SyncManager.class.getName() + "/req";
    public static final String SM_EVENT_CANCEL_SYNC = SyncManager.class.getName() + "/cancel";
    public static final String SM_EVENT_SYNC_RESPONSE = SyncManager.class.getName() + "/resp";

    private int fConflictResolution;
    private int fSyncInitiator;
    private int fDataClasses;
    private int fLastSyncError;
    private int fSyncMode;
    private boolean fFilteringOn;
    private String fSyncBoxDirectUrl;
    /**
     * Echoed as "id" in every result table so the requester can match a response to its request; a
     * fresh Object stands in when the request had no id.
     */
    private Object fUniqueToken;
    /**
     * Replaced on every getProgressListener call, so a cancel request reaches only the most
     * recently started synchronize attempt.
     */
    private ProgressListnerInterrupter fPLInterrupter;

    /**
     * Minutes until a server-requested retry, set by setRetryInterval and consumed (reset to 0)
     * when the next error result table is built.
     */
    private int fDiff;
    private static final int TOKEN_RETRY_COUNT = 1;
    /**
     * Counts synchronize attempts within one executeSync call; reset to 0 before each retry loop.
     */
    private int retryCount;

    /**
     * Internal marker held in fLastSyncError while a sync runs; getERPCode maps it to 402.
     */
    private static final int SYNC_CANCELLED_BY_DEVICE = 102;

    public SyncManager() {
        super(SM_EVENT_SYNC_RESPONSE);
    }


    /**
     * Either refuses the sync when it is disabled in preferences, or runs it and translates the
     * SyncResult code into the event's result; every path that reaches a sync sets exactly one
     * result on aEvent unless an exception escapes.
     */
    private void executeSync(Event aEvent) throws Exception {
        String accountName = (String) aEvent.getProperties().get("accountName");

        // Sync disabled: the request fails with code 32 and "failure.retry", and a retry alarm is
        // set unless the caller forced the sync.
        if (!fPreferences.getBoolean("isSyncEnabled", true)) {

            boolean force = false;
            if(aEvent.getProperties().containsKey("FORCEFULL_SYNC")) {
                force = (Boolean)(aEvent.getProperties().get("FORCEFULL_SYNC"));
            }
            if(!force) {
                // start the timer here for retry
                System.err.println("cfsss.SyncManager.setRetryInterval, setting Alarm : 10 mins ");
                // 600000 ms is 10 minutes after now, matching the log line above.
                setAlarm(new AlarmEvent(System.currentTimeMillis()+600000 ,0, accountName), accountName);
            }

            // The empty text becomes "no error message" in the three-argument setFailEventResult.
            setFailEventResult(aEvent, 32, "");//$NON-NLS-1$
            aEvent.getResult().getProperties().put("failure.retry", Boolean.TRUE);

        }else{

            String nameForDatabase = accountName;

            // Everything below runs only when the event has no "googleSync" property.
            if(!aEvent.getProperties().containsKey("googleSync")){

                // Database name: "Google" is kept; on a non-tablet it is replaced by a fixed name;
                // on a tablet a null account falls back to the stored phone number, or "" if none.
                if ("Google".equalsIgnoreCase(nameForDatabase)){
                    //do nothing
                }else{
                    if (!fPreferences.getBoolean("device_tablet_type", false)) {
                        nameForDatabase = "Backup Assistant";
                    }else{
                        if(accountName == null){
                            nameForDatabase = fPreferences.getString("phoneNumber", "");
                        }
                    }
                }


                SyncResult syncResult = null;

                retryCount = 0;

                // SSO path: each pass asks another service for an app token first; with
                // TOKEN_RETRY_COUNT 1 the loop makes at most two passes, the second only when the
                // first returned code 17 or 2.
                if (Utils.isSSOClient(this.fContext)) {
                    do {
                        if (retryCount <= TOKEN_RETRY_COUNT) { // try twice
                            Hashtable fAPPTokentProperties = new Hashtable();
                            // On the second pass the token request carries AUTH_ERROR so the token
                            // service knows the previous token was rejected.
                            if (retryCount != 0) {
                                fAPPTokentProperties.put("AUTH_ERROR", Boolean.TRUE);
                            }
                            Event fAppTokenEvent = new com.torsavio.dsp.service.event.Event(
                                    "sp/action/token", null,
                                    fAPPTokentProperties, aEvent.getProgressListener());

                            this.fContext.sendEvent(fAppTokenEvent); // to get the token to sync

                            // The token is copied onto aEvent only on operation result 0;
                            // otherwise initSyncSettings sees whatever APP_TOKEN the event already
                            // had, possibly none.
                            if (fAppTokenEvent.getResult() != null) {
                                if (fAppTokenEvent.getResult().getOperationResult() == 0) {

                                    String appToken = (String) fAppTokenEvent
                                            .getPropertyByName("APP_TOKEN");

                                    aEvent.setProperty("APP_TOKEN", appToken);
                                }
                            }
                        }

                        // A new core, settings and progress wrapper are built per pass, so the
                        // second attempt reads the fresh APP_TOKEN and any settings another
                        // service updated.
                        ClientCore core = getSyncClientCore((Configuration) this.fContext
                                .getService(Configuration.class.getName()), initSyncSettings(aEvent), accountName);
                        core.setProgressListener(getProgressListener(aEvent));
                        // Must follow initSyncSettings (called in the argument list above), which
                        // reloads fLastSyncError from preferences.
                        setSyncInitialStatus();
                        syncResult = core.synchronize(nameForDatabase); // $codepro.audit.disable
                        // logExceptions
                        retryCount++;
                    } while ((syncResult.getCode() == 17 || syncResult.getCode() == 2)
                            && retryCount <= TOKEN_RETRY_COUNT);

                }else{

                    do {
                        // Non-SSO path: from the second pass on, account settings are refreshed
                        // with AUTH_ERROR set before trying again.
                        if (retryCount != 0) {
                            Hashtable fTokentProperties = new Hashtable();
                            fTokentProperties.put("AUTH_ERROR", Boolean.TRUE);
                            Event fTokenEvent = new com.torsavio.dsp.service.event.Event(
                                    "sp/action/updateAccountSettings", null, fTokentProperties,
                                    aEvent.getProgressListener());
                            fContext.sendEvent(fTokenEvent);
                        }
                        System.out.println("----PINLess-----------:" + retryCount);

                        ClientCore core = getSyncClientCore((Configuration) this.fContext.getService(Configuration.class.getName()),	// $codepro.audit.disable
                                initSyncSettings(aEvent), accountName);
                        core.setProgressListener(getProgressListener(aEvent));
                        setSyncInitialStatus();
                        syncResult = core.synchronize(nameForDatabase);						// $codepro.audit.disable logExceptions

                        retryCount++;
                    } while ((syncResult.getCode()== 17 || syncResult.getCode()== 2) && retryCount < 1);

                }

                // These fields feed getResultProperties and getErrorResultProperties, so they must
                // be set before the switch builds any result.
                fLastSyncError = syncResult.getCode();
                fSyncBoxDirectUrl = syncResult.getUrl();
                fSyncMode = 200;

                fLogService.log(Integer.MIN_VALUE, "SyncManager|SYNC: execute result code " //$NON-NLS-1$
                        + syncResult.getCode());

                switch (syncResult.getCode()) {

                    // Code 1 is logged as cancelled and reported with result code 2 and the normal
                    // result table.
                    case 1: {
                        fLogService.log(Integer.MIN_VALUE, "SyncManager|SYNC: sync cancelled");//$NON-NLS-1$
                        setEventResult(aEvent, 2, getResultProperties());
                        return;
                    }

                    case 0: {
                        break;
                    }
                    // For codes 2 and 17, account settings are refreshed once and the whole sync
                    // rerun; the PROVISIONED_ON_AUTH_ERROR tag on the event stops the nested
                    // executeSync from refreshing again, so it ends with code 25.
                    case 2:
                    case 17: {
                        String errorAlreadyProvisionedTag = "PROVISIONED_ON_AUTH_ERROR";
                        if (aEvent.getProperties().containsKey(errorAlreadyProvisionedTag) == false) {
                            aEvent.setProperty(errorAlreadyProvisionedTag, Boolean.TRUE);
                            Event event = new com.torsavio.dsp.service.event.Event("sp/action/updateAccountSettings", null, //$NON-NLS-1$
                                    aEvent.getProperties(), (ProgressListener) aEvent
                                    .getProgressListener());

                            fContext.sendEvent(event);
                            // The refresh event is sent with aEvent's own properties, so anything
                            // the refresh service stores there is seen by the rerun.
                            if (event.getResult().getOperationResult() == 0) {
                                executeSync(aEvent);
                                return;
                            }
                            else if(event.getResult().getProperties() != null && (Integer)event.getResult().getPropertyByName("resultCode") != null){
                                throw new SyncplatformServiceException(((Integer)event.getResult().getPropertyByName("resultCode")).intValue());
                            }
                            setFailEventResult(aEvent, 25,
                                    syncResult.getException().getMessage(), accountName);
                        }
                        else{
                            setFailEventResult(aEvent, 25,
                                    syncResult.getException().getMessage(), accountName);
                        }
                        return;
                    }

                    // Uses the F1Exception overload, so the exception detail and cause are kept in
                    // the reported exception.
                    case 3: {
                        setFailEventResult(aEvent, 5,
                                syncResult.getException());
                        return;
                    }

                    case 5: {
                        setFailEventResult(aEvent, 7,
                                syncResult.getException().getMessage());
                        return;
                    }

                    case 7: {
                        setFailEventResult(aEvent, 10,
                                syncResult.getException().getMessage());
                        return;
                    }

                    case 8: {
                        setFailEventResult(aEvent, 8,
                                syncResult.getException().getMessage());
                        return;
                    }

                    case 12: {
                        setFailEventResult(aEvent, 13,
                                syncResult.getException().getMessage());
                        return;
                    }

                    case 18: {
                        setFailEventResult(aEvent, 31,
                                syncResult.getException().getMessage());
                        return;
                    }

                    // setRetryInterval must run first: it sets fDiff, which the next call turns
                    // into a RETRY_AFTER_TIME entry; "failure.retry" is added only when that entry
                    // was produced.
                    case 19: {
                        setRetryInterval(accountName, aEvent, syncResult);
                        setFailEventResult(aEvent, 29,
                                syncResult.getException().getMessage());
                        if (aEvent.getResult().getProperties().containsKey(Event.RETRY_AFTER_TIME)) {
                            aEvent.getResult().getProperties().put("failure.retry", Boolean.TRUE);
                        }
                        return;
                    }

                    // The server gave a new sync URL; after applying it the switch falls through
                    // to the success result below.
                    case 20:{
                        updateSyncUrlSettings(syncResult, (ProgressListener) aEvent.getProgressListener());
                        break;
                    }
                    case 21: {
                        setFailEventResult(aEvent, 426,
                                syncResult.getException().getMessage());
                        return;
                    }

                    case 22: {
                        setFailEventResult(aEvent, 430,
                                syncResult.getException().getMessage());
                        return;
                    }

                    // Unlisted codes fail with 11; when the result has no exception the text
                    // carries the raw code, for example "Sync process failed, error code: 9".
                    default: {
                        setFailEventResult(aEvent,
                                11,
                                syncResult.getException() != null ? syncResult.getException().getMessage() : "Sync process failed, error code: " + syncResult.getCode());
                        return;
                    }

                }

                fLogService.log(Integer.MIN_VALUE, "SyncManager|SYNC: sync success"); //$NON-NLS-1$
                setEventResult(aEvent, 0,
                        getResultProperties());
            }
        }
    }


    /**
     * Schedules a retry alarm from the Retry-After header of the HttpException in the result and
     * records the delay in fDiff as whole minutes rounded up; does nothing for a forced sync or
     * when the header is missing, not in the future, or not an integer.
     */
    private void setRetryInterval(String accountName, Event aEvent, SyncResult syncResult) {

        System.err.println("cfsss.SyncManager.setRetryInterval");

        if (aEvent.getProperties().containsKey("FORCEFULL_SYNC")) {
            if ((Boolean) aEvent.getProperties().get("FORCEFULL_SYNC")) {
                System.out.println("Manual Sync -- Not going to retry");
                return;
            }
        }

        String key = "Retry-After".toLowerCase();
        // The header key is lowercased, so it must match how HttpException stores header names.
        Object value = ((HttpException) syncResult.getException()).getHeader(key);
        System.err.println("cfsss.SyncManager.setRetryInterval, value: " + value + ", "
                + (value != null ? value.getClass() : null));
        // A Date header gives an absolute time: a date 150000 ms ahead arms the alarm 150000 ms
        // from now and gives fDiff = ceil(2.5) = 3.
        if (value instanceof Date) {
            Date d = (Date) value;
            long diff = d.getTime() - System.currentTimeMillis();
            if (diff > 0) {
                System.err.println("cfsss.SyncManager.setRetryInterval, setting Alarm, 1: " + diff);
                setAlarm(new AlarmEvent(System.currentTimeMillis() + diff,0, accountName), accountName);
                fDiff = (int) Math.ceil(diff / 1000f / 60f);
            }
        } else {
            // Otherwise the value is read as seconds: "90" arms the alarm 90000 ms ahead and gives
            // fDiff = ceil(1.5) = 2.
            String second = (String) value;
            if (second != null) {
                try {
                    int secondi = Integer.parseInt(second);
                    if (secondi > 0) {
                        System.err.println("cfsss.SyncManager.setRetryInterval, setting Alarm, 2: " + secondi);
                        setAlarm(new AlarmEvent(System.currentTimeMillis() + secondi * 1000,0, accountName), accountName);
                        // seconds to minutes
                        fDiff = (int) Math.ceil(secondi / 60f);
                    }
                } catch (NumberFormatException nfe) {
                    // An unparsable value leaves no alarm and fDiff unchanged.
                    nfe.printStackTrace();
                }
            }
        }
    }


    /**
     * Replaces any alarm already registered for the account with aEvent and records the retry in
     * preferences; nothing happens when the alarm service is absent.
     */
    private void setAlarm(AlarmEvent aEvent, String accountName) {
        AlarmManager alaram_mgr = (AlarmManager) fContext
                .getService(AlarmManager.class.getName());

        if (alaram_mgr != null && aEvent != null) {
            fPreferences.putBoolean("NeedRetry", true);

            // Removing before adding keeps a single pending retry alarm per account instead of
            // stacking them.
            alaram_mgr.removeAlarm(accountName, aEvent);

            fPreferences
                    .putLong("RetryHandler/registeredAlarmTime", aEvent.getInitialDate().getTime());
            alaram_mgr.addAlarm(accountName, aEvent);
        }
    }

    /**
     * Stores the URL from the Location header of the redirect error as the new connection URL
     * through an applySettings event.
     */
    private void updateSyncUrlSettings(SyncResult result, ProgressListener aProgressListener){
        Hashtable settings = new Hashtable();
        String location = "Location".toLowerCase();
        String syncURL = ((HttpException) result.getException()).getHeader(location).toString();
        if(syncURL != null){
            // Cuts the "?e=tablet" suffix and everything after it, for example "base?e=tablet&x"
            // becomes "base", since initSyncSettings appends that suffix itself for tablets.
            int temp = syncURL.indexOf("?e=tablet");
            if(temp != -1){
                syncURL = syncURL.substring(0, temp);
            }
        }
        settings.put("sm_connection_url", syncURL);

        Event event = new com.torsavio.dsp.service.event.Event("sp/action/applySettings", null, //$NON-NLS-1$
                settings, aProgressListener);
        fContext.sendEvent(event);
        event.getResult();
    }


    /**
     * Failure result whose text is "no error message" when the given text is null or blank; the
     * logged line carries the text and code, and any pending fDiff is attached as
     * RETRY_AFTER_TIME.
     */
    private void setFailEventResult(Event aEvent, int aErrorCode, String errorText) {
        String tErrorText = (errorText == null || errorText.trim()
                .length() == 0) ? "no error message" : errorText; //$NON-NLS-1$
        fLogService.log(Integer.MIN_VALUE, new StringBuffer(128).append(
                "SyncManager|SYNC: setFailEventResult ").append(tErrorText).append( //$NON-NLS-1$
                " ErrorCodes code: ").append(aErrorCode) //$NON-NLS-1$
                .toString());

        setEventResult(aEvent, 3,
                getErrorResultProperties(aErrorCode,
                        new SyncplatformServiceException(aErrorCode, tErrorText)));
    }

    /**
     * Variant that adds accountName to the result table; it neither logs nor attaches a pending
     * retry time, and only a null text is replaced.
     */
    private void setFailEventResult(Event aEvent, int aErrorCode, String errorText,String acccountName){
        String tErrorText = (errorText == null ) ? "no error message" : errorText; //$NON-NLS-1$
        setEventResult(aEvent, 3,
                getErrorResultProperties(aErrorCode,
                        new SyncplatformServiceException(aErrorCode, tErrorText),acccountName));
    }

    private void setFailEventResult(final Event aSourceEvent, int aErrorCode,
                                    final F1Exception exception) {
        setEventResult(aSourceEvent, 3,
                getErrorResultProperties(aErrorCode,
                        new SyncplatformServiceException(aErrorCode, exception.getMessage(),
                                exception.getExceptionDetail(), exception)));
    }

    /**
     * Package-private factory for the sync core.
     */
    ClientCore getSyncClientCore(Configuration aConfig, SyncSettings aSyncSettings, String accountName) {
        return new ClientCoreImpl(aConfig, aSyncSettings, accountName);
    }

    /**
     * Wraps the caller's "syncProgressListener" (may be null) in a new cancellable wrapper and
     * remembers it for later cancel requests.
     */
    private ProgressListener getProgressListener(Event aEvent) {
        ProgressListener pl = (ProgressListener) aEvent.getPropertyByName("syncProgressListener");
        fPLInterrupter = new ProgressListnerInterrupter(pl);

        return fPLInterrupter;
    }

    @Override
    protected void handleEventInternal(Event aEvent, ServiceReference aServiceRef) throws Exception {
        Object token = aEvent.getPropertyByName("id");

        if (SM_EVENT_START_SYNC.equals(aEvent.getTopic())) {
            // fUniqueToken must be set before executeSync, since every result table built during
            // the sync includes it.
            fUniqueToken = (token == null) ? new Object() : token;
            // This executes synchronously.
            executeSync(aEvent);
        } else if (SM_EVENT_CANCEL_SYNC.equals(aEvent.getTopic())) {
            // Cancelling sets a flag; the sync stops at its next progress callback, which throws
            // OperationCancelledException.
            if (fPLInterrupter != null) {
                fPLInterrupter.cancel();
            }
        }
    }

    /**
     * If synchronize throws, fLastSyncError keeps this marker; on a normal return it is
     * overwritten by the result code.
     */
    private void setSyncInitialStatus() {
        if (fLastSyncError == 0) {
            fLastSyncError = SYNC_CANCELLED_BY_DEVICE;
        }
    }

    /**
     * Event property first, then the preference of the same name; null when neither exists.
     */
    private String getPropertyValue(Event aEvent, String aName) {

        String value = (String) aEvent.getPropertyByName(aName);
        if (value == null) {
            value = fPreferences.getString(aName, null);
        }

        return value;
    }
    /**
     * Builds connection, credential and data-class settings for one sync from the event and
     * preferences, and loads the sync-state fields reported in results; throws code 2 when
     * mandatory settings are missing.
     */
    private SyncSettings initSyncSettings(Event aEvent) throws SyncplatformServiceException {
        if (!isMandatorySettingsAvailable(aEvent)) {
            throw new SyncplatformServiceException(
                    2,
                    "SyncManager required settings missing.");
        }

        SyncSettings ss = new SyncSettings();

        String accountName = (String) aEvent.getProperties().get("accountName");
        String fAppToken = (String) aEvent.getProperties().get("APP_TOKEN");


        // Three credential layouts: a "Google" account, a non-tablet account, and a tablet
        // account; an APP_TOKEN on the event replaces the password and turns on SSO with the phone
        // number sent alongside.
        if(accountName.equalsIgnoreCase("Google")){
            ss.setUrl(fPreferences.getString("sm_connection_url", null) + "?e=google.device");
            ss.setUser(readFromAccountsPrefs("deviceUserName", accountName));
            if (fAppToken != null){
                ss.setPassword(fAppToken);
                ss.set_X_F1_MDN(fPreferences.getString("phoneNumber",""));
                ss.setSSOEnabled(true);
            }else{
                ss.setPassword(readFromAccountsPrefs("devicePassword", accountName));
                if(ss.getPassword() == null)
                    ss.setPassword(readFromAccountsPrefs("authPasswd", accountName));
                ss.setSSOEnabled(false);
            }
        }else{
            if (!fPreferences.getBoolean("device_tablet_type", false)) {
                ss.setUrl(getPropertyValue(aEvent, "sm_connection_url"));
                ss.setUser(readFromAccountsPrefs("authUsername", accountName));

                if (fAppToken != null){
                    ss.setPassword(fAppToken);
                    ss.setSSOEnabled(true);
                    ss.set_X_F1_MDN(fPreferences.getString("phoneNumber",""));
                }else{
                    ss.setPassword(readFromAccountsPrefs("authPasswd", accountName));
                    // With no stored password for the account, a password passed on the event is
                    // used instead.
                    if(!accountPreferencesContainsKey("authPasswd", accountName))
                        ss.setPassword((String) aEvent.getPropertyByName("authPasswd"));
                    ss.setSSOEnabled(false);
                }
            }else{

                // On a tablet only the account whose name equals the stored phone number may use
                // the app token; other accounts use the device password and device id.
                if(accountName.equals(fPreferences.getString("phoneNumber", ""))){
                    if (fAppToken != null){
                        ss.setPassword(fAppToken);
                        ss.setSSOEnabled(true);
                        ss.set_X_F1_MDN(fPreferences.getString("phoneNumber",""));
                    }else{
                        ss.setPassword(readFromAccountsPrefs("devicePassword", accountName));
                        ss.setSSOEnabled(false);
                        ss.setEndPointID(fPreferences.getString("device_id", null));
                    }
                }else{
                    ss.setPassword(readFromAccountsPrefs("devicePassword", accountName));
                    ss.setSSOEnabled(false);
                    ss.setEndPointID(fPreferences.getString("device_id", null));
                }

                ss.setUrl(fPreferences.getString("sm_connection_url", null) + "?e=tablet");
                ss.setUser(readFromAccountsPrefs("deviceUserName", accountName));
                // Last fallback for tablets: the account's authPasswd when no device password or
                // token was found.
                if(ss.getPassword() == null)
                    ss.setPassword(readFromAccountsPrefs("authPasswd", accountName));
            }
        }

        // A one-shot flag: it is removed once read, so device info is forced into a single sync
        // only.
        if (fPreferences.getBoolean(SM_FORCE_SEND_DEVINFO, false)) {
            fPreferences.remove(SM_FORCE_SEND_DEVINFO);
            ss.forceSendingDevinfo();
        }

        if (fPreferences.containsProperty("network_retries_count_int")) {
            ss.setNetworkRetries(fPreferences.getInt("network_retries_count_int", 0));
        }

        if (fPreferences.containsProperty("network_retry_delay_int")) {
            ss.setNetworkRetryDelay(fPreferences.getInt("network_retry_delay_int", 0));
        }

        if (fPreferences.containsProperty("network_timeout_int")) {
            ss.setConnectionTimeout(fPreferences.getInt("network_timeout_int", 0));
        }

        fSyncInitiator = fPreferences.getInt(SM_SYNC_INITIATOR_ID,
                1);
        ss.setSirp(new SyncSettings.InfoSIRP(fSyncInitiator));

        fConflictResolution = fPreferences.getInt(SM_CONFLICT_RESOLUTION,
                1);
        ss.setConflictRes(fConflictResolution);

        fLastSyncError = fPreferences.getInt(SM_LAST_SYNC_ERROR, 0);
        fDataClasses = fPreferences.getInt(SM_DATA_CLASSES,
                1);

        fSyncMode = readIntFromAccountsPrefs(SM_SYNC_MODE, 201, accountName);
        fFilteringOn = fPreferences.getBoolean(SM_FILTERING_ON, false);

        // A nonzero saved error from the previous sync is reported to the server, with its code
        // mapped by getERPCode.
        if (fLastSyncError != 0) {
            ss.setErp(new SyncSettings.InfoERP(getERPCode(), fLastSyncError));
        }

        // bit 1: contacts, bit 2: calendar, bit 4: tasks
        if ((fDataClasses & 1) != 0) {
            // fDataClasses is a bitmask: 3 adds contacts and calendar as "CALENDAR_ONLY" because
            // bit 4 is clear, while 7 adds contacts, calendar as "CALENDAR" and tasks; filtering
            // swaps in the short names.
            ss.addDataclass(new SyncSettings.SyncDataclass(fSyncMode, "contacts",
                    fFilteringOn ? "CON" : "CONTACTS"));
        }

        if ((fDataClasses & 2) != 0) {
            ss.addDataclass(new SyncSettings.SyncDataclass(fSyncMode, "calendar",
                    fFilteringOn ? "CAL"
                            : ((fDataClasses & 4) == 0 ? "CALENDAR_ONLY"
                                : "CALENDAR")));
        }

        if ((fDataClasses & 4) != 0) {
            ss.addDataclass(new SyncSettings.SyncDataclass(fSyncMode, "tasks",
                    "TASKS"));
        }

        ss.setVersion(2);
        ss.setEncoding("application/vnd.syncml+wbxml");
        ss.setPingTimeout(180);
        ss.enableAsyncDatabase();

        return ss;
    }

    /**
     * Checks that a URL, user name and password source exist for the account type that
     * initSyncSettings will use.
     */
    private boolean isMandatorySettingsAvailable(Event aEvent) {
        boolean result = true;
        String accountName = (String) aEvent.getProperties().get("accountName");
        if (accountName != null && accountName.equalsIgnoreCase("Google")) {
            if (fPreferences.containsProperty("sm_connection_url")
                    && accountPreferencesContainsKey("deviceUserName", accountName)
                    && accountPreferencesContainsKey("devicePassword", accountName))
                result = true;
            else
                result = false;
        }else{

            if (!fPreferences.getBoolean("device_tablet_type", false)) {
                // Non-tablet: the URL and password may come from either preferences or the event,
                // but the user name must be in account preferences.
                if (((!fPreferences.containsProperty("sm_connection_url") && aEvent.getPropertyByName("sm_connection_url") == null) || !accountPreferencesContainsKey("authUsername", accountName) || (!accountPreferencesContainsKey("authPasswd", accountName)
                        && aEvent.getPropertyByName("authPasswd") == null)))
                    result = false;
            }else{
                // Tablet: complete stored settings pass; otherwise the check fails only when the
                // event carries neither devicePassword nor APP_TOKEN, so either of those is
                // enough.
                if (fPreferences.containsProperty("sm_connection_url") && accountPreferencesContainsKey("deviceUserName", accountName) && (accountPreferencesContainsKey("devicePassword", accountName) ))
                    result = true;
                else if (aEvent.getPropertyByName("devicePassword") == null && aEvent.getPropertyByName("APP_TOKEN") == null )
                    result = false;

            }
        }
        return result;
    }

    /**
     * Attaches the response as the result of the request event; codes used here are 0 for success,
     * 2 for cancel and 3 for failure.
     */
    private void setEventResult(Event aSourceEvent, int aResultCode, Hashtable params) {
        aSourceEvent.setResult(new com.torsavio.dsp.service.event.Event(SM_EVENT_SYNC_RESPONSE,
                null, params, aResultCode, aSourceEvent.getProgressListener()));
    }

    /**
     * Success and cancel results report the current sync-state fields.
     */
    private Hashtable getResultProperties() {
        Hashtable params = new Hashtable();

        params.put("id", fUniqueToken);
        params.put(SM_SYNC_INITIATOR_ID, new Integer(fSyncInitiator));
        params.put(SM_CONFLICT_RESOLUTION, new Integer(fConflictResolution));
        params.put(SM_DATA_CLASSES, new Integer(fDataClasses));
        params.put(SM_LAST_SYNC_ERROR, new Integer(fLastSyncError));
        params.put(SM_SYNC_MODE, new Integer(fSyncMode));
        params.put(SM_SYNC_BOX_URL, fSyncBoxDirectUrl);

        return params;
    }

    private Hashtable getErrorResultProperties(int aErrorCode) {
        Hashtable params = new Hashtable();

        params.put("id", fUniqueToken);
        params.put("resultCode", new Integer(aErrorCode));
        if (fSyncBoxDirectUrl != null) {
            params.put(SM_SYNC_BOX_URL, fSyncBoxDirectUrl);
        }

        return params;
    }

    /**
     * Attaches the exception and any pending retry time; fDiff is cleared so the delay is reported
     * by only one result.
     */
    private Hashtable getErrorResultProperties(int aErrorCode, Exception exception) {
        Hashtable params;

        params = getErrorResultProperties(aErrorCode);
        params.put("exception", exception);
        if (fDiff > 0) {
            params.put(Event.RETRY_AFTER_TIME, new Integer(fDiff));
            fDiff = 0;
        }
        return params;
    }

    private Hashtable getErrorResultProperties(int aErrorCode, Exception exception,
                                               String accountName) {

        Hashtable params;
        params = getErrorResultProperties(aErrorCode,accountName);
        params.put("exception", exception);
        return params;

    }
    private Hashtable getErrorResultProperties(int aErrorCode,  String accountName) {
        Hashtable params = new Hashtable();

        params.put("id", fUniqueToken);
        params.put("resultCode", new Integer(aErrorCode));
        params.put("accountName", accountName);

        return params;
    }

    /**
     * Maps the previous sync's error code to the code sent in the settings' InfoERP; for example
     * 102 gives 402 and unlisted codes give 403.
     */
    private int getERPCode() {
        int result;
        switch (fLastSyncError) {
            case 1: {
                result = 401;
                break;
            }
            case SYNC_CANCELLED_BY_DEVICE:
            {
                result = 402;
                break;
            }
            case 3: {
                result = 404;
                break;
            }
            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
            case 11:
            case 12:
            case 17:
            case 18: {
                result = 407;
                break;
            }
            default: {
                result = 403;
            }
        }

        return result;
    }

    /**
     * Wraps the caller's progress listener so that a running sync can be cancelled.
     */
    private class ProgressListnerInterrupter implements ProgressListener {
        /**
         * volatile so a cancel from another thread is seen by the thread running the sync
         * callbacks.
         */
        private volatile boolean fIsCanceled;
        private ProgressListener fProgressListner;

        public ProgressListnerInterrupter(ProgressListener aProgressListener) {
            fProgressListner = aProgressListener;
        }

        public void cancel() {
            fIsCanceled = true;
        }

        /**
         * Every forwarding callback calls this first, so after cancel no further progress reaches
         * the wrapped listener.
         */
        private void checkCanceled() throws OperationCancelledException {
            if (fIsCanceled) {
                throw new OperationCancelledException();
            }
        }

        @Override
        public void communicating() throws OperationCancelledException {
            checkCanceled();
            if (fProgressListner != null) {
                fProgressListner.communicating();
            }
        }

        @Override
        public void receivedChangesEstimation(String aDatastoreUri, int aMaxChanges,
                                              int aExpectedAdds, int aExpectedDeletions, int aExpectedReplacements,
                                              int aExpectedMoves) throws OperationCancelledException {
            checkCanceled();
            if (fProgressListner != null) {
                fProgressListner.receivedChangesEstimation(aDatastoreUri, aMaxChanges,
                        aExpectedAdds, aExpectedDeletions, aExpectedReplacements, aExpectedMoves);
            }
        }

        @Override
        public void receivingItem(String aDatastoreUri, String aItemId, int aAction)
                throws OperationCancelledException {
            checkCanceled();
            if (fProgressListner != null) {
                fProgressListner.receivingItem(aDatastoreUri, aItemId, aAction);
            }
        }

        @Override
        public void sendingItem(String aDatastoreUri, String aItemId, int aAction)
                throws OperationCancelledException {
            checkCanceled();
            if (fProgressListner != null) {
                fProgressListner.sendingItem(aDatastoreUri, aItemId, aAction);
            }
        }

        @Override
        public void stateChanged(int aState) throws OperationCancelledException {
            checkCanceled();
            if (fProgressListner != null) {
                fProgressListner.stateChanged(aState);
            }
        }

        /**
         * Retry notifications are neither forwarded nor checked for cancellation.
         */
        @Override
        public void retryCommunicating(int remainingRetries)
                throws OperationCancelledException {
        }
    }
}
