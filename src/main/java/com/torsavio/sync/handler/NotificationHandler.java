/*
 * Turns incoming events into client-sync requests and records who started a sync. SMS and C2DM
 * broadcasts lead to a SAS sync. Tablets are driven by an action code and the device user name;
 * other devices use the stored phone number. An "sp/action/sync" event only writes initiator
 * details into the account preferences. An alarm notification for a provisioned account starts a
 * scheduled sync when it is forced by age or when contacts have changed. Every sync request is
 * built by sendSyncPending as an "sp/action/clientSync" event.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * Handles sync notifications (SMS, C2DM, alarms and sync requests)
 *
 */
public class NotificationHandler extends AbstractHandler {

    /**
     * Property defined to hold account names in sas event notification
     */
    private static final String SYNC_ACCOUNT_NAME = "com.torsavio.android.sync.extra.ACCOUNT_NAME";

    /**
     * Property defined to hold synctype of sas event notification
     */
    private static final String EXTRA_SYNC_TYPE = "com.torsavio.android.sync.extra.SYNC_TYPE";

    /**
     * Property defined to hold device user name of sas event notification for tablet devices
     */
    private static final String DEVICE_USER_NAME = "deviceUserName";

    /**
     * Property defined for scheduled sync type
     */
    private static final Integer EXTRA_SYNC_TYPE_SCHEDULED = new Integer(2);

    /**
     * Property defined for SMS type events
     */
    private static final String SAS_TYPE_TAG = "TYPE=SAS;";

    /**
     * Property defined for Sas type
     */
    private static final Integer EXTRA_SYNC_TYPE_SAS = new Integer(3);

    /**
     * Property defined for scheduled sync type forced
     */
    private static final Integer EXTRA_SYNC_TYPE_SCHEDULED_FORCED = new Integer(4);

    /**
     * Property defined maximum timeout of 28 days (1000ms * 3600 * 24 * 28 = 2419200000)
     */
    public static final long FORCE_SYNC_TIME = 2419200000L;

    /**
     * Values of the "ACTION" property on tablet broadcasts. "1" leads to a SAS sync, and "2"
     * forwards the event when it carries "NewMdn".
     */
    private static final String ACTION_KEY = "ACTION";
    private static final String ACT_OOS = "1";
    private static final String ACT_PROP_CHANG = "2";
    /**
     * Property defined for mobile number change type
     */
    private static final Integer EXTRA_MDN_CHG_TYPE = new Integer(5);

    public static final String C2DM_ID_ACTION = "com.torsavio.android.sync.service.impl.handler.REFRESH_C2DM_ID";

