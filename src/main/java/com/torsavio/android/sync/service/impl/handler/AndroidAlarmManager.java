/*
 * Schedules sync alarms through Android's AlarmManager for the scheduling logic inherited from
 * ScheduleAlarmManager, and also serves as a framework bundle and event handler. start() has to
 * run first, because it caches the bundle context, the Android Context and the log service that
 * every other method uses. The overridden hooks set or cancel the device alarm. handleEvent turns
 * an sp/broadcast/alarm event into notifyAlarm(), and onAlarm reports an alarm by sending an
 * sp/broadcast/alarmNotification event that carries the account name.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torsavio.android.dsp.service.log.LogUtility;
import com.torsavio.android.sync.alarm.ScheduleAlarmManager;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;

import java.util.Date;
import java.util.Hashtable;

/**
 * This class implements the logic to manage alarm system using the
 * AlarmManager class provided by android
 *
 */
public class AndroidAlarmManager extends ScheduleAlarmManager implements
		BundleActivator, EventHandler {
	
	/**
	 * Intent actions broadcast at alarm time
	 */
	public static final String ALARM_ACTION = "com.torsavio.android.sync.service.impl.handler.ALARM_RECEIVED";
	/**
	 * Action of a second, repeating broadcast that registerAlarmOnDevice sets with a period of
	 * max_days_for_purging days.
	 */
	public static final String ALARM_ACTION_DELETE ="com.torsavio.android.sync.service.impl.handler.ALARM_RECEIVED_DELETE";
	private BundleContext fContext;
	/**
	 * Looked up in start(). While it is null, registering and unregistering alarms do nothing.
	 */
	private Context androidContext;
	private LogService fLogService; 
	
	@Override
	/**
	 * Starts the Bundle and looks up the Android context and the log service
	 */
	public void start(BundleContext context) throws Exception {
		fContext = context;
		androidContext =  (Context) context.getService(Context.class.getName());
		fLogService = (LogService) context.getService(LogService.class.getName());
	}

	/**
	 * Unregisters the alarm on the device
	 */
	@Override
	protected void unregisterAlarmOnDevice() {
		if (androidContext != null) {
			Intent broadCast = new Intent(ALARM_ACTION);
			// Request code 0 and the same action make this PendingIntent match the one created in
			// registerAlarmOnDevice, because intent matching ignores extras, so cancel() removes
			// that alarm.
			PendingIntent sender = PendingIntent.getBroadcast(androidContext, 0, broadCast, 0);
			AlarmManager am = (AlarmManager)androidContext.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
			fLogService.log(Integer.MIN_VALUE, "AndroidAlarmManager|SCHEDULE: Alarm unregistered! for ");
		}
	}

	/**
	 * Registers the alarm on the device
	 * @param alarmTime time of the alarm
	 * @param accountName name of the account for which the alarm is set
	 */
	@Override
	protected void registerAlarmOnDevice(Date alarmTime, String accountName) {
		if (androidContext != null) {
			Intent broadCast = new Intent(ALARM_ACTION);
			broadCast.putExtra("accountName",accountName);
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
			// the account name stays current. set() with a matching PendingIntent replaces the
			// earlier alarm, which leaves at most one such alarm.
			PendingIntent sender = PendingIntent.getBroadcast(androidContext, 0, broadCast, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager)androidContext.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when that time is
			// reached.
			am.set(AlarmManager.RTC_WAKEUP,alarmTime.getTime(),sender);
			fLogService.log(Integer.MIN_VALUE, "AndroidAlarmManager|SCHEDULE: Alarm registered "+alarmTime);
			Intent broadCastDelete = new Intent(ALARM_ACTION_DELETE);
			PendingIntent senderDelete = PendingIntent.getBroadcast(androidContext, 0, broadCastDelete, 0);
			AlarmManager amDelete = (AlarmManager)androidContext.getSystemService(Context.ALARM_SERVICE);
			// If the log settings are not loaded, the repeating alarm is skipped, but the sync
			// alarm above has already been set.
			if (LogUtility.fMessageLevel == null || LogUtility.fSystemInfoProperties == null) {
				return;
			}
			// The period converts days to milliseconds. For example, 7 gives 7*24*60*60*1000 =
			// 604800000 ms, and the final 1000L makes the last multiplication long. The first
			// firing coincides with the sync alarm time. A missing or non-numeric property makes
			// parseInt throw NumberFormatException.
			amDelete.setRepeating(AlarmManager.RTC_WAKEUP,alarmTime.getTime(),((Integer.parseInt(LogUtility.fSystemInfoProperties.getProperty("max_days_for_purging")))*24*60*60*1000L),senderDelete);
		}
	}
	
	@Override
	public void stop(BundleContext arg0) throws Exception {}

	@Override
	public void handleEvent(Event event,ServiceReference ref) {
		if ("sp/broadcast/alarm".equals(event.getTopic())) {
			fLogService.log(Integer.MIN_VALUE, "AndroidAlarmManager|SCHEDULE: pending alarm action received");
			notifyAlarm();
		} else if ("sp/action/init".equals(event.getTopic())) {
			// The settings storage is handed to the base class before init() runs, so init() works
			// with the storage from this bundle context.
			SettingsStorage storage = (SettingsStorage) fContext.getService(SettingsStorage.class.getName());
			setSettingStorage(storage);
			init();
		}		
		// Every event, including one whose topic matches neither branch, gets a result event on
		// the same topic carrying Integer 0.
		Event result = new Event(event.getTopic(),null,null,Integer.valueOf(0));
		event.setResult(result);
	}

	/**
	 * Broadcasts an alarm notification for the account
	 */
	@Override
	protected void onAlarm(boolean isAppRunning, String alarmId,String accountName) {		
		fLogService.log(Integer.MIN_VALUE, "AndroidAlarmManager|SCHEDULE: Alarm occured, id = "+alarmId);
		Hashtable<String, Object> props = new Hashtable<String,Object>();
		props.put("alarmId", accountName);
		props.put("accountName",accountName);
		// The event carries the account name under both the alarmId and accountName keys.
		// isAppRunning is unused, and alarmId is only logged.
		fContext.sendEvent(new Event("sp/broadcast/alarmNotification", null, props, null));		
	}

	public void onAlarmExitRequest() {
	}
}
