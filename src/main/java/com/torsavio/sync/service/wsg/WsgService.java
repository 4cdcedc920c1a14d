/*
 * Runs WSG transactions when request events arrive and cancels running ones when cancel events
 * arrive, acting as a bundle activator and event handler. start caches the session preferences and
 * the log service, and handleEvent relies on both, so start must run before any event. A request
 * builds a WsgManager from the Transport service, the session URL, the network settings and an
 * optional AM session id. It wraps that manager in a WsgTask, keeps the task in fTasks while it
 * runs, and stores the task's result on the event. If the server reports that the URL has moved,
 * the new URL is applied through a settings event.
 */
package com.torsavio.sync.service.wsg;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.session.AccountsSession;
import com.torsavio.sync.service.session.Session;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * WsgService is a wrapper for WSG SDK.
 * It provides WSG services for other services in the Bundle Context.
 * 
 */
public class WsgService implements BundleActivator, EventHandler {
    //WSG task types
    final public static int WSG_TASK_CHECK_USER                 = 1;
    final public static int WSG_TASK_CREATE_TOKEN               = 2;
    final public static int WSG_TASK_CREATE_DEVICE              = 3;
    final public static int WSG_TASK_GET_DEVICE_ATTRIBUTES      = 4;
    final public static int WSG_TASK_REMOVE_ACCOUNT_ASSOCIATION = 5;
    final public static int WSG_TASK_MODIFY_ACCOUNT_PROPERTIES  = 6;
    final public static int WSG_TASK_GET_ACCOUNT_PU             = 7;
    final public static int WSG_TASK_ADD_ENDPOINT               = 8;
    final public static int WSG_TASK_GET_ENDPOINT               = 9;
    final public static int WSG_TASK_MODIFY_ENDPOINT            = 10;

    final public static String WSG_PREF_DEVICE_ACCOUNT_MDN               = "deviceAccount";
    final public static String WSG_PREF_ASSOCIATED_ACCOUNT_MDN           = "associatedAccountMdn";
    final public static String WSG_PREFIX_TRANSACTION_RESULT             = "results_";
    final public static String WSG_PREFIX_ATTRIBUTES_RESULT              = "attribute_result";
    final public static String WSG_PREF_INCORRECT_TRANSACTION_INDEX      = "incorrectOperationIndex";
    final public static String AM_PREF_SESSION_ID                        = "amSessionID";

    private BundleContext fBundleContext;
    /**
     * Holds the tasks that are currently executing. The cancel path walks this list under the
     * Vector's own lock, which the Vector's synchronized add and remove calls also take.
     */
    private Vector        fTasks;
    private Preferences   fSessionPrefs;
    /**
     * Overwritten on every getAccountPreferences call, so it holds only the preferences of the
     * account looked up last.
     */
    private Preferences   fAccountPrefs;
    private LogService    fLogService;
    /**
     * Set by cancel events and cleared at the start of each request. It is volatile so that the
     * request thread sees a cancel set by another thread.
     */
    private volatile boolean fIsCanceling;

    /**
     * Each topic is the class's fully qualified name plus a suffix, for example
     * "com.torsavio.sync.service.wsg.WsgService/req".
     */
    final public static String WSG_EVENT_TRANSACTIONS_REQUEST =
        WsgService.class.getName() + "/req";
    final public static String WSG_EVENT_TRANSACTIONS_CANCEL =
        WsgService.class.getName() + "/cancel";
    final public static String WSG_EVENT_TRANSACTIONS_RESPONSE =
        WsgService.class.getName() + "/resp";

    /**
     * Called when the Bundle is started.
     */
    public void start(BundleContext context)  throws Exception {
        fBundleContext = context;

        fTasks = new Vector();

        Session session = (Session) context.getService(Session.class.getName());

        // The session preferences are fetched once here and reused by every request, so each
        // request reads its URL and network settings from this object.
        fSessionPrefs = session.getPreferences();

        fLogService = (LogService) context.getService(LogService.class.getName());
    }

    /**
     * Called when the Bundle is stopped.
     */

    public void stop(BundleContext context)  throws Exception {
    }


