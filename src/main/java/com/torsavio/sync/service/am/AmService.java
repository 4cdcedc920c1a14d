/*
 * Runs account-management transactions in response to bundle events. A request event reads
 * connection settings from the session preferences, builds an AMManager, wraps it with the event's
 * properties and data in an AmTask, runs that task on the calling thread and sets the task's
 * result on the event. A cancel event sets the volatile fIsCanceling flag and cancels the matching
 * tasks in fTasks, which holds every task that is currently running. start must run before
 * handleEvent, because it creates fTasks and fetches the log service. When a transaction reports
 * that the server URL moved, the new URL is sent out as an apply-settings event.
 */
package com.torsavio.sync.service.am;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.session.AccountsSession;
import com.torsavio.sync.service.session.Session;
import com.torsavio.syncml.sdk.am.AMManager;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;
import com.torsavio.syncml.sdk.transport.Transport;

import java.util.Hashtable;
import java.util.Vector;

public class AmService implements BundleActivator, EventHandler {
    // preferences

    private Preferences fSessionPrefs;

    /**
     * Overwritten by every getAccountPreferences call, so it only holds the preferences of the
     * account looked up most recently.
     */
    private Preferences fAccountPrefs;

    /**
     * Set once in start and used unguarded by every handleEvent call.
     */
    private LogService fLogService;

    private BundleContext fBundleContext;

    // bundle activator stuff and am bundle start/stop/handleEvent

    private volatile boolean fIsCanceling;

    /**
     * Each of these Class fields is filled lazily by class$ on first use and then reused; only
     * getName() of each is used, as the key for a service lookup.
     */
    static Class logServiceClass;

    static Class accountsSessionClass;

    static Class sessionClass;

    static Class transportClass;

    static Class amServiceClass;

    /**
     * Topic names are the class name plus a suffix, e.g.
     * "com.torsavio.sync.service.am.AmService/req", so they stay in step with the class.
     */
    public static final String AM_EVENT_TRANSACTIONS_REQUEST = new StringBuffer()
            .append((amServiceClass == null ? (amServiceClass = class$("com.torsavio.sync.service.am.AmService"))
                    : amServiceClass).getName()).append("/req").toString();

    /**
     * Same pattern as the request topic, with the suffix "/cancel"; handleEvent compares event
     * topics against these constants with equals.
     */
    public static final String AM_EVENT_TRANSACTIONS_CANCEL = new StringBuffer()
            .append((amServiceClass == null ? (amServiceClass = class$("com.torsavio.sync.service.am.AmService"))
                    : amServiceClass).getName()).append("/cancel").toString();

    public static final String AM_EVENT_TRANSACTIONS_RESPONSE = new StringBuffer()
            .append((amServiceClass == null ? (amServiceClass = class$("com.torsavio.sync.service.am.AmService"))
                    : amServiceClass).getName()).append("/resp").toString();

    // preference keys

    public static final String AM_PREF_NEW_PASSWORD = "amNewPasswd";

    public static final String AM_PREF_AUTHHASH = "auth_hash";

    public static final String AM_PREF_PIN = "pin";

    public static final String AM_PREF_ITEMS_NUMBER = "itemsNum";

    public static final String AM_PREF_UPDATES_URL = "updUrl";

    public static final String AM_PREF_INCORRECT_TRANSACTION_INDEX = "incorrectOperationIndex";

    public static final String AM_PREF_NEW_NUMBER = "amNewNumber";

    public static final String AM_PREF_PIN_SMS = "amPinSms";

    public static final String AM_PREF_SUBSCRIPBER_SID = "amSid";

    public static final String AM_PREF_COUNTRIES_LIST = "countries";

    public static final String AM_PREF_ACCOUNT_STATES_LIST = "accountStatesList";

    public static final String AM_PREF_SCHEDULE = "amSchedule";

    public static final String AM_PREF_TRANSACTION_STATUS = "status";

    public static final String AM_PREF_ACCOUNT_STATUS = "accountStatus";

    public static final String AM_PREF_EXPIRATION_DATE = "expirationDate";

    public static final String AM_PREF_ACCOUNT_STATES = "accountStatuses";

    public static final String AM_PREF_EMAIL = "amEmail";

    /**
     * Read from the request event's properties and passed to the AMManager constructor; it stays
     * null when the event has no properties.
     */
    public static final String AM_PREF_SESSION_ID = "amSessionID";

    // tasks

    public static final int AM_TASK_CHECK_FOR_UPDATES = 1;

    public static final int AM_TASK_RETRIEVE_LONG_CODES = 2;

    public static final int AM_TASK_REQUEST_PIN = 5;

    public static final int AM_TASK_CREATE_ACCOUNT = 6;

