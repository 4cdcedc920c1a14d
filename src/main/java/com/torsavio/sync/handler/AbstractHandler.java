package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.session.AccountsSession;
import com.torsavio.sync.service.session.Session;
import com.torsavio.syncml.sdk.database.DatabaseException;

import java.io.IOException;
import java.util.Hashtable;

/**
 * This is an abstract class that is used to represent all event driven service
 * handlers. Generic event manipulation operations are placed here.
 * 
 */
public abstract class AbstractHandler implements EventHandler, BundleActivator {
    protected BundleContext fContext;

    /**
     * Looked up once in start, so it is used without any null check afterwards.
     */
    protected LogService fLogService;

    // Session preferences, read on start
    protected Preferences fPreferences;

    // To keep the account specific properties
    private Preferences fAccountPreferences;

    // Handlers response topic
    private String fResponseTopic;

    /**
     * Class objects cached in statics on first use and shared by every handler subclass.
     */
    static Class logServiceClass;
    static Class accountsSessionClass;
    static Class sessionClass;

    /**
     * A constructor needed by subclasses to set the response topic.
     * 
     * @param responseTopic The topic to be used when the event result object is
     *            changed in handleEvent.
     */
    public AbstractHandler(String responseTopic) {
        // Every result leaving handleEvent is retitled to this topic.
        fResponseTopic = responseTopic;
    }

    /**
     * Internal method that handles the event.
     * 
     * @param ref The reference to the service.
     * @throws Exception
     */
    protected abstract void handleEventInternal(Event e, ServiceReference ref) throws Exception;

    /**
     * @see EventHandler#handleEvent(com.torsavio.dsp.service.event.Event,
     *      com.torsavio.dsp.framework.ServiceReference)
     */
    public void handleEvent(Event e, ServiceReference ref) {
        try {
            // Log the event
            fLogService.log(Integer.MIN_VALUE, new StringBuffer(55).append("AbstractHandler: handleEvent ").append(e.getTopic()).append(' ').append(
                    ref.getService().getClass().getName()).toString());

            // Perform the business logic for this event. This will be
            // implemented in each subclass.
            handleEventInternal(e, ref);
        } catch (SyncplatformServiceException sdke) {
            // Each failure maps to a result code. A SyncplatformServiceException supplies its own
            // code, a DatabaseException gives 10, a ClassCastException gives 3, and any other
            // Exception gives 11. Errors are not caught here, but the finally block still runs.
            handleException(e, sdke.getErrorCode(), sdke);
        } catch (DatabaseException de) {
            handleException(e, 10, de);
        } catch (ClassCastException cce) {
            handleException(e, 3, cce);
        } catch (Exception ex) {
            handleException(e, 11, ex);
        } finally {
            // Guarantees that the event always leaves with a result on fResponseTopic. An empty
            // result is created if neither the subclass nor handleException set one.
            if (e.getResult() == null) {
                e.setResult(new Event(fResponseTopic, null, null, 0, e.getProgressListener()));
            } else {
                e.getResult().setTopic(fResponseTopic);
            }
        }
    }

    /**
     * Reuses any result already attached, so its other fields survive, but its properties are
     * replaced. When the exception carries its own property table, that table itself receives the
     * "exception" and "resultCode" entries.
     */
    protected void handleException(Event e, int code, Exception ex) {
        Event result;
        if (e.getResult() != null) {
            result = e.getResult();
        } else {
            result = new Event();
        }
        Hashtable<Object, Object> properties = new Hashtable<Object, Object>();

        if (ex instanceof SyncplatformServiceException) {
            SyncplatformServiceException sdkex = (SyncplatformServiceException) ex;
            if (sdkex.getExceptionProperties() != null) {
                properties = sdkex.getExceptionProperties();
            }

        }
        fLogService.log(1000, new StringBuffer().append("AbstractHandler: handleException code = ").append(code).toString(), ex);
        result.setOperationResult(3);

        if (ex != null) {
            properties.put("exception", ex);
        }
        properties.put("resultCode", new Integer(code));
        result.setProperties(properties);
        e.setResult(result);
    }

