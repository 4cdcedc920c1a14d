/*
 * Keeps per-account settings in a preferences node named "Session_" plus the account name, taken
 * from the PreferencesService found through a bundle context. getAccountPreferences must run
 * first, because it records the BundleContext that both getProperty methods reuse; until then the
 * one-argument getProperty returns null. That one-argument form learns the account name by asking
 * the other registered SystemInfo services for the phone number, then reads the named value from
 * that account's node. The interface Class objects are loaded once and cached in static fields
 * shared by all instances.
 */
package com.torsavio.sync.service.session;

import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

import java.io.IOException;

/**
 * This class is used to store accountwise information
 */
public class AccountsSession implements SystemInfo {

    public static final String PASSWORD = "PIN";

    public static final String USER_NAME = "userName";

    public static final String ACCOUNT_NAME = "accountName";

    public static final String SYNC_SCHEDULE_RULE = "scheduleRule";

    public static final String SMS_EVENT_IN_PROGRESS = "smsEventInProgress";

    public static final String STATE_PROVISIONED = "phProvisionState";

    public static final String SYNC_TYPE_IN_PROGRESS = "syncTypeInProgress";

    public static final String AUTH_USERNAME = "authUsername";

    public static final String AUTH_PASSWORD = "authPasswd";

    public static final String DEVICE_PASSWORD = "devicePassword";

    public static final String DEVICE_USER_NAME = "deviceUserName";

    /**
     * Null until getAccountPreferences is called; each later call replaces it with the context it
     * was given.
     */
    private BundleContext context;

    /**
     * Loaded lazily on first use by either getAccountPreferences or getProperty(String, String),
     * then reused.
     */
    static Class preferencesServiceClass;

    static Class sysInfoClass;

    /**
     * Opens or creates the account's node, writes the account name into it and persists it. For
     * accName "work" the node is "Session_work" and its accountName entry is "work". If an
     * IOException occurs, the trace is printed and the result is null when the lookup failed, or
     * the node itself when only the write or store failed.
     */
    public synchronized Preferences getAccountPreferences(
            BundleContext context, String accName) {
        this.context = context;
        Class c;
        if (preferencesServiceClass == null) {
            c = loadClass("com.torsavio.dsp.service.prefs.PreferencesService");
            preferencesServiceClass = c;
        } else {
            c = preferencesServiceClass;
        }

        PreferencesService prefService = (PreferencesService) context
                .getService(c.getName());
        Preferences fPrefs = null;
        try {
            fPrefs = prefService.getPreferences("Session_" + accName);
            fPrefs.putString(ACCOUNT_NAME, accName);
            fPrefs.store();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fPrefs;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no try
     * block but a missing class ends the call with an Error.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Reads without writing anything back. It returns null when the node cannot be opened or the
     * key has no value; otherwise it returns the value's toString form. It relies on the context
     * saved by getAccountPreferences.
     */
    public String getProperty(String name, String accountName) {
        BundleContext context = this.context;
        Class c;
        if (preferencesServiceClass == null) {
            c = loadClass("com.torsavio.dsp.service.prefs.PreferencesService");
            preferencesServiceClass = c;
        } else {
            c = preferencesServiceClass;
        }
        PreferencesService prefService = (PreferencesService) context
                .getService(c.getName());
        Preferences fPrefs = null;
        try {
            fPrefs = prefService.getPreferences("Session_" + accountName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Object value = fPrefs.getPropertyValue(name);
        return (value == null) ? null : value.toString();
    }

    /**
     * The account name is the phoneNumber property reported by the other SystemInfo services. The
     * loop assigns it for every such service, so the last one in the reference array decides, and
     * its answer may even be null.
     */
    @Override
    public String getProperty(String name) {
        String accountName = null;
        if (context != null) {
            BundleContext context = this.context;
            Class c;
            if (sysInfoClass == null) {
                c = loadClass("com.torsavio.dsp.service.systeminfo.SystemInfo");
                sysInfoClass = c;
            } else {
                c = sysInfoClass;
            }
            ServiceReference[] references = context.getServiceReferences(c
                    .getName());
            for (int i = 0; i < references.length; i++) {
                ServiceReference serviceReference = references[i];
                SystemInfo sysInfo = (SystemInfo) serviceReference.getService();
                System.out.println("AccountSession Sysinfo" + sysInfo);
                // Skipping AccountsSession instances keeps this method from calling itself through
                // its own registration.
                if ((sysInfo == null) || (sysInfo instanceof AccountsSession)) {
                    System.out
                            .println("AccountSession. Either SysInfo is object of AccountSession or it is null ");
                } else {
                    accountName = sysInfo
                            .getProperty(Session.DEVICE_PHONE_NUMBER);
                    System.out
                            .println("AccountSession. SysInfo not object of AccountSession : ");
                }
            }
        }
        // With no account name found, nothing is looked up and the result is null.
        if (accountName != null) {
            return getProperty(name, accountName);
        }
        return null;
    }
}
