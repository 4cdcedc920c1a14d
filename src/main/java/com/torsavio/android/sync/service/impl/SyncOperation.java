/*
 * Runs one event topic with its properties on a named executor queue and reports the outcome to
 * remote observers over Binder. The constructor takes a partial wake lock and copies the
 * properties. It resolves the account name from them or from the stored or device phone number,
 * and picks the queue. start() queues the operation; the executor then calls taskStarted, run, and
 * taskExecuted or taskFailed. Those last two set the final state, notify observers and any thread
 * blocked in join, and release the wake lock. fOperationState is shared across threads: 0 initial,
 * 1 queued, 2 running, 3 cancelled, 4 finished. For "sp/action/sync" it also keeps progress flags
 * in the account preferences.
 */
package com.torsavio.android.sync.service.impl;

import android.content.Context;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.executor.ExecutorListener;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.session.AccountsSession;
import com.torsavio.sync.service.session.Session;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.core.ProgressListener;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SyncOperation extends IOperation.Stub implements Runnable, ExecutorListener
{
	/**
	 * Created on the first non-null setObserver; while null, every fire method returns before
	 * broadcasting.
	 */
	private RemoteCallbackList<IOperationObserver> fCallbacks;

	/**
	 * The caller's map is copied so that adding accountName below doesn't change it.
	 */
	private Hashtable    fProps;
	private String       fEventTopic;
	private OperationResult fResult;
	private BundleContext fContext;
	private int          fOperationState;

	private final static String        TAG = "DSP";
    /**
     * Acquired in the constructor and released once through releaseLock.
     */
    private  PowerManager.WakeLock  fWakeLock;
    public final static String  QUEUE_NAME = "rpcOperation";
    private String              fAccountQueue;
    private String              accountName;
    /**
     * Passed with each Event so retry progress from the sync engine reaches observers.
     */
    private RetryListener retryListener;
    /** Result properties whose key starts with this prefix are copied into the result extras */
	public static final String EXTRAS_PREFIX = "failure.";
	private static final String KEY_RESULT_0 = "results_0";
	private static final String ACCOUNT_NAME = "accountName";

	public SyncOperation(BundleContext context,String eventTopic, Map<String, Object> props,String queueName)
    {
        fContext = context;
        // The lock is taken before anything else, so the device stays awake from construction
        // until completion, failure or an ignored cancel.
        acquireLock();
        fProps = props != null ? new Hashtable<String, Object>(props) : null;
        fEventTopic = eventTopic;
        fOperationState = 0;
        fResult = new OperationResult();
        // Code 1 stands until run or taskFailed replaces fResult.
        fResult.setCode(1);
        try{
	        
	        if(fProps != null)
	        {
	        	Set map = fProps.entrySet();
	        	if(map!=null)
	        	{

			        Iterator it = map.iterator();
			        if (it != null)
			        {
			        	while (it.hasNext())
			            {
					        Map.Entry pairs = (Map.Entry)it.next();
			            }
			        }
	        	}
	        }
        }
        catch(Throwable ex)
        {
        	ex.printStackTrace();
        }
		try{
			// Any exception in this block is only printed, which leaves fAccountQueue,
			// retryListener and possibly accountName unset.
			Preferences sessionPrefs = ((Session) fContext.getService(Session.class.getName())).getPreferences();
	        if(fProps != null && fProps.containsKey("PARAM_VALIDATE_MDN"))
	        {
	        	accountName =(String)fProps.get("PARAM_VALIDATE_MDN");
	        	sessionPrefs.putString("phoneNumber", accountName);
	        }
			String devicePhoneNumber = null;
			boolean mdndoesnotExists = false;
			devicePhoneNumber = sessionPrefs.getString("phoneNumber", null);
			// An empty stored number counts as missing.
			if (devicePhoneNumber == null || devicePhoneNumber.equals(""))
			{
				mdndoesnotExists = true;
			}
			
			if(mdndoesnotExists)
			{
				System.out.println("Re-Reading the MDN");
				 // The number read from the device is stored only when it is not null.
				 devicePhoneNumber = readMdn();
				 if(devicePhoneNumber != null)
				 {
					 mdndoesnotExists = false;
					 sessionPrefs.putString("phoneNumber", devicePhoneNumber);
					 try
					 {
						 sessionPrefs.store();
					 }
					 catch(Exception ex)
					 {
						 ex.printStackTrace();
					 }
				 }
			}
			else
				System.out.println("MDN found--- ");
			
			if(fProps == null)
			{
				fProps = new Hashtable();
			}
			
			// The phone number becomes the account name only when the caller gave none and a
			// number was found; e.g. props {} with stored "15550100" gives accountName "15550100".
			if(!fProps.containsKey(ACCOUNT_NAME) && !mdndoesnotExists)
			{
				fProps.put(ACCOUNT_NAME, devicePhoneNumber);
			}	
			
			if(fProps.containsKey(ACCOUNT_NAME))
			{
				accountName =(String)fProps.get(ACCOUNT_NAME);
			}
			
			// On tablets every operation goes to the shared "rpcOperation" queue, whatever
			// queueName was passed.
			boolean isForTablet = sessionPrefs.getBoolean("device_tablet_type", false);
			
			if(isForTablet)
			{
				fAccountQueue = "rpcOperation";
			}
			else
			{
				fAccountQueue = queueName;
			}
			retryListener = new RetryListener();
		}
		catch(Exception ee)
		{
			System.out.println("SyncOp constructor--- "+ee);
		}
    }

    public OperationResult getResult()
    	throws RemoteException
    {
        return fResult;
    }

    public int getState() throws RemoteException
    {
        return fOperationState;
    }

    /**
     * Returns at once if start was never called (state 0); otherwise waits for the notify in
     * taskExecuted or taskFailed. Interrupts are swallowed and the loop waits again.
     */
    public synchronized OperationResult join()
    	throws RemoteException
    {
        while(fOperationState != 4 && fOperationState != 0)
            try
            {
                wait();
            }
            catch(InterruptedException e) { }
        return getResult();
    }

    public synchronized void cancel() throws RemoteException
    {
    	// For sync, the progress flags are reset whatever the current state.
    	if("sp/action/sync".equals(fEventTopic)){
            Preferences sessionPrefs = ((AccountsSession) fContext.getService(AccountsSession.class.getName())).getAccountPreferences(fContext, accountName);
            sessionPrefs.putInt("smsEventInProgress", -1);
            sessionPrefs.putInt("syncTypeInProgress", -1);	
    	}
    	if(fOperationState == 1)
        {
            Log.i(TAG,"Cancelling operation in waiting state: " + fEventTopic);
            // Queued but not yet started: run sees state 3 and finishes with code 2 without
            // sending the event.
            fOperationState = 3;
        } else
        if(fOperationState == 2)
        {
            Log.i(TAG,"Cancelling operation: " + fEventTopic);
            fOperationState = 3;
            // Already running: the cancel is sent as its own event to the code handling the
            // running one.
            fContext.sendEvent(new Event("sp/action/cancel", null, null, retryListener));
        } else
        {
            Log.i(TAG,"Cancel operation ignored. Operation is not in runnable state: " + fEventTopic);
            // Only this branch releases the lock here; in states 1 and 2 it is released by
            // taskExecuted or taskFailed.
            releaseLock();
        }
    }

    public synchronized void start()
    	throws RemoteException
    {
        // The state is set before queueing, so a cancel arriving before taskStarted is treated as
        // a waiting cancel.
        fOperationState = 1;
        ExecutorService executor = (ExecutorService)fContext.getService(ExecutorService.class.getName());
        // This object is both the task and its listener, so the executor calls back into
        // taskStarted, taskExecuted and taskFailed.
        executor.execute(this, this, fAccountQueue);
    }

    public void run()
    {
        ServiceReference serviceReference = fContext.getServiceReference(DeviceInformation.class.getName());
        if (serviceReference != null)
        {
            DeviceInformation devInfo = (DeviceInformation) serviceReference.getService();
            String sdkVer = devInfo.getSoftwareVersion();
            Log.i(TAG,"SyncOperation sdkVersion: " + sdkVer);
        }
        Event event;
        fResult = new OperationResult();
        // Without an account name every topic except checkForUpdate ends with code 3 and data 33,
        // and no event is sent.
        if(accountName == null && !"sp/action/checkForUpdate".equals(fEventTopic))
        {
                System.out.println("---------MDN NOT FOUND-------------------");
    		  	fResult.setCode(3);
    		  	fResult.setData(33);
        }
        else if(fOperationState == 3) {
            Log.i(TAG,"Operation canceled without start: " + fEventTopic);
            fResult.setCode(2);
        } else {
            Log.i(TAG,"Starting operation: " + fEventTopic);
            event = new Event(fEventTopic, null, fProps, retryListener);
            fContext.sendEvent(event);
            // The outcome maps 0 to code 0 and 3 to code 3, with the "exception" property logged;
            // any other value becomes code 2.
            event = event.getResult();
            if(0 == event.getOperationResult()) {
                fResult.setCode(0);
            } else
            if(3 == event.getOperationResult()) {
                fResult.setCode(3);
                Exception ex = (Exception)event.getPropertyByName("exception");
                Log.e(TAG,"Exception during SyncOperation: " + fEventTopic, ex);
            } else {
                Log.i(TAG,"Operation canceled: " + fEventTopic);
                fResult.setCode(2);
            }
            Object opData = event.getData();
            OperationResult operationResult = fResult;
            // Falls back to the "resultCode" property when the event carries no data.
            if(opData == null) opData = event.getPropertyByName("resultCode");
            operationResult.setData(opData);
            Hashtable props = event.getProperties();
			// With no properties the result keeps no extras.
			if (props == null)
				return;
			Map<String, Object> extras = new HashMap<String, Object>();
			Iterator it = props.entrySet().iterator();
			// Only whitelisted keys reach the extras: results_0, the retry-after time, any key
			// starting with "failure.", accountName, MOBILE_DEVICE_NUMBER and NEW_PIN; e.g.
			// {"failure.code": x, "other": y} gives {"failure.code": x}.
			while (it.hasNext()) 
			{
		        Map.Entry element = (Map.Entry)it.next();
		        
		        if (element.getKey().equals(KEY_RESULT_0)) 
		        {
		        	extras.put(KEY_RESULT_0, element.getValue());
				}
		        else if (element.getKey().equals(Event.RETRY_AFTER_TIME)) 
				{
					extras.put(Event.RETRY_AFTER_TIME, element.getValue());
				} 
		        else if (element.getKey().toString().startsWith(EXTRAS_PREFIX)) 
				{
					extras.put(element.getKey().toString(), element.getValue());
				} 
		        else if (element.getKey().toString().equals(ACCOUNT_NAME)) 
				{
					extras.put(ACCOUNT_NAME, element.getValue());
				}
		        else if (element.getKey().toString()
						.equals("MOBILE_DEVICE_NUMBER")) {
					extras.put("MOBILE_DEVICE_NUMBER", element.getValue());
				} 
		        else if (element.getKey().toString()
						.equals("NEW_PIN")) {
					extras.put("NEW_PIN", element.getValue());
				}
			}
			fResult.setExtras(extras);
        }
        
    }

    /**
     * Order: final state, observer callbacks, wake any join, then release the lock.
     */
    public synchronized void taskExecuted()
    {
        fOperationState = 4;
        fireCompleted();
        notify();
        releaseLock();
    }

    public synchronized void taskFailed(Exception ex)
    {
        fOperationState = 4;
        // Replaces any result run had set, using code 3 and data 11.
        fResult = new OperationResult();
        fResult.setCode(3);
        fResult.setData(11);
        Log.e(TAG,"taskFailed: " + fEventTopic, ex);
        fireCompleted();
        notify();
        releaseLock();
    }

    public void taskStarted()
    {
        // Observers hear of the start before the state changes; the 1-to-2 move is skipped when
        // cancel already set state 3.
        fireCommunicating();
        synchronized(this)
        {
            if(fOperationState == 1)
                fOperationState = 2;
        }
    }

    public void setObserver(IOperationObserver observer)
    	throws RemoteException
    {
        if(observer == null) {
            return;
        }
        if(fCallbacks == null)
            fCallbacks = new RemoteCallbackList<IOperationObserver>();
        // RemoteCallbackList tracks the observer's binder, so several observers can be registered.
        fCallbacks.register(observer);
    }

    private void fireCommunicating()
    {
    	Log.i(TAG,"firing COMMUNICATING event " + fEventTopic);
    	if( "sp/action/sync".equals(fEventTopic)){
        	AccountsSession accountSession = (AccountsSession) fContext.getService(AccountsSession.class.getName());
        	Preferences sessionPrefs = accountSession.getAccountPreferences(fContext,accountName);
            sessionPrefs.putInt("syncTypeInProgress", 1);
    	}
    	if(fCallbacks == null) {
            return;
        }
        // beginBroadcast must be paired with finishBroadcast, which the finally block guarantees;
        // a RemoteException from one observer is printed and the loop goes on to the rest.
        int count = fCallbacks.beginBroadcast();
        try{
            for(int i = 0; i < count; i++) {
            	try {
    				fCallbacks.getBroadcastItem(i).communicating(this);
    			} catch (RemoteException e) {
    				e.printStackTrace();
    			}
            }
        } finally {
        	fCallbacks.finishBroadcast();
        }
    }
     
    /**
     * Called from RetryListener while the event is being processed.
     */
    private void fireRetryCommunicating(int retryType)
    {
    	if(fCallbacks == null) {
            return;
        }
    	
    	Log.i(TAG,"firing RETRY COMMUNICATING event " + fEventTopic);
    	
        int count = fCallbacks.beginBroadcast();
        try{
            for(int i = 0; i < count; i++) {
            	try {
            		fCallbacks.getBroadcastItem(i).retryCommunicating(this, retryType);
    			} catch (RemoteException e) {
    				e.printStackTrace();
    			}
            }
        } finally {
        	fCallbacks.finishBroadcast();
        }
    }

    public void fireCompleted()
    {
    	Log.i(TAG,"firing COMPLETED event " + fEventTopic);
    	// For sync, the progress flags set by fireCommunicating and cancel go back to -1.
    	if("sp/action/sync".equals(fEventTopic)){
            Preferences sessionPrefs = ((AccountsSession) fContext.getService(AccountsSession.class.getName())).getAccountPreferences(fContext, accountName);
            sessionPrefs.putInt("smsEventInProgress", -1);
            sessionPrefs.putInt("syncTypeInProgress", -1);
    	}
    	if(fCallbacks == null) {
            return;
        }
        int count = fCallbacks.beginBroadcast();
        try{
            for(int i = 0; i < count; i++) {
            	try {
            		fCallbacks.getBroadcastItem(i).completed(this);
    			} catch (RemoteException e) {
    				e.printStackTrace();
    			}
            }
        } finally {
        	fCallbacks.finishBroadcast();
        }
    }

    private void acquireLock()
    {
        Context context = (Context) fContext.getService(Context.class.getName());
        // "power" is the value of Context.POWER_SERVICE; a partial wake lock keeps the CPU running
        // while the screen may turn off.
        PowerManager powerManager = (PowerManager) context.getSystemService("power");
       fWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "syncOperationLock"); //$NON-NLS-1$
        fWakeLock.acquire();
    }
    
    /**
     * The "device_mdn" property is returned as it is. Only the telephony value is normalized:
     * empty becomes null, a leading "+" is dropped, and "1" is prefixed if absent. For example,
     * "+15550100" gives "15550100" and "5550100" gives "15550100".
     */
    private String readMdn()
    {
    	String mdnNumber = null;
		System.out.println("Reading MDN from AndroidSystem Info");
    	mdnNumber = fContext.getProperty("device_mdn");
	    System.out.println("MDN null check ....");
	    if (mdnNumber == null || mdnNumber.equals(""))
	    {
	    	System.out.println("Since MDN is null call Telephony Manager now ");
	    	Context context = (Context) fContext.getService(Context.class.getName());
	    	TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    	if (telephonyManager != null)
	    	{
	    		 mdnNumber = telephonyManager.getLine1Number();
	    		 if(mdnNumber != null && mdnNumber.length() == 0)
	    		 {
	    			 mdnNumber = null;
	    		 }
	    		 if(mdnNumber != null && mdnNumber.startsWith("+") )
	    		 {
					mdnNumber = mdnNumber.substring(1);
	    		 }
	    		 if(mdnNumber != null && !(mdnNumber.startsWith("1")) )
	    		 {
	    			 mdnNumber = "1"+mdnNumber;
	    		 }
	    	    if (mdnNumber != null )
	    	    	System.out.println("*** The telephony manager has the MDN-->");
	    	    else
	    	    	System.out.println("*** The telephony manager did not return MDN");
	    	}
	    	else if (telephonyManager == null)
	    		System.out.println("*** The telephony manager is null");
	    }
	    return mdnNumber;
    }

    private void releaseLock()
    {
        if(fWakeLock != null)
        {
            fWakeLock.release();
            // Clearing the field makes any later call a no-op, so the lock is released only once.
            fWakeLock = null;
        }
    }
	/**
	 * Of all the progress callbacks, only retryCommunicating acts; it forwards the retry type to
	 * the observers.
	 */
	private class RetryListener implements ProgressListener
	{

		public void stateChanged(int state) throws OperationCancelledException
		{
			// Do nothing
			
		}

		public void communicating() throws OperationCancelledException
		{
			// Do nothing
			
		}

		public void retryCommunicating(int retryType) throws OperationCancelledException
		{
			fireRetryCommunicating(retryType);			
		}

		public void sendingItem(String contentType, String command, int itemsCount) throws OperationCancelledException
		{
			// Do nothing
			
		}

		public void receivingItem(String contentType, String command, int itemsCount) throws OperationCancelledException
		{
			// Do nothing
			
		}

		public void receivedChangesEstimation(String contentType, int newItems,
				int changedItems, int deletedItems, int itemsToSoftDelete,
				int itemsToHardDelete) throws OperationCancelledException
		{
			// Do nothing
			
		}

	}
}