    /**
     * @see BundleActivator#start(BundleContext)
     */
    public void start(BundleContext ctx) throws Exception {
        // The context must be set before any service lookup. Session preferences are read once
        // here, so fPreferences keeps the object obtained at start.
        fContext = ctx;
        Class theClass = logServiceClass;
        if (theClass == null)
            theClass = logServiceClass = loadClass("com.torsavio.dsp.service.log.LogService");

        fLogService = (LogService) fContext.getService(theClass.getName());
        fPreferences = getSessionPreferences();
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }

    /**
     * @see BundleActivator#stop(BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        // Nothing to do
    }

    /**
     * This method retrieves the <i>Preferences </i> object of the session.
     * 
     * @return Preferences session preferences
     */
    protected Preferences getSessionPreferences() {
        BundleContext theContext = fContext;
        Class theClass = sessionClass;
        if (theClass == null)
            theClass = sessionClass = loadClass("com.torsavio.sync.service.session.Session");
        // Resolves the Session service on each call, not only at start.
        Session session = (Session) (theContext.getService(theClass.getName()));
        return session.getPreferences();
    }

    // Read a property value for an account from the account preferences
    // Property name is propertyName
    // Account ID is accountName
    protected synchronized String readFromAccountsPrefs(String propertyName, String accountName) {
        BundleContext theContext = fContext;
        Class theClass = accountsSessionClass;
        if (theClass == null)
            theClass = accountsSessionClass = loadClass("com.torsavio.sync.service.session.AccountsSession");
        AccountsSession accountSession = (AccountsSession) (theContext.getService(theClass.getName()));
        fAccountPreferences = accountSession.getAccountPreferences(fContext, accountName);
        // An absent property reads as the empty string.
        String propValue = fAccountPreferences.getString(propertyName, "");
        return propValue;
    }

    // Read a Boolean property value for an account from the account preferences
    // Property name is propertyName
    // Account ID is accountName
    protected synchronized boolean readBooleanFromAccountsPrefs(String propertyName, String accountName) {
        BundleContext theContext = fContext;
        Class theClass = accountsSessionClass;
        if (theClass == null)
            theClass = accountsSessionClass = loadClass("com.torsavio.sync.service.session.AccountsSession");
        AccountsSession accountSession = (AccountsSession) (theContext.getService(theClass.getName()));
        fAccountPreferences = accountSession.getAccountPreferences(fContext, accountName);
        // An absent property reads as false.
        boolean propValue = fAccountPreferences.getBoolean(propertyName, false);
        return propValue;
    }

    // Read an Int property value for an account from the account preferences
    // Property name is propertyName
    // Account ID is accountName
    protected synchronized int readIntFromAccountsPrefs(String propertyName, int defaultValue, String accountName) {
        BundleContext theContext = fContext;
        Class theClass = accountsSessionClass;
        if (theClass == null)
            theClass = accountsSessionClass = loadClass("com.torsavio.sync.service.session.AccountsSession");
        AccountsSession accountSession = (AccountsSession) (theContext.getService(theClass.getName()));
        fAccountPreferences = accountSession.getAccountPreferences(fContext, accountName);
        // defaultValue is handed to Preferences as the fallback for an absent property.
        int propValue = fAccountPreferences.getInt(propertyName, defaultValue);
        return propValue;
    }

    // Read a Long property value for an account from the account preferences
    // Property name is propertyName
    // Account ID is accountName
    protected synchronized long readLongFromAccountsPrefs(String propertyName, long defaultValue, String accountName) {
        BundleContext theContext = fContext;
        Class theClass = accountsSessionClass;
        if (theClass == null)
            theClass = accountsSessionClass = loadClass("com.torsavio.sync.service.session.AccountsSession");
        AccountsSession accountSession = (AccountsSession) (theContext.getService(theClass.getName()));
        fAccountPreferences = accountSession.getAccountPreferences(fContext, accountName);
        long propValue = fAccountPreferences.getLong(propertyName, defaultValue);
        return propValue;
    }

    // Write a property value for an account into the account preferences
    // Property name is propertyName
    // Account ID is accountName
    protected synchronized boolean writeIntoAccountsPrefs(String propertyName, String propValue, String accountName) {
        BundleContext theContext = fContext;
        Class theClass = accountsSessionClass;
        if (theClass == null)
            theClass = accountsSessionClass = loadClass("com.torsavio.sync.service.session.AccountsSession");
        AccountsSession accountSession = (AccountsSession) (theContext.getService(theClass.getName()));
        fAccountPreferences = accountSession.getAccountPreferences(fContext, accountName);
        fAccountPreferences.putString(propertyName, propValue);
        // Must follow the put, because storePreferences writes whatever fAccountPreferences holds,
        // which has just been set to this account.
        storePreferences();
        // Always returns true. A failed store is only printed and is not reported to the caller.
        return true;
    }