    public NotificationHandler() {
        super(EXTRA_SYNC_TYPE);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {

        if ("sp/broadcast/sms".equals(event.getTopic()) || "sp/broadcast/c2dm".equals(event.getTopic())) {
            // The tablet flag decides the path. Tablets are handled by action code; other devices
            // always get a SAS sync for the stored phone number.
            if (fPreferences.getBoolean("device_tablet_type", false)) {
                String action = (String) event.getPropertyByName(ACTION_KEY);
                String deviceUserName = (String) event.getPropertyByName("DEVICEUSERNAME");
                if (action != null && action.equals(ACT_OOS)) {
                    if (deviceUserName != null && isProvisioned(deviceUserName)) {
                        sendSyncPending(EXTRA_SYNC_TYPE_SAS, deviceUserName, (ProgressListener) event.getProgressListener());
                    }
                } else if (action != null && action.equals(ACT_PROP_CHANG)) {
                    // mobile number change
                    String enablePinManagement = (String) event.getPropertyByName("EnablePinManagement");
                    String newMdn = (String) event.getPropertyByName("NewMdn");
                    if (newMdn != null) {
                        // The original event is re-sent through the context unchanged, so its
                        // topic and properties are preserved.
                        fContext.sendEvent(event);
                    }
                }
            } else {
                // The number may be null if never stored; see sendSyncPending for what that means.
                String deviceMdn = fPreferences.getString("phoneNumber", null);
                sendSyncPending(EXTRA_SYNC_TYPE_SAS, deviceMdn, (ProgressListener) event.getProgressListener());
            }
        } else {
            // The account name is read straight from the property table. On the alarm path it is
            // compared against "alarmId".
            String accountName = (String) event.getProperties().get("accountName");

            if ("sp/action/sync".equals(event.getTopic())) {
                // store the sync initiator information
                setSessionSyncInitiator(event, accountName);
            } else {
                // Provisioning is checked first, then the topic. The alarm's "alarmId" must equal
                // the account name, so alarms for other accounts do nothing.
                if (isProvisioned(accountName) && ("sp/broadcast/alarmNotification".equals(event.getTopic()))
                        && accountName != null && accountName.equals(event.getPropertyByName("alarmId"))) {
                    // A forced sync skips both the manual-rule check and the database-change
                    // check.
                    boolean isForceSync = isForceSync(accountName);
                    if (isForceSync
                            || (!isManualScheduleRule(accountName) && isDatabaseChanges(accountName)
                    )
                            ) {
                        sendSyncPending(isForceSync ? EXTRA_SYNC_TYPE_SCHEDULED_FORCED : EXTRA_SYNC_TYPE_SCHEDULED, accountName,
                                (ProgressListener) event.getProgressListener());
                    }
                }
            }
        }
    }

    /**
     * Reads the global "NeedRetry" preference flag, defaulting to false.
     */
    private boolean isRetryDetected() {
        return fPreferences.getBoolean("NeedRetry", false);
    }

    private boolean isRetryOperation(Event event) {

        // Only a Boolean TRUE counts. A missing property or a value of any other type means false.
        return Boolean.TRUE.equals(event.getPropertyByName("retryEnabled"));
    }

    private boolean isManualScheduleRule(String accountName) {
        // An account whose "scheduleRule" is "U" gets no change-driven alarm sync, though a forced
        // sync still applies.
        return "U".equals(readFromAccountsPrefs("scheduleRule", accountName));
    }

    private boolean isForceSync(String accountName) {
        // Only the first key starting with "lastSuccessfulSyncTime_", in enumeration order, is
        // used. With no such key the result is false.
        Enumeration en = getAccountPreferences(accountName).keys();
        while (en.hasMoreElements()) {
            String key = en.nextElement().toString();
            if (!key.startsWith("lastSuccessfulSyncTime_")) {
                continue;
            }
            long lastSync = getAccountPreferences(accountName).getLong(key, System.currentTimeMillis());
            // The extra hour makes the sync due one hour before the 28-day mark. For example, 27
            // days 23 hours is 2,415,600,000 ms; adding 3,600,000 gives 2,419,200,000, which is at
            // least FORCE_SYNC_TIME, so the result is true.
            return System.currentTimeMillis() - lastSync + 3600000L >= FORCE_SYNC_TIME;
        }
        return false;
    }

    private void setSessionSyncInitiator(Event event, String accountName) {

        // Checks run in priority order: SAS first, then retry or scheduled, then manual. Values 3
        // and 2 match EXTRA_SYNC_TYPE_SAS and EXTRA_SYNC_TYPE_SCHEDULED.
        if (EXTRA_SYNC_TYPE_SAS.equals(event.getPropertyByName(EXTRA_SYNC_TYPE))) {
            fLogService.log(800, "NotificationHandler|SMS|SYNC: Sync initiator sms");

            writeIntoAccountsPrefs("smSyncInitiatorID", 3,
                    accountName);

            writeIntoAccountsPrefs("syncTypeInProgress", 3, accountName);

        } else if (isRetryOperation(event)
                || EXTRA_SYNC_TYPE_SCHEDULED.equals(event.getPropertyByName(EXTRA_SYNC_TYPE))
                || EXTRA_SYNC_TYPE_SCHEDULED_FORCED.equals(event.getPropertyByName(EXTRA_SYNC_TYPE))) {
            fLogService.log(800, "NotificationHandler|SCHEDULE|SYNC: Sync initiator scheduled");

            writeIntoAccountsPrefs("smSyncInitiatorID", 2,
                    accountName);

            writeIntoAccountsPrefs("syncTypeInProgress", 2, accountName);

        } else {
            fLogService.log(800, "NotificationHandler|SYNC: Sync initiator manual");
            // The manual case writes only the initiator, leaving any earlier "syncTypeInProgress"
            // value untouched.
            writeIntoAccountsPrefs("smSyncInitiatorID", 1, accountName);
        }

    }

    private void sendSyncPending(Integer eventType, String accountName, ProgressListener progressListener) {
        // A Hashtable rejects null values, so a null account name for a SAS or scheduled type
        // makes put throw NullPointerException.
        Hashtable props = new Hashtable();
        props.put(EXTRA_SYNC_TYPE, eventType);
        if (eventType.equals(EXTRA_SYNC_TYPE_SAS)) {
            // SAS requests on tablets carry the name under "deviceUserName"; elsewhere it goes
            // under the account-name extra.
            if (fPreferences.getBoolean("device_tablet_type", false)) {
                props.put(DEVICE_USER_NAME, accountName);
            } else {
                props.put(SYNC_ACCOUNT_NAME, accountName);
            }
        } else if (eventType.equals(EXTRA_SYNC_TYPE_SCHEDULED) || eventType.equals(EXTRA_SYNC_TYPE_SCHEDULED_FORCED)) {
            props.put(SYNC_ACCOUNT_NAME, accountName);
        }

        fContext.sendEvent(new Event("sp/action/clientSync", null, props, progressListener));
    }

    private boolean isDatabaseChanges(String accountName) throws ConfigurationException, DatabaseException {

        Database fDatabase = null;
        Database gogleCtDb = null;
        String dataBaseAccountName = accountName;
        try {
            // Non-tablet devices always check the contacts database of a fixed account name.
            // Tablets use the given name, or the stored phone number when the name is null.
            if (!fPreferences.getBoolean("device_tablet_type", false)) {
                dataBaseAccountName = "Backup Assistant";
            } else if (accountName == null) {
                dataBaseAccountName = fPreferences.getString("phoneNumber", "");
            }

            fDatabase = ((Configuration) fContext.getService(Configuration.class.getName()))
                    .getDatabaseFactory()
                    .getDatabase("contacts", dataBaseAccountName);

            // A second contacts database is checked only when "googleProvisionState" is set.
            if (fPreferences.getBoolean("googleProvisionState", false)) {
                gogleCtDb = ((Configuration) fContext.getService(Configuration.class.getName()))
                        .getDatabaseFactory()
                        .getDatabase("contacts", "Google");
            }

            // Returns true when either database reports modified records.
            return fDatabase.isModifiedRecords() || (gogleCtDb != null ? gogleCtDb.isModifiedRecords() : false);
        } finally {

            // Both databases are closed in finally, even if isModifiedRecords throws.
            if (fDatabase != null) {
                fDatabase.close();
            }
            if (gogleCtDb != null) {
                gogleCtDb.close();
            }
        }
    }

    private boolean isProvisioned(String accountName) {
        // Reads only the device-wide "phProvisionState" flag, so the accountName argument does not
        // affect the result.
        return fPreferences.getBoolean("phProvisionState", false);
    }

    private boolean isSyncSMSReceived(Event event) {
        String smsPayload = (String) event.getPropertyByName("smsPayload");

        // True only when the payload contains "TYPE=SAS;" and an "smsOriginator" property is
        // present.
        return smsPayload != null && smsPayload.indexOf(SAS_TYPE_TAG) != -1
                && event.getPropertyByName("smsOriginator") != null;
    }

}