    /**
     * Responsible for executing task related to WSG. 
     * In order to recognize what kind of task to run, this function examines the atributes in properties Hastable.
     */
    public void handleEvent(Event event, ServiceReference senderService) {
        // The request runs synchronously on the caller's thread, because task.execute blocks until
        // it finishes.
        if (WSG_EVENT_TRANSACTIONS_REQUEST.equals(event.getTopic())) { 
            // Obtain required objects
            fIsCanceling = false;
            fLogService.log(Integer.MIN_VALUE, "WsgService: WSG transaction start");
            Transport transport = (Transport) fBundleContext.getService(Transport.class.getName());

            // With no transport, no task runs and the caller gets a response event with resultCode
            // 17 instead.
            if (transport == null) {
                Hashtable properties = new Hashtable();
                properties.put("resultCode", new Integer(17));
                Event errorEvent = new Event(WSG_EVENT_TRANSACTIONS_RESPONSE, null, properties, 3, event.getProgressListener());

                event.setResult(errorEvent);

                return;
            }

            Object uniqueToken = null;
            String amSessionId = null;

            if (event.getProperties() != null) {
                uniqueToken = event.getProperties().get("id");
                amSessionId = ((String)event.getProperties().get(AM_PREF_SESSION_ID));
            }

            // Without an "id" property the task gets a fresh Object. No cancel event can carry
            // that object, so only a cancel that has no id reaches the task.
            if (uniqueToken == null) {
                uniqueToken = new Object();
            }

            // Create WsgConnectionInfo object
            WsgConnectionInfo wsgConnectionInfo = new WsgConnectionInfo();

            // The URL is read on every request with a null default, so a changed URL takes effect
            // from the next request.
            wsgConnectionInfo.setUrl(fSessionPrefs.getString("wsg_connection_url", null));
            fLogService.log(Integer.MIN_VALUE, "WSG-Service: connection url " + wsgConnectionInfo.getUrl());

            XMLHandler xmlHandler = (XMLHandler) fBundleContext.getService(XMLHandler.class.getName());
            WsgManager wsgManager = new WsgManager(transport, wsgConnectionInfo, amSessionId, xmlHandler);

            // These defaults (3 retries, delay 5, timeout 110) apply when the preferences lack the
            // keys.
            int networkRetriesCount = fSessionPrefs.getInt("network_retries_count_int", 3);
            int networkRetryDelay = fSessionPrefs.getInt("network_retry_delay_int", 5);
            int networkTimeout = fSessionPrefs.getInt("network_timeout_int", 110);
            wsgManager.setConnectionProperties(networkRetriesCount, networkRetryDelay, networkTimeout);

            // Run wsg task
            WsgTask task = new WsgTask(this, event.getProperties(), uniqueToken, event.getData(), wsgManager);

            // The task is added before the flag check. A cancel that lands after the flag reset
            // but before this line finds no task in the list, yet it sets the flag, so the check
            // below still cancels the task.
            fTasks.addElement(task);

            if (fIsCanceling) {
                task.cancel();
            }

            event.setResult(task.execute((ProgressListener)event.getProgressListener()));

            // Removed once execute returns, so later cancels no longer see this task.
            fTasks.removeElement(task);

            // The connection info is shared with the manager, which can mark it as moved and
            // replace its URL; only in that case are the settings updated.
            if (wsgConnectionInfo != null && fSessionPrefs != null && wsgConnectionInfo.getUrl() != null) {
                // server redirected to a new url
                if (wsgConnectionInfo.isMoved()) {
                    updateWSGUrlSettings(wsgConnectionInfo.getUrl(), (ProgressListener) event.getProgressListener());
                }
            }
        } else if (WSG_EVENT_TRANSACTIONS_CANCEL.equals(event.getTopic())) {
            System.out.println("Wsg event cancel :" + event.getTopic());
            fIsCanceling = true;
            fLogService.log(Integer.MIN_VALUE, "WsgService: WSG transaction cancelling");
            // A null id cancels every running task. Otherwise tokens are compared by reference, so
            // the cancel must carry the same object that was passed as the request's "id", not an
            // equal copy.
            Object uniqueToken = event.getPropertyByName("id");

            synchronized (fTasks) {
                // Iterating under the Vector's lock makes concurrent additions and removals wait
                // until the cancel loop ends.
                for (int i = fTasks.size()-1; i >= 0; i--) {
                    WsgTask wsgTask = (WsgTask) fTasks.elementAt(i);

                    if (uniqueToken == null || uniqueToken == wsgTask.getUniqueToken()) {
                        wsgTask.cancel();
                    }
                }
            }
        }
    }
    /**
     * Apply url to preferences
     * @param wsgUrl - WSG url
     */
    private void updateWSGUrlSettings(String wsgUrl, ProgressListener listener) {
        // Sends applySettings with the new URL and updateURL set to true, then blocks on
        // getResult. This ensures the URL is stored before handleEvent returns.
        Hashtable properties = new Hashtable();
        properties.put("wsg_connection_url", wsgUrl);
        properties.put("updateURL", new Boolean(true));
        Event settingsEvent = new Event("sp/action/applySettings", null, properties, listener);
        fBundleContext.sendEvent(settingsEvent);

        //wait till settings set
        settingsEvent.getResult();
    }

    /**
     * Exposes the preferences cached in start to WsgTask and similar callers; the value is null
     * before start runs.
     */
    protected Preferences getSessionPreferences() {
        return fSessionPrefs;
    }

    protected LogService getlogService() {
        return fLogService;
    }

    /**
     * Provides Preference object, which holds account perefernces for given acount name.
     * 
     * @param accountName
     *            - account name
     * @return AccountPreferences object
     */
    protected Preferences getAccountPreferences(String accountName) {
        // The AccountsSession service is looked up on every call. When no account name is given,
        // the framework's "phoneNumber" property selects the account instead.
        if (accountName != null) {
            fAccountPrefs = ((AccountsSession) fBundleContext.getService(AccountsSession.class.getName()))
                             .getAccountPreferences(fBundleContext, accountName);
        } else {
            String phoneNumber = fBundleContext.getProperty("phoneNumber");

            fAccountPrefs = ((AccountsSession) fBundleContext.getService(AccountsSession.class.getName()))
                             .getAccountPreferences(fBundleContext, phoneNumber);
        }

        return fAccountPrefs;
    }
}
