package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.torsavio.android.sync.alarm.AlarmEvent;
import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.android.sync.glue.transport.AndroidHttpTransport;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

/**
 * An Event handler for actions related
 * to keep track of network Up/Down events from SDK and 
 * perform retry actions 
 *
 */
public class AndroidNetworkNotificationHandler extends AbstractHandler {

	private ConnectivityManager fConnMgr = null;	      
    private Context fAndroidContext;
    private AlarmManager fAlarmManager;
	/**
	 * 10 minutes = 600,000 ms. Used when a retry is due but no network is available.
	 */
	private static final int RETRY_ALARM_TIME    = 10*60*1000;
	private static final boolean IS_DELAYED_RETRY_ENABLED = true;
	/**
	 * 2 minutes = 120,000 ms. This is the least time between the last sync and a retry.
	 */
	private static final int RETRY_INTERVAL_TIME = 2*60*1000;
	private NetworkInfo wifi;

	/**
	 * Default Constructor
	 */
	public AndroidNetworkNotificationHandler() {
		super(null);
	}
 	
	/**
	 * Performs retry action if flag is set to true that sync has 
	 * previously failed and retry is needed
	 * @param event 
	 * @param ref
	 */
	@Override
	public void handleEventInternal(Event event, ServiceReference ref) throws Exception {
		
		// If no retry is pending, the flag is rewritten as false and nothing else happens. Init
		// always clears it, even when a retry was pending.
		if ((fPreferences.getBoolean("NeedRetry",false) == false 
				|| "sp/action/init".equals(event.getTopic())) )
		{
			fPreferences.putBoolean("NeedRetry", false);
			
		}else {
			if ( "sp/action/sync".equals(event.getTopic()) ) {
				if ( (event.getResult() != null) 
						&&  (event.getResult().getPropertyByName(Event.RETRY_AFTER_TIME)) != null) {
					System.err.println("cfassih: handleEventInternal : retry after time is set");
				}
				else {
					// A sync event without RETRY_AFTER_TIME in its result schedules a retry 10
					// minutes from now.
					registerAlarm(RETRY_ALARM_TIME, System.currentTimeMillis(),(String)event.getPropertyByName("accountName"));
				}
			}
			if ("sp/broadcast/network".equals(event.getTopic())){		
				// New network scenario		
				if (fPreferences.getBoolean("NetworkLostNeedRetry",false) == true) {
					// "none" marks that no account is pending. Otherwise the value is a
					// comma-separated list, and each entry is retried in turn.
					String pendingAccountName = fPreferences.getString("retryPendingAccountName", "none");
					if (pendingAccountName !=null && !pendingAccountName.equals("none")) {
						String[] accountNames = pendingAccountName.split(",");
						for (int i = 0; i < accountNames.length; i++) {
							performRetryAction(accountNames[i]);	
						}
					}
				}				
			}else if ("sp/broadcast/alarmNotification".equals(event.getTopic()) && 
					(registeredAlarmTime() != 0) ) {
				String accountName = (String) event.getPropertyByName("accountName");
				performRetryAction(accountName);
			}
		}

		if ("sp/broadcast/network".equals(event.getTopic())){
			// broadcast event ignored
		}
	}
	
	/**
	 * Executes the requested retry event and broadcasts event to 
	 * Sync client, if network is available
	 */
	private void performRetryAction(String accountName) {
		boolean syncDelayDone = isLastSyncInPast(RETRY_INTERVAL_TIME);
		boolean networkIsOn = isNetworkIsOn();

		fLogService.i("AndroidNetworkNotificationHandler|RETRY: performRetryAction " +
				"syncDelayDone " + syncDelayDone + " networkIsOn----: " + networkIsOn);	
		
		if (networkIsOn && syncDelayDone) {
			
			requestClientRetry(accountName);
			// A delta of 0 removes the account's alarm and the stored alarm time.
			registerAlarm(0, 0,accountName);
			
		} else if (syncDelayDone || !IS_DELAYED_RETRY_ENABLED) {
			// The delay since the last sync has passed but the network is down, so check again in
			// 10 minutes.
			registerAlarm(RETRY_ALARM_TIME, System.currentTimeMillis(),accountName);
		} else { // !syncDelayDone && IS_DELAYED_RETRY_ENABLED
			// Fires 2 minutes after the last sync. For example, a last sync at T gives an alarm at
			// T + 120,000. With no stored time it uses the current time.
			registerAlarm(RETRY_INTERVAL_TIME, fPreferences.getLong(
					"SyncHandler/lastSyncTime", System.currentTimeMillis()) ,accountName);
		}
	}
	