    // Write a Int property value for an account into the account preferences
    // Property name is propertyName
    // Account ID is accountName
    protected synchronized boolean writeIntoAccountsPrefs(String propertyName, int propValue, String accountName) {
        BundleContext theContext = fContext;
        Class theClass = accountsSessionClass;
        if (theClass == null)
            theClass = accountsSessionClass = loadClass("com.torsavio.sync.service.session.AccountsSession");
        AccountsSession accountSession = (AccountsSession) (theContext.getService(theClass.getName()));
        fAccountPreferences = accountSession.getAccountPreferences(fContext, accountName);
        fAccountPreferences.putInt(propertyName, propValue);
        storePreferences();
        return true;
    }

    // Write an Object property value for an account into the account preferences
    // Property name is propertyName
    // Account ID is accountName
    protected synchronized boolean writeIntoAccountsPrefs(String propertyName, Object propValue, int Type, String accountName) {
        BundleContext theContext = fContext;
        Class theClass = accountsSessionClass;
        if (theClass == null)
            theClass = accountsSessionClass = loadClass("com.torsavio.sync.service.session.AccountsSession");
        AccountsSession accountSession = (AccountsSession) (theContext.getService(theClass.getName()));
        fAccountPreferences = accountSession.getAccountPreferences(fContext, accountName);
        // Type is passed to putProperty unchanged.
        fAccountPreferences.putProperty(propertyName, propValue, Type);
        storePreferences();
        return true;
    }

    // Check if an Preferences object contains property value for an account
    // Property name is propertyName
    // Account ID is accountName
    protected synchronized boolean accountPreferencesContainsKey(String propertyName, String accountName) {
        BundleContext theContext = fContext;
        Class theClass = accountsSessionClass;
        if (theClass == null)
            theClass = accountsSessionClass = loadClass("com.torsavio.sync.service.session.AccountsSession");
        AccountsSession accountSession = (AccountsSession) (theContext.getService(theClass.getName()));
        fAccountPreferences = accountSession.getAccountPreferences(fContext, accountName);
        boolean retVal = fAccountPreferences.containsProperty(propertyName);
        return retVal;
    }

    /**
     * This method retrieves <i>Preferences </i> object for a
     * account.
     * 
     * @return Preferences account preferences
     */
    protected synchronized Preferences getAccountPreferences(String accountName) {
        BundleContext theContext = fContext;
        Class theClass = accountsSessionClass;
        if (theClass == null)
            theClass = accountsSessionClass = loadClass("com.torsavio.sync.service.session.AccountsSession");
        AccountsSession accountSession = (AccountsSession) (theContext.getService(theClass.getName()));
        fAccountPreferences = accountSession.getAccountPreferences(fContext, accountName);
        // Returns the same object the other account methods keep in fAccountPreferences, so
        // changes made to it are visible to them.
        return fAccountPreferences;
    }

    // Flush all changes of the account preferences
    private void storePreferences() {
        try {
            // Stores only the most recently fetched account preferences.
            fAccountPreferences.store();
        } catch (IOException e) {

            e.printStackTrace();
        }

    }

    // Remove a property from the account preferences
    // Property name is propertyName
    // Account ID is accountName
    protected synchronized void removeFromAccountPeferences(String property, String accountName) {
        BundleContext theContext = fContext;
        Class theClass = accountsSessionClass;
        if (theClass == null)
            theClass = accountsSessionClass = loadClass("com.torsavio.sync.service.session.AccountsSession");
        AccountsSession accountSession = (AccountsSession) (theContext.getService(theClass.getName()));
        fAccountPreferences = accountSession.getAccountPreferences(fContext, accountName);
        // Like the write methods, the removal is stored right away.
        fAccountPreferences.remove(property);
        storePreferences();
    }

    // Check if the account a native account or not
    protected boolean isNativeAccount(String accountName) {
        // Compares case-insensitively with the framework property "phoneNumber".
        return accountName.equalsIgnoreCase(fContext
                .getProperty("phoneNumber"));
    }

}