    public static final int AM_TASK_REUSE_OLD_ACCOUNT = 7;

    public static final int AM_TASK_UPDATE_DEVICE = 8;

    public static final int AM_TASK_GET_ITEMS_NUMBER = 11;

    public static final int AM_TASK_CHANGE_PIN = 12;

    public static final int AM_TASK_UPDATE_PHONE_NUMBER = 13;

    public static final int AM_TASK_FORGOT_PIN = 14;

    public static final int AM_TASK_GET_ACCOUNT_STATUS = 17;

    public static final int AM_TASK_CHECK_USER = 18;

    public static final int AM_TASK_STORE_SCHEDULE = 31;

    public static final int AM_TASK_RESTORE_SCHEDULE = 32;

    public static final int AM_TASK_CREATE_ACCOUNT_ONLY = 33;

    public static final int AM_TASK_ECHO_PIN = 38;

    public static final int AM_TASK_GET_ACCESS_CODE = 39;

    /**
     * Wraps Class.forName so the checked ClassNotFoundException becomes an unchecked
     * NoClassDefFoundError, which lets it be called inside the static field initializers and
     * conditional expressions above.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public AmService() {
        super();
    }

    /**
     * Stores the context and caches the session preferences and log service; the task vector must
     * exist before any event arrives.
     */
    public void start(BundleContext context) throws Exception {
        fBundleContext = context;
        fTasks = new Vector();
        fSessionPrefs = ((Session) context
                .getService((sessionClass == null ? (sessionClass = class$("com.torsavio.sync.service.session.Session"))
                        : sessionClass).getName())).getPreferences();
        fLogService = ((LogService) context
                .getService((logServiceClass == null ? (logServiceClass = class$("com.torsavio.dsp.service.log.LogService"))
                        : logServiceClass).getName()));
    }

    /**
     * Releases nothing and cancels no running tasks.
     */
    public void stop(BundleContext context) throws Exception {
    }