	/**
	 * Broadcasts the retry action to be done by the SyncClient
	 * @param accountName
	 */
	private void requestClientRetry(String accountName) {
		Intent intentToSend = new Intent("com.torsavio.android.sync.notifications.ACTION_RETRY_PENDING");
		intentToSend.putExtra("retryEnabled",true);
		intentToSend.putExtra("retryPendingAccountName", accountName);
		fLogService.log(Integer.MIN_VALUE, "AndroidNetworkNotificationHandler|RETRY: network is available, broadcasting Intent " + intentToSend);
		((Context)fContext.getService(Context.class.getName())).sendBroadcast(intentToSend,"com.torsavio.android.sync.permission.RECEIVE_NOTIFICATIONS");
		fPreferences.putBoolean("NeedRetry", false);
		fPreferences.remove("RetryHandler/registeredAlarmTime");
		fPreferences.putString("retryPendingAccountName", "none");
	}	
	
	/** Registers an alarm for the account
	 * after <code>delta</code> millisecond starting from <code>timeStart</code>. 
	 *
	 * If an alarm for the resulting time is already registered, 
	 * then no actions are performed.
	 * If <code>delta</code> is not positive, the alarm is removed.
	 *
	 * @param delta time interval after which the alarm will be generated
	 * @param timeStart the time (ms) for the counting of the <code>delta</code> time interval 
	 * @param accountName name of the account the alarm is registered for
	 */
	private void registerAlarm(long delta, long timeStart, String accountName) {
		if (fAlarmManager == null) {
			return;
		}
		if (delta > 0) {
			long time = timeStart + delta;
			// Only one alarm time is stored for all accounts, so duplicate detection compares
			// times, not accounts.
			if (time == registeredAlarmTime()) {
				// alarm with given parameters is registered already
			} else {
				fAlarmManager.removeAlarm(accountName, new AlarmEvent(registeredAlarmTime(), 0, accountName));
				fPreferences.putLong("RetryHandler/registeredAlarmTime", time);
				fAlarmManager.addAlarm(accountName,new AlarmEvent(time, 0, accountName));
			}
		} else {
			fAlarmManager.removeAlarm(accountName, new AlarmEvent(registeredAlarmTime(), 0, accountName));
			fPreferences.remove("RetryHandler/registeredAlarmTime");
		}
	}	

	/** 
	 * Returns time for registered alarm or zero if no alarm registered.
	 * 
	 * @return alarm activation time (ms)
	 */
	private long registeredAlarmTime() {
		return fPreferences.getLong("RetryHandler/registeredAlarmTime", 0);
	}

	/** Checks if last sync time is in the past using 
	 * the "SyncHandler/lastSyncTime" preference value.
	 *
	 * @param delta time interval to check the most recent sync time
	 * 
	 * @return <code>true</code> if last time was in the past already;
	 *         <code>false</code> if there were a sync more recent than delta.
	 */
	private boolean isLastSyncInPast(long delta) {
		return isLastSyncInPast(delta, 
				fPreferences.getLong("SyncHandler/lastSyncTime", 0));
	}
	
	
	private boolean isLastSyncInPast(long delta, long pastTime) {
		// When no sync time is stored, pastTime is 0, so the result is true for any delta below
		// the current time.
		return System.currentTimeMillis() - delta > pastTime;
	}
	

	public boolean isNetworkIsOn() {
		boolean dataState;
    	 // 2 equals TelephonyManager.DATA_CONNECTED. Mobile data counts first, and Wi-Fi is
    	 // checked only when mobile data is not connected.
    	 if (2 == (((TelephonyManager)fAndroidContext.getSystemService(
    			 	Context.TELEPHONY_SERVICE)).getDataState())) {
    		 dataState = true;
    	 } else if (  AndroidHttpTransport.isWifiEnabled()) {
    		fConnMgr = (ConnectivityManager) fAndroidContext.getSystemService(
    	            Context.CONNECTIVITY_SERVICE);
    		this.wifi = fConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    		if ((wifi!= null) && (wifi.isConnected())) {
    			System.out.println("---//-wifi.isConnected()---//--:" + wifi.isConnected());
    			dataState = true;
    		} else
    			dataState = false;
    	} else
    		dataState = false;
    	return dataState;
	 }
	 
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
        fAlarmManager =
        	(AlarmManager) fContext.getService(AlarmManager.class.getName());
        fAndroidContext =
        	(Context) fContext.getService(Context.class.getName());
	}
    

}
