/*
 * Runs a synchronization on "sp/action/sync" and forwards cancellation to the SyncManager on
 * "sp/action/cancel". A sync request first passes checks on provisioning, supported data classes
 * and the account name, and stores the chosen data classes and initiator in the preferences. It
 * then sends the start-sync event. When the last attempt failed recently, that event first targets
 * a saved box URL and, if the box attempt fails with result 3, repeats over the default
 * connection. Afterwards it records per-account error, mode, result and time, keeps or drops the
 * returned box URL, and sends a session store event. The preferences "smSyncBoxUrl",
 * LAST_SYNC_RESULT and LAST_SYNC_TIME decide whether the next sync tries the box URL.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.sync.SyncManager;
import com.torsavio.sync.utils.Utils;

import java.util.Hashtable;
import java.util.Vector;

public class SyncHandler extends AbstractHandler {

    public static final String LAST_SYNC_TIME = "SyncHandler/lastSyncTime";
    
    public static final String LAST_SYNC_RESULT = "SyncHandler/lastSyncStatus";
    
    /**
     * Set once in the static initializer from DataclassConfigHandler's class name.
     */
    public static final String EVENT_RESTORE_SCHEDULE_RULE;
    
    /**
     * A returned box URL containing this marker after its first character is removed rather than
     * saved for reuse.
     */
    private static final String SYNC_NO_URI_REUSE = "unstick";    
    /**
     * Caches the DataclassConfigHandler Class used to build EVENT_RESTORE_SCHEDULE_RULE.
     */
    static Class classDataclassConfigHandler;
    static
    {
        // The restore topic is built from DataclassConfigHandler's name:
        // "com.torsavio.sync.handler.DataclassConfigHandler/restore".
        StringBuffer buffer = new StringBuffer();
        Class handlerClass;
        if(classDataclassConfigHandler == null) {
            handlerClass = classDataclassConfigHandler = classForName("com.torsavio.sync.handler.DataclassConfigHandler");
        } else
        {
            handlerClass = classDataclassConfigHandler;
        }
        EVENT_RESTORE_SCHEDULE_RULE = buffer.append(handlerClass.getName()).append("/restore").toString();
    }

    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public SyncHandler()
    {
        super("sp/action/sync/complete");
    }

    public void handleEventInternal(Event event, ServiceReference serviceReference)
            throws Exception
    {
        // Topics other than sync and cancel are ignored.
        if ("sp/action/sync".equals(event.getTopic())) {
            startSynchronization(event);
        }
        else if ("sp/action/cancel".equals(event.getTopic())) {
        	// The cancel event carries no properties, only the caller's progress listener.
        	this.fContext.sendEvent(new Event(SyncManager.SM_EVENT_CANCEL_SYNC, null, null, event.getProgressListener()));
        }
    }

    /**
     * Throws code 1 when the device is not provisioned or there is no phone number to fall back
     * on, 2 when supported data classes are missing, 28 for a non-tablet sync that is neither
     * forced nor triggered, and 4 for unsupported data classes. All of these come before any sync
     * event is sent.
     */
    private void startSynchronization(Event event)
            throws SyncplatformServiceException {
        fLogService.log(Integer.MIN_VALUE,"SyncHandler|SYNC: synchronization started...");
        String accountName = null;
        int smSupportedDataClasses;

        // Non-tablet devices also need a forced or triggered request and "phProvisionState";
        // tablets only need supported data classes.
        if (!fPreferences.getBoolean("device_tablet_type",false)) {
        	
        	boolean isForceSync =false;
            if (event.getProperties().containsKey("FORCEFULL_SYNC")) {
                // The value must be a Boolean. OP_TRIGGER, by contrast, only has to be present,
                // and its value is never read.
                isForceSync = (Boolean) event.getProperties().get("FORCEFULL_SYNC");
            }

            if (isForceSync || event.getProperties().containsKey("OP_TRIGGER")) {

                if (!isStateProvisioned()) {

                    throw new SyncplatformServiceException(1);
                }

                // The default 0 stands for a missing value and is rejected just below.
                smSupportedDataClasses = fPreferences.getInt(
                        "smSupportedDataClasses", 0);

                if (smSupportedDataClasses == 0) {

                    throw new SyncplatformServiceException(
                        2,
                        "Missing parameter: smSupportedDataClasses"
                    );
                }

            } else {
                throw new SyncplatformServiceException(28);
            }
        } else {

            smSupportedDataClasses = fPreferences.getInt(
                    "smSupportedDataClasses", 0);

            if (smSupportedDataClasses == 0) {

                throw new SyncplatformServiceException(
                    2,
                    "Missing parameter: smSupportedDataClasses"
                );
            }
        }

        final String[] syncDataClasses = (String[]) event.getPropertyByName("SYNC_DATACLASSES");
        int dataClasses = Utils.getDataclasses(syncDataClasses);

        // A result of 0 means no usable selection, so every supported data class is synced.
        if (dataClasses == 0) {
            fLogService.log(Integer.MIN_VALUE, "SyncHandler|SYNC: Sync dataclasses not "
                    + "specified. Using all supported dataclasses");
            dataClasses = smSupportedDataClasses;
        } else if (!Utils.isSupportedDataclasses(dataClasses,
                smSupportedDataClasses)) {
            throw new SyncplatformServiceException(4);
        }

        accountName = (String)event.getPropertyByName("accountName");
        // "Google" is matched ignoring case, but the account list is matched with exact equals. An
        // unknown non-Google account is replaced by the stored phone number, both in the event
        // properties and locally.
        if(accountName!=null && !accountName.equalsIgnoreCase("Google") ){

        	Event e = new Event("sp/action/getAccounts",
                    null, null, event.getProgressListener());
            fContext.sendEvent(e);
            // The result is read right after sendEvent returns; a null vector counts as the
            // account not being found.
            Vector v = (Vector)e.getResult().getPropertyByName("getAccountResult");
            boolean foundName = false;
            for(int i=0; (v!=null && i<v.size()); i++ ) {
            	if(v.elementAt(i).equals(accountName)) {
            		foundName = true;
            		break;
            	} 
            }
            
            
            if(!foundName){
                String mdn = fPreferences.getString("phoneNumber", null);
                if (mdn == null) {
                    throw new SyncplatformServiceException(1);
                }
                else {

                    Hashtable hashP = event.getProperties();
                    if(hashP!= null) {
                    	if(hashP.containsKey("accountName")) 
                            hashP.remove("accountName");
                        hashP.put("accountName", mdn);
                        event.setProperties(hashP);
                    }
                    accountName = mdn;
                }
            }
        }
        else if(accountName!=null && accountName.equalsIgnoreCase("Google")){
            // Google accounts need their own provisioning flag, and no account list lookup is made
            // for them.
            if (!isGoogleStateProvisioned()) {
                throw new SyncplatformServiceException(1);

            }
        }




        // The data classes are stored even when they came from the fallback; the initiator is
        // skipped when the event has none.
        putIntToPreferences("smDataClasses", new Integer(dataClasses));
        putIntToPreferences("smSyncInitiatorID",event.getPropertyByName("syncInitiator"));
        // restore the sync schedule for accounts other than Google
        if ( accountName != null && !accountName.equalsIgnoreCase("Google")) {
        	Hashtable props = new Hashtable();
        	props.put("accountName", accountName);
        	// The restore event carries only the account name.
        	Event restoreSyncScheduleEvent = new Event(DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_ON_SYNC,null,props, event.getProgressListener());
        	fContext.sendEvent(restoreSyncScheduleEvent);
        }

        Event syncCompleteEvent = null;

        // Drops any query part, for example "box1?id=7" becomes "box1"; a missing preference gives
        // "" and disables the box path.
        final String convertedBoxURL = getConvertedBoxUrl(fPreferences
                .getString("smSyncBoxUrl", ""));

        if (isBoxURLConnection(convertedBoxURL)) {

            if (event.getProperties() == null) {
                // The event needs a properties table to carry the box URL override.
                event.setProperties(new Hashtable());
            }

            event.getProperties().put("sm_connection_url",
                    convertedBoxURL);

            syncCompleteEvent = performSync(event);

            // a failed sync through the box URL is repeated over the default connection
            if (syncCompleteEvent.getOperationResult() == 3
                    && convertedBoxURL.equals(syncCompleteEvent
                            .getPropertyByName("smSyncBoxUrl"))) {
                // Removing the override makes the second performSync use the default connection;
                // its result replaces the first in both the local variable and the event.
                event.getProperties().remove("sm_connection_url");
                syncCompleteEvent = performSync(event);
            }

        }
        else {
            syncCompleteEvent = performSync(event);
        }
        
        putIntToAccountPreferences("smLastSyncError", syncCompleteEvent.getPropertyByName("smLastSyncError"), accountName);
        putIntToAccountPreferences("smSyncMode", syncCompleteEvent.getPropertyByName("smSyncMode"), accountName);

        // Reads the event's result, which performSync set to the last attempt, so a successful
        // fallback records success.
        putIntToAccountPreferences(LAST_SYNC_RESULT, new Integer(event.getResult().getOperationResult()), accountName);
        writeIntoAccountsPrefs(LAST_SYNC_TIME, new Long(System.currentTimeMillis()), 4, accountName );

        // Success forgets the box URL. On failure the returned URL is saved, unless it contains
        // the marker after position 0 or is null, in which case any saved value stays.
        if (event.getResult().getOperationResult() == 0) {
            fLogService.log(Integer.MIN_VALUE, "SyncHandler|SYNC: Synchronization finished");
            fPreferences.remove("smSyncBoxUrl");
        } else {

            final String syncBoxURL = (String) syncCompleteEvent
                    .getPropertyByName("smSyncBoxUrl");

            if (syncBoxURL != null) {

                if (syncBoxURL.indexOf(SYNC_NO_URI_REUSE) > 0) {
                    fPreferences.remove("smSyncBoxUrl");
                } else {
                    fPreferences.putString("smSyncBoxUrl",
                            syncBoxURL);
                }
            }

            fLogService
                    .log(1000,
                            "SyncHandler|SYNC: Synchronization failed. Error code = "
                                    + syncCompleteEvent
                                            .getPropertyByName("resultCode"));

        }
        
        // The session store runs after both success and failure, but not when an earlier check
        // threw.
        Hashtable props = new Hashtable();
        props.put("accountName", accountName);
        final Event sessionStoreEvent = new Event("sp/action/session/store", null, props, event.getProgressListener());
        fContext.sendEvent(sessionStoreEvent);
    }

    /**
     * The start-sync event shares the caller's properties table, so removing "sm_connection_url"
     * before a second call changes what that call sends. The result is re-topicked
     * "sp/action/sync/complete" and set as the caller's result.
     */
    private Event performSync(final Event event) {

        Event syncCompleteEvent;
        final Event sendSyncToSmEvent = new Event(SyncManager.SM_EVENT_START_SYNC, null,
                event.getProperties(), event.getProgressListener());
        this.fContext.sendEvent(sendSyncToSmEvent);
        syncCompleteEvent = sendSyncToSmEvent.getResult();
        syncCompleteEvent.setTopic("sp/action/sync/complete");
        event.setResult(syncCompleteEvent);
        return syncCompleteEvent;
    }

    private String getConvertedBoxUrl(final String boxURL) {

        // indexOf > 0 means a '?' at position 0 is kept and the URL is returned unchanged.
        return (boxURL.indexOf('?') > 0) ? boxURL.substring(0,
                boxURL.indexOf('?')) : boxURL;
    }

    private boolean isBoxURLConnection(final String convertedBoxURL) {

        // Results 2 and 3 count as a failed last sync; other values, including the default 0, do
        // not.
        final int lastSyncResult = this.fPreferences.getInt(LAST_SYNC_RESULT, 0);
        final boolean lastSyncFailed = (lastSyncResult == 3 ||
                lastSyncResult == 2);
        // Box mode needs a failed last sync within the last 10 minutes (600,000 ms), and a box URL
        // that is non-empty and differs from the default "sm_connection_url".
        return lastSyncFailed && isLastSyncInTime(10 * 60 * 1000)
                && !convertedBoxURL.equals("")
                && !convertedBoxURL.equals(this.fPreferences.getString(
                        "sm_connection_url", ""));
    }
    
    private boolean isLastSyncInTime(final long delta) {

        // Example: at time 1,000,000 ms with a delta of 600,000, this is true only if the stored
        // time exceeds 400,000; a missing time reads as 0.
        return System.currentTimeMillis() - delta < this.fPreferences.getLong(
                LAST_SYNC_TIME, 0);
    }

    private void putIntToPreferences(final String propertiesKey,
            final Object intObject) {
        // A null value is skipped so that an existing preference is not overwritten.
        if (intObject != null) {
            this.fPreferences.putProperty(propertiesKey, intObject,
                    3);
        }
    }
    
    private void putIntToAccountPreferences(final String propertiesKey,
            final Object intObject, final String accountName) {
        if (intObject != null) {
        	writeIntoAccountsPrefs(propertiesKey, intObject, 3, accountName);
        }
    }

    private boolean isStateProvisioned() {

        return this.fPreferences.getBoolean(
                "phProvisionState", false);
    }
    
    private boolean isGoogleStateProvisioned() {

        return this.fPreferences.getBoolean(
                "googleProvisionState", false);
    }
}