    /**
     * Session preferences are fetched again on each event, so a request uses the settings as they
     * stand at that moment rather than those cached by start.
     */
    public void handleEvent(Event event, ServiceReference ref) {
        fSessionPrefs = ((Session) fBundleContext.getService(
                (sessionClass == null ? (sessionClass = class$("com.torsavio.sync.service.session.Session")) : sessionClass)
                        .getName())).getPreferences();
        if (AM_EVENT_TRANSACTIONS_REQUEST.equals(event.getTopic())) {
            // Clearing the flag keeps a cancel aimed at an earlier transaction from stopping this
            // one.
            fIsCanceling = false;

            fLogService.log(Integer.MIN_VALUE, "AmService: AM transaction start");
            boolean isSSOEnabled = false;
            String accountName = (String) event.getPropertyByName("accountName");
            // Only the presence of the token matters here; its value is not read, and any non-null
            // value turns on SSO.
            Object appToken = event.getPropertyByName("APP_TOKEN");
            if (appToken != null) {
                isSSOEnabled = true;
            }
            Transport transport = (Transport) this.fBundleContext
                    .getService((transportClass == null ? (transportClass = 
                    		class$("com.torsavio.syncml.sdk.transport.Transport")) : transportClass).getName());
            // With no transport service, the request gets a response event with resultCode 17 and
            // returns before any task is created or registered.
            if (transport == null) {
                Hashtable params = new Hashtable();
                params.put("resultCode", new Integer(17));
                Event resp = new Event(AM_EVENT_TRANSACTIONS_RESPONSE, null, params, 3, event.getProgressListener());
                event.setResult(resp);
                return;
            }
            // The "id" property lets a later cancel event pick out this task; without it a fresh
            // Object is used, which no caller holds, so only a cancel with no id reaches the task.
            Object uniqueToken = null;
            String sessionId = null;
            if (event.getProperties() != null) {
                uniqueToken = event.getProperties().get("id");
                sessionId = (String) event.getProperties().get(AM_PREF_SESSION_ID);
            }
            if (uniqueToken == null) {
                uniqueToken = new Object();
            }
            ConnectionInfo connectionInfo = new ConnectionInfo();
            // Encoding defaults to "text/plain"; the URL is null when "am_connection_url" is not
            // set.
            connectionInfo.setEncoding(fSessionPrefs.getString("conEnc", "text/plain"));
            connectionInfo.setUrl(fSessionPrefs.getString("am_connection_url", null));
            if (isSSOEnabled) {
                connectionInfo.setSSOEnabled(isSSOEnabled);
                String phoneNumber = null;
                if (event.getProperties() != null) {
                    phoneNumber = (String) event.getPropertyByName("phoneNumber");
                }
                // A phone number from the event wins; if it is missing or empty, the session
                // preference is used, defaulting to "", so the MDN header value is never null.
                if (phoneNumber == null || phoneNumber.length() == 0) {
                    phoneNumber = fSessionPrefs.getString("phoneNumber", "");
                }
                connectionInfo.set_X_F1_MDN(phoneNumber);
            }
            fLogService.log(Integer.MIN_VALUE, new StringBuffer().append("AmService: connection url ")
                    .append(connectionInfo.getUrl()).toString());
            AMManager amManager = new AMManager(transport, connectionInfo, sessionId);
            // Defaults are 3 retries, a delay of 5 and a timeout of 110 when the preferences lack
            // these keys.
            int retriesCount = fSessionPrefs.getInt("network_retries_count_int", 3);
            int retryDelay = fSessionPrefs.getInt("network_retry_delay_int", 5);
            int networkTimeout = fSessionPrefs.getInt("network_timeout_int", 110);
            amManager.setConnectionProperties(retriesCount, retryDelay, networkTimeout);
            AmTask task = new AmTask(this, event.getProperties(), uniqueToken, event.getData(), amManager);
            // The task is registered before the flag is checked, so a cancel that arrives after
            // the flag was reset still reaches the task, either through the flag or through the
            // fTasks scan.
            fTasks.addElement(task);
            if (fIsCanceling) {
                task.cancel();
            }
            // execute blocks until the transaction ends; the task stays in fTasks for that whole
            // time so it can be cancelled.
            event.setResult(task.execute((ProgressListener) event.getProgressListener()));
            fTasks.removeElement(task);
            // Only a non-null URL that the connection marks as moved is sent on, for example after
            // the server redirected to a new address.
            if (connectionInfo != null && fSessionPrefs != null && connectionInfo.getUrl() != null
                    && connectionInfo.isMoved()) {
                this.updateAmUrlSettings(connectionInfo.getUrl(), (ProgressListener) event.getProgressListener());
            }
        } else if (AM_EVENT_TRANSACTIONS_CANCEL.equals(event.getTopic())) {
            // Set before scanning so that a request about to register its task cancels that task
            // too.
            fIsCanceling = true;

            fLogService.log(Integer.MIN_VALUE, "AmService: AM transaction cancelling");
            Object uniqueToken = event.getPropertyByName("id");
            // Locking fTasks keeps the index walk consistent, because Vector's add and remove use
            // the same monitor.
            synchronized (fTasks) {
                int index = fTasks.size() - 1;
                while (index >= 0) {
                    AmTask amTask = (AmTask) fTasks.elementAt(index);
                    // A null id cancels every running task; otherwise tasks match by reference
                    // identity, not equals, so the caller must pass the same object it gave in the
                    // request.
                    if (uniqueToken == null || uniqueToken == amTask.getUniqueToken()) {
                        amTask.cancel();
                    }
                    --index;
                }
            }
        }
    }

    /**
     * Hands the moved URL to whichever handler takes "sp/action/applySettings", with updateURL set
     * to true; the result of getResult is discarded.
     */
    private void updateAmUrlSettings(String url, ProgressListener progressListener) {
        Hashtable properties = new Hashtable();
        properties.put("am_connection_url", url);
        properties.put("updateURL", new Boolean(true));

        Event applyUrlSettings = new Event("sp/action/applySettings", null, properties, progressListener);
        fBundleContext.sendEvent(applyUrlSettings);
        applyUrlSettings.getResult();
    }

    // utils

    private Vector fTasks;

    protected Preferences getSessionPreferences() {
        return fSessionPrefs;
    }

    protected LogService getlogService() {
        return fLogService;
    }

    /**
     * Each call fetches the AccountsSession service again and caches its answer in fAccountPrefs.
     */
    protected Preferences getAccountPreferences(String accountName) {
        if (accountName != null) {
            fAccountPrefs = ((AccountsSession) this.fBundleContext
                    .getService((accountsSessionClass == null ? (accountsSessionClass = 
                    		class$("com.torsavio.sync.service.session.AccountsSession")) : accountsSessionClass)
                            .getName())).getAccountPreferences(this.fBundleContext, accountName);
        } else {
            // With no account name, the bundle context's "phoneNumber" property is used as the
            // account key instead.
            String account = this.fBundleContext.getProperty("phoneNumber");
            fAccountPrefs = ((AccountsSession) this.fBundleContext
                    .getService((accountsSessionClass == null ? (accountsSessionClass = 
                    		class$("com.torsavio.sync.service.session.AccountsSession")) : accountsSessionClass)
                            .getName())).getAccountPreferences(this.fBundleContext, account);
        }
        return fAccountPrefs;
    }

    public static final String AM_PREFIX_TRANSACTION_RESULT = "results_";
}
